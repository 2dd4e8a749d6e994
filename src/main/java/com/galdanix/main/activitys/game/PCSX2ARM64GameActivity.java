/*
 * Runs a PS2 game on ARM64 through the native library wrapped by NativeLibrary. onInitView loads
 * the core's shared library from the core directory and finishes the screen if that fails.
 * onInitData sets fonts, GPU driver, config overrides, cheats, speed steps and memory cards.
 * surfaceCreated then starts the VM thread. Surface and resize callbacks keep the native render
 * rectangle in step with RetroFrameLayoutUtil. Pad and macro input is sent to the core per active
 * port, and save states, quick save/load, screenshots and disc changes are native calls whose
 * results drive the toasts, dialogs and callbacks.
 */
package com.galdanix.main.activitys.game;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galdanix.Constant;
import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.dialogs.DiscChangeDialog;
import com.galdanix.main.dialogs.PortBindingViewDialog;
import com.galdanix.main.dialogs.ShareDialog;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.share.ImageType;
import com.galdanix.main.share.ShareDataBean;
import com.galdanix.main.share.ShareType;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.RetroFrameLayoutUtil;
import com.galdanix.main.utils.ShortCommandConvertUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.GameDragViewGroup;
import com.galdanix.pcsx2.NativeLibrary;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.CoreConfig;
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
import com.galdanix.virtualpad.InputOverlay;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PCSX2ARM64GameActivity extends BaseGameActivity implements SurfaceHolder.Callback, NativeLibrary.OnGameStatusChangeListener {
    private RetroFrameLayoutUtil frameLayoutUtil;
    private SurfaceView surfaceView;
    private static final String TAG = PCSX2ARM64GameActivity.class.getSimpleName();
    /**
     * Input loops poll ports 0 through 3 and forward only to those InputOverlay reports as active.
     */
    private static final int MAX_INPUT_PORT = 4;
    /**
     * Ordered list of speed steps for doFrameSkip; entry 0 is 0 (normal speed) and the loaded
     * range follows it.
     */
    private int[] speedRange;
    /**
     * Index into speedRange, not a speed value; doFrameSkip advances it and wraps to 0.
     */
    private int frameSpeed = 0;

    /**
     * The save state path goes through convertStatePath before it reaches the shared start helper,
     * with this class as the target and "Single" as the mode.
     */
    public static void start(Context context, EmuSystem gameSystem, String romPath, String gameName, String extraCode, String gameMd5, String saveStatePath, Bundle options, boolean isLocalBackup) {
        start(context, gameSystem, romPath, gameName, extraCode, gameMd5, convertStatePath(saveStatePath), options, isLocalBackup, PCSX2ARM64GameActivity.class, "Single");
    }


    @Override
    public void onInitView(View centerView, Bundle savedInstanceState) {
        super.onInitView(centerView, savedInstanceState);
        try {
            // The library path is the core directory plus the system's core file name; a missing
            // file shows the toast and finishes before any load is tried.
            File coreFile = new File(FileDirectoryManager.getInstance().getCorePath(BaseApplication.getInstance()) + "/" + gameSystem.getCoreFileName());
            if (!coreFile.exists()) {
                ToastUtils.showShortToast(mContext, "加载运行库失败，请重新安装模拟器插件");
                // Returning here skips the rest of view setup, so frameLayoutUtil and surfaceView
                // stay null and no surface callback is registered.
                super.finish();
                return;
            }
            // UnsatisfiedLinkError is an Error, not an Exception, so the multi-catch is needed to
            // turn a bad library into the same toast-and-finish path.
            System.load(coreFile.getAbsolutePath());
        } catch (Exception | UnsatisfiedLinkError e) {
            PLogger.error(TAG, e);
            ToastUtils.showShortToast(mContext, "加载运行库失败，请重新安装模拟器插件");
            super.finish();
            return;
        }
        // The layout helper is sized for the system's screen count and fixed to a 4:3 video
        // aspect, matching getAspectRatio in the resize listener.
        frameLayoutUtil = new RetroFrameLayoutUtil(mContext, gameSystem.getScreenCount());
        frameLayoutUtil.setResizeMode(getCurrentScreenMode());
        frameLayoutUtil.setVideoAspectRatio((float) 4 / 3);
        mGameDragViewGroup = (GameDragViewGroup) findViewById(R.id.mGameDragViewGroup);
        FrameLayout mContent = (FrameLayout) findViewById(R.id.mContent);
        setUpGameVirtualPadView(mContent);
        setUpGameFloatMenuView(mContent, mGameDragViewGroup);
        loadCustomScreenRect();

        surfaceView = (SurfaceView) findViewById(R.id.surface_emulation);
        // Registering the callback is what later triggers surfaceCreated, which starts the VM, so
        // this must follow the successful library load.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setKeepScreenOn(true);
        statisticsGameInfo();
    }

    /**
     * 执行与核心相关的初始化操作
     */
    @Override
    public void onInitData() {
        // A core that failed to load has finished the screen; no NativeLibrary call may follow.
        if (isFinishing()) {
            return;
        }
        // The font bytes are handed to the core before initialize is called.
        byte[] fontData = FileUtil.readAssetToBytes(this, "fonts/RobotoMono-Medium.ttf");
        NativeLibrary.setupFontData(fontData);
        // The core is initialised with the system directory keyed by core name and the device SDK
        // level.
        NativeLibrary.initialize(FileDirectoryManager.getInstance().getCoreSystemPath(gameSystem.getCoreName().name()), Build.VERSION.SDK_INT);
        // The helper resolves driver paths and passes them back through the lambda, which forwards
        // them unchanged to the core.
        GpuDriverHelper.initializeDriverParameters(this, (driverPath, hookLibDir, customDriverName, customDriverVersion, defaultHookLibDir) -> {
            NativeLibrary.initializeGpuDriver(driverPath, hookLibDir, customDriverName, customDriverVersion, defaultHookLibDir);
        });
        // Order matters: base emulator config first, then per-game overrides (which end in
        // applySettings), then cheats.
        updateEmuConfig();
        overrideConfig();
        applyCheats();
        int[] frameSpeedRange = FrameSpeedManager.loadFrameSpeedRange(gameSystem.getSystemId());
        // Prepends a 0 step; for example a loaded range {2, 3, 4} becomes {0, 2, 3, 4}.
        speedRange = new int[frameSpeedRange.length + 1];
        speedRange[0] = 0;
        System.arraycopy(frameSpeedRange, 0, speedRange, 1, frameSpeedRange.length);
        NativeLibrary.setOnGameStatusChangedListener(this);
        NativeLibrary.showFPS(globalEmuConfig.isShowFps());
        NativeLibrary.enableSound(emuConfig.isVoiceEnable());
        // Memory card settings come from their own MMKV store; when unset, auto-managed folders
        // are on and both slots are enabled with Mcd001.ps2 and Mcd002.ps2.
        MMKV kv = MMKVUtils.MMKVWithName("PCSX2_MEMORY_CARD_INFOS");
        NativeLibrary.setMcdFolderAutoManage(kv.getBoolean("mcd_folder_auto_manage", true));
        // Slot index 0 is the first card slot and index 1 the second.
        NativeLibrary.setMemoryCardName(0, kv.getString("mcd_slot1_card_name", "Mcd001.ps2"));
        NativeLibrary.setMemoryCardEnabled(0, kv.getBoolean("mcd_slot1_card_enable", true));
        NativeLibrary.setMemoryCardName(1, kv.getString("mcd_slot2_card_name", "Mcd002.ps2"));
        NativeLibrary.setMemoryCardEnabled(1, kv.getBoolean("mcd_slot2_card_enable", true));
    }

    private void applyCheats() {
        // A new executor is built each time; executeCheat ignores the position, key and value
        // arguments, so passing zeros applies the whole list.
        ICheatExecutor cheatExecutor = getCheatExecutor();
        cheatExecutor.executeCheat(cheatExecutor.getCheatList(), 0, 0, 0);
    }


    @Override
    public void pauseEmulation() {
        NativeLibrary.pause();
    }

    @Override
    public void unPauseEmulation() {
        NativeLibrary.resume();
    }

    @Override
    public void stopEmulation() {
        NativeLibrary.shutdown();
    }

    @Override
    public boolean isEmulationPaused() {
        return NativeLibrary.isPaused();
    }

    @Override
    public SurfaceView getGameSurfaceView() {
        return surfaceView;
    }

    /**
     * Falls back to the window service when the activity has no WindowManager, and reports 0 when
     * no display can be read.
     */
    private float getSurfaceRefreshRate() {
        WindowManager wm = getWindowManager();
        if (wm == null) {
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (wm != null && wm.getDefaultDisplay() != null) {
            return wm.getDefaultDisplay().getRefreshRate();
        }
        return 0;
    }

    /**
     * A selected disc image is used only if its file still exists; otherwise the launch ROM path
     * is used.
     */
    private String getRomStartPath() {
        Map.Entry<String, Integer> integerEntry = getSelectedDiscImage();
        if (integerEntry != null && FileUtil.isFileExist(integerEntry.getKey())) {
            return integerEntry.getKey();
        }
        return romPath;
    }

    /**
     * Only the first rectangle is sent to the core, as this layout has one screen; nothing is sent
     * while the helper has no rectangles.
     */
    private void updateDisplayRect() {
        Rect[] viewRects = frameLayoutUtil.getCurrentRect();
        if (viewRects == null) {
            return;
        }
        NativeLibrary.setRenderRect(viewRects[0].left, viewRects[0].top, viewRects[0].right, viewRects[0].bottom);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The VM thread is started on each surface creation, from the chosen disc and the
        // converted save state path.
        NativeLibrary.onNativeSurfaceCreated();
        NativeLibrary.runVMThread(getRomStartPath(), saveStatePath);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Alignment 0 is sent in portrait and 1 in any other orientation.
        int ret = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 1;
        NativeLibrary.setDisplayAlignment(ret);
        NativeLibrary.onNativeSurfaceChanged(holder.getSurface(), width, height, getSurfaceRefreshRate());
        // The helper learns the new size before the rectangle is recomputed and sent, so the core
        // never renders into the old layout.
        frameLayoutUtil.updateViewSize(width, height);
        updateDisplayRect();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeLibrary.onNativeSurfaceDestroyed();
    }

    @Override
    protected IResizeViewListener initResizeViewListener() {
        // Bridges the drag-to-resize UI to frameLayoutUtil; each change to the layout pushes the
        // new rectangle to the core, except onLoad, which only stores rectangles.
        return new IResizeViewListener() {
            @Override
            public void onLayoutChange(boolean isResize, int screenId, Rect viewRect) {
                frameLayoutUtil.setViewRect(screenId, viewRect);
                updateDisplayRect();
            }

            @Override
            public Rect getCurrentRect(int screenId, boolean isResize) {
                // Indexes the helper's rectangles directly, so screenId must be 0, the only screen
                // reported by getScreenCount.
                return frameLayoutUtil.getCurrentRect()[screenId];
            }

            @Override
            public void onReset() {
                frameLayoutUtil.reset();
                updateDisplayRect();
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
            public void onLoad(Rect[][] t) {
                frameLayoutUtil.setCustomRect(t);
            }

            @Override
            public float getAspectRatio(int screenId) {
                return (float) 4 / 3;
            }

            @Override
            public int getScreenCount() {
                return 1;
            }
        };
    }

    @Override
    public IGamePadEventListener getVirtualPadListener() {
        return new IGamePadEventListener() {

            @Override
            public boolean onGamePadMoveEvent(int source, float xAxis, float yAxis) {
                // The same axis values go to every active port, and false is returned so the event
                // is not marked consumed.
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        onMotionEvent(source, xAxis, yAxis, i, false);
                    }
                }
                return false;
            }

            @Override
            public boolean onGamePadEvent(int id, int source, int buttonType, int key, int action) {
                // One pad press is copied to every active port; the key down/up state comes from
                // action.
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        // action 0 means key down
                        onKeyEvent(id, source, action == 0, key, i);
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(MotionEvent event, int pointKeyCode, int id, float x, float y) {
            }

            @Override
            public void onMacroKeyEvent(int id, boolean isConsecutiveKey, int action, String macros, String name, boolean reserved) {
                // Macro keys from the virtual pad always target port 0.
                PCSX2ARM64GameActivity.this.onMacroKeyEvent(id, isConsecutiveKey, action, macros, name, 0, reserved);
            }

        };
    }

    @Override
    protected void onMacroKeyEvent(int id, boolean isConsecutiveKey, int action, String macros, String name, int port, boolean reserved) {
        // Only non-consecutive macros are sent; each key code parsed from the macro string is sent
        // to the given port with the same down/up state, so a multi-key macro presses all keys
        // together.
        if (!isConsecutiveKey) {
            for (Integer keyCode : ShortCommandConvertUtil.convert(macros)) {
                onKeyEvent(id, 0, action == 0, keyCode, port);
            }
        }
    }

    @Override
    protected void onMotionEvent(int keyCode, float xAxis, float yAxis, int button, boolean isDown) {
        // Callers pass the port index as button, which becomes the core's port argument; isDown is
        // not used.
        NativeLibrary.onMotionEvent(button, keyCode, xAxis, yAxis);
    }

    @Override
    protected void onKeyEvent(int keyCode1, int keyCode2, boolean isDown, int keyCode, int button) {
        // Only the port (button), key code and down state reach the core; the two leading codes
        // are ignored.
        NativeLibrary.onGamePadEvent(button, keyCode, isDown);
    }

    @Override
    public void onFrameSpeedRangeChange(int[] frameSpeedSet) {
        // The new array replaces speedRange as given and frameSpeed keeps its index, so later
        // skips cycle through the new steps directly.
        this.speedRange = frameSpeedSet;
    }

    @Override
    protected void showHideFps() {
        if (floatMenu != null) {
            // The menu's returned state becomes the FPS setting, which is sent to the core and
            // saved in the global config.
            boolean showFps = floatMenu.updateAutoReversal(128);
            globalEmuConfig.setShowFps(showFps);
            NativeLibrary.showFPS(showFps);
            EmuConfigUtil.getInstance(this).saveEmuConfig(globalEmuConfig);
        }
    }

    @Override
    protected void doFrameSkip() {
        // Advances and wraps; with {0, 2, 3, 4}, index 3 moves to 4, which is past the end, so it
        // resets to 0. The index advances even when no menu exists.
        if (++frameSpeed > speedRange.length - 1) {
            frameSpeed = 0;
        }
        if (floatMenu != null) {
            int speed = speedRange[frameSpeed];
            floatMenu.updateByValue(32, speedRange[frameSpeed]);
            // Step 0 is sent as 0, any other step as one less; for example step 3 is sent as 2.
            NativeLibrary.adjustTargetSpeed(speed == 0 ? speed : speed - 1);
        }
    }

    @Override
    protected ICheatExecutor getCheatExecutor() {
        return new ICheatExecutor() {

            @Override
            protected void init() {
                CheatManager.getInstance().initCheatConfig(PCSX2ARM64GameActivity.this.getContext(), getCheatSavePath(), gameSystem.getCoreName().name(), gameName);
            }

            @Override
            public List<CheatInfo> getCheatList() {
                return CheatManager.getInstance().loadAllCheats();
            }

            @Override
            public String getCheatSavePath() {
                // Cheats are stored per game as cheats/<gameId>.ini under the core's assets
                // directory.
                return FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) + "/cheats/" + gameId + ".ini";
            }

            @Override
            public void executeCheat(List<CheatInfo> cheatInfoList, int position, int key, int val) {
                // A select index of 0 counts as disabled; for each enabled cheat, the codes of the
                // item at its select index are used.
                List<CheatInfo> enableInfoCheats = cheatInfoList.stream()
                        .filter(info -> info.getSelectIndex() != 0)
                        .collect(Collectors.toList());
                List<List<String>> collect = enableInfoCheats.stream()
                        .map(info -> info.getCheatItems().get(info.getSelectIndex()).getCodes())
                        .collect(Collectors.toList());
                // All codes are flattened in list order and sent in one patchCodes call, so with
                // nothing enabled an empty array is sent.
                List<String> codes = collect.stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                NativeLibrary.patchCodes(codes.toArray(new String[0]));
            }
        };
    }

    @Override
    protected void addOsdMessage(String hintText, float len) {
        NativeLibrary.addOSDMessage(hintText, len);
    }

    @Override
    public void onRestartGame() {
        NativeLibrary.resetVM();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pcsx2_main;
    }

    @Override
    public void onScreenShot() {
        // A null or empty capture, or bytes that do not decode to an image, end with a failure
        // toast and no dialog.
        byte[] bytes = NativeLibrary.screenShot();
        if (bytes == null || bytes.length == 0) {
            ToastUtils.showShortToast(mContext, "保存截图失败");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            ToastUtils.showShortToast(mContext, "保存截图失败");
            return;
        }
        ShareDataBean shareDataBean = new ShareDataBean();
        shareDataBean.setShareType(ShareType.SHARE_IMAGE);
        shareDataBean.setNeedSave(true);
        // The image is always written as temp.png in the state image folder, replacing any earlier
        // screenshot; the bitmap can be recycled because the dialog only gets the file path.
        String imageFile = BitmapUtils.saveBitmap(mContext, bitmap, "temp.png", mGameFilePathManager.getStateImgSavePath());
        bitmap.recycle();
        shareDataBean.setImageType(ImageType.IMAGE_FILE);
        shareDataBean.setImageFileUrl(imageFile);
        new ShareDialog(mContext, shareDataBean).show();
    }

    @Override
    public void onAudioSet(boolean enable) {
        super.onAudioSet(enable);
        NativeLibrary.enableSound(enable);
    }

    protected void overrideConfig() {
        // With no per-game configs loaded this returns before applySettings; otherwise each
        // key/value pair is overridden and settings are applied once at the end.
        if (!ConfigManager.getInstance().loadCoreConfigs(gameSystem.getCoreName().name(), gameId)) {
            return;
        }
        List<CoreConfig> coreConfigs = java.util.Arrays.asList(ConfigManager.getInstance().getCoreConfigs());
        for (CoreConfig coreConfig : coreConfigs) {
            NativeLibrary.overrideConfig(coreConfig.getKey(), coreConfig.getValue());
        }
        NativeLibrary.applySettings();
    }


    @Override
    public void onCoreSetting(Runnable runnable) {
        // The settings change runs at once on the calling thread.
        runnable.run();
    }

    @Override
    public void onCoreSettingComplete() {
        // Per-game overrides are sent again after the settings screen closes.
        overrideConfig();
    }

    @Override
    public void setScreenMode(int mode) {
        //重设屏幕，意味着之前设置的会被覆盖
        MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).putString(gameSystem.getSystemId().name(), "");
        frameLayoutUtil.setResizeMode(mode);
        updateDisplayRect();
        // mode is used as an ordinal of AspectRatioConfig, so it must be in range; the choice is
        // saved for this system.
        emuConfig.setAspectRatio(EmuConfig.AspectRatioConfig.values()[mode]);
        EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig) {
    }

    @Override
    protected void doDiscChange() {
        // Disc swaps go to the core's changeDisc and its boolean result; the state step passed to
        // the dialog runs its callback at once.
        DiscChangeDialog discChangeDialog = new DiscChangeDialog(romPath, gameId, gameSystem, new CommonDiskChangeExecutor() {
            @Override
            protected boolean changeDisc(String discFilePath) {
                return NativeLibrary.changeDisc(discFilePath);
            }
        }, (s, stateCallback) -> stateCallback.run());
        discChangeDialog.show(getSupportFragmentManager(), DiscChangeDialog.class.getName());
    }


    @Override
    protected void doQuickSave(Runnable runnable) {
        // Quick save always writes the same temp_save.dat, so each save replaces the last one; the
        // thumbnail is written only when the core returns image bytes.
        String tempSaveFile = mGameFilePathManager.getGameSavePath() + "/temp_save.dat";
        String tempSaveImgFile = mGameFilePathManager.getGameSavePath() + "/temp_save.png";
        if (!NativeLibrary.saveState(tempSaveFile, true)) {
            ToastUtils.showShortToast(mContext, "保存存档失败");
            return;
        }
        byte[] bytes = NativeLibrary.getImageFromState(tempSaveFile);
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            BitmapUtils.saveBitmapByPath(mContext, bitmap, tempSaveImgFile);
        }
        // The callback runs only after a successful save, never after the failure toast.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    protected void doQuickLoad() {
        String tempSaveFile = mGameFilePathManager.getGameSavePath() + "/temp_save.dat";
        // Loads the fixed quick-save file; the core's result is not checked.
        NativeLibrary.loadState(tempSaveFile);
    }


    @Override
    public void onSaveGameState(Runnable saveEndRunnable) {
        long l = System.currentTimeMillis();
        // File names take the form <systemId>_<millis>.dat in the game save folder, and the same
        // millis value is stored on the entity.
        String saveFileName = gameSystem.getSystemId().name() + "_" + l;
        String saveFile = mGameFilePathManager.getGameSavePath() + "/" + saveFileName + ".dat";
        // A failed save returns silently, and saveEndRunnable is not run.
        if (!NativeLibrary.saveState(saveFile, true)) {
            return;
        }
        byte[] bytes = NativeLibrary.getImageFromState(saveFile);
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        StateEntity stateEntity = new StateEntity();
        updateStateEntity(stateEntity, saveFile, bitmap, l, saveEndRunnable);
    }

    @Override
    public void onLoadGameState(StateEntity stateEntity, String stateFileName, Runnable loadEndRunnable) {
        // A state from a version that does not match is rejected before the confirmation dialog.
        if (!isStateVersionMatch(stateEntity)) {
            return;
        }
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title), "您是否要读取 " + stateFileName + " ?", null, new Runnable() {
            @Override
            public void run() {
                // loadEndRunnable runs only when the entity has a file path and the core reports
                // the load succeeded.
                if (!TextUtils.isEmpty(stateEntity.getData())) {
                    if (NativeLibrary.loadState(stateEntity.getData())) {
                        loadEndRunnable.run();
                    }
                }
            }
        });
    }

    @Override
    public void onReplaceState(StateEntity stateEntity, Runnable endRunnable) {
        // An id of -1 marks the quick-save slot, which is rewritten through doQuickSave.
        if (stateEntity.getId() == -1) {
            doQuickSave(endRunnable);
            return;
        }
        String data = stateEntity.getData();
        // The new state is written beside the old one; if saving fails, the old state stays and
        // endRunnable is not run.
        if (!NativeLibrary.saveState(data + "_replace", true)) {
            ToastUtils.showShortToast(mContext, "保存存档失败");
            return;
        }
        // After the swap the original path holds the new state, so its thumbnail and entity update
        // are read from data.
        StateManager.replaceStateFile(stateEntity, data + "_replace", data);
        byte[] bytes = NativeLibrary.getImageFromState(data);
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        long time = System.currentTimeMillis();
        updateStateEntity(stateEntity, data, bitmap, time, endRunnable);
    }

    @Override
    public void onGameInputPortChange() {
        // Port bindings are edited in a dialog keyed by this system.
        PortBindingViewDialog portBindingViewDialog = new PortBindingViewDialog(gameSystem.getSystemId());
        portBindingViewDialog.show(getSupportFragmentManager(), PortBindingViewDialog.class.getName());
    }

    @Override
    public void onGameLoaded() {

    }
}
