/*
 * Runs one game session on a native emulator core, passing screen, input and menu actions to the
 * NativeLibraryProxy singleton and to static NativeLibrary calls. onInitData must get a true
 * result from initializeOnce before it applies config overrides and starts the emulation thread,
 * either on a chosen disc image or on romPath. The surface callbacks hand the core its drawing
 * target, and the virtual pad sends each event to every active port. Save and load calls are
 * asynchronous: each takes a status callback, then posts an on-screen message on the main thread
 * 210 ms later. speedRange and frameSpeed hold the state the frame-speed toggle cycles through.
 */
package com.galdanix.main.activitys.game;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.activitys.game.utils.NativeLibraryProxy;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.dialogs.DiscChangeDialog;
import com.galdanix.main.dialogs.PortBindingViewDialog;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ShortCommandConvertUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.InputOverlay;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Map;

import xyz.calvevia.android.NativeLibrary;

/**
 * 游戏模拟器界面
 */
public class PCSX2GameActivity extends BaseGameActivity implements SurfaceHolder.Callback {

    /**
     * Drawing target for the core; this activity registers as its holder callback, so
     * surfaceChanged and surfaceDestroyed pass the Surface on to the core.
     */
    private SurfaceView surfaceView;

    /**
     * Converts stateFile with convertStatePath before handing every argument to the base start,
     * along with this class and the "Single" tag.
     */
    public static void start(Context context, EmuSystem emuSystem, String romPath,
                             String gameName, String gameId, String fileMd5, String stateFile, Bundle shortCuts,
                             boolean isLocalGame) {
        start(context, emuSystem, romPath, gameName, gameId, fileMd5, convertStatePath(stateFile), shortCuts,
                isLocalGame, PCSX2GameActivity.class, "Single");
    }

    @Override
    public void onInitView(View contentView, Bundle savedInstanceState) {
        super.onInitView(contentView, savedInstanceState);
        mGameDragViewGroup = findViewById(R.id.mGameDragViewGroup);
        final FrameLayout mainLayout = findViewById(R.id.mContent);
        setUpGameVirtualPadView(mainLayout);
        setUpGameFloatMenuView(mainLayout, mGameDragViewGroup);

        surfaceView = findViewById(R.id.surface_emulation);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setKeepScreenOn(true);
        int[] tempSpeedRange = FrameSpeedManager.loadFrameSpeedRange(gameSystem.getSystemId());
        // Puts 0 in front of the loaded range so index 0 means normal speed; a loaded {2, 4}
        // becomes {0, 2, 4}.
        speedRange = new int[tempSpeedRange.length + 1];
        speedRange[0] = 0;
        System.arraycopy(tempSpeedRange, 0, speedRange, 1, tempSpeedRange.length);
        statisticsGameInfo();
    }

    @Override
    public void onInitData() {
        // If initializeOnce reports failure, the failure is reported and the activity finishes,
        // returning before any config is applied or the thread is started; a detailed message,
        // when one exists, arrives through the lambda as a separate report.
        if (!NativeLibraryProxy.getInstance()
                .initializeOnce(this, mGameFilePathManager.getGameSavePath(), gameSystem, gameId, msg ->
                        CrashReport.postCatchedException(new RuntimeException("initializeOnce failed with : " + msg)))) {
            CrashReport.postCatchedException(new RuntimeException("initializeOnce failed with unknow! "));
            ToastUtils.showShortToast(mContext, "初始化核心失败！");
            super.finish();
            return;
        }
        // Both config steps run before startEmulationThread, so the core starts with the game's
        // own overrides already applied.
        updateEmuConfig();
        overrideConfig();
        NativeLibraryProxy.getInstance().showHideFps(globalEmuConfig.isShowFps());
        NativeLibraryProxy.getInstance().enableAudio(emuConfig.isVoiceEnable());
        // The aspect ratio is passed as its enum ordinal and turned into the core's setting value
        // by the proxy.
        NativeLibraryProxy.getInstance().overrideConfig("EmuCore/GS/AspectRatio",
                NativeLibraryProxy.getInstance().getScreenAspectRatioValue(emuConfig.getAspectRatio().ordinal()));
        // On a start error the callback logs it, reports it and shows a toast, then finishes the
        // activity 1000 ms later on the main thread.
        NativeLibraryProxy.getInstance().startEmulationThread(getRomStartPath(), saveStatePath, error -> {
            PLogger.error("NativeLibraryProxy", error);
            CrashReport.postCatchedException(new RuntimeException("start game failed with :" + error));
            ToastUtils.showLongToast(getContext(), "启动游戏失败!");
            runOnMainThread(() -> {
                PCSX2GameActivity.super.finish();
            }, 1000L);
        });
    }

