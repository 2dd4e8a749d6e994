/*
 * Runs a native emulator core inside the shared game activity. onInitView loads the core library
 * file, configures the core through NativeLibrary, and wires up the surface, virtual pad and
 * menus. The game starts or resumes only when the activity is resumed and a surface is valid;
 * onResume, surfaceChanged and surfaceDestroyed coordinate this through mRunWhenSurfaceIsValid.
 * Native callbacks report load phases and resource progress, which drive the loading screen and a
 * pending state load. Screen layout is either a preset option or two custom rectangles packed into
 * longs for the core.
 */
package com.galdanix.main.activitys.game;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdanix.Constant;
import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.core.views.OsdScreen;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.dialogs.CitraRunningSettingDialog;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ShortCommandConvertUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.CitraProgressView;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.GpuDriverHelper;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.OverlayScreen;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.nio.IntBuffer;
import java.text.MessageFormat;
import java.util.List;

import org.obsator.citra_emu.NativeLibrary;
import org.obsator.citra_emu.applets.MiiSelector;
import org.obsator.citra_emu.applets.SoftwareKeyboard;
import org.obsator.citra_emu.camera.StillImageCameraHelper;

/**
 * The activity registers itself as the SurfaceHolder callback, so the surface lifecycle decides
 * when the core gets a render target and when frame pacing starts or stops.
 */
public class CitraGameActivity extends BaseGameActivity implements SurfaceHolder.Callback {

    private static final String TAG = "GaldaNixCitraGame";

    public static void start(Context context,
                             EmuSystem gameSystem,
                             String romPath,
                             String gameName,
                             String gameId,
                             String dataId,
                             String saveStatePath,
                             Bundle extra,
                             boolean isLocalGame) {
        // Converts the state path with convertStatePath before delegating, then passes this class
        // and the "Single" string to the shared base start.
        start(context, gameSystem, romPath, gameName, gameId, dataId, convertStatePath(saveStatePath), extra, isLocalGame, CitraGameActivity.class, "Single");
    }

    public SurfaceView surfaceView;
    /**
     * Latest rectangle for each of the two screens, indexed by screen index. The resize listener
     * fills entries and always sends both to the core together.
     */
    private final Rect[] rects = new Rect[2];

    /**
     * Shown during onInitView and hidden only when resource progress reports status 4.
     */
    private View screenLoading;
    private View lyScreenLoadingContent;
    private ImageView ivGameIcon;
    private TextView tvStatus;
    private TextView tvGameName;
    private CitraProgressView pvProgress;

    @Override
    public void onInitData() {
        statisticsGameInfo();
        updateEmuConfig();
    }

    /**
     * Native load-phase callback: status 0 runs beforeGameLoad, status 1 runs afterGameLoad, and
     * any other value is ignored.
     */
    private final NativeLibrary.GameLoadStatusCallback gameLoadStatusCallback = status -> {
        switch (status) {
            case 0:
                beforeGameLoad();
                break;
            case 1:
                afterGameLoad();
                break;
        }
    };

    /**
     * Logs the core error code and sends it to the crash reporter as a caught exception. It
     * returns false for every code.
     */
    private final NativeLibrary.CoreErrorCallback coreErrorCallback = new NativeLibrary.CoreErrorCallback() {
        @Override
        public boolean onCoreError(int errorCode) {
            PLogger.error(TAG, "onCoreError: " + errorCode);
            CrashReport.postCatchedException(new RuntimeException("Core loop runtime error:" + errorCode));
            return false;
        }
    };

