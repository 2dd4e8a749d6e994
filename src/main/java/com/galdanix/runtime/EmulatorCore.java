/*
 * Wraps one native emulator core instance and groups its native API: the constructor calls the
 * static native init with itself and keeps the returned handle in nativePtr, and destroy releases
 * that handle once. Nested handler classes collect the native calls that belong to particular
 * cores (MAME, PPSSPP, FCEUX, FBNeo, disc control, input). Each handler getter throws while its
 * field is null. The private callback methods have no Java caller here. The MAME, PSP input-box
 * and FBNeo callbacks post to the main thread through ThreadManager, while onLoadStatusChange,
 * onPpsppNetplayPingUpdate and onDiscChangeCallback invoke their listener on the calling thread.
 * The static initializer loads the core through PluginLoader when the class is initialized, so it
 * runs before any constructor reaches init.
 */
package com.galdanix.runtime;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Surface;

import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.IDiscChangeExecutor;
import com.galdanix.runtime.utils.PluginLoader;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EmulatorCore {

    /**
     * onLoadStatusChange decodes these constants by ordinal, so their order is fixed: 0
     * BEFORE_CORE_LOAD, 1 AFTER_CORE_LOAD, 2 BEFORE_GAME_LOAD, 3 AFTER_GAME_LOAD.
     */
    public enum LoadStatus {
        BEFORE_CORE_LOAD, AFTER_CORE_LOAD, BEFORE_GAME_LOAD, AFTER_GAME_LOAD
    }

    /**
     * An implementation is handed to native code through setOsdHandler; xOffset and
     * durationSeconds are passed through unchanged.
     */
    public interface OsdHandler {
        void updateStatsOverlay(String text, int xOffset);
        void addOsdMessage(String msg, float durationSeconds);
        void clearOsdMessages();
    }

    public interface LoadStatusCallback {
        void onStatusChanged(LoadStatus status, boolean isBios);
    }

    /**
     * The fields are final, but the options list is kept as passed in, not copied, so later
     * changes to the caller's list show through getOptions.
     */
    public static final class Variable {
        private final String key;
        private final String name;
        private final int selected;
        private final List<String> options;

        public Variable(String key, String name, int selected, List<String> options) {
            this.key = key;
            this.name = name;
            this.selected = selected;
            this.options = options;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getSelected() {
            return selected;
        }

        public List<String> getOptions() {
            return options;
        }
    }

    private LoadStatusCallback loadStatusCallback;
    /**
     * Not assigned anywhere in this class's Java code; each get...Handler method throws
     * RuntimeException while its field is still null, so callers get an exception rather than
     * null.
     */
    private MameEnvHandler mameEnvHandler;
    private PspEnvHandler pspEnvHandler;
    private FceuxEnvHandler fceuxEnvHandler;
    private FBNeoEnvHandler fbNeoEnvHandler;
    private DiskControlInterface diskControlInterface;
    private InputHandler inputHandler;

    /**
     * Zero marks a released instance; destroy checks it so that nativeDestroy runs at most once
     * per object.
     */
    private long nativePtr;

    public EmulatorCore() {
        // Passes this to native code before the constructor returns, so the native side can hold a
        // reference to a partly built object whose handler fields are still null.
        this.nativePtr = init(this);
    }

    private static native long init(EmulatorCore api);

    public native void cheatSet(int index, boolean enabled, String value);

    public native void cheatReset();

    public native void startRollback();

    public native void stopRollback();

    public native boolean isRollingBack();

    public native void setUsername(String username);

    public native void setLanguage(String language);

    public native void enableNetplay();

    public native void enableSound(boolean enabled);

    public native boolean loadState(String filePath);

    public native boolean saveState(String filePath);

    public native boolean loadSram(String path);

    public native boolean saveSram(String path);

    public native void updateScreenRefreshRate(float displayFPS);

    // 全速 / 快进 配置
    public native void configFastForwardingRatio(int[] ratios);

    public native int getFastForwardRatio();

    public native void toggleFastForwarding();

    public native long loadCoreApi();

    public native boolean isRunning();

    public native boolean isPaused();

    public native void pauseEmulation();

    public native void stopEmulation();

    public native void unPauseEmulation();

    public native void setWindowCount(int windowCount);

    // 更新核心Surface
    public native void onCreateSurface(Surface surface);

    public native void onSurfaceChanged(Surface deviceSurface, int surfaceFormat, int width, int height, float displayFPS);

    public native void onSurfaceDestroyed(Surface surface);

    public native Rect getRenderRect(int index);

    public native void setRenderRect(int index, Rect rect);

    public native void runOnVMThread(String biosPath, Runnable oFunc);

    public native void startVMThread(String biosPath, String gamePath, String patchPath, String cheatsPath);

    public native void setupEnvironmentPath(String systemDir, String saveDir, String ramDumpPath, String screenshotDir, String logPath);

    public native void overrideConfig(String key, String value);

    public native float getAspectRatio();

    public native void reloadGame(boolean isReload);

    public native void resetGame();

    public native void setSaveInterval(int interval);

    public native void enableRecord(int width, int height);

    public native void disableRecord();

    // OSD
    public native void setOsdHandler(OsdHandler osdHandler);

    public native Bitmap screenShot(int index);

    public native List<Variable> getVariables();

    public native void showFPS(boolean bShowFps);

    public native void showOsdMessage(String msg, float i);

    private native void nativeDestroy();

    private native String getStateErrorInfo();

    /**
     * Maps the native status integer through LoadStatus.values(), so 2 with isBiosLoading false
     * reaches the callback as BEFORE_GAME_LOAD, false; a value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException. With no callback set, the event is dropped.
     */
    private void onLoadStatusChange(int status, boolean isBiosLoading) {
        if (loadStatusCallback != null) {
            loadStatusCallback.onStatusChanged(LoadStatus.values()[status], isBiosLoading);
        }
    }

    private native void updateShareConfig(ShaderConfigBase[] shaderConfigs, boolean enable);

    /**
     * Copies the list into an array of exactly its size before the native call; a null list throws
     * NullPointerException at size().
     */
    public void updateShareConfigs(List<ShaderConfigBase> shaderConfigs, boolean enable) {
        ShaderConfigBase[] configs = new ShaderConfigBase[shaderConfigs.size()];
        shaderConfigs.toArray(configs);
        updateShareConfig(configs, enable);
    }

    public void destroy() {
        // A second destroy returns here because nativePtr was already zeroed, so nativeDestroy is
        // never repeated.
        if (nativePtr == 0) {
            return;
        }
        nativeDestroy();
        nativePtr = 0;
    }

    // ========================================MAME环境相关=====================================
    public static final class MameEnvHandler {
        public static class MameCheatInfo {
            public boolean is_text_only;
            public boolean is_oneshot;
            public boolean is_onoff;
            public boolean is_itemlist_parameter;
            public boolean is_oneshot_parameter;
            public boolean is_duplicate;
            public String parameters_current;
            public List<String> cheat_parameters;
            public List<String> cheat_parameters_values;
            public long entityPtr;
            public String description;
            public String comment;
            public long m_value;
            public long m_minval;
            public long m_maxval;
            public long m_stepval;
            public int m_status;

            public MameCheatInfo(
                    boolean is_text_only,
                    boolean is_oneshot,
                    boolean is_onoff,
                    boolean is_itemlist_parameter,
                    boolean is_oneshot_parameter,
                    boolean is_duplicate,
                    String parameterCurrent,
                    String[] parameters,
                    String[] parametersValues,
                    long entityPtr,
                    String description,
                    String comment,
                    long m_value,
                    long m_minval,
                    long m_maxval,
                    long m_stepval,
                    int m_status) {
                this.is_text_only = is_text_only;
                this.is_oneshot = is_oneshot;
                this.is_onoff = is_onoff;
                this.is_itemlist_parameter = is_itemlist_parameter;
                this.is_oneshot_parameter = is_oneshot_parameter;
                this.is_duplicate = is_duplicate;
                this.parameters_current = parameterCurrent;
                // Arrays.asList wraps each array in a fixed-size list that the array backs, so add
                // or remove on these lists throws UnsupportedOperationException, and a null array
                // throws NullPointerException here.
                this.cheat_parameters = Arrays.asList(parameters);
                this.cheat_parameters_values = Arrays.asList(parametersValues);
                this.entityPtr = entityPtr;
                this.description = description;
                this.comment = comment;
                this.m_value = m_value;
                this.m_minval = m_minval;
                this.m_maxval = m_maxval;
                this.m_stepval = m_stepval;
                this.m_status = m_status;
            }
        }

        public interface MameBiosMissCallback {
            void onBiosMiss(List<String> requiredBios);
        }

        public static class MameCardStatus {
            public String instanceName;
            public String briefInstanceName;
            public String baseName;
            public String fileName;

            public MameCardStatus(String instanceName, String briefInstanceName, String baseName, String fileName) {
                this.instanceName = instanceName;
                this.briefInstanceName = briefInstanceName;
                this.baseName = baseName;
                this.fileName = fileName;
            }
        }

        private MameBiosMissCallback mameBiosMissCallback;

        /**
         * A null result from native code becomes an empty ArrayList; otherwise the array comes
         * back as a fixed-size list that rejects add and remove.
         */
        public List<MameCheatInfo> getMameCheatsInfo() {
            MameCheatInfo[] data = loadMameCheatsInfo();
            if (data == null) {
                return new ArrayList<>();
            }
            return Arrays.asList(data);
        }

        /**
         * Same null handling as getMameCheatsInfo: null becomes an empty mutable list, and a real
         * array becomes a fixed-size view of it.
         */
        public List<MameCardStatus> getMameCardStatus() {
            MameCardStatus[] data = loadMameCardStatus();
            if (data == null) {
                return new ArrayList<>();
            }
            return Arrays.asList(data);
        }

        public void setMameBiosMissCallback(MameBiosMissCallback mameBiosMissCallback) {
            this.mameBiosMissCallback = mameBiosMissCallback;
        }

        private native MameCardStatus[] loadMameCardStatus();

        public native MameCheatInfo[] loadMameCheatsInfo();

        /**
         * Posts to the main thread and reads mameBiosMissCallback only when the task runs, so a
         * callback set or cleared in between decides who hears the event; names is copied into a
         * mutable ArrayList for the receiver.
         */
        private void callMameBiosMiss(/*mame bios miss*/String[] names) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (mameBiosMissCallback != null) {
                    mameBiosMissCallback.onBiosMiss(new ArrayList<>(Arrays.asList(names)));
                }
            });
        }

        // ======================= API =========================
        // 加载Mame卡带
        public native boolean loadMameCard(String slot, String cardType, String romPath);
        // 创建Mame卡带
        public native boolean createMameCard(String mType, String mSlot, String mPath);

        // 卸载Mame卡带
        public native boolean unLoadMameCard(String cardType , String slotName);
        // 卸载所有卡带
        public native void unloadAllMameCard();
        // 重载作弊表
        public native boolean reloadMameCheats();
        // 存储所有数据
        public native boolean mameSaveAll(String outputPath);

        // cheats ================
        public native boolean activeMameCheat(long nativePtr);
        public native boolean selectMameCheatNext(long nativePtr);
        public native boolean selectMameCheatPrevious(long nativePtr);
        public native boolean selectMameCheatDefault(long nativePtr);
        public native boolean selectMameValue(long nativePtr, long index);
    }

    // ====================================PPSSPP仿真相关================================

    public static final class PspEnvHandler {
        private PspInputBoxCallback pspInputBoxCallback;
        private PPSPPNetplayStateCallback ppsppNetplayStateCallback;

        /**
         * PPSSPP 联机状态变化回调
         */
        public interface PPSPPNetplayStateCallback {
            void onNetplayStateChange(int delay);
        }

        public interface PspInputBoxCallback {
            void onInputBox(int id, String title, String description);
        }

        public void setPpsppNetplayStateCallback(PPSPPNetplayStateCallback ppsppNetplayStateCallback) {
            this.ppsppNetplayStateCallback = ppsppNetplayStateCallback;
        }

        public void setPspInputBoxCallback(PspInputBoxCallback pspInputBoxCallback) {
            this.pspInputBoxCallback = pspInputBoxCallback;
        }

        /**
         * Runs the input-box callback on the main thread, reading the field at run time as in
         * callMameBiosMiss; the answer is expected back through sendInputBox with the same id.
         */
        private void callOpenInputBox(int id, String title, String description) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (pspInputBoxCallback != null) {
                    pspInputBoxCallback.onInputBox(id, title, description);
                }
            });
        }

        /**
         * PPSSPP联机状态回调
         */
        private void onPpsppNetplayPingUpdate(int delayMs) {
            // Unlike the input-box callback, this invokes the listener directly on whatever thread
            // calls it, with no main-thread hop.
            if (ppsppNetplayStateCallback != null) {
                ppsppNetplayStateCallback.onNetplayStateChange(delayMs);
            }
        }

        /**
         * 获取游戏的DISC_ID
         */
        public native String gameDiscId();

        /**
         * 切换光盘
         */
        public native boolean changeDisc(String filePath);

        /**
         * 发送输入框结果
         */
        public native void sendInputBox(final int id, final boolean endInput, final String value);
    }

    // ====================================FCEUX模拟器特有的实现,用于处理多光盘相关==========================
    public static final class FceuxEnvHandler {
        private OnDiscChangeListener onDiscChangeListener;

        public interface OnDiscChangeListener {
            void onDiscChange();
        }

        public void setOnDiscChangeListener(OnDiscChangeListener listener) {
            this.onDiscChangeListener = listener;
        }

        /**
         * 光盘切换监听
         */
        public void onDiscChangeCallback() {
            // Public and synchronous: the listener runs on the caller's thread, and nothing
            // happens if none is set.
            if (onDiscChangeListener != null) {
                onDiscChangeListener.onDiscChange();
            }
        }

        /**
         * 获取当前Disc
         */
        public native int getCurrentDisc();

        /**
         * 设置当前放入光驱中的第几张碟
         */
        public native void setCurrentDisc(int num);

        /**
         * 获取游戏类型
         */
        public native int getGameType();

        /**
         * 获取弹出按钮状态
         */
        public native boolean getDiscEjectStatus();

        /**
         * 设置弹出按钮状态
         */
        public native void setDiscEjectStatus(boolean status);

        /**
         * 获取光盘个数
         */
        public native int getTotalDiscCount();
    }

    // ===================================街机模拟器相关===============================
    public static final class FBNeoEnvHandler {
        private FBNeoRomsetMissCallback fbNeoRomsetMissCallback;

        public interface FBNeoRomsetMissCallback {
            void onRomsetMiss(String missingRomset);
        }

        public void setFbNeoRomsetMissCallback(FBNeoRomsetMissCallback fbNeoRomsetMissCallback) {
            this.fbNeoRomsetMissCallback = fbNeoRomsetMissCallback;
        }

        /**
         * ROM缺失回调
         */
        private void callFbneoRomsetMiss(String missingRomset) {
            // Hops to the main thread like the MAME and PSP callbacks; the missing romset name is
            // passed through unchanged.
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (fbNeoRomsetMissCallback != null) {
                    fbNeoRomsetMissCallback.onRomsetMiss(missingRomset);
                }
            });
        }

        public native void setIpsPaths(String[] ipsPaths);

        public native void clearIpsPaths();
    }

    // =================================光盘切换功能========================

    public static final class DiskControlInterface extends IDiscChangeExecutor {
        /**
         * Every IDiscChangeExecutor method overridden in this class is bound to native code, so
         * disc switching goes straight to the core with no Java state.
         */
        @Override
        public native boolean setTrayOpen(boolean open);

        @Override
        public native boolean getTrayOpen();

        @Override
        public native int getNumDiscs();

        @Override
        public native int getCurrentDiscIndex();

        @Override
        public native boolean setCurrentDiscIndex(int index);

        @Override
        public native boolean addDiskImageIndex();

        @Override
        public native boolean setInitialImagePath(int index, String path);

        @Override
        public native boolean replaceDiskImageIndex(int index, String newPath);

        @Override
        public native String getDiscPath(int index);

        @Override
        public native String getDiscLabel(int index);
    }

    // ======================================模拟器输入事件相关======================================
    public static final class InputHandler {
        public native void setTurboKeyConfigs(String[] configs, int[] values);

        public native void onKeyEvent(int controllerType, int port, int keyCode, boolean isDown);

        public native void onMacroKeyEvent(int index, boolean macroMode, boolean textMode, String name, String displayStr,
                                             int keyCode, boolean isFromInputBox);

        public native void onMotionEvent(int controllerType, int port, float x, float y, boolean isLeftStick);

        public native void clearMacroKeyCache();

        public native void configMouseSpeed(float speed);

        public native void useTouchAsMouse(boolean useMouse);

        /**
         * 触摸事件
         */
        public native void onTouchEvent(float x, float y, int type, int isMouseOrPen);

        public native void initKeyMap(boolean isGamePadMode);
    }

    /**
     * @return 最近一次存档操作的错误信息，没有则返回空字符串
     */
    public String getLastStateErrorInfo() {
        // Turns a null native result into an empty string, so callers can test isEmpty() without a
        // null check.
        String errorInfo = getStateErrorInfo();
        return errorInfo == null ? "" : errorInfo;
    }

    public MameEnvHandler getMameEnvHandler() {
        // Throws instead of returning null, so callers that use a handler for a core that never
        // set one fail at once with a named message.
        if (mameEnvHandler == null) {
            throw new RuntimeException("MameEnvHandler is null");
        }
        return mameEnvHandler;
    }

    public PspEnvHandler getPspEnvHandler() {
        if (pspEnvHandler == null) {
            throw new RuntimeException("PspEnvHandler is null");
        }
        return pspEnvHandler;
    }

    public FceuxEnvHandler getFceuxEnvHandler() {
        if (fceuxEnvHandler == null) {
            throw new RuntimeException("FceuxEnvHandler is null");
        }
        return fceuxEnvHandler;
    }

    public FBNeoEnvHandler getFBNeoEnvHandler() {
        if (fbNeoEnvHandler == null) {
            throw new RuntimeException("FBNeoEnvHandler is null");
        }
        return fbNeoEnvHandler;
    }

    public DiskControlInterface getDiskControlInterface() {
        if (diskControlInterface == null) {
            throw new RuntimeException("DiskControlInterface is null");
        }
        return diskControlInterface;
    }

    public InputHandler getInputHandler() {
        if (inputHandler == null) {
            throw new RuntimeException("InputHandler is null");
        }
        return inputHandler;
    }

    public void setLoadStatusCallback(LoadStatusCallback callback) {
        this.loadStatusCallback = callback;
    }


    static {
        // 入口模块
        PluginLoader.getInstance().loadGaldaNixCore();
    }
}