    /**
     * Uses the selected disc image's path only when a selection exists and its file is on disk; a
     * null selection or a missing file falls back to romPath.
     */
    private String getRomStartPath() {
        Map.Entry<String, Integer> selectImage = getSelectedDiscImage();
        String startPath;
        if (selectImage != null && FileUtil.isFileExist(selectImage.getKey())) {
            startPath = selectImage.getKey();
        } else {
            startPath = romPath;
        }
        return startPath;
    }

    /**
     * Reads the default display's refresh rate and returns 0 when there is no window manager or no
     * display.
     */
    private float getSurfaceRefreshRate() {
        WindowManager manager = getWindowManager();
        if (manager == null) {
            manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (manager != null && manager.getDefaultDisplay() != null) {
            return manager.getDefaultDisplay().getRefreshRate();
        }
        return 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size and refresh rate are sent again on every change, so rotation or resizing
        // reaches the core.
        final float refreshRate = getSurfaceRefreshRate();
        PLogger.info("NativeLibraryProxy", "surfaceChanged: width="
                + width + " height=" + height + " refreshRate=" + refreshRate);
        NativeLibrary.changeSurface(holder.getSurface(), width, height, refreshRate);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the core's surface with null and zero sizes, but only while the proxy reports
        // its thread as running.
        if (NativeLibraryProxy.getInstance().isThread()) {
            NativeLibrary.changeSurface(null, 0, 0, 0);
        }
    }

    /**
     * Left empty because Android calls surfaceChanged at least once after creation, and that call
     * supplies the Surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }


    @Override
    public SurfaceView getGameSurfaceView() {
        return surfaceView;
    }

    @Override
    public IGamePadEventListener getVirtualPadListener() {
        // Each pad event is sent to every one of ports 0–3 that InputOverlay marks active, so with
        // two ports active one press reaches both; both handlers return false.
        return new IGamePadEventListener() {
            @Override
            public boolean onGamePadMoveEvent(int source, float x, float y) {
                for (int i = 0; i < 4; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        PCSX2GameActivity.this.onMotionEvent(source, x, y, i, false);
                    }
                }
                return false;
            }

            @Override
            public boolean onGamePadEvent(int id, int source, int buttonType, int key, int action) {
                for (int i = 0; i < 4; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        // Only ACTION_DOWN counts as a press; every other action is sent as a
                        // release.
                        PCSX2GameActivity.this.onKeyEvent(id, source, action == KeyEvent.ACTION_DOWN, key, i);
                    }
                }
                return false;
            }

            @Override
            public void onMacroKeyEvent(int keyChar, boolean isConsecutiveKey, int repeatDelay, String shortCmd, String packageName, boolean isLoads) {
                // Passes 0 as globalGameId, and isLoads is passed on as isLongPress.
                PCSX2GameActivity.this.onMacroKeyEvent(keyChar, isConsecutiveKey, repeatDelay, shortCmd, packageName, 0, isLoads);
            }

            @Override
            public void onTouchEvent(MotionEvent event, int x, int y, float dx, float dy) {
                //游戏界面不需要
            }
        };
    }

    @Override
    protected void onMacroKeyEvent(int keyCode, boolean isConsecutiveKey, int next, String shortCmd, String packageName, int globalGameId, boolean isLongPress) {
        if (!isConsecutiveKey) {
            final List<Integer> keys = ShortCommandConvertUtil.convert(shortCmd);
            for (int i = 0; i < 4; i++) {
                if (InputOverlay.isPortActive(i)) {
                    for (int key : keys) {
                        onKeyEvent(keyCode, 0, next == KeyEvent.ACTION_DOWN, key, i);
                    }
                }
            }
        }
    }

    @Override
    protected void onMotionEvent(int source, float xAxis, float yAxis, int port, boolean isAbsolute) {
        NativeLibraryProxy.getInstance().onMotionEvent(source, xAxis, yAxis, port, isAbsolute);
    }

    @Override
    protected void onKeyEvent(int code, int joystick, boolean isDown, int value, int port) {
        NativeLibraryProxy.getInstance().onKeyEvent(code, joystick, isDown, value, port);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NativeLibrary.setDisplayAlignment(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? 0 : 1);
    }

    @Override
    protected void onGameOperationMenuStateChange(boolean isMenuShow) {
        NativeLibraryProxy.getInstance().onGameOperationMenuStateChange(isMenuShow);
    }

    @Override
    public void pauseEmulation() {
    }

    @Override
    public void unPauseEmulation() {
    }

    @Override
    public void stopEmulation() {
        PLogger.info("NativeLibraryProxy", "stopEmulation");
        NativeLibraryProxy.getInstance().stopEmulationThread();
    }

    @Override
    public boolean isEmulationPaused() {
        return NativeLibrary.isVMPaused();
    }

    @Override
    public void onRestartGame() {
        NativeLibrary.resetVM();
    }

    @Override
    public void onAudioSet(boolean enableAudio) {
        super.onAudioSet(enableAudio);
        NativeLibraryProxy.getInstance().enableAudio(enableAudio);
    }

    @Override
    protected void showHideFps() {
        if (floatMenu == null) {
            return;
        }
        final boolean isShowFps = floatMenu.updateAutoReversal(128);
        globalEmuConfig.setShowFps(isShowFps);
        NativeLibraryProxy.getInstance().showHideFps(isShowFps);
        EmuConfigUtil.getInstance(this).saveEmuConfig(globalEmuConfig);
    }

    /**
     * Index into speedRange; 0 is the leading normal-speed entry.
     */
    private int frameSpeed = 0;
    private int[] speedRange;

    @Override
    protected void doFrameSkip() {
        super.doFrameSkip();
        frameSpeed++;
        if (frameSpeed > (speedRange.length - 1)) {
            frameSpeed = 0;
        }
        final int direction = speedRange[frameSpeed];
        if (floatMenu != null) {
            floatMenu.updateByValue(32, speedRange[frameSpeed]);
        }
        NativeLibrary.toggleLimiterMode(direction != 0 ? 3 : 0);
    }

    @Override
    protected void doDiscChange() {
        final DiscChangeDialog changeDialog = new DiscChangeDialog(romPath, gameId,
                gameSystem, new CommonDiskChangeExecutor() {
            @Override
            protected boolean changeDisc(String discPath) {
                NativeLibrary.changeDisc(discPath);
                return true;
            }
        }, (fileName, runnable) -> runnable.run());
        changeDialog.show(getSupportFragmentManager(), DiscChangeDialog.class.getName());
    }

    @Override
    public void onScreenShot() {
        NativeLibraryProxy.getInstance().takeScreenShot(bitmap -> {
            if (bitmap == null) {
                ToastUtils.showShortToast(mContext, "截图失败！");
                return;
            }
            doScreenShort(bitmap);
        });
    }

    @Override
    public void onCoreSetting(Runnable back) {
        back.run();
    }

    /**
     * When loading the per-core, per-game configs returns false, nothing is changed. Otherwise
     * each key/value is overridden, then applySettings runs once at the end; this also runs again
     * after core settings are done.
     */
    protected void overrideConfig() {
        if (!ConfigManager.getInstance().loadCoreConfigs(gameSystem.getCoreName().name(), gameId)) {
            return;
        }
        for (CoreConfig config : ConfigManager.getInstance().getCoreConfigs()) {
            NativeLibraryProxy.getInstance().overrideConfig(config.getKey(), config.getValue());
        }
        NativeLibrary.applySettings();
    }

    @Override
    public void onCoreSettingComplete() {
        overrideConfig();
    }

    @Override
    public void setScreenMode(int screenMode) {
        NativeLibraryProxy.getInstance().setScreenMode(screenMode);
        emuConfig.setAspectRatio(EmuConfig.AspectRatioConfig.values()[screenMode]);
        EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    @Override
    protected IResizeViewListener initResizeViewListener() {
        return null;
    }

    @Override
    protected void addOsdMessage(String message, float duration) {
        NativeLibrary.addOSDMessage(message, duration);
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig keyConfig) {
    }

    @Override
    protected ICheatExecutor getCheatExecutor() {
        return new ICheatExecutor() {
            @Override
            protected void init() {
                CheatManager.getInstance().initCheatConfig(PCSX2GameActivity.this.getContext(),
                        getCheatSavePath(), gameSystem.getCoreName().name(), gameName);
            }

            @Override
            public List<CheatInfo> getCheatList() {
                return CheatManager.getInstance().loadAllCheats();
            }

            @Override
            public String getCheatSavePath() {
                return FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name())
                        + "/cheats/" + gameId + ".ini";
            }

            @Override
            public void executeCheat(List<CheatInfo> cheatList, int cheatIndex, int groupSelectedIndex, int cheatSelectedIndex) {
                NativeLibraryProxy.getInstance().applyCheatCodes(cheatList);
            }
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pcsx2_main;
    }

    @Override
    protected void doQuickSave(final Runnable callback) {
        final String stateFilePath = convertStatePath(mGameFilePathManager.getGameSavePath()
                + "/" + "temp_save");
        // The preview PNG path is built without convertStatePath, so it sits next to the slot
        // under the plain name.
        final String stateSavePath = mGameFilePathManager.getGameSavePath() + "/temp_save.png";
        final Runnable task = () -> NativeLibraryProxy.getInstance().saveState(stateFilePath, status -> {
            // On success the screenshot stored inside the state is written out as the PNG;
            // callback runs whether or not the save worked.
            if (status) {
                final Bitmap bitmap = NativeLibrary.readSaveStateScreenshot(stateFilePath);
                BitmapUtils.saveBitmapByPath(mContext, bitmap, stateSavePath);
            }
            if (callback != null) {
                callback.run();
            }
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (status) {
                    NativeLibrary.addOSDMessage("Quick saving state to " + stateFilePath, 6.0f);
                } else {
                    NativeLibrary.addOSDMessage("Quick saving state failed...", 6.0f);
                }
            }, 210);
        });
        if (FileUtil.isFileExist(stateFilePath)) {
            DialogUtils.showNoAskAgTipsDialog(mContext, ResourcesManager.getString(mContext,
                    R.string.str_ask_replace_quick_state), null, task, "quick_save_tips");
        } else {
            task.run();
        }
    }

