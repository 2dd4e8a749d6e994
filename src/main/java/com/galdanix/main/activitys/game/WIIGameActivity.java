/*
 * Runs a native emulation core for GameCube (NGC) and Wii games inside a game screen that extends
 * BaseGameActivity. onInitView loads the core library, copies the two ini files from assets and
 * applies the saved core settings to them, then initialises NativeLibrary. It also restores the
 * per-game MMKV settings and builds the surface, virtual pad and float menu. Emulation runs on a
 * separate thread that is started only once a surface exists: runEmulation either starts it at
 * once or sets mRunWhenSurfaceIsValid so that surfaceChanged starts it. Pad, handler, macro, touch
 * and rotation-sensor input is converted through DolphinKeyCodeMapping and the axis and factor
 * tables into NativeLibrary events for each port. The settings callbacks save their choices under
 * gameId-prefixed MMKV keys and then rebuild those tables, the ini files or the sensor
 * registration.
 */
package com.galdanix.main.activitys.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.core.views.OsdScreen;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.dialogs.DiscChangeDialog;
import com.galdanix.main.dialogs.PortBindingViewDialog;
import com.galdanix.main.dialogs.WIIRunningSettingDialog;
import com.galdanix.main.dialogs.callback.IWiiSettingCallback;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ShortCommandConvertUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.GameDragViewGroup;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.GpuDriverHelper;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.IniFileHelper;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.InputOverlay;
import com.galdanix.virtualpad.OverlayScreen;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalrorio.zalrorio.DolphinKeyCodeMapping;
import org.zalrorio.zalrorio.InputOverlayPointer;
import org.zalrorio.zalrorio.InputOverlaySensor;
import org.zalrorio.zalrorio.KeyButtonType;
import org.zalrorio.zalrorio.NativeLibrary;
import org.zalrorio.zalrorio.SettingsFile;
import org.zalrorio.zalrorio.utils.DirectoryInitialization;
import org.zalrorio.zalrorio.utils.IniFile;
import org.zalrorio.zalrorio.utils.Java_GCAdapter;
import org.zalrorio.zalrorio.utils.Java_WiimoteAdapter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own surface callback, rotation-sensor listener and Wii settings callback;
 * getWiiSettingCallBack hands out this instance.
 */
public class WIIGameActivity extends BaseGameActivity implements SurfaceHolder.Callback, SensorEventListener, IWiiSettingCallback {

    private static final String    TAG                        = WIIGameActivity.class.getSimpleName();

    /**
     * The save-state path goes through convertStatePath before reaching the shared launcher, which
     * is given this class and the "Single" mode string.
     */
    public static void start(Context context, EmuSystem gameSystem, String romPath, String gameName, String gameId, String dataId, String saveStatePath, Bundle extra, boolean isLocalGame) {
        BaseGameActivity.start(context, gameSystem, romPath, gameName, gameId, dataId, convertStatePath(saveStatePath), extra, isLocalGame, WIIGameActivity.class, "Single");
    }

    /**
     * Assigned in onInitView, so getGameSurfaceView and every screenshot or save path that uses it
     * returns or dereferences null until onInitView has run.
     */
    public SurfaceView             surfaceView;

    // Emulation configs
    private static final String    DOLPHIN_CONFIG_FILE_NAME   = "Dolphin.ini";
    private static final String    DOLPHIN_GFX_CONFIG_FILE_NAME = "GFX.ini";
    /**
     * Virtual pad events loop over ports 0 to 3 and are sent to each port that InputOverlay
     * reports as active, so one touch can drive several ports at once.
     */
    private static final int       MAX_INPUT_PORT             = 4;

    // Emulation config Values.
    public static final int        JOYSTICK_EMULATE_NONE      = 0x000; // None
    public static final int        JOYSTICK_EMULATE_IR        = 0x001; // Right Stick as IR Pointer
    public static final int        JOYSTICK_EMULATE_WII_SWING = 0x002;
    public static final int        JOYSTICK_EMULATE_WII_TILT  = 0x003;
    public static final int        JOYSTICK_EMULATE_WII_SHAKE = 0x004;
    public static final int        JOYSTICK_EMULATE_NUNCHUK_SWING = 0x005;
    public static final int        JOYSTICK_EMULATE_NUNCHUK_TILT = 0x006;
    public static final int        JOYSTICK_EMULATE_NUNCHUK_SHAKE = 0x007;
    /**
     * Chooses which axis ids and factors setAxisIDs writes for the virtual remote stick.
     * onInitView forces it to NONE for NGC games and ignores the stored value.
     */
    protected int                  joystickEmulateMode        = JOYSTICK_EMULATE_NONE;
    protected boolean              reCenter                   = false;           // Gyro reCenter
    protected boolean              irEnable                   = true;            // ir pointer enable.
    /**
     * A value of 0 leaves the rotation sensor off and any higher value registers it. Only the
     * field for the running system is read or written, and the overlay sensor reads both live.
     */
    protected int                  sSensorGCSetting           = 0;
    protected int                  sSensorWiiSetting          = 0;
    private KeyButtonType          mKeyButtonType             = KeyButtonType.WII;
    /**
     * The thread that runs NativeLibrary.Run. stopEmulation joins it and clears the reference only
     * after a successful join.
     */
    private Thread                 mEmulationThread;
    private SensorManager          mSensorManager;
    /**
     * Set when emulation is requested while there is no surface, or when the surface is destroyed.
     * The next surfaceChanged clears it through runWithValidSurface and starts or resumes
     * emulation.
     */
    private boolean                mRunWhenSurfaceIsValid;
    private DolphinKeyCodeMapping  mDolphinKeyCodeMapping;
    private MMKV mmkv;
    WIIRunningSettingDialog runningSettingDialog;
    /**
     * Created lazily by onAccuracyChanged, which setSensorState calls, so it exists after the
     * first setSensorState call whether the sensor is enabled or not.
     */
    private InputOverlaySensor     overlaySensor;
    /**
     * Exists only for WII games with IR enabled after the core reports it has started. While it is
     * null, touch events are dropped.
     */
    private InputOverlayPointer    overlayPointer; // Ir point.
    /**
     * The four output slots of the virtual remote stick, fed in the input order {right, right,
     * left, left}. setAxisIDs leaves them untouched in NONE mode and leaves the factors untouched
     * in the shake modes, so earlier values can remain.
     */
    private final float[]          mFactors                   = new float[]{1, 1, 1, 1};
    private final int[]            mAxisIDs                   = new int[]{0, 0, 0, 0};

    /**
     * Loaded from MMKV by initFactors with a default of 1. Swing slots are up, down, left, right;
     * tilt slots are forward, backward, left, right.
     */
    private final float[]          swingFactors               = new float[]{1, 1, 1, 1};
    private final float[]          tiltFactors                = new float[]{1, 1, 1, 1};