    private final NativeLibrary.ResourceLoadProgressCallback resourceLoadProgressCallback = new NativeLibrary.ResourceLoadProgressCallback() {
        @Override
        public void onResourceLoadProgress(int status, int current, int total) {
            // Every branch touches views, so the whole switch is posted to the main thread.
            runOnMainThread(() -> {
                switch (status) {
                    case 0:
                        // Status 0 binds the loading views. Statuses 1 to 3 use tvStatus and
                        // pvProgress, which stay null until this branch has run, so status 0 must
                        // arrive first.
                        lyScreenLoadingContent = findViewById(R.id.lyScreenLoadingContent);
                        lyScreenLoadingContent.setVisibility(View.VISIBLE);
                        ivGameIcon = findViewById(R.id.ivGameIcon);
                        ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 4.0f);
                            }
                        };
                        ivGameIcon.setOutlineProvider(outlineProvider);
                        ivGameIcon.setClipToOutline(true);
                        tvGameName = findViewById(R.id.tvGameName);
                        tvStatus = findViewById(R.id.tvStatus);
                        pvProgress = findViewById(R.id.pvProgress);
                        String title = NativeLibrary.getRunningGameTitle();
                        // Newlines are removed so the title fits on one line in the loading
                        // header.
                        title = title.replace("\n", "");
                        int[] iconData = NativeLibrary.getRunningIcon();
                        if (iconData != null) {
                            // The icon is 48x48 RGB_565, two bytes per pixel, so
                            // copyPixelsFromBuffer needs 4608 bytes, which is 1152 ints. A shorter
                            // array makes the copy throw.
                            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
                            bitmap.copyPixelsFromBuffer(IntBuffer.wrap(iconData));
                            ivGameIcon.setImageBitmap(bitmap);
                        }
                        tvGameName.setText(title);
                        tvStatus.setText("正在准备着色器...");
                        break;
                    case 1:
                        tvStatus.setText(MessageFormat.format("正在预加载纹理...{0}/{1}", current, total));
                        // Float division keeps the fraction. For example, current 30 and total 120
                        // give 0.25 * 100 = 25, whereas integer division would give 0 until the
                        // end.
                        pvProgress.setProgress((int) ((float) current / total * 100));
                        break;
                    case 2:
                        tvStatus.setText(MessageFormat.format("正在编译着色器...{0}/{1}", current, total));
                        pvProgress.setProgress((int) ((float) current / total * 100));
                        break;
                    case 3:
                        tvStatus.setText(MessageFormat.format("正在构建着色器...{0}/{1}", current, total));
                        pvProgress.setProgress((int) ((float) current / total * 100));
                        break;
                    case 4:
                        // Status 4 ends loading by hiding the whole loading screen, including the
                        // content shown by status 0.
                        screenLoading.setVisibility(View.GONE);
                        break;
                }
            });
        }
    };

    /**
     * Records which vsync path startVsync chose, so stopVsync undoes the same one.
     */
    private boolean isNativeVsync = false;

    protected void beforeGameLoad() {

    }

    protected void afterGameLoad() {
        // The pending state path is consumed once. It is copied into a final local for the lambda
        // and the field is cleared before posting, so a later call finds it empty and loads
        // nothing.
        if (!TextUtils.isEmpty(saveStatePath)) {
            final String saveStatePathFinal = saveStatePath;
            saveStatePath = null;
            // loadState runs on the emulation thread. An empty result means success, and a
            // non-empty result is the error text shown on the OSD and logged.
            NativeLibrary.runOnEmulationThread(() -> {
                String result = NativeLibrary.loadState(saveStatePathFinal);
                if (!TextUtils.isEmpty(result)) {
                    addOsdMessage(result, 6.0f);
                    PLogger.error(TAG, result);
                } else {
                    addOsdMessage("Loading state from " + saveStatePathFinal, 6.0f);
                }
            });
        }
    }

    @Override
    public SurfaceView getGameSurfaceView() {
        return surfaceView;
    }

    @Override
    public IGamePadEventListener getVirtualPadListener() {
        // Forwards pad input straight to the core. Move events go through onMotionEvent with port
        // 0, key actions of 0 count as presses, and every handler returns false.
        return new IGamePadEventListener() {
            @Override
            public boolean onGamePadMoveEvent(int source, float axisX, float axisY) {
                CitraGameActivity.this.onMotionEvent(source, axisX, axisY, 0, false);
                return false;
            }

            @Override
            public boolean onGamePadEvent(int ignored1, int ignored2, int ignored3, int key, int action) {
                doKeyEvent(action == 0, key);
                return false;
            }

            @Override
            public void onMacroKeyEvent(int consecutiveKeyId, boolean consecutive, int macroKey, String macroKeyConfig, String key, boolean longPressed) {
                CitraGameActivity.this.onMacroKeyEvent(consecutiveKeyId, consecutive, macroKey, macroKeyConfig, key, 0, longPressed);
            }

            @Override
            public void onTouchEvent(MotionEvent motionEvent, int action, int pointerId, float x, float y) {
                NativeLibrary.onTouchEvent(pointerId, action, x, y);
            }
        };
    }

    @Override
    protected void onMotionEvent(int source, float axisX, float axisY, int port, boolean isAbsolute) {
        // The core takes only the source and axes; port and absolute mode are not passed on.
        NativeLibrary.onGamePadMoveEvent(source, axisX, axisY);
    }

    @Override
    protected void onKeyEvent(int ignored1, int ignored2, boolean down, int keycode, int ignored3) {
        doKeyEvent(down, keycode);
    }

    private void doKeyEvent(boolean down, int keycode) {
        // The core uses 0 for a press and 1 for a release, the reverse of the boolean.
        NativeLibrary.onGamePadEvent(keycode, down ? 0 : 1);
    }

    @Override
    protected boolean onInitOsdScreen(OverlayScreen screen) {
        // The OSD screen is created before updateBackground so the background can be applied to
        // it, and only then registered with the overlay.
        osdScreen = new OsdScreen(mContext, screen);
        updateBackground();
        screen.register(osdScreen);
        return true;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        super.onInitView(rootView, savedInstanceState);
        try {
            // The core library path is the core directory, a slash and the system's core file
            // name. If the file is missing, the activity shows a toast and finishes before any
            // native call.
            File coreFile = new File(FileDirectoryManager.getInstance().getCorePath(BaseApplication.getInstance()) + "/" + gameSystem.getCoreFileName());
            if (!coreFile.exists()) {
                ToastUtils.showShortToast(mContext, "加载运行库失败，请重新安装模拟器插件");
                // Returning here skips the rest of the setup, so no NativeLibrary method runs
                // without a loaded library.
                super.finish();
                return;
            }
            System.load(coreFile.getAbsolutePath());
        } catch (Exception | UnsatisfiedLinkError e) {
            PLogger.error(TAG, e);
            ToastUtils.showShortToast(mContext, "核心加载失败，请重新安装模拟器插件");
            super.finish();
            return;
        }
        // Runs only after System.load, because the driver setup is handed the native
        // initializeGpuDriver method.
        GpuDriverHelper.initializeDriverParameters(this, NativeLibrary::initializeGpuDriver);

        SoftwareKeyboard.getInstance().init(this);
        MiiSelector.getInstance().init(this);
        StillImageCameraHelper.getInstance().init(this);
        String coreSystemPath = FileDirectoryManager.getInstance().getCoreSystemPath(CoreName.citra.name());
        // Points the core at its per-core system folder before creating the log file and
        // initialising its config.
        NativeLibrary.setUserDirectory(coreSystemPath);
        NativeLibrary.createLogFile();
        NativeLibrary.logUserDirectory(coreSystemPath);
        NativeLibrary.initConfig();
        // Routes native OSD messages and stats overlay updates to this activity's own OSD methods.
        NativeLibrary.setOsdMessageProxy(new NativeLibrary.IOsdMessageProxy() {
            @Override
            public void addOsdMessage(String message, float time) {
                CitraGameActivity.this.addOsdMessage(message, time);
            }

            @Override
            public void updateStatsOverlay(String msg, int frameIndex) {
                CitraGameActivity.this.updateStatsOverlay(msg, frameIndex);
            }
        });
        // This volume override is applied by the applyConfig at the end of overrideConfig. If
        // loading the core configs fails, that method returns before applyConfig.
        NativeLibrary.overrideConfig("volume", emuConfig.isVoiceEnable() ? "1.0" : "0.0");
        overrideConfig();
        // The swap flag is stored per system id in the SCREEN_INFO store and defaults to false.
        boolean swapBottom3DScreen = MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).getBoolean(gameSystem.getSystemId().name(), false);
        NativeLibrary.swapScreens(swapBottom3DScreen);
        // A state file that no longer exists clears the path to an empty string, so afterGameLoad,
        // which checks with isEmpty, skips the load.
        if (!TextUtils.isEmpty(saveStatePath)) {
            File quickSaveFile = new File(saveStatePath);
            if (!quickSaveFile.exists()) {
                saveStatePath = "";
            }
        }
        FrameLayout frameLayout = findViewById(R.id.frame_content);
        screenLoading = findViewById(R.id.screenLoading);
        screenLoading.setVisibility(View.VISIBLE);
        mGameDragViewGroup = findViewById(R.id.mGameDragViewGroup);
        surfaceView = findViewById(R.id.surface_emulation);
        // Only registers the callback. The core receives the surface in surfaceChanged.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setKeepScreenOn(true);
        // showFps also calls applyConfig, so the saved FPS setting takes effect at once.
        showFps(globalEmuConfig.isShowFps());
        setUpGameVirtualPadView(frameLayout);
        setUpGameFloatMenuView(frameLayout, mGameDragViewGroup);
        loadCustomScreenRect();
    }

    /**
     * Created on first use and reused, so the quick setting action toggles the same dialog.
     */
    CitraRunningSettingDialog runningSettingDialog;

    @Override
    protected void showQuickSetting() {
        if (runningSettingDialog == null) {
            runningSettingDialog = new CitraRunningSettingDialog(romPath);
        }
        // Toggles the dialog: dismisses it when it is showing, otherwise shows it under a fixed
        // tag.
        if (runningSettingDialog.getDialog() != null && runningSettingDialog.getDialog().isShowing()) {
            runningSettingDialog.dismiss();
        } else {
            runningSettingDialog.show(getSupportFragmentManager(), "CitraRunningSettingDialog");
        }
    }

    @Override
    public void pauseEmulation() {
        // The pause and unpause calls go to the core only when its state actually differs.
        if (NativeLibrary.isPaused()) {
            return;
        }
        NativeLibrary.pauseEmulation();
    }

    @Override
    public void unPauseEmulation() {
        if (!NativeLibrary.isPaused()) {
            return;
        }
        NativeLibrary.unPauseEmulation();
    }

    @Override
    public void stopEmulation() {
        NativeLibrary.stopEmulation();
    }

    @Override
    public boolean isEmulationPaused() {
        return NativeLibrary.isPaused();
    }

    @Override
    protected void showHideFps() {
        if (floatMenu != null) {
            // The flag returned by the float menu becomes the new FPS visibility. It is applied to
            // the core and saved in the global config.
            boolean showFps = floatMenu.updateAutoReversal(128);
            showFps(showFps);
            globalEmuConfig.setShowFps(showFps);
            EmuConfigUtil.getInstance(this).saveEmuConfig(globalEmuConfig);
        }
    }

    private void showFps(boolean show) {
        NativeLibrary.overrideConfig("show_fps", String.valueOf(show));
        NativeLibrary.applyConfig();
    }

    @Override
    public void onRestartGame() {
        NativeLibrary.resetGame();
    }

    @Override
    public void onScreenShot() {
        getSurfaceBitmap(getGameSurfaceView(), bitmap -> {
            if (bitmap == null) {
                ToastUtils.showShortToast(mContext, "保存截图失败");
            } else {
                // A null bitmap means the capture failed, either from a PixelCopy error or an API
                // level below 26.
                doScreenShort(bitmap);
            }
        });
    }

    @Override
    public void onAudioSet(boolean enabled) {
        NativeLibrary.overrideConfig("volume", enabled ? "1.0" : "0.0");
        NativeLibrary.applyConfig();
        // The core's volume is changed before the base class records the audio setting.
        super.onAudioSet(enabled);
    }

    private void getSurfaceBitmap(SurfaceView surfaceView, final CommonCallback<Bitmap> listener) {
        // The layout flag is inverted by the swap setting, so the other screen is asked for when
        // screens are swapped. A packed layout of 0 becomes null and falls back to the whole
        // surface.
        boolean swapBottom3DScreen = MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).getBoolean(gameSystem.getSystemId().name(), false);
        Rect rect = convertLayout2Rect(NativeLibrary.getCurrentFramebufferLayout(!swapBottom3DScreen));
        if (rect == null) {
            rect = new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
        // The bitmap matches the crop rectangle, so PixelCopy copies only that screen's area.
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // PixelCopy delivers its result to this handler thread, so the listener runs off the main
        // thread. The thread is quit after the one result, or at once when PixelCopy is
        // unavailable.
        HandlerThread handlerThread = new HandlerThread("getSurfaceBitmap");
        handlerThread.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PixelCopy.request(surfaceView.getHolder().getSurface(), rect, bitmap, copyResult -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    listener.onCall(bitmap);
                } else {
                    listener.onCall(null);
                }
                handlerThread.quitSafely();
            }, new Handler(handlerThread.getLooper()));
        } else {
            handlerThread.quit();
            // Below API 26 PixelCopy does not exist, so the listener gets null on the calling
            // thread.
            listener.onCall(null);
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
                // The program id is cached per gameId in a named store. Otherwise it is read from
                // the running core, and non-empty values are cached. With neither, the cheat path
                // is null.
                String programId = MMKVUtils.MMKVWithName("CITRA_GAME_PROGRAME_ID_MAP").getString(gameId, null);
                if (TextUtils.isEmpty(programId)) {
                    programId = NativeLibrary.getRunningProgramId();
                    if (!TextUtils.isEmpty(programId)) {
                        MMKVUtils.MMKVWithName("CITRA_GAME_PROGRAME_ID_MAP").putString(gameId, programId);
                    }
                }
                if (TextUtils.isEmpty(programId)) {
                    return null;
                }
                // For example, a program id of X gives the core assets path followed by
                // /cheats/X.txt.
                String gameSavePath = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) + "/cheats/" + programId + ".txt";
                PLogger.info(TAG, "Cheat save path : {}", gameSavePath);
                return gameSavePath;
            }

            @Override
            public void executeCheat(List<CheatInfo> cheatList, int startIndex, int oldCheatCount, int currentCheatCount) {
                // The core setting enable_cheats is checked only when some cheat has select index
                // 1. When it is not "1", the user is warned and nothing is reloaded. With no cheat
                // selected, the reload runs anyway.
                if (cheatList.stream().anyMatch(cheatInfo -> cheatInfo.getSelectIndex() == 1)) {
                    if (!"1".equals(ConfigManager.getInstance().getCoreConfigValue("enable_cheats"))) {
                        ToastUtils.showLongToast(mContext, "金手指已被禁用，请在核心设置中启用金手指后再使用，金手指可能会导致游戏出现不稳定随机卡死或崩溃，请谨慎使用！");
                        return;
                    }
                }
                NativeLibrary.reloadCheatCodes();
            }
        };
    }

    private void startVsync() {
        // Native vsync is used when the core can start it. Otherwise the Choreographer drives
        // doFrame. Removing before posting keeps a single registration, since a duplicate would
        // call doFrame twice per frame.
        if (NativeLibrary.startVsync()) {
            isNativeVsync = true;
        } else {
            isNativeVsync = false;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    private void stopVsync() {
        // Stops whichever vsync source startVsync last chose.
        if (isNativeVsync) {
            NativeLibrary.stopVsync();
        } else {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        PLogger.info(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        PLogger.info(TAG, "surfaceChanged : {}x{}", width, height);
        // The core gets the surface on every change, including resizes. Then any deferred start or
        // resume runs, and then frame pacing starts.
        NativeLibrary.surfaceChanged(surfaceHolder.getSurface());
        if (mRunWhenSurfaceIsValid) {
            runWithValidSurface();
        }
        startVsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        PLogger.info(TAG, "surfaceDestroyed");
        // Frame pacing stops before the core drops the surface, so no frame is driven onto a
        // destroyed surface. The flag makes the next surfaceChanged start or resume the game
        // again.
        stopVsync();
        NativeLibrary.surfaceDestroyed();
        mRunWhenSurfaceIsValid = true;
    }

    @Override
    public int getCurrentScreenMode() {
        // The preset layout option lives in the default store and defaults to 2.
        return MMKVUtils.defaultMMKV().getInt("3ds_layout_option", 2);
    }

    @Override
    public void onSwapScreen() {
        MMKV mmkv = MMKVUtils.MMKVWithName(Constant.SCREEN_INFO);
        // Flips and saves the per-system swap flag, then applies it to the core.
        boolean swapBottom3DScreen = !mmkv.getBoolean(gameSystem.getSystemId().name(), false);
        mmkv.putBoolean(gameSystem.getSystemId().name(), swapBottom3DScreen);
        NativeLibrary.swapScreens(swapBottom3DScreen);
    }

    @Override
    public void setScreenMode(int layout) {
        // Saves and applies the preset layout, then clears the stored custom layout and resets
        // screenRect to a 2x2 of nulls. As a result, updateDisplayRect falls back to the preset.
        MMKVUtils.defaultMMKV().putInt("3ds_layout_option", layout);
        NativeLibrary.overrideConfig("layout_option", String.valueOf(layout));
        NativeLibrary.applyConfig();
        NativeLibrary.updateFramebuffer();
        MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).putString(gameSystem.getSystemId().name(), "");
        screenRect = new Rect[][]{{null, null}, {null, null}};
    }

    @Override
    protected void onMacroKeyEvent(int consecutiveKeyId, boolean consecutive, int macroKey, String macroKeyConfig, String key, int ignored1, boolean longPressed) {
        // Only non-consecutive macros are handled. Each keycode from the macro config is sent as a
        // press when macroKey is 0, and as a release otherwise.
        if (!consecutive) {
            for (int keycode : ShortCommandConvertUtil.convert(macroKeyConfig)) {
                doKeyEvent(macroKey == 0, keycode);
            }
        }
    }

    private void updateDisplayRect() {
        // screenRect row 0 is for portrait and row 1 for landscape. A missing row, or a row
        // without two non-null rectangles, falls back to the preset layout option.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Rect[] rect = null;
        if (screenRect != null && screenRect.length == 2) {
            rect = portrait ? screenRect[0] : screenRect[1];
        }
        if (rect == null || rect.length != 2 || rect[0] == null || rect[1] == null) {
            rect = null;
        }
        if (rect == null) {
            NativeLibrary.overrideConfig("layout_option", String.valueOf(getCurrentScreenMode()));
            NativeLibrary.applyConfig();
            NativeLibrary.updateFramebuffer();
        } else {
            updateDisplayRect(rect);
        }
    }

    // Packs left, top, right and bottom as 16-bit fields into one long
    private long convertLayoutRect2Long(Rect rect) {
        // For example, Rect(10, 20, 410, 260) packs to 10 | 20<<16 | 410<<32 | 260<<48. Masking
        // each value to 16 bits stores negative coordinates as two's complement.
        long l = (rect.left & 0xffffL);
        l |= (rect.top & 0xffffL) << 16;
        l |= ((long) (rect.right & 0xffffL)) << 32;
        l |= ((long) (rect.bottom & 0xffffL)) << 48;
        return l;
    }

    // Unpacks signed 16-bit left, top, right and bottom fields; 0 means no layout
    private Rect convertLayout2Rect(final long rectLong) {
        if (rectLong == 0) {
            return null;
        }
        // The cast to short sign-extends each field, so a stored 0xFFF6 reads back as -10. A Rect
        // of all zeros packs to 0 and therefore reads back as null.
        return new Rect((short) (rectLong & 0xffffL),
                (short) ((rectLong >> 16) & 0xffffL),
                (short) ((rectLong >> 32) & 0xffffL),
                (short) ((rectLong >> 48) & 0xffffL));
    }

    private void updateDisplayRect(Rect[] rect) {
        // The first and second rectangles are packed separately and handed to the core as one
        // custom layout.
        long left = convertLayoutRect2Long(rect[0]);
        long right = convertLayoutRect2Long(rect[1]);
        NativeLibrary.setCustomLayout(left, right);
    }

    @Override
    protected IResizeViewListener initResizeViewListener() {
        return new IResizeViewListener() {
            @Override
            public void onLayoutChange(boolean portrait, int screenIndex, Rect newDisplayRect) {
                // Records the changed screen's rectangle and resends both rectangles to the core.
                rects[screenIndex] = newDisplayRect;
                updateDisplayRect(rects);
            }

            @Override
            public Rect getCurrentRect(int screenIndex, boolean portrait) {
                // Screen index 0 asks the core with true and index 1 with false. The result is
                // cached in rects for later layout changes.
                rects[screenIndex] = convertLayout2Rect(NativeLibrary.getCurrentFramebufferLayout(screenIndex == 0));
                return rects[screenIndex];
            }

            @Override
            public void onReset() {
                // Clears the saved swap, unswaps the core and reapplies the stored preset layout
                // option.
                MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).putBoolean(gameSystem.getSystemId().name(), false);
                NativeLibrary.swapScreens(false);
                NativeLibrary.overrideConfig("layout_option", String.valueOf(getCurrentScreenMode()));
                NativeLibrary.applyConfig();
                NativeLibrary.updateFramebuffer();
            }

            @Override
            public void onLoadBackground(Bitmap bitmap) {
                if (osdScreen != null) {
                    osdScreen.loadBackgroundImage(bitmap);
                }
            }

            @Override
            public void onUnLoadBackground() {
                if (osdScreen != null) {
                    osdScreen.unLoadBackgroundImage();
                }
            }

            @Override
            public void onLoad(Rect[][] newDisplayRect) {
                // The rectangles passed in are not read here; updateDisplayRect re-reads
                // screenRect for the current orientation.
                updateDisplayRect();
            }

            @Override
            public float getAspectRatio(int screenIndex) {
                // Screen 0 is held at 5:3, for example 500x300, and screen 1 at 4:3, for example
                // 400x300.
                if (screenIndex == 0) {
                    return 5f / 3f;
                } else {
                    return 4f / 3f;
                }
            }

            @Override
            public int getScreenCount() {
                return 2;
            }
        };
    }

    @Override
    public void onCoreSetting(Runnable action) {
        // Runs the setting action at once, with no pause or other wrapping.
        action.run();
    }

    @Override
    public void onCoreSettingComplete() {
        // Reloads the per-game core configs, then asks the core to apply its settings.
        overrideConfig();
        NativeLibrary.applySettings();
    }

    protected void overrideConfig() {
        // Loads the configs for this core and gameId. On failure it logs and returns without
        // applyConfig.
        boolean isLoadCoreConfigSuccess = ConfigManager.getInstance().loadCoreConfigs(gameSystem.getCoreName().name(), gameId);
        if (!isLoadCoreConfigSuccess) {
            PLogger.error(TAG, "loadCoreConfigs failed");
            return;
        }
        CoreConfig[] configs = ConfigManager.getInstance().getCoreConfigs();
        if (configs == null) {
            return;
        }
        for (CoreConfig config : configs) {
            // Config entries of the action type are not sent as values; every other entry is
            // overridden by key.
            if (config.getType() != CoreConfig.CoreConfigType.CORE_CONFIG_TYPE_ACTION.ordinal()) {
                NativeLibrary.overrideConfig(config.getKey(), config.getValue());
            }
        }
        NativeLibrary.applyConfig();
    }

    /**
     * Each frame runs one core frame and then re-posts itself. It keeps running until stopVsync or
     * startVsync removes it.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            NativeLibrary.doFrame();
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    };

    @Override
    protected void doQuickLoad() {
        // Quick load uses the fixed temp_save slot under the game save path, the same one
        // doQuickSave writes.
        final String saveStatePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/temp_save");
        if (!new File(saveStatePath).exists()) {
            addOsdMessage("Quick loading state failed, file not exists from " + saveStatePath, 6.0f);
            return;
        }
        NativeLibrary.runOnEmulationThread(() -> {
            String result = NativeLibrary.loadState(saveStatePath);
            if (!TextUtils.isEmpty(result)) {
                addOsdMessage(result, 6.0f);
                PLogger.error(TAG, result);
            } else {
                addOsdMessage("Quick loading state from " + saveStatePath, 6.0f);
            }
        });
    }

    @Override
    protected void doQuickSave(final Runnable callback) {
        final String saveStatePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/temp_save");
        // Captures the screen, writes temp_save.png and recycles the bitmap, then saves the state
        // on the emulation thread. The callback runs only when the save succeeds.
        Runnable runnable = () -> {
            getSurfaceBitmap(getGameSurfaceView(), bitmap -> {
                FileUtil.createFullPath(saveStatePath);
                if (bitmap != null) {
                    BitmapUtils.saveBitmap(mContext, bitmap, "temp_save.png", mGameFilePathManager.getGameSavePath());
                    bitmap.recycle();
                } else {
                    addOsdMessage("Failed to save game screen shot.", 6.0f);
                }
                NativeLibrary.runOnEmulationThread(() -> {
                    String result = NativeLibrary.saveState(saveStatePath);
                    if (!TextUtils.isEmpty(result)) {
                        addOsdMessage(result, 6.0f);
                        PLogger.error(TAG, result);
                    } else {
                        if (callback != null) {
                            callback.run();
                        }
                        addOsdMessage("Quick saving state to " + saveStatePath, 6.0f);
                    }
                });
            });
        };
        // If a quick state already exists, the save runs through the replace dialog with its
        // don't-ask-again key instead of running directly.
        if (FileUtil.isFileExist(saveStatePath)) {
            DialogUtils.showNoAskAgTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.str_ask_replace_quick_state), null, runnable, "quick_save_tips");
        } else {
            runnable.run();
        }
    }

    @Override
    public void onSaveGameState(final Runnable callback) {
        getSurfaceBitmap(getGameSurfaceView(), bitmap -> {
            // The millisecond time names the state file and is also passed on to the state entity.
            long currentTime = System.currentTimeMillis();
            final String saveStatePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/" + currentTime);
            FileUtil.createFullPath(saveStatePath);
            NativeLibrary.runOnEmulationThread(() -> {
                String result = NativeLibrary.saveState(saveStatePath);
                // hideLoading runs on the emulation thread whether or not the save succeeded.
                hideLoading();
                if (!TextUtils.isEmpty(result)) {
                    addOsdMessage(result, 6.0f);
                    PLogger.error(TAG, result);
                } else {
                    StateEntity stateEntity = new StateEntity();
                    updateStateEntity(stateEntity, saveStatePath, bitmap, currentTime, callback);
                    addOsdMessage("Saving state to " + saveStatePath, 6.0f);
                }
            });
        });
    }

    @Override
    public void onReplaceState(StateEntity stateEntity, Runnable callback) {
        // An id of -1 marks the quick slot, which is handled by doQuickSave.
        if (stateEntity.getId() == -1) {
            doQuickSave(callback);
            return;
        }
        getSurfaceBitmap(getGameSurfaceView(), bitmap -> {
            final String saveStatePath = convertStatePath(stateEntity.getData());
            FileUtil.createFullPath(saveStatePath);
            // The new state is written beside the old one; the old state file is replaced only
            // when the save succeeds.
            NativeLibrary.runOnEmulationThread(() -> {
                String result = NativeLibrary.saveState(saveStatePath + "_replace");
                if (!TextUtils.isEmpty(result)) {
                    addOsdMessage(result, 6.0f);
                    PLogger.error(TAG, result);
                } else {
                    StateManager.replaceStateFile(stateEntity, saveStatePath + "_replace", saveStatePath);
                    updateStateEntity(stateEntity, saveStatePath, bitmap, System.currentTimeMillis(), callback);
                    addOsdMessage("Replace state to " + saveStatePath, 6.0f);
                }
            });
        });
    }

    @Override
    public void onLoadGameState(StateEntity stateEntity, String saveName, Runnable callback) {
        // A state whose version does not match is ignored here without loading.
        if (!isStateVersionMatch(stateEntity)) {
            return;
        }
        // Loading happens only after the user confirms, and it checks the file exists before
        // posting to the emulation thread.
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title), "您是否要读取 " + saveName + " ?", null, () -> {
            final String saveStatePath = convertStatePath(stateEntity.getData());
            if (!new File(saveStatePath).exists()) {
                addOsdMessage("Loading state failed, file not exists from " + saveStatePath, 6.0f);
                return;
            }
            NativeLibrary.runOnEmulationThread(() -> {
                String result = NativeLibrary.loadState(saveStatePath);
                hideLoading();
                if (!TextUtils.isEmpty(result)) {
                    addOsdMessage(result, 6.0f);
                    PLogger.error(TAG, result);
                } else {
                    addOsdMessage("Loading state from " + saveStatePath, 6.0f);
                    // The callback is run without a null check, so callers must pass one.
                    callback.run();
                }
            });
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new orientation picks the other row of custom rectangles, so the layout, background
        // and native rotation are all refreshed.
        updateDisplayRect();
        updateBackground();
        updateNativeRotation();
    }

    @Override
    protected void updateScreenOrientation(int orientation) {
        super.updateScreenOrientation(orientation);
        updateNativeRotation();
    }

    private void updateNativeRotation() {
        int rotation;
        Display display;
        // From API 30 the activity's own display is used; earlier versions use the window
        // manager's default display. A null display skips the update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        if (display != null) {
            rotation = display.getRotation();
            PLogger.info(TAG, "updateNativeRotation: {}", rotation);
            NativeLibrary.updateRotation(rotation);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_citra_emulation;
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig) {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Camera devices are reloaded when the activity comes back from being stopped.
        NativeLibrary.reloadCameraDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume either runs the game now or defers it until a surface exists.
        runEmulation();
    }

    /**
     * Set when the game should start or resume as soon as a surface is valid. It is set by
     * runEmulation and surfaceDestroyed, and cleared by runWithValidSurface.
     */
    private boolean mRunWhenSurfaceIsValid;

    private void runWithValidSurface() {
        // Runs under the activity's lock and clears the pending flag first. A core that is not
        // running is started with the three callbacks; a running core is unpaused unless the user
        // paused it.
        synchronized (this) {
            mRunWhenSurfaceIsValid = false;
            if (!NativeLibrary.isRunning()) {
                NativeLibrary.startGame(romPath, gameLoadStatusCallback, coreErrorCallback, resourceLoadProgressCallback);
            } else {
                if (!hasUserPausedEmulation) {
                    unPauseEmulation();
                }
            }
        }
    }

    private void runEmulation() {
        // If the core already has a surface, the game runs now. Otherwise the flag makes
        // surfaceChanged run it.
        if (NativeLibrary.hasSurface()) {
            runWithValidSurface();
            return;
        }
        mRunWhenSurfaceIsValid = true;
    }
}