    @Override
    protected void doQuickLoad() {
        final String stateFilePath = convertStatePath(mGameFilePathManager.getGameSavePath()
                + "/" + "temp_save");
        NativeLibraryProxy.getInstance().loadState(stateFilePath, status -> {
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (status) {
                    NativeLibrary.addOSDMessage("Quick loading state from " + stateFilePath, 6.0f);
                } else {
                    NativeLibrary.addOSDMessage("Quick loading state failed...", 6.0f);
                }
            }, 210);
        });
    }

    @Override
    public void onSaveGameState(Runnable callback) {
        final long time = System.currentTimeMillis();
        final String stateName = gameSystem.getSystemId().name() + "_" + time;
        final String stateFilePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/" + stateName);
        NativeLibraryProxy.getInstance().saveState(stateFilePath, status -> {
            if (status) {
                StateEntity stateFile = new StateEntity();
                final Bitmap bitmap = NativeLibrary.readSaveStateScreenshot(stateFilePath);
                updateStateEntity(stateFile, stateFilePath, bitmap, time, callback);
            }
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (status) {
                    NativeLibrary.addOSDMessage("Saving state to " + stateFilePath, 6.0f);
                } else {
                    NativeLibrary.addOSDMessage("Saving state failed...", 6.0f);
                }
            }, 210);
        });
    }

    @Override
    public void onLoadGameState(StateEntity entity, String name, Runnable callback) {
        // A stored version of 0 skips this check; any other version below the system version is
        // refused before the confirm dialog.
        if (entity.getStateVersion() != 0 && entity.getStateVersion() < gameSystem.getVersion()) {
            ToastUtils.showShortToast(mContext, "当前存档版本过低与核心不兼容，无法读取该存档！");
            return;
        }
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext,
                R.string.dialog_hint_title), "您是否要读取 " + name + " ?", null, () -> {
            final String filePath = convertStatePath(entity.getData());
            NativeLibraryProxy.getInstance().loadState(filePath, status -> {
                if (status) {
                    // callback runs on the main thread only after a successful load.
                    runOnMainThread(callback);
                }
                ThreadManager.getInstance().runOnMainThread(() -> {
                    if (status) {
                        NativeLibrary.addOSDMessage("Loading state from " + filePath, 6.0f);
                    } else {
                        NativeLibrary.addOSDMessage("Loading state failed...", 6.0f);
                    }
                }, 210);
            });
        });
    }

    @Override
    public void onReplaceState(StateEntity entity, Runnable callback) {
        // Id -1 marks the quick slot, which goes through doQuickSave and its overwrite prompt.
        if (entity.getId() == -1) {
            doQuickSave(callback);
            return;
        }
        final String stateFilePath = convertStatePath(entity.getData());
        // The new state is written beside the old one. The old file is replaced and the entity
        // updated only when the save reports success.
        NativeLibraryProxy.getInstance().saveState(stateFilePath + "_replace", status -> {
            if (status) {
                StateManager.replaceStateFile(entity, stateFilePath + "_replace", stateFilePath);
                // The screenshot is read from the final path, after the replacement file has taken
                // the old one's place.
                final Bitmap bitmap = NativeLibrary.readSaveStateScreenshot(stateFilePath);
                updateStateEntity(entity, stateFilePath, bitmap, System.currentTimeMillis(), callback);
            }
            ThreadManager.getInstance().runOnMainThread(() -> {
                if (status) {
                    NativeLibrary.addOSDMessage("Replacing state to " + stateFilePath, 6.0f);
                } else {
                    NativeLibrary.addOSDMessage("Replacing state failed...", 6.0f);
                }
            }, 210);
        });
    }

    @Override
    public void onGameInputPortChange() {
        // Opens the port binding dialog for this game's system.
        final PortBindingViewDialog dialog = new PortBindingViewDialog(this.gameSystem.getSystemId());
        dialog.show(getSupportFragmentManager(), PortBindingViewDialog.class.getName());
    }

}