    /**
     * Keyed by the negated emulation mode, because onMotionEvent looks them up with id + 1. For
     * example, handler id -3 gives key -2, which is -JOYSTICK_EMULATE_WII_SWING. The shake modes
     * have axis ids but no factors.
     */
    private final Map<Integer, int[]> mapAxisIds                 = new HashMap<>();
    private final Map<Integer, float[]> mapFactors              = new HashMap<>();
    /**
     * Registered in onInitView for the touch-pointer update broadcast and unregistered in
     * beforeDestroy. Each broadcast retries pointer creation and reapplies the display rectangle.
     */
    private final BroadcastReceiver touchPointerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSurfaceView();
        }
    };

    @Override
    public SurfaceView getGameSurfaceView() {
        return surfaceView;
    }

    @Override
    public void onGameInputPortChange() {
        new PortBindingViewDialog(gameSystem.getSystemId()).show(getSupportFragmentManager(), PortBindingViewDialog.class.getName());
    }

    /**
     * Counts every thread state except NEW and TERMINATED as alive, so stopEmulation joins only a
     * thread that was started and has not yet finished.
     */
    private boolean isThread() {
        if (mEmulationThread != null) {
            Thread.State state = mEmulationThread.getState();
            if (state == Thread.State.BLOCKED
                    || state == Thread.State.RUNNABLE
                    || state == Thread.State.TIMED_WAITING
                    || state == Thread.State.WAITING
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the disc image chosen in the disc selection when its file still exists, and
     * otherwise falls back to romPath.
     */
    private String getRomStartPath() {
        Map.Entry<String, Integer> entry = getSelectedDiscImage();
        if (entry != null && FileUtil.isFileExist(entry.getKey())) {
            return entry.getKey();
        }
        return romPath;
    }

    /**
     * Does nothing when the key was already handled. The macro string expands to several keys,
     * each converted for the current controller type: action 0 presses all of them on the given
     * port, action 1 releases them, and any other action sends nothing.
     */
    @Override
    protected void onMacroKeyEvent(int keyCode, boolean isHandleKey, int action, String macro, String text, int port, boolean isTurbo) {
        if (isHandleKey) return;
        List<Integer> keys = ShortCommandConvertUtil.convert(macro);
        for (Integer key:keys) {
            int convertKey = mDolphinKeyCodeMapping.getConvertKey(key, getKeyButtonType());
            switch (action) {
                case 0:
                    NativeLibrary.onGamePadEvent(port, convertKey, 1);
                    continue;
                case 1:
                    NativeLibrary.onGamePadEvent(port, convertKey, 0);
                    break;
            }
        }
    }

    /**
     * Writes into the first section, in the cached map's iteration order, that already contains
     * the key. It returns false when no section has the key, so the caller can try the second
     * file; keys found in neither file are not added.
     */
    private boolean setValue(IniFileHelper iniFileHelper, Map<String, Map<String, String>> iniCachedMap, String key, String value) {
        for (Map.Entry<String, Map<String, String>> entry:iniCachedMap.entrySet()) {
            if (entry.getValue().containsKey(key)) {
                iniFileHelper.setValue(entry.getKey(), key, value);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless core configs load for this core name and gameId. Each override picks the
     * option index whose value equals the given string, and an override with no matching value
     * leaves that setting as it was; the config is saved only when overrides were passed. All
     * current configs are then copied into the main ini first and the graphics ini second.
     */
    private void overrideConfig(Map<String, String> overrideSettings) {
        if (ConfigManager.getInstance().loadCoreConfigs(gameSystem.getCoreName().name(), gameId)) {
            if (!overrideSettings.isEmpty()) {
                for (Map.Entry<String, String> stringStringEntry : overrideSettings.entrySet()) {
                    CoreConfig.ConfigValue[] coreConfigValues = ConfigManager.getInstance().getCoreConfigValues(stringStringEntry.getKey());
                    for (int i = 0; i < coreConfigValues.length; i++) {
                        CoreConfig.ConfigValue coreConfigValue = coreConfigValues[i];
                        if (coreConfigValue.getValue().equals(stringStringEntry.getValue())) {
                            ConfigManager.getInstance().setCoreConfigValue(stringStringEntry.getKey(), i);
                            break;
                        }
                    }
                }
                ConfigManager.getInstance().saveConfig();
            }
            // Example: setScreenMode(1) passes AspectRatio="2". If an option has that value, it is
            // selected and saved, and this loop writes "2" into whichever ini section already
            // holds AspectRatio.
            List<CoreConfig> coreConfigs = Arrays.asList(ConfigManager.getInstance().getCoreConfigs());
            if (!coreConfigs.isEmpty()) {
                File CONFIG_FILE =
                        new File(getFilesDir(), DOLPHIN_CONFIG_FILE_NAME);
                File CONFIG_FILE2 =
                        new File(getFilesDir(), DOLPHIN_GFX_CONFIG_FILE_NAME);
                // Try-with-resources closes both helpers even when loading fails. Any exception is
                // only logged, so startup continues with the files as they are.
                try (IniFileHelper iniFileHelper = new IniFileHelper(CONFIG_FILE.getAbsolutePath());
                     IniFileHelper iniFileHelper2 = new IniFileHelper(CONFIG_FILE2.getAbsolutePath());) {
                    Map<String, Map<String, String>> iniCachedMap = iniFileHelper.load();
                    Map<String, Map<String, String>> iniCachedMap2 = iniFileHelper2.load();
                    for (CoreConfig config:coreConfigs) {
                        String key = config.getKey();
                        String value = config.getValue();
                        boolean isSetValue = setValue(iniFileHelper, iniCachedMap, key, value);
                        if (!isSetValue) {
                            setValue(iniFileHelper2, iniCachedMap2, key, value);
                        }
                    }
                    iniFileHelper.save();
                    iniFileHelper2.save();
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
            }
        }
    }

    /**
     * Copies both ini files from assets into the files directory and returns before
     * NativeLibrary.init and GPU driver setup if either copy fails. The saved configs are written
     * into the files before init so the core reads the final values.
     */
    private void initCoreConfig() {
        final File CONFIG_FILE =
                new File(getFilesDir(), DOLPHIN_CONFIG_FILE_NAME);
        final File CONFIG_FILE2 =
                new File(getFilesDir(), DOLPHIN_GFX_CONFIG_FILE_NAME);
        if (!FileUtil.copyFileFromAssets(this, DOLPHIN_CONFIG_FILE_NAME, CONFIG_FILE.getAbsolutePath())
                || !FileUtil.copyFileFromAssets(this, DOLPHIN_GFX_CONFIG_FILE_NAME, CONFIG_FILE2.getAbsolutePath())) {
           return;
        }
        overrideConfig(new HashMap<>());

        NativeLibrary.init(CONFIG_FILE.getAbsolutePath(), CONFIG_FILE2.getAbsolutePath());
        // The driver helper supplies driver, hook and library paths through a callback, and these
        // are passed straight to the core.
        GpuDriverHelper.initializeDriverParameters(this, (driverPath, skyLineLibPath, hookLibDir,customLibDir, mainLibName) -> {
            NativeLibrary.initializeGpuDriver(driverPath, skyLineLibPath, hookLibDir,customLibDir, mainLibName);
        });
    }

    @Override
    public void onInitView(View parent, Bundle savedInstanceState) {
        super.onInitView(parent, savedInstanceState);
        EventBus.getDefault().register(this);
        // The core library is loaded from the plugin core path. A missing file or a link error
        // shows a toast and finishes the activity before any native method is called.
        try {
            File coreSoFile = new File(FileDirectoryManager.getInstance().getCorePath(BaseApplication.getInstance()) + "/" + gameSystem.getCoreFileName());
            if (!coreSoFile.exists()) {
                ToastUtils.showShortToast(mContext, "加载运行库失败，请重新安装模拟器插件");
                super.finish();
                return;
            }
            System.load(coreSoFile.getAbsolutePath());
        } catch (Exception | UnsatisfiedLinkError e) {
            PLogger.error(TAG, e);
            ToastUtils.showShortToast(mContext, "加载运行库失败，请重新安装模拟器插件");
            super.finish();
            return;
        }
        // Must follow System.load, because NativeLibrary's native methods live in the library
        // loaded above.
        NativeLibrary.init(this);

        initCoreConfig();

        // Both USB adapters share the same system UsbManager through static fields.
        Java_GCAdapter.manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Java_WiimoteAdapter.manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        String userPath = FileDirectoryManager.getInstance().getCoreSystemPath(CoreName.dolphin_wii.name());
        DirectoryInitialization.init(getApplicationContext(), userPath);

        mmkv = MMKVUtils.defaultMMKV();
        // GameCube games ignore the stored joystick mode and controller type and always use the
        // NGC key layout.
        if (gameSystem.getSystemId() == EmuSystemId.NGC) { // GameCube settings
            mKeyButtonType = KeyButtonType.NGC;
            joystickEmulateMode = JOYSTICK_EMULATE_NONE;
            sSensorGCSetting = mmkv.getInt(gameId+"_sSensorGCSetting", 0);
        } else {
            sSensorWiiSetting = mmkv.getInt(gameId+"_sSensorWiiSetting", 0);
            joystickEmulateMode = mmkv.getInt(gameId+"_sJoyStickSetting", JOYSTICK_EMULATE_NONE);
            // The stored controller index is used directly as a KeyButtonType ordinal, with a
            // default of 0.
            mKeyButtonType = KeyButtonType.values()[mmkv.getInt(gameId+"_wiiController",0)];
        }
        reCenter = mmkv.getBoolean(gameId+"_reCenter", false);
        irEnable = mmkv.getBoolean(gameId+"_irEnable", true);
        initFactors();
        // A missing or empty state path becomes "", so runWithValidSurface boots without loading a
        // state.
        if (TextUtils.isEmpty(saveStatePath) || !FileUtil.isFileExist(saveStatePath)) {
            saveStatePath = "";
        }

        // At this point the virtual pad overlay may not exist yet, so notifyVirtualPadChange may
        // only write the WiimoteNew ini; the overlay is refreshed later when it is present.
        updateEmuConfig();
        notifyVirtualPadChange();

        surfaceView = (SurfaceView) findViewById(R.id.surface_emulation);
        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        surfaceView.setKeepScreenOn(true);

        // Setup game drag view group.
        mGameDragViewGroup = (GameDragViewGroup) findViewById(R.id.mGameDragViewGroup);
        mDolphinKeyCodeMapping = new DolphinKeyCodeMapping();

        FrameLayout mContent = (FrameLayout) findViewById(R.id.mContent);
        setUpGameVirtualPadView(mContent);
        setUpGameFloatMenuView(mContent, mGameDragViewGroup);
        // Called after setUpGameVirtualPadView because enableExtendJoystick dereferences
        // getInputOverlay() without a null check.
        enableExtendJoystick(joystickEmulateMode > JOYSTICK_EMULATE_NONE);
        if (gameSystem.getSystemId() == EmuSystemId.NGC) { // GameCube settings
            setSensorState(sSensorGCSetting > 0);
        } else { // Wii settings
            setSensorState(sSensorWiiSetting > 0);
        }
        loadCustomScreenRect();
        NativeLibrary.EnableSound(emuConfig.isVoiceEnable());
        NativeLibrary.showFps(globalEmuConfig.isShowFps());

        updateMappingAxisIds();
        statisticsGameInfo();
        // Shows the controller tip after 5000 ms. The "wii_remote_tips" key lets the user suppress
        // it for later launches.
        runOnMainThread(this::showWiiRemoteHandlerTips, 5000);
        registerReceiver(touchPointerUpdateReceiver, new IntentFilter("org.zalrorio.TOUCH_POINTER_UPDATE"));
    }

    /**
     * Rebuilds both the virtual-stick slots and the handler tables. It must run after any change
     * to the joystick mode, the controller type or the swing and tilt factors, because each table
     * copies those values when it is built.
     */
    private void updateMappingAxisIds() {
        setAxisIDs();
        setAxisIdsForHandler();
    }

    /**
     * Reads the per-game swing and tilt multipliers from MMKV, with 1.0 when a key is absent.
     */
    private void initFactors() {
        swingFactors[0] = mmkv.getFloat(gameId + "_SWING_UP", 1.0f);
        swingFactors[1] = mmkv.getFloat(gameId + "_SWING_DOWN", 1.0f);
        swingFactors[2] = mmkv.getFloat(gameId + "_SWING_LEFT", 1.0f);
        swingFactors[3] = mmkv.getFloat(gameId + "_SWING_RIGHT", 1.0f);
        tiltFactors[0] = mmkv.getFloat(gameId + "_TILT_FORWARD", 1.0f);
        tiltFactors[1] = mmkv.getFloat(gameId + "_TILT_BACKWARD", 1.0f);
        tiltFactors[2] = mmkv.getFloat(gameId + "_TILT_LEFT", 1.0f);
        tiltFactors[3] = mmkv.getFloat(gameId + "_TILT_RIGHT", 1.0f);
    }

    @Override
    protected boolean onInitOsdScreen(OverlayScreen osdScreen) {
        this.osdScreen = new OsdScreen(mContext, osdScreen);
        updateBackground();
        osdScreen.register(this.osdScreen);
        NativeLibrary.initOsdScreenProxy(new NativeLibrary.IOsdScreenProxy() {

            @Override
            public void addOsdMessage(String text, float second) {
                WIIGameActivity.this.osdScreen.addOsdMessage(text, second);
            }

            @Override
            public void clearOsdMessages() {
                WIIGameActivity.this.osdScreen.clearOsdMessages();
            }

            @Override
            public void updateStatsOverlay(String text, int vpad) {
                WIIGameActivity.this.osdScreen.updateStatsOverlay(text, vpad);
            }
        });
        return true;
    }

    /**
     * Picks the first rectangle of screenRect[0] in portrait or screenRect[1] in landscape, and
     * only when the array has exactly two entries. If no rectangle is found, the custom draw
     * rectangle is turned off so the core uses its own layout.
     */
    private void updateDisplayRect() {
        Rect r = null;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (screenRect != null && screenRect.length == 2) {
            if (isPortrait) {
                if (screenRect[0] != null && screenRect[0][0] != null) {
                    r = screenRect[0][0];
                }
            } else {
                if (screenRect[1] != null && screenRect[1][0] != null) {
                    r = screenRect[1][0];
                }
            }
        }
        if (r != null) {
            NativeLibrary.UseCustomDrawRectangle(true);
            NativeLibrary.UpdateCustomDrawRectangle(r.left, r.top, r.right, r.bottom);
        } else {
            NativeLibrary.UseCustomDrawRectangle(false);
        }
    }

    @Override
    protected IResizeViewListener initResizeViewListener() {
        return new IResizeViewListener() {
            @Override
            public void onLayoutChange(boolean lock, int vPadCount, Rect rect) {
                NativeLibrary.UseCustomDrawRectangle(true);
                NativeLibrary.UpdateCustomDrawRectangle(rect.left, rect.top, rect.right, rect.bottom);
            }

            @Override
            public Rect getCurrentRect(int vPadIndex, boolean isPortrait) {
                return NativeLibrary.GetCurrentScreenRect();
            }

            @Override
            public void onReset() {
                NativeLibrary.UseCustomDrawRectangle(false);
            }

            @Override
            public float getAspectRatio(int vPad) {
                return NativeLibrary.GetGameAspectRatio();
            }

            @Override
            public void onLoad(Rect[][] screenRect) {

            }

            @Override
            public void onLoadBackground(Bitmap src) {
                if (osdScreen != null) {
                    osdScreen.loadBackgroundImage(src);
                }
            }

            @Override
            public void onUnLoadBackground() {
                if (osdScreen != null) {
                    osdScreen.unLoadBackgroundImage();
                }
            }

            @Override
            public int getScreenCount() {
                return 1;
            }
        };
    }

    @Subscribe
    public void onEvent(Events.WiiSensorChangeEvent event) {
        initFactors();
        updateMappingAxisIds();
    }

    private void showWiiRemoteHandlerTips() {
        DialogUtils.showNoAskAgTipsDialog(mContext, "进入游戏时,如果碰到卡住在手柄界面(类似请连接双截棍,Wii Remote,Nunchuk手柄)时,请打开菜单选择WII控制器设置->选择手柄,依次尝试直到可用为止!", null, new Runnable() {
            @Override
            public void run() {
            }
        }, "wii_remote_tips");
    }

    @Override
    public void onInitListener() {
        super.onInitListener();
    }

    @Override
    protected void showQuickSetting() {
        if (runningSettingDialog == null) {
            runningSettingDialog = new WIIRunningSettingDialog();
        }
        if (runningSettingDialog.getDialog() == null || !runningSettingDialog.getDialog().isShowing()) {
            runningSettingDialog.show(getSupportFragmentManager(), "CitraRunningSettingDialog");
        } else {
            runningSettingDialog.dismiss();
        }
    }

    @Override
    protected void showHideFps() {
        if (floatMenu != null) {
            // updateAutoReversal(128) returns the new FPS state, which is pushed to the core and
            // saved in the global config.
            boolean enableFps = floatMenu.updateAutoReversal(128);
            NativeLibrary.showFps(enableFps);
            globalEmuConfig.setShowFps(enableFps);
            EmuConfigUtil.getInstance(this).saveEmuConfig(globalEmuConfig);
        }
    }

    @Override
    protected void doDiscChange() {
        // Show selector dialog.
        final DiscChangeDialog dialog = new DiscChangeDialog(romPath, gameId, gameSystem, new CommonDiskChangeExecutor() {
            @Override
            protected boolean changeDisc(String newDisc) {
                NativeLibrary.ChangeDisc(newDisc);
                return true;
            }
        }, (tips, executor) -> {
            executor.run();
        });
        dialog.show(getSupportFragmentManager(), DiscChangeDialog.class.getName());
    }

    public KeyButtonType getKeyButtonType() {
        return mKeyButtonType;
    }

    @Override
    protected String getHandlerTypeName() {
        switch (mKeyButtonType) {
            case Nunchuk:
                return "wii_nunchuk";
            case CLASSIC:
                return "wii_classic";
            case WII_SIDEWAYS:
            case WII:
                return "wii";
            case NGC:
                return "ngc";
        }
        throw new IncompatibleClassChangeError();
    }

    @Override
    public void pauseEmulation() {
        if (isEmulationPaused()) {
            return;
        }
        NativeLibrary.PauseEmulation();
        PLogger.info(TAG, "Pause Emulation");
    }

    @Override
    public void unPauseEmulation() {
        if (isEmulationPaused() && NativeLibrary.HasSurface()) {
            NativeLibrary.UnPauseEmulation();
            PLogger.info(TAG, "UnPause Emulation");
        } else {
            return;
        }
    }

    @Override
    public boolean isEmulationPaused() {
        return !NativeLibrary.IsRunningAndUnpaused();
    }

    @Override
    public void stopEmulation() {
        NativeLibrary.StopEmulation();
        if (!isThread()) {
            return;
        }
        try {
            mEmulationThread.join();
            mEmulationThread = null;
        } catch (InterruptedException e) {
            PLogger.error(TAG, e);
        }
        PLogger.info(TAG, "Stop Emulation");
    }

    @Override
    public void onRestartGame() {
        restart();
    }

    /**
     * Copies the core's current screen rectangle, or the whole surface if the core has none, into
     * a new ARGB_8888 bitmap with PixelCopy on a temporary HandlerThread. The listener runs on
     * that thread with the bitmap when copyResult is 0 and with null otherwise, and the thread
     * quits in both cases. Below API 26 the listener receives null at once.
     */
    static void getSurfaceBitmap(SurfaceView surfaceView, final CommonCallback<Bitmap> listener) {
        Rect srcRect = NativeLibrary.GetCurrentScreenRect();
        if (srcRect == null) {
            srcRect = new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
        Bitmap dstBitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        HandlerThread thread = new HandlerThread("getSurfaceBitmap");
        thread.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PixelCopy.request(surfaceView.getHolder().getSurface(), srcRect, dstBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == 0) {
                        listener.onCall(dstBitmap);
                    } else {
                        listener.onCall(null);
                    }
                    thread.quitSafely();
                }
            }, new Handler(thread.getLooper()));
        } else {
            listener.onCall(null);
            thread.quitSafely();
        }
    }

    @Override
    public void onScreenShot() {
        getSurfaceBitmap(getGameSurfaceView(), new CommonCallback<Bitmap>() {
            @Override
            public void onCall(Bitmap bitmap) {
                if (bitmap == null) {
                    ToastUtils.showShortToast(mContext, "保存截图失败");
                } else {
                    doScreenShort(bitmap);
                }
            }
        });
    }

    @Override
    public void onAudioSet(boolean isAudioMuteOn) {
        NativeLibrary.EnableSound(isAudioMuteOn);
        super.onAudioSet(isAudioMuteOn);
    }


    @Override
    public int getCurrentControllerIndex() {
        return mmkv.getInt(gameId + "_wiiController", mKeyButtonType.ordinal());
    }

    @Override
    public void setCurrentControllerIndex(int indexSelected) {
        mKeyButtonType = KeyButtonType.values()[indexSelected];
        mmkv.putInt(gameId + "_wiiController", indexSelected);
        notifyVirtualPadChange();
        updateMappingAxisIds();
        NativeLibrary.ReloadWiimoteConfig();
    }

    @Override
    public boolean isIrEnable() {
        return irEnable;
    }

    @Override
    public void setIrEnable(boolean enable) {
        if (irEnable == enable) {
            return;
        }
        irEnable = enable;
        mmkv.putBoolean(gameId + "_irEnable", irEnable);
        updateIrEnable();
    }

    /**
     * Enabling may still leave the pointer null, because initTouchPointer needs a started core and
     * a WII game. The broadcast path retries it later.
     */
    protected void updateIrEnable() {
       if (irEnable) {
           if (overlayPointer == null) {
               initTouchPointer();
           }
       } else {
           overlayPointer = null;
       }
    }

    @Override
    public boolean isReCenter() {
        return reCenter;
    }

    @Override
    public void setRenCenter(boolean enable) {
        reCenter = enable;
        mmkv.putBoolean(gameId + "_reCenter", reCenter);
        updatePointerRecenter();
    }

    @Override
    public int getJoyStickSetting() {
        return joystickEmulateMode;
    }

    @Override
    public void setJoyStickSetting(int indexSelected) {
        int joyStickMode = joystickEmulateMode;
        joystickEmulateMode = indexSelected;
        if (indexSelected != joyStickMode) {
            mmkv.putInt(gameId + "_sJoyStickSetting", joystickEmulateMode);
            enableExtendJoystick(joystickEmulateMode > JOYSTICK_EMULATE_NONE);
            updateMappingAxisIds();
        }
    }


    @Override
    public int getCurrentSensor() {
        if (gameSystem.getSystemId() == EmuSystemId.NGC) {
            return sSensorGCSetting;
        }
        return sSensorWiiSetting;
    }

    @Override
    public void setCurrentSensor(int indexSelected) {
        if (gameSystem.getSystemId() == EmuSystemId.NGC) {
            int sEmuConfig = sSensorGCSetting;
            sSensorGCSetting = indexSelected;
            if (indexSelected != sEmuConfig) {
                mmkv.putInt(gameId + "_sSensorGCSetting", sSensorGCSetting);
                setSensorState(sSensorGCSetting > 0);
            }
        } else {
            int sEmuConfig = sSensorWiiSetting;
            sSensorWiiSetting = indexSelected;
            if (indexSelected != sEmuConfig) {
                mmkv.putInt(gameId + "_sSensorWiiSetting", sSensorWiiSetting);
                setSensorState(sSensorWiiSetting > 0);
            }
        }
    }

    @Override
    protected ICheatExecutor getCheatExecutor() {
        return new ICheatExecutor() {
            @Override
            protected void init() {
                CheatManager.getInstance().initCheatConfig(getContext(), getCheatSavePath(), gameSystem.getCoreName().name(), gameName);
            }

            @Override
            public List<CheatInfo> getCheatList() {
                return CheatManager.getInstance().loadAllCheats();
            }

            @Override
            public String getCheatSavePath() {
                String cheatPath = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) + "/cheats/" + gameId + ".ini";
                return cheatPath;
            }

            @Override
            public void executeCheat(List<CheatInfo> dataList, int position, int pre, int current) {
                List<NativeLibrary.CheatInfo> coreCheatInfos = new ArrayList<>();
                for (CheatInfo cheatInfo : dataList) {
                    if (cheatInfo.getSelectIndex() == 0) continue;
                    NativeLibrary.CheatInfo coreCheatInfo = new NativeLibrary.CheatInfo();
                    coreCheatInfo.name = cheatInfo.getName();
                    coreCheatInfo.ops = cheatInfo.getCheatItems().get(cheatInfo.getSelectIndex()).getCodes();
                    coreCheatInfo.enabled = true;
                    coreCheatInfos.add(coreCheatInfo);
                }
                if (coreCheatInfos.isEmpty()) return;
                NativeLibrary.ApplyCheat(coreCheatInfos);
            }
        };
    }

    @Override
    public void onCoreSettingComplete() {
        overrideConfig(new HashMap<>());
        NativeLibrary.ReloadConfig();
    }

    /**
     * Maps the menu index to the config value string, with indexes 1 and 2 mapped to "2" and "1".
     * Any other index gives "Auto 4:3/3:2". A string that matches no option's value leaves
     * AspectRatio unchanged in overrideConfig.
     */
    private String getScreenAspectRatio(int aspectRatio) {
        switch (aspectRatio) {
            case 0:
                return "0";
            case 1:
                return "2";
            case 2:
                return "1";
            case 3:
                return "3";
            default:
                return "Auto 4:3/3:2";
        }
    }

    @Override
    public void setScreenMode(int idx) {
        Map<String, String> settings = new HashMap<>();
        settings.put("AspectRatio", getScreenAspectRatio(idx));
        overrideConfig(settings);
        NativeLibrary.ReloadConfig();
        emuConfig.setAspectRatio(EmuConfig.AspectRatioConfig.values()[idx]);
        EmuConfigUtil.getInstance(this).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    @Override
    public void onCoreSetting(Runnable completeRunnable) {
        completeRunnable.run();
    }

    // Maps the current joystick emulation mode to native axis ids and factors.
    public void setAxisIDs() {
        int axisIDs0, axisIDs1, axisIDs2, axisIDs3;
        // Example for WII_TILT without Nunchuk and all tilt factors 1: right = 0.5 gives input
        // {0.5, 0.5, ...}, so axis 130 receives -0.5 and axis 129 receives -0.5. With Nunchuk the
        // ids run in order 127 to 130 and the factors are not negated.
        switch (joystickEmulateMode) {
            case JOYSTICK_EMULATE_IR:
                axisIDs0 = 112;
                axisIDs1 = 113;
                axisIDs2 = 114;
                axisIDs3 = 115;
                mFactors[0] = 0.8f;
                mFactors[1] = 0.8f;
                mFactors[2] = 0.4f;
                mFactors[3] = 0.4f;
                break;
            case JOYSTICK_EMULATE_WII_SWING:
                axisIDs0 = 120;
                axisIDs1 = 121;
                axisIDs2 = 122;
                axisIDs3 = 123;
                mFactors[0] =  -swingFactors[0];
                mFactors[1] =  -swingFactors[1];
                mFactors[2] =  -swingFactors[2];
                mFactors[3] =  -swingFactors[3];
                break;
            case JOYSTICK_EMULATE_WII_TILT:
                if (getKeyButtonType() == KeyButtonType.Nunchuk) {
                    axisIDs0 = 127;
                    axisIDs1 = 128;
                    axisIDs2 = 129;
                    axisIDs3 = 130;
                    mFactors[0] =  tiltFactors[0];
                    mFactors[1] =  tiltFactors[1];
                    mFactors[2] =  tiltFactors[2];
                    mFactors[3] =  tiltFactors[3];
                } else {
                    axisIDs0 = 130;
                    axisIDs1 = 129;
                    axisIDs2 = 127;
                    axisIDs3 = 128;
                    mFactors[0] =  -tiltFactors[0];
                    mFactors[1] =  -tiltFactors[1];
                    mFactors[2] =  tiltFactors[2];
                    mFactors[3] =  tiltFactors[3];
                }
                break;
            // The shake modes set only ids. Their stick input goes through handleShakeEvent as
            // button presses, so mFactors is not used for them.
            case JOYSTICK_EMULATE_WII_SHAKE:
                axisIDs0 = 0;
                axisIDs1 = 132;
                axisIDs2 = 133;
                axisIDs3 = 134;
                break;
            case JOYSTICK_EMULATE_NUNCHUK_SWING:
                axisIDs0 = 208;
                axisIDs1 = 209;
                axisIDs2 = 210;
                axisIDs3 = 211;
                mFactors[0] =  -swingFactors[0];
                mFactors[1] =  -swingFactors[1];
                mFactors[2] =  -swingFactors[2];
                mFactors[3] =  -swingFactors[3];
                break;
            case JOYSTICK_EMULATE_NUNCHUK_TILT:
                axisIDs0 = 215;
                axisIDs1 = 216;
                axisIDs2 = 217;
                axisIDs3 = 218;
                mFactors[0] =  tiltFactors[0];
                mFactors[1] =  tiltFactors[1];
                mFactors[2] =  tiltFactors[2];
                mFactors[3] =  tiltFactors[3];
                break;
            case JOYSTICK_EMULATE_NUNCHUK_SHAKE:
                axisIDs0 = 0;
                axisIDs1 = 220;
                axisIDs2 = 221;
                axisIDs3 = 222;
                break;
            case JOYSTICK_EMULATE_NONE:
            default:
                // NONE returns before the ids are written, so mAxisIDs keeps the previous mode's
                // ids.
                return;
        }
        mAxisIDs[0] = axisIDs0;
        mAxisIDs[1] = axisIDs1;
        mAxisIDs[2] = axisIDs2;
        mAxisIDs[3] = axisIDs3;
    }

    // Axis ids and factors per handler joystick source, keyed by the negated emulation mode.
    private void setAxisIdsForHandler() {
        int[] irAxisIds = {112, 113, 114, 115};
        float[] irFactors = {0.8f, 0.8f, 0.4f, 0.4f};
        mapFactors.put(-JOYSTICK_EMULATE_IR, irFactors);
        mapAxisIds.put(-JOYSTICK_EMULATE_IR, irAxisIds);

        float[] swingH =  new float[]{-swingFactors[0], -swingFactors[1], -swingFactors[2], -swingFactors[3]};
        int[] swingIds = {120, 121, 122, 123};
        mapFactors.put(-JOYSTICK_EMULATE_WII_SWING, swingH);
        mapAxisIds.put(-JOYSTICK_EMULATE_WII_SWING, swingIds);

        float[] tiltH = new float[4];
        int[] tiltIds = new int[4];

        if (getKeyButtonType() == KeyButtonType.Nunchuk) {
            tiltH[0] = tiltFactors[0];
            tiltH[1] = tiltFactors[1];
            tiltH[2] = tiltFactors[2];
            tiltH[3] = tiltFactors[3];
            tiltIds[0] = 127;
            tiltIds[1] = 128;
            tiltIds[2] = 129;
            tiltIds[3] = 130;
        } else {
            tiltH[0] = -tiltFactors[0];
            tiltH[1] = -tiltFactors[1];
            tiltH[2] = tiltFactors[2];
            tiltH[3] = tiltFactors[3];
            tiltIds[0] = 130;
            tiltIds[1] = 129;
            tiltIds[2] = 127;
            tiltIds[3] = 128;
        }
        mapFactors.put(-JOYSTICK_EMULATE_WII_TILT, tiltH);
        mapAxisIds.put(-JOYSTICK_EMULATE_WII_TILT, tiltIds);

        // Shake entries have no factor array. The shake branch of onMotionEvent does not look one
        // up.
        int[] shakeIds = new int[]{0, 132, 133, 134};
        mapAxisIds.put(-JOYSTICK_EMULATE_WII_SHAKE, shakeIds);

        float[] swingNu = new float[]{-swingFactors[0], -swingFactors[1], -swingFactors[2], -swingFactors[3]};
        int[] swingHNunChuk = new int[]{208, 209, 210, 211};
        mapFactors.put(-JOYSTICK_EMULATE_NUNCHUK_SWING, swingNu);
        mapAxisIds.put(-JOYSTICK_EMULATE_NUNCHUK_SWING, swingHNunChuk);

        float[] tiltNu = new float[]{tiltFactors[0], tiltFactors[1], tiltFactors[2], tiltFactors[3]};
        int[] tiltNunChuk = new int[]{215, 216, 217, 218};
        mapFactors.put(-JOYSTICK_EMULATE_NUNCHUK_TILT, tiltNu);
        mapAxisIds.put(-JOYSTICK_EMULATE_NUNCHUK_TILT, tiltNunChuk);

        int[] shakeNunChuk = new int[]{0, 220, 221, 222};
        mapAxisIds.put(-JOYSTICK_EMULATE_NUNCHUK_SHAKE, shakeNunChuk);
    }

    @Override
    public IGamePadEventListener getVirtualPadListener() {
        return new IGamePadEventListener() {

            @Override
            public boolean onGamePadMoveEvent(int id, float left, float right) {
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        if (id >= 0) {
                            doMotionEvent(id, left, right, i);
                        } else {
                            float[] input = new float[]{right, right, left, left};
                            // Example: right = 0.5 and left = -0.3 give {0.5, 0.5, -0.3, -0.3},
                            // which becomes {0, -0.5, -0.3, 0.3}. Only slot 3 crosses 0.15 and is
                            // pressed.
                            if (JOYSTICK_EMULATE_WII_SHAKE == joystickEmulateMode
                                    || JOYSTICK_EMULATE_NUNCHUK_SHAKE == joystickEmulateMode) {
                                input[0] = 0;
                                input[1] = -input[1];
                                input[3] = -input[3];
                                handleShakeEvent(input, i, mAxisIDs);
                            } else {
                                for(int j=0; j<4; j++) {
                                    NativeLibrary.onGamePadMoveEvent(i,mAxisIDs[j], input[j]*mFactors[j]);
                                }
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onGamePadEvent(int id, int padId, int padEventSource, int keyCode, int action) {
                int convertKey = mDolphinKeyCodeMapping.getConvertKey(keyCode, getKeyButtonType());
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        switch (action) {
                            case 0:
                                NativeLibrary.onGamePadEvent(i, convertKey, 1);
                                continue;
                            case 1:
                                NativeLibrary.onGamePadEvent(i, convertKey, 0);
                                break;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onMacroKeyEvent(int keyCode, boolean isHandleKey, int action, String macro, String text, boolean isTurbo) {
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        WIIGameActivity.this.onMacroKeyEvent(keyCode, isHandleKey, action, macro, text, i, isTurbo);
                    }
                }
            }

            @Override
            public void onTouchEvent(MotionEvent rawEvent, int action, int id, float x, float y) {
                if (overlayPointer != null && irEnable) {
                    overlayPointer.onTouch(action, id, x, y);
                }
            }
        };
    }

    /**
     * The mapping gives a base id, and the stick drives the four axes base+1 to base+4. Example:
     * right = 0.7 and left = -0.5 give {0, 0.7, -0.5, -0.5}, because slots 0 and 2 take min(value,
     * 0) and slots 1 and 3 take min(value, 1).
     */
    private void doMotionEvent(int id, float left, float right, int i) {
        int relIds = mDolphinKeyCodeMapping.getJoystickId(id, getKeyButtonType());
        int[] ids = new int[4];
        ids[0] = relIds + 1;
        ids[1] = relIds + 2;
        ids[2] = relIds + 3;
        ids[3] = relIds + 4;
        float[] comR = new float[4];
        comR[0] = 0.0f;
        comR[1] = 0.0f;
        comR[1] = Math.min(right * 1, 1.0F);
        comR[0] = Math.min(right, 0.0f);
        comR[3] = Math.min(left * 1, 1.0F);
        comR[2] = Math.min(left, 0.0f);
        for (int j = 0; j < 4; j ++) {
            NativeLibrary.onGamePadMoveEvent(i, ids[j], comR[j]);
        }
    }

    /**
     * The last pressed state of each shake slot, shared with the overlay sensor through
     * get/setShakeStates. Presses and releases are sent only when a slot changes state.
     */
    public int[] sShakeStates = new int[]{0, 0, 0, 0};
    /**
     * Values above 0.15 press the slot's id and anything else releases it. Events are sent only on
     * transitions, so holding the stick does not repeat presses.
     */
    private void handleShakeEvent(float[] input, int i, int[] ids) {
        for (int j=0; j<input.length; j ++) {
            if (input[j] > 0.15f) {
                if (sShakeStates[j] != 1) {
                    sShakeStates[j] = 1;
                    NativeLibrary.onGamePadEvent(i, ids[j], 1);
                }
            } else {
                if (sShakeStates[j] != 0) {
                    sShakeStates[j] = 0;
                    NativeLibrary.onGamePadEvent(i, ids[j], 0);
                }
            }
        }
    }

    /**
     * Converts the key for the current controller type and sends a press (1) or a release (0) on
     * the given port.
     */
    private void doKeyEvent(boolean keyDown, int keyCode, int port) {
        int relKeyCode = mDolphinKeyCodeMapping.getConvertKey(keyCode, getKeyButtonType());
        if (keyDown) {
            NativeLibrary.onGamePadEvent(port, relKeyCode, 1);
        } else {
            NativeLibrary.onGamePadEvent(port, relKeyCode, 0);
        }
    }

    @Override
    protected void onMotionEvent(int id, float left, float right, int port, boolean isHandlerKey) {
        if (id >= 0) {
            doMotionEvent(id, left, right, port);
            return;
        }
        float[] input = new float[]{right, right, left, left};
        int key = id + 1;
        int[] ids = mapAxisIds.get(key);
        if (ids == null) {
            return;
        }
        if (key == -JOYSTICK_EMULATE_WII_SHAKE
                || key == -JOYSTICK_EMULATE_NUNCHUK_SHAKE) {
            input[0] = 0;
            input[1] = -input[1];
            input[3] = -input[3];
            handleShakeEvent(input, port, ids);
        } else {
            float[] factors = mapFactors.get(key);
            if (factors == null) {
                return;
            }
            for(int j=0; j<4; j++) {
                NativeLibrary.onGamePadMoveEvent(port,ids[j], input[j]*factors[j]);
            }
        }
    }

    @Override
    protected void onKeyEvent(int id, int padId, boolean keyDown, int keyCode, int port) {
        doKeyEvent(keyDown, keyCode, port);
    }

    /**
     * The WiimoteNew ini is written on every call. The overlay's handler type, stick toggle and
     * controls are refreshed only when the overlay exists.
     */
    protected void notifyVirtualPadChange() {
        // Update WiimoteNew.ini
        updateWiimoteNewController(getKeyButtonType().ordinal(), this);
        if (getInputOverlay() != null) {
            String name = getHandlerTypeName();
            emuKeysConfigure.updateHandlerType(name);
            enableExtendJoystick(joystickEmulateMode > JOYSTICK_EMULATE_NONE);
            getInputOverlay().refreshControls();
        }
    }

    /**
     * The ordinal is used as an index into R.array.controllersValues, and that entry is written as
     * the extension of all four Wiimote sections. Index 1 also sets Sideways Wiimote on all four
     * sections.
     */
    private static void updateWiimoteNewController(int value, Context context) {
        File iniFile = SettingsFile.getSettingsFile("WiimoteNew");
        IniFile wiimoteFile = new IniFile(iniFile);
        String setting = context.getResources().getStringArray(R.array.controllersValues)[value];
        wiimoteFile.setString("Wiimote1", "Extension", setting);
        wiimoteFile.setBoolean("Wiimote1", "Options/Sideways Wiimote", value == 1);
        wiimoteFile.setString("Wiimote2", "Extension", setting);
        wiimoteFile.setBoolean("Wiimote2", "Options/Sideways Wiimote", value == 1);
        wiimoteFile.setString("Wiimote3", "Extension", setting);
        wiimoteFile.setBoolean("Wiimote3", "Options/Sideways Wiimote", value == 1);
        wiimoteFile.setString("Wiimote4", "Extension", setting);
        wiimoteFile.setBoolean("Wiimote4", "Options/Sideways Wiimote", value == 1);
        wiimoteFile.save(iniFile);
    }

    // SurfaceHolder.Callback methods
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        PLogger.info(TAG, "surfaceCreated");
    }

    /**
     * Hands the new surface to the core and starts or resumes emulation that is pending.
     * initTouchPointer builds a new pointer each time its conditions hold, but returns early until
     * the core reports it has started.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeLibrary.SurfaceChanged(holder.getSurface());
        if (mRunWhenSurfaceIsValid) {
            runWithValidSurface();
        }
        initTouchPointer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeLibrary.SurfaceDestroyed();
        mRunWhenSurfaceIsValid = true;
        PLogger.info(TAG, "surfaceDestroyed");
    }

    protected void restart() {
        stopEmulation();
        runEmulation();
    }

    protected void enableExtendJoystick(boolean enable) {
        if (enable) {
            getInputOverlay().enableIRProperties(true, "STICK_VIRTUAL_REMOTE");
        } else {
            getInputOverlay().enableIRProperties(false, "STICK_VIRTUAL_REMOTE");
        }
    }

    protected void updatePointerRecenter() {
        if (overlayPointer != null) {
            overlayPointer.setReCenter(reCenter);
        }
    }

    /**
     * Enabling registers the game rotation vector once, guarded by the null manager check, with
     * normal delay and a maximum report latency of 2 µs. Disabling unregisters the listener and
     * clears the manager, so onResume and onPause skip it. Both paths then ensure the overlay
     * sensor exists and reset its accuracy to 0.
     */
    protected void setSensorState(boolean enable) {
        if (enable) {
            if (mSensorManager == null) {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                if (gyroSensor != null) {
                    mSensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_NORMAL, 2);
                }
            }
        } else {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(WIIGameActivity.this);
                mSensorManager = null;
            }
        }
        onAccuracyChanged(null, 0);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // getOrientation fills rotationVector with azimuth, pitch and roll in radians, which are
        // forwarded to the overlay sensor.
        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            float[] rotatedMatrix = new float[9];
            float[] rotationVector = new float[3];

            SensorManager.getRotationMatrixFromVector(rotatedMatrix, event.values);

            SensorManager.remapCoordinateSystem(rotatedMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotatedMatrix);

            SensorManager.getOrientation(rotatedMatrix, rotationVector);

            if (overlaySensor != null) {
                overlaySensor.onSensorChanged(rotationVector);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (overlaySensor == null) {
            overlaySensor = createOverlaySensor();
        }
        overlaySensor.onAccuracyChanged(accuracy);
    }

    /**
     * The overlay sensor reads the activity's fields live, so setting and shake-state changes take
     * effect without recreating it.
     */
    protected InputOverlaySensor createOverlaySensor() {
        return new InputOverlaySensor() {
            @Override
            public boolean isGameCubeGame() {
                return gameSystem.getSystemId() == EmuSystemId.NGC;
            }

            @Override
            public int getSensorGCSetting() {
                return sSensorGCSetting;
            }

            @Override
            public int getSensorWiiSetting() {
                return sSensorWiiSetting;
            }

            @Override
            public int getShakeStates(int index) {
                return sShakeStates[index];
            }

            @Override
            public void setShakeStates(int index, int value) {
                sShakeStates[index] = value;
            }

            @Override
            public KeyButtonType getKeyButtonType() {
                return WIIGameActivity.this.getKeyButtonType();
            }
        };
    }

    /**
     * Runs on each touch-pointer broadcast. It creates the missing IR pointer if possible and
     * reapplies the custom display rectangle.
     */
    public void refreshSurfaceView() {
        if (irEnable && overlayPointer == null ) {
            initTouchPointer();
        }
        updateDisplayRect();
    }

    /**
     * Only WII games get a pointer. Double tap is bound to the A button, converted for the current
     * controller type, and any existing pointer is replaced.
     */
    public void initTouchPointer() {
        if (!irEnable)
            return;
        if (!NativeLibrary.IsRunningAndStarted())
            return;
        if (gameSystem.getSystemId() == EmuSystemId.WII) {
            int doubleTapButton = getDoubleTapButton();
            overlayPointer = new InputOverlayPointer(doubleTapButton);
            overlayPointer.setReCenter(reCenter);
        }
    }

    private int getDoubleTapButton() {
        return mDolphinKeyCodeMapping.getConvertKey(KeyEvent.KEYCODE_BUTTON_A, getKeyButtonType());
    }

    @Override
    protected void doQuickLoad() {
        if (!NativeLibrary.IsRunningAndStarted()) {
            return;
        }
        final String statePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/temp_save");
        FileUtil.createFullPath(statePath);
        File stateFile = new File(statePath);
        if (!stateFile.exists()) {
            addOsdMessage("Quick loading state failed, file not exists from " + statePath, 6f);
            return;
        }
        NativeLibrary.LoadStateAs(statePath);
    }

    @Override
    protected void doQuickSave(Runnable callback) {
        if (!NativeLibrary.IsRunningAndStarted()) {
            return;
        }
        final String statePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/temp_save");
        Runnable runnable = () -> {
            getSurfaceBitmap(getGameSurfaceView(), bitmap -> {
                FileUtil.createFullPath(statePath);
                if (bitmap != null) {
                    BitmapUtils.saveBitmap(mContext, bitmap, "temp_save.png", mGameFilePathManager.getGameSavePath());
                } else {
                    addOsdMessage("Failed to save game screen shot.", 6f);
                }
                NativeLibrary.SaveStateAs(statePath, true);
                if (callback != null) {
                    callback.run();
                }
            });
        };
        if (!FileUtil.isFileExist(statePath)) {
            runnable.run();
        } else {
            DialogUtils.showNoAskAgTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.str_ask_replace_quick_state), null, runnable, "quick_save_tips");
        }
    }

    @Override
    public void onSaveGameState(Runnable callback) {
        if (!NativeLibrary.IsRunningAndStarted()) {
            return;
        }
        getSurfaceBitmap(getGameSurfaceView(), new CommonCallback<Bitmap>() {
            @Override
            public void onCall(Bitmap bitmap) {
                ThreadManager.getInstance().execute(() -> {
                    long time = System.currentTimeMillis();
                    final String statePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/" + time);
                    FileUtil.createFullPath(statePath);
                    NativeLibrary.SaveStateAs(statePath, true);
                    StateEntity stateEntity = new StateEntity();
                    updateStateEntity(stateEntity, statePath, bitmap, time, callback);
                });
            }
        });
    }

    @Override
    public void onLoadGameState(StateEntity entity, String extra, Runnable runnable) {
        if (!isStateVersionMatch(entity)){
            return;
        }
        if (!NativeLibrary.IsRunningAndStarted()) {
            return;
        }
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title), "您是否要读取 " + extra + " ?", null, () -> {
            NativeLibrary.LoadStateAs(convertStatePath(entity.getData()));
            runnable.run();
        });
    }

    @Override
    public void onReplaceState(StateEntity stateEntity, Runnable callback) {
        if (!NativeLibrary.IsRunningAndStarted()) {
            return;
        }
        if (stateEntity.getId() == -1) {
            doQuickSave(callback);
        } else {
            getSurfaceBitmap(getGameSurfaceView(), new CommonCallback<Bitmap>() {
                @Override
                public void onCall(Bitmap bitmap) {
                    ThreadManager.getInstance().execute(() -> {
                        final String statePath = convertStatePath(stateEntity.getData());
                        // The new state is written beside the old one, which is replaced only
                        // when the save wrote a file.
                        FileUtil.createFullPath(statePath);
                        NativeLibrary.SaveStateAs(statePath + "_replace", true);
                        if (FileUtil.isFileExist(statePath + "_replace")) {
                            StateManager.replaceStateFile(stateEntity, statePath + "_replace", statePath);
                            updateStateEntity(stateEntity, statePath, bitmap, System.currentTimeMillis(), callback);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (NativeLibrary.IsRunning()) {
            updateDisplayRect();
        }
        updateBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        NativeLibrary.RefreshWiimotes();
        runEmulation();
        if (mSensorManager != null) {
            Sensor gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (gyroSensor != null) {
                mSensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_NORMAL, 2);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensorManager == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void beforeDestroy() {
        super.beforeDestroy();
        try {
            unregisterReceiver(touchPointerUpdateReceiver);
        } catch (IllegalArgumentException e) {
            PLogger.error(TAG, e);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Synchronized on the activity so that concurrent callers cannot both start an emulation
     * thread. The start state path is used once and then set to null, so later boots such as
     * restart begin without it. A running core is unpaused unless the user paused it.
     */
    private void runWithValidSurface() {
        synchronized (this) {
            mRunWhenSurfaceIsValid = false;
            final String path = getRomStartPath();
            if (!NativeLibrary.IsRunning()) {
                // Called on this thread before the emulation thread is created and started.
                NativeLibrary.SetIsBooting();
                mEmulationThread = new Thread(() -> {
                    PLogger.info(TAG, "Starting emulation with rom: " + path);
                    if (!TextUtils.isEmpty(saveStatePath)) {
                        NativeLibrary.Run(new String[]{path}, false, saveStatePath, false);
                        saveStatePath = null;
                    } else {
                        NativeLibrary.Run(new String[]{path}, false);
                    }
                });
                mEmulationThread.start();
                NativeLibrary.addOsdMessage("Loading Rom At " + path, 6f);
            } else {
                if (!hasUserPausedEmulation) {
                    unPauseEmulation();
                }
            }
        }
    }

    /**
     * Starts emulation when the core already has a surface. Otherwise the start is deferred to
     * surfaceChanged through the flag.
     */
    private void runEmulation() {
        if (NativeLibrary.HasSurface()) {
            runWithValidSurface();
        } else {
            // Wait for surfaceChanged to start the emulation.
            mRunWhenSurfaceIsValid = true;
        }
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dolphin_emulation;
    }

    @Override
    protected IWiiSettingCallback getWiiSettingCallBack() {
        return this;
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig progress) {

    }
}
