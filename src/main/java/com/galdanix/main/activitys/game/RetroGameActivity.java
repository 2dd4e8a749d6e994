/*
 * Runs a game inside one EmulatorCore instance drawn onto a SurfaceView, and connects the
 * activity's lifecycle, touch and pad input, float-menu actions and save states to that core.
 * onInitView prepares the layout helper and rollback recording. onInitData gives the core its
 * paths, key maps, callbacks and per-system extras. The surface callbacks registered in
 * onInitListener then start the core's VM thread, which reports load stages back through
 * onLoadStatusChange so stored options, shaders and screen rectangles are applied in that order.
 * Rectangles flow from RetroFrameLayoutUtil into the core through updateDisplayRect, and state,
 * screenshot and cheat work runs on the core's VM thread or through a per-core cheat executor.
 */
package com.galdanix.main.activitys.game;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdanix.Constant;
import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.core.views.OsdScreen;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.activitys.netplay.views.DosKeyboardMouseChangeFloatButton;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.config.EmuShaderConfig;
import com.galdanix.main.dialogs.DiscChangeDialog;
import com.galdanix.main.dialogs.EditTextDialog;
import com.galdanix.main.dialogs.FdsDiscChangeDialog;
import com.galdanix.main.dialogs.GameFbneoDipSwitchSetDialog;
import com.galdanix.main.dialogs.GameFbneoIpsPatchSetDialog;
import com.galdanix.main.dialogs.MameCardDialog;
import com.galdanix.main.dialogs.PortBindingViewDialog;
import com.galdanix.main.entitys.IpsItemBean;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.ArcadeGameHelper;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.main.utils.IpsConfigUtils;
import com.galdanix.main.utils.MouseCursorHider;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.RetroFrameLayoutUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.GameDragViewGroup;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.IDiscChangeExecutor;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ShaderManager;
import com.galdanix.runtime.utils.ZipUtil;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.InputOverlay;
import com.galdanix.virtualpad.OverlayScreen;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.KeyPlanManager;
import com.stx.xhb.androidx.OnDoubleClickListener;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds on BaseGameActivity, whose fields (gameSystem, emuConfig, romPath, osdScreen, floatMenu
 * and others) are read throughout. The core is created together with the activity and released in
 * beforeDestroy.
 */
public class RetroGameActivity extends BaseGameActivity {
    private static final String TAG = "RetroGameActivity";

    /**
     * Virtual pad key, axis and macro events are repeated for each of ports 0 to 7 that
     * InputOverlay reports as active.
     */
    private static final int MAX_INPUT_PORT = 8;

    private SurfaceView surfaceView;
    private RetroFrameLayoutUtil frameLayoutUtil;
    /**
     * Single core shared by every callback, dialog and cheat executor in this class; protected so
     * subclasses drive the same instance.
     */
    protected final EmulatorCore core = new EmulatorCore();
    /**
     * Set while an FDS disk swap is in progress so the auto-swap listener ignores further
     * disc-change events; the same flag object is handed to FdsDiscChangeDialog.
     */
    private final AtomicBoolean isSwapping = new AtomicBoolean(false);
    /**
     * Created on the first getCheatExecutor call and reused afterwards.
     */
    private BaseCheatExecutorImpl cheatExecutorImpl;
    /**
     * Created only for DOS games and null for every other system, so each use is null-checked.
     */
    private DosKeyboardMouseChangeFloatButton dosKeyboardMouseChangeFloatButton;

    /**
     * Kept so unregisterScreenRefreshRateChangeListener can remove the exact listener that was
     * registered.
     */
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Forwards to the base start, passing the state path through convertStatePath and naming this
     * class with the "Single" mode label.
     */
    public static void start(Context context, EmuSystem gameSystem, String romPath, String gameName, String gameId,
                             String dataId, String saveStatePath, Bundle extra, boolean isLocalGame) {
        start(context, gameSystem, romPath, gameName, gameId, dataId, convertStatePath(saveStatePath), extra,
                isLocalGame, RetroGameActivity.class, "Single");
    }

    /**
     * Prefers the display the surface is shown on; when that is null it falls back to the window
     * manager's default display, and returns 0 when neither is available. The value goes to
     * core.onSurfaceChanged.
     */
    private float getSurfaceRefreshRate(Display display) {
        float refreshRate;
        if (display != null) {
            refreshRate = display.getMode().getRefreshRate();
            PLogger.debug(TAG, "getSurfaceRefreshRate from display : " + display.getName() + " refresh rate : " + refreshRate);
            return refreshRate;
        }

        // getWindowManager can return null, so the system service is looked up as a second source.
        WindowManager windowManager = getWindowManager();
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (windowManager != null && windowManager.getDefaultDisplay() != null) {
            refreshRate = windowManager.getDefaultDisplay().getMode().getRefreshRate();
        } else {
            refreshRate = 0;
        }
        PLogger.debug(TAG, "getSurfaceRefreshRate from window manager refresh rate : " + refreshRate);
        return refreshRate;
    }

    /**
     * Called at the end of onInitListener. When the display showing surfaceView changes mode, for
     * example from 60 Hz to 120 Hz, the new refresh rate is pushed to the core while the game
     * runs.
     */
    private void registerScreenRefreshRateChangeListener() {
        if (displayManager == null) {
            // The DisplayManager is looked up once and reused; if the service is unavailable no
            // listener is registered.
            displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        }
        if (displayManager == null) {
            return;
        }

        // Only display changes matter here; added and removed displays are ignored.
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                if (surfaceView == null) {
                    PLogger.warn(TAG, "onDisplayChanged but surfaceView is null");
                    return;
                }
                // getDisplay returns null while the view is detached, and events for other
                // displays are dropped by the check below.
                Display display = surfaceView.getDisplay();


                //不是当前display 不需要处理
                if (display == null || display.getDisplayId() != displayId) {
                    return;
                }

                float refreshRate = display.getMode().getRefreshRate();
                core.updateScreenRefreshRate(refreshRate);
            }
        };

        // A null handler makes the listener run on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null);
    }


    /**
     * Runs from beforeDestroy; clearing displayListener makes a second call do nothing.
     */
    private void unregisterScreenRefreshRateChangeListener() {
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
    }

    /**
     * Order matters: the surface view and frameLayoutUtil must exist before the virtual pad, float
     * menu and custom screen rectangles are set up, because those read the layout helper.
     */
    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        super.onInitView(rootView, savedInstanceState);
        surfaceView = findViewById(R.id.surface_emulation);
        surfaceView.setKeepScreenOn(true);
        // The layout helper is built for the system's screen count and receives the current resize
        // mode before any rectangle is read from it.
        frameLayoutUtil = new RetroFrameLayoutUtil(mContext, gameSystem.getScreenCount());
        frameLayoutUtil.setResizeMode(getCurrentScreenMode());
        // The swap flag is stored per system id in the SCREEN_INFO store, defaults to false, is
        // toggled by onSwapScreen and cleared by the resize listener's onReset.
        frameLayoutUtil.swapView(MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).getBoolean(gameSystem.getSystemId().name(), false));
        FrameLayout mContent = findViewById(R.id.mContent);
        setUpGameVirtualPadView(mContent);
        mGameDragViewGroup = (GameDragViewGroup) findViewById(R.id.mGameDragViewGroup);
        setUpGameFloatMenuView(mContent, mGameDragViewGroup);
        // Rollback and emulator settings are applied before the surface exists, so they are in
        // place when the VM thread starts.
        updateRollbackConfig();
        updateEmuConfig();
        loadCustomScreenRect();
        statisticsGameInfo();
    }

    /**
     * During netplay, recording is left as it is. Otherwise recording is always switched off first
     * and re-enabled with the current frame count and maximum length, so a call from
     * onRollBackSettingChange replaces the earlier settings instead of stacking on them.
     */
    protected void updateRollbackConfig() {
        if (!isNetPlay()) {
            core.disableRecord();
            if (emuConfig.isUseRollBack()) {
                core.enableRecord(emuConfig.getRollBackFrameCount(), emuConfig.getMaxRollBackLen());
            }
        }
    }

    @Override
    public void onInitData() {
        core.setUsername(getPlayerName());
        //加速设置数据
        int[] values = FrameSpeedManager.loadFrameSpeedRange(gameSystem.getSystemId());
        int[] frameSpeedRange = new int[values.length + 1];
        frameSpeedRange[0] = 0;
        System.arraycopy(values, 0, frameSpeedRange, 1, values.length);
        core.configFastForwardingRatio(frameSpeedRange);

        //键盘映射
        core.getInputHandler().initKeyMap(
                gameSystem.getSystemId() == EmuSystemId.DC ||
                        gameSystem.getSystemId() == EmuSystemId.PS ||
                        gameSystem.getSystemId() == EmuSystemId.PSP);
        updateTurboKeyConfig();
        //初始化 保存路径
        String current = FileDirectoryManager.getInstance().getCurrentDir();
        String presentCoreFile = FileDirectoryManager.getInstance().getCoreSystemPath(gameSystem.getCoreName().name());
        String coreAssetsPath = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name());
        String internalDirPath = getCoreSaveDir();
        String gameSaveRootPath = mGameFilePathManager.getGameSaveRootPath();
        // For the mame core, any existing mame directory under the game's save root is removed
        // before the core receives its paths.
        if (gameSystem.getCoreName() == CoreName.mame) {
            //删除 MAME 配置目录
            String sdlPath = gameSaveRootPath + "/" + "mame";
            if (FileUtil.isFileExist(sdlPath)) {
                FileUtil.deleteDir(sdlPath);
                PLogger.info(TAG, "delete mame cfg path : {}", sdlPath);
            }
        }
        core.setupEnvironmentPath(current, gameSaveRootPath, coreAssetsPath, presentCoreFile, internalDirPath);
        core.setSaveInterval(20);
        // A PSP text-input request opens an edit dialog; confirming sends the typed value with
        // true, and dismissing the dialog sends false with an empty string for the same request
        // id.
        core.getPspEnvHandler().setPspInputBoxCallback((id, text, nullableString) -> {
            EditTextDialog editTextDialog = new EditTextDialog(mContext, text, nullableString, value -> core.getPspEnvHandler().sendInputBox(id, true, value));
            editTextDialog.setOnDismissListener(dialog -> core.getPspEnvHandler().sendInputBox(id, false, ""));
            editTextDialog.show();
        });
        // Auto swap runs only when no swap is already in progress and the "fceux_auto_swap_disk"
        // setting, true by default, is on.
        core.getFceuxEnvHandler().setOnDiscChangeListener(() -> {
            if (!isSwapping.get() && MMKVUtils.defaultMMKV().getBoolean("fceux_auto_swap_disk", true)) {
                isSwapping.set(true);
                int discId = core.getFceuxEnvHandler().getCurrentDisc();
                int maxDiskId = core.getFceuxEnvHandler().getTotalDiscCount();
                // On the last side nothing is ejected or inserted, and isSwapping is cleared
                // before returning.
                if (discId == maxDiskId - 1) {
                    isSwapping.set(false);
                    return;
                }
                // Disc ids count sides from 0, two per disk. With 4 sides and current id 0,
                // diskIndex is 1, shown as Disk (1>>1)+1 = 1 of (4+1)>>1 = 2, side B; from id 1,
                // diskIndex 2 shows Disk 2 of 2, side A.
                int diskIndex = discId + 1;
                // The current disc is ejected now; 1.5 s later the next one is selected and the
                // drive closed, and isSwapping is cleared 100 ms after that, so change events
                // raised during the swap are ignored.
                core.getFceuxEnvHandler().setDiscEjectStatus(true);
                addOsdMessage(String.format("Disk automatically inserted: Disk %d of %d Slide %s",
                        (diskIndex >> 1) + 1, (maxDiskId + 1) >> 1, (diskIndex & 1) != 0 ? "B" : "A"), 6);
                //插入延迟 1.5s 插入下一张。
                getHandler().postDelayed(() -> {
                    core.getFceuxEnvHandler().setCurrentDisc(diskIndex);
                    core.getFceuxEnvHandler().setDiscEjectStatus(false);
                    getHandler().postDelayed(() -> isSwapping.set(false), 100);
                }, 1500);
            }
        });
        // The core reports each load stage here; onLoadStatusChange turns them into the
        // before/after core and game hooks.
        core.setLoadStatusCallback(this::onLoadStatusChange);
        //初始化配置
        core.showFPS(globalEmuConfig.isShowFps());
        //初始化声音
        core.enableSound(emuConfig.isVoiceEnable());
        //初始化窗口数量
        core.setWindowCount(gameSystem.getScreenCount());

        //街机初始化
        if (gameSystem.getSystemId() == EmuSystemId.ARCADE) {
            ArcadeGameHelper.init(this, core, gameSystem.getCoreName().name(), romPath, isLocalGame);
        }
        //DOS 隐藏鼠标
        if (gameSystem.getSystemId() == EmuSystemId.DOS) {
            MouseCursorHider.hideCursorForActivity(this);
            MMKV mmkv = MMKVUtils.MMKVWithName("emu_setting_mouse");
            //初始化鼠标速度
            core.getInputHandler().configMouseSpeed(mmkv.getInt("mouse_speed", 3));
            //默认用户是 鼠标模式
            core.getInputHandler().useTouchAsMouse(true);

            // The float button switches between keyboard and mouse control; its callback maps true
            // to group type 4 and false to 1.
            dosKeyboardMouseChangeFloatButton = new DosKeyboardMouseChangeFloatButton(this, enable -> {
                // The toggle writes the group type into the current key plan (and stores it) and
                // filters the overlay to that group, so both stay in step.
                int groupType = enable ? 4 : 1;
                //修改键盘映射中的groupType类型
                KeyPlanManager.getInstance().getCurrent().setGroupType(groupType);
                EmuControllerDatabase.getInstance(mContext).getEmuKeyPlanDao().update(KeyPlanManager.getInstance().getCurrent());
                //根据键盘映射的GroupType 筛选
                if (getInputOverlay() != null) {
                    getInputOverlay().filterDisplayInputOverlays(groupType);
                }
            });
            // The button is added straight onto the root view, outside the game layout, at its
            // natural size.
            ViewGroup viewGroup = (ViewGroup) getRootView();
            viewGroup.addView(dosKeyboardMouseChangeFloatButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            KeyPlanManager config = KeyPlanManager.getInstance();
            // The button's initial state comes from the current key plan, the same source
            // refreshController reads when plans are reloaded.
            dosKeyboardMouseChangeFloatButton.updateStatus(config.getCurrent().getGroupType());
        }
    }

    @Override
    public SurfaceView getGameSurfaceView() {
        return surfaceView;
    }

    /**
     * With a saved login the nickname is used; otherwise the name is "Player" plus the hex form of
     * a random int, so nextInt of 255 gives "Playerff" and -1 gives "Playerffffffff". A new name
     * is drawn on every call.
     */
    protected String getPlayerName() {
        UserCookie cookie = UserCookie.load();
        if (cookie == null) {
            // Without a saved login, the name is "Player" and a random hex number.
            return "Player" + Integer.toHexString(new Random().nextInt());
        }
        return cookie.getUser().getNickName();
    }

    /**
     * Passed to startVMThread as the core's SRAM location.
     */
    protected String getSramSavePath() {
        return mGameFilePathManager.getSramPath();
    }

    /**
     * PSP starts directly from the selected disc image when that file exists. Any other selection,
     * including a PSP one whose file is gone, starts from multi_disc_list.m3u beside the ROM, e.g.
     * /g/a/game.cue becomes /g/a/multi_disc_list.m3u. Without a selection the ROM path itself is
     * used.
     */
    private String getRomStartPath() {
        //读取上次保存的 位置数据
        if (gameSystem.getSystemId() == EmuSystemId.PSP) {
            Map.Entry<String, Integer> selectedDiscImage = getSelectedDiscImage();
            if (selectedDiscImage != null && FileUtil.isFileExist(selectedDiscImage.getKey())) {
                return selectedDiscImage.getKey();
            }
        }

        if (getSelectedDiscImage() != null) {
            return FileUtil.getParentPath(romPath) + "/multi_disc_list.m3u";
        }

        return romPath;
    }

    /**
     * The game starts only from surfaceCreated, so nothing runs until a drawing surface exists;
     * later surface size changes re-send the render rectangles.
     */
    @Override
    public void onInitListener() {
        super.onInitListener();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is handed to the core before the VM thread starts so the core has a
                // target from its first frame.
                core.onCreateSurface(holder.getSurface());
                // 启动游戏
                core.startVMThread(gameSystem.getCoreFileName(), getRomStartPath(), getSramSavePath(), saveStatePath);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                PLogger.debug(TAG, "surfaceChanged width : " + width + " height : " + height + " format : " + format);
                // The core is told about the new size first, then the layout helper recomputes its
                // rectangles, and updateDisplayRect pushes them into the core.
                core.onSurfaceChanged(holder.getSurface(), format, width, height, getSurfaceRefreshRate(surfaceView.getDisplay()));
                frameLayoutUtil.updateViewSize(width, height);

                // 重置视频渲染尺寸
                updateDisplayRect();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                core.onSurfaceDestroyed(holder.getSurface());
            }
        });

        // OSD calls from the core are forwarded to the activity; clearing is skipped while
        // osdScreen has not yet been created by onInitOsdScreen.
        core.setOsdHandler(new EmulatorCore.OsdHandler() {
            @Override
            public void addOsdMessage(String msg, float during) {
                RetroGameActivity.this.addOsdMessage(msg, during);
            }

            @Override
            public void updateStatsOverlay(String message, int index) {
                RetroGameActivity.this.updateStatsOverlay(message, index);
            }

            @Override
            public void clearOsdMessages() {
                if (osdScreen == null) {
                    return;
                }
                osdScreen.clearOsdMessages();
            }
        });

        // Sets the same PSP input-box dialog callback that onInitData sets.
        core.getPspEnvHandler().setPspInputBoxCallback((id, text, nullableString) -> {
            EditTextDialog editTextDialog = new EditTextDialog(mContext, text, nullableString, value -> core.getPspEnvHandler().sendInputBox(id, true, value));
            editTextDialog.setOnDismissListener(dialog -> core.getPspEnvHandler().sendInputBox(id, false, ""));
            editTextDialog.show();
        });
        registerScreenRefreshRateChangeListener();
    }

    /**
     * Runs on the BEFORE_CORE_LOAD stage so stored core options reach the core before it loads.
     */
    protected void beforeLoadCore() {
        //重载配置
        overrideConfig();
    }

    /**
     * Runs on the BEFORE_GAME_LOAD stage. A linear-filter value of -1 is resolved once to 1 or 0
     * from generateShaderLinearFilter for this system and kept in the shader config; the shader
     * chain is then built from the three stored indices and the uniforms override.
     */
    protected void beforeLoadGame() {
        EmuShaderConfig emuShaderConfig = emuConfig.getShaderConfig();
        if (emuShaderConfig.getShaderLinerFilter() == -1) {
            emuShaderConfig.setShaderLinerFilter(emuShaderConfig.generateShaderLinearFilter(gameSystem) ? 1 : 0);
        }
        onShaderFilterSet(ShaderManager.getInstance().buildShaderConfigs(
                emuShaderConfig.getHqShaderIndex(),
                emuShaderConfig.getSpecialEffectShaderIndex(),
                emuShaderConfig.getLutShaderIndex(),
                emuShaderConfig.getShaderUniformsOverride()
        ), emuShaderConfig.getShaderLinerFilter() == 1);
        // The initial disc index is the line position of the selected path in the m3u list; for
        // lines [d1.cue, d2.cue] and selection d2.cue it is 1, and a path missing from the list
        // gives -1.
        Map.Entry<String, Integer> selectedDiscImage = getSelectedDiscImage();
        if (selectedDiscImage != null) {
            // The key is the image path; the core counts discs in the whole list it starts from.
            List<String> discs = FileUtil.readAllLinesFromFile(FileUtil.getParentPath(romPath) + "/multi_disc_list.m3u");
            core.getDiskControlInterface().setInitialImagePath(discs.indexOf(selectedDiscImage.getKey()), selectedDiscImage.getKey());
        }
    }

    /**
     * Only for the fbneo core: it looks for the "fbneo-ips" option and stops when that is not
     * "enabled", when no items are configured for the ROM, or when no enabled item's file exists.
     * Otherwise the paths are sent to the core, logged joined with ";", e.g. "a.ips;b.ips".
     */
    private void checkIpsPatch(CoreConfig[] configs) {
        if (gameSystem.getCoreName().name().equals(CoreName.fbneo.name())) {
            //IPS 补丁
            for (CoreConfig config : configs) {
                if (config.getKey().equals("fbneo-ips")) {
                    if (!config.getValue().equals("enabled")) {
                        PLogger.info(TAG, "Ips is not enable.");
                        return;
                    }
                    List<IpsItemBean> items = IpsConfigUtils.loadConfig(romPath);
                    if (items.isEmpty()) {
                        PLogger.info(TAG, "No ips item set.");
                        return;
                    }
                    List<String> ipsPath = new ArrayList<>();
                    for (IpsItemBean item : items) {
                        if (FileUtil.isFileExist(item.getPath()) && item.isEnable()) {
                            ipsPath.add(item.getPath());
                        }
                    }
                    if (ipsPath.isEmpty()) {
                        PLogger.info(TAG, "No ips file exist.");
                        return;
                    }
                    PLogger.info(TAG, "Set ips path : {}", TextUtils.join(";", ipsPath));
                    core.getFBNeoEnvHandler().setIpsPaths(ipsPath.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * The app's private files directory is used as the core's internal directory.
     */
    private String getCoreSaveDir() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * The turbo configuration is looked up for the current key configuration; it runs at startup
     * and again whenever the controller or key plan changes.
     */
    private void updateTurboKeyConfig() {
        TurboKeyUtil.TurboKeyConfig turboKeyConfig = TurboKeyUtil.getInstance().getTurboKeyConfigForGame(emuKeysConfigure);
        core.getInputHandler().setTurboKeyConfigs(turboKeyConfig.keySetArray(), turboKeyConfig.valueSetArray());
    }

    /**
     * The core's aspect ratio is known only after the game loads, so the layout helper gets it
     * here and the rectangles are recomputed. The success flag is not checked.
     */
    protected void afterLoadGame(boolean success) {
        frameLayoutUtil.setVideoAspectRatio(core.getAspectRatio());
        updateDisplayRect();
    }

    /**
     * Dispatches the core's load stages to the four hooks; any other status is only logged.
     */
    private void onLoadStatusChange(EmulatorCore.LoadStatus status, boolean success) {
        switch (status) {
            case BEFORE_CORE_LOAD:
                beforeLoadCore();
                return;
            case BEFORE_GAME_LOAD:
                beforeLoadGame();
                return;
            case AFTER_CORE_LOAD:
                afterLoadCore(success);
                return;
            case AFTER_GAME_LOAD:
                afterLoadGame(success);
                return;
            default:
                PLogger.error(TAG, "onLoadStatusChange unknown status : " + status);
        }
    }


    /**
     * Empty hook for subclasses that need work after the core library loads.
     */
    protected void afterLoadCore(boolean success) {
    }

    /**
     * NDS keeps its layout mode under "nds_layout_screen_mode" in the default store, defaulting to
     * 2; other systems use the base value. setScreenMode writes the same key.
     */
    @Override
    public int getCurrentScreenMode() {
        if (gameSystem.getSystemId() == EmuSystemId.NDS) {
            return MMKVUtils.defaultMMKV().getInt("nds_layout_screen_mode", 2);
        }
        return super.getCurrentScreenMode();
    }

    /**
     * After the base reloads the controller, the DOS button is resynced to the current plan's
     * group type, turbo keys are reapplied, and cached macro state is dropped.
     */
    @Override
    public void refreshController() {
        super.refreshController();
        if (dosKeyboardMouseChangeFloatButton != null) {
            KeyPlanItem currentKeyPlan = KeyPlanManager.getInstance().getCurrent();
            dosKeyboardMouseChangeFloatButton.updateStatus(currentKeyPlan.getGroupType());
        }
        updateTurboKeyConfig();
        //清理宏缓存
        core.getInputHandler().clearMacroKeyCache();
    }

    /**
     * Same follow-up as refreshController, except the DOS button takes the group type of the plan
     * being switched to.
     */
    @Override
    public void changeKeyPlan(KeyPlanItem keyPlanItem) {
        super.changeKeyPlan(keyPlanItem);
        if (dosKeyboardMouseChangeFloatButton != null) {
            dosKeyboardMouseChangeFloatButton.updateStatus(keyPlanItem.getGroupType());
        }
        updateTurboKeyConfig();
        //清理宏缓存
        core.getInputHandler().clearMacroKeyCache();
    }

    /**
     * The DOS button follows the overlay's visibility, using GONE when hidden.
     */
    @Override
    public void onVisible(boolean isShow) {
        super.onVisible(isShow);
        if (dosKeyboardMouseChangeFloatButton != null) {
            if (isShow) {
                dosKeyboardMouseChangeFloatButton.setVisibility(View.VISIBLE);
            } else {
                dosKeyboardMouseChangeFloatButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The background is loaded into the new OSD screen before it is registered with the overlay;
     * returning true reports that an OSD screen was created.
     */
    @Override
    protected boolean onInitOsdScreen(OverlayScreen overlayScreen) {
        osdScreen = new OsdScreen(mContext, overlayScreen);
        updateBackground();
        overlayScreen.register(osdScreen);
        return true;
    }

    /**
     * Nothing happens when the layout helper has no rectangles yet. Otherwise each screen index
     * below the screen count receives its rectangle, and null entries are skipped; the array must
     * hold at least screen-count entries.
     */
    private void updateDisplayRect() {
        Rect[] rects = frameLayoutUtil.getCurrentRect();
        if (rects == null) {
            return;
        }
        for (int i = 0; i < gameSystem.getScreenCount(); i++) {
            Rect rect = rects[i];
            if (rect != null) {
                core.setRenderRect(i, rect);
            }
        }
    }

    /**
     * Loads the options stored for this core and game id; null means loading failed, which
     * overrideConfig treats as nothing to apply.
     */
    protected CoreConfig[] getCoreConfig() {
        //加载配置
        if (!ConfigManager.getInstance().loadCoreConfigs(gameSystem.getCoreName().name(), gameId)) {
            PLogger.error(TAG, "loadCoreConfigs failed");
            return null;
        }
        return ConfigManager.getInstance().getCoreConfigs();
    }

    /**
     * Runs before the core loads and again after the settings screen closes. Each option first
     * updates local input state, then goes to the core; the IPS check runs after the loop on the
     * same array.
     */
    protected void overrideConfig() {
        CoreConfig[] coreConfigs = getCoreConfig();
        if (coreConfigs == null) {
            return;
        }
        for (CoreConfig coreConfig : coreConfigs) {
            onConfigOverride(coreConfig.getKey(),coreConfig.getValue());
            core.overrideConfig(coreConfig.getKey(), coreConfig.getValue());
            PLogger.info(TAG, "Override config key : {} , value : {}", coreConfig.getKey(), coreConfig.getValue());
        }
        checkIpsPatch(coreConfigs);
    }

    /**
     * The snes9x light-gun option enables pointer input on the overlay only for "Touchscreen"; any
     * other value disables it.
     */
    private void onConfigOverride(String key, String value){
        //override 光枪设置
        if ("snes9x_lightgun_mode".equals(key)){
            if ("Touchscreen".equals(value)){
                getInputOverlay().enablePointerInput(true);
            }else {
                getInputOverlay().enablePointerInput(false);
            }
        }
    }

    /**
     * The four emulation controls below pass straight through to the core.
     */
    @Override
    public void pauseEmulation() {
        core.pauseEmulation();
    }

    @Override
    public void unPauseEmulation() {
        core.unPauseEmulation();
    }

    @Override
    public void stopEmulation() {
        core.stopEmulation();
    }

    @Override
    public boolean isEmulationPaused() {
        return core.isPaused();
    }

    /**
     * Bridges the screen layout editor to frameLayoutUtil; every layout change, reset or swap ends
     * with updateDisplayRect so the core draws into the new rectangles.
     */
    @Override
    protected IResizeViewListener initResizeViewListener() {
        return new IResizeViewListener() {

            @Override
            public void onLayoutChange(boolean vertical, int viewId, Rect rect) {
                frameLayoutUtil.setViewRect(viewId, rect);
                updateDisplayRect();
            }

            @Override
            public Rect getCurrentRect(int index, boolean isVerticalMode) {
                // Returns the helper's rectangle for the given index; the vertical-mode flag is
                // not used.
                return frameLayoutUtil.getCurrentRect()[index];
            }

            @Override
            public void onReset() {
                // For multi-screen systems the stored swap flag is cleared before the layout is
                // reset, so a reset also undoes a swap on next start.
                if (gameSystem.getScreenCount() > 1) {
                    MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).putBoolean(gameSystem.getSystemId().name(), false);
                }
                frameLayoutUtil.reset();
                updateDisplayRect();
            }

            @Override
            public int getScreenCount() {
                return gameSystem.getScreenCount();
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
            public float getAspectRatio(int index) {
                // Every screen index reports the same core aspect ratio.
                return core.getAspectRatio();
            }

            @Override
            public void onLoad(Rect[][] rect) {
                // Custom rectangles are only stored here; they reach the core at the next
                // updateDisplayRect, such as the one in surfaceChanged.
                frameLayoutUtil.setCustomRect(rect);
            }
        };
    }

    /**
     * Key, axis and macro events are repeated to each active port among the first eight; touch
     * events go to the input handler once. Both boolean handlers return false.
     */
    @Override
    public IGamePadEventListener getVirtualPadListener() {
        return new IGamePadEventListener() {
            @Override
            public boolean onGamePadMoveEvent(int type, float x_axis_value, float y_axis_value) {
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        onMotionEvent(type, x_axis_value, y_axis_value, i, false);
                    }
                }
                return false;
            }

            @Override
            public boolean onGamePadEvent(int id, int source, int buttonType, int key, int action) {
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        // An action value of 0 is sent as a key press and any other value as a
                        // release.
                        core.getInputHandler().onKeyEvent(source, i, key, action == 0);
                    }
                }
                return false;
            }

            @Override
            public void onMacroKeyEvent(int id, boolean isConsecutiveKey, int action, String macros, String name, boolean reserved) {
                for (int i = 0; i < MAX_INPUT_PORT; i++) {
                    if (InputOverlay.isPortActive(i)) {
                        RetroGameActivity.this.onMacroKeyEvent(id, isConsecutiveKey, action, macros, name, i, reserved);
                    }
                }
            }

            @Override
            public void onTouchEvent(MotionEvent event, int touchType, int id, float x, float y) {
                core.getInputHandler().onTouchEvent(x, y, touchType, id);
            }
        };
    }

    @Override
    protected void onMacroKeyEvent(int id, boolean isConsecutiveKey, int action, String macros, String name, int port, boolean reserved) {
        // As with keys, an action of 0 counts as pressed.
        core.getInputHandler().onMacroKeyEvent(id, isConsecutiveKey, action == 0, name, macros, port, reserved);
    }

    @Override
    protected void onMotionEvent(int source, float axis_x, float axis_y, int port, boolean absolute) {
        core.getInputHandler().onMotionEvent(port, source, axis_x, axis_y, absolute);
    }

    @Override
    protected void onKeyEvent(int id, int source, boolean isDown, int keyCode, int port) {
        core.getInputHandler().onKeyEvent(source, port, keyCode, isDown);
    }

    @Override
    public void onMouseMoveEvent(int id, int source, float axis_x, float axis_y, int port) {
        // Mouse movement always goes to port 0 as absolute motion, whatever port is passed in.
        core.getInputHandler().onMotionEvent(0, source, axis_x, axis_y, true);
    }

    /**
     * The base handles the event first; the values 32768 and 65536 additionally open the FBNeo DIP
     * switch and IPS patch dialogs and close the float menu.
     */
    @Override
    public void doGameOperation(int event) {
        super.doGameOperation(event);
        if (event == 32768) {
            new GameFbneoDipSwitchSetDialog(core).show(getSupportFragmentManager(), GameFbneoDipSwitchSetDialog.class.getName());
            closeFloatMenu();
        } else if (event == 65536) {
            new GameFbneoIpsPatchSetDialog(romPath).show(getSupportFragmentManager(), GameFbneoIpsPatchSetDialog.class.getName());
            closeFloatMenu();
        }
    }

    @Override
    public void onAudioSet(boolean enable) {
        super.onAudioSet(enable);
        core.enableSound(enable);
    }

    @Override
    public void onMouseSpeedChange(int value) {
        core.getInputHandler().configMouseSpeed(value);
    }

    @Override
    public void onRestartGame() {
        core.resetGame();
    }

    @Override
    public void onScreenShot() {
        // Screen 0 is captured on the VM thread and the bitmap passed to doScreenShort.
        core.runOnVMThread("ScreenShot", () -> doScreenShort(core.screenShot(0)));
    }

    public void reloadGame() {
        core.reloadGame(true);
    }

    @Override
    public void onGameInputPortChange() {
        new PortBindingViewDialog(gameSystem.getSystemId()).show(getSupportFragmentManager(), PortBindingViewDialog.class.getName());
    }

    /**
     * No settings screen is shown here; the finish callback runs at once.
     */
    @Override
    public void onCoreSetting(final Runnable finishRunnable) {
        finishRunnable.run();
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig) {
        core.getInputHandler().setTurboKeyConfigs(turboKeyConfig.keySetArray(), turboKeyConfig.valueSetArray());
    }

    /**
     * Reapplies all stored core options, including the IPS check, after the settings screen
     * closes.
     */
    @Override
    public void onCoreSettingComplete() {
        overrideConfig();
    }

    /**
     * Clears the system's custom layout entry, applies the mode and pushes the rectangles. NDS
     * then stores the mode under its own key and stops; other systems read modeValue as an
     * AspectRatioConfig ordinal and save it, so modeValue must be a valid ordinal.
     */
    @Override
    public void setScreenMode(int modeValue) {
        MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).putString(gameSystem.getSystemId().name(), "");
        frameLayoutUtil.setResizeMode(modeValue);
        updateDisplayRect();
        if (gameSystem.getSystemId() == EmuSystemId.NDS) {
            MMKVUtils.defaultMMKV().putInt("nds_layout_screen_mode", modeValue);
            return;
        }
        emuConfig.setAspectRatio(EmuConfig.AspectRatioConfig.values()[modeValue]);
        EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    /**
     * Single-screen systems are ignored. Otherwise the stored flag is flipped, e.g. false to true,
     * written back, and applied to the layout before the rectangles are pushed.
     */
    @Override
    public void onSwapScreen() {
        if (gameSystem.getScreenCount() < 2) {
            return;
        }
        MMKV screenInfo = MMKVUtils.MMKVWithName(Constant.SCREEN_INFO);
        boolean swapValue = !screenInfo.getBoolean(gameSystem.getSystemId().name(), false);
        screenInfo.putBoolean(gameSystem.getSystemId().name(), swapValue);
        frameLayoutUtil.swapView(swapValue);
        updateDisplayRect();
    }

    /**
     * The new rollback settings are saved for this system and then applied through
     * updateRollbackConfig, which resets recording first.
     */
    @Override
    public void onRollBackSettingChange(boolean open, int number, int second) {
        emuConfig.setUseRollBack(open);
        emuConfig.setRollBackFrameCount(number);
        emuConfig.setMaxRollBackLen(second);
        EmuConfigUtil.getInstance(getContext()).saveEmuConfig(emuConfig, gameSystem.getSystemId());
        updateRollbackConfig();
    }

    @Override
    public void onShaderFilterSet(List<ShaderConfigBase> shaderConfigBases, boolean liner) {
        core.updateShareConfigs(shaderConfigBases, liner);
    }

    /**
     * Values are passed to the core as given, without the leading 0 that onInitData adds.
     */
    @Override
    public void onFrameSpeedRangeChange(int[] values) {
        core.configFastForwardingRatio(values);
    }

    /**
     * On FC only .fds ROMs can change disks, and the FDS dialog receives the same isSwapping flag
     * the auto-swap listener uses. Other systems get the general dialog with a core-specific
     * executor and core::runOnVMThread as its runner.
     */
    @Override
    protected void doDiscChange() {
        if (gameSystem.getSystemId() == EmuSystemId.FC) {
            if (!romPath.endsWith(".fds")) {
                ToastUtils.showShortToast(mContext, "只有FDS格式的游戏才支持换碟哦~");
                return;
            }
            new FdsDiscChangeDialog(core, isSwapping, s -> addOsdMessage(s, 6)).show(getSupportFragmentManager(), FdsDiscChangeDialog.class.getName());
            return;
        }
        new DiscChangeDialog(romPath, gameId, gameSystem, obtainDiscChangeExecutor(), core::runOnVMThread).show(getSupportFragmentManager(), DiscChangeDialog.class.getName());
    }

    /**
     * The ppsspp core changes discs through its PSP handler; every other core uses the core's disk
     * control interface.
     */
    private IDiscChangeExecutor obtainDiscChangeExecutor() {
        if (gameSystem.getCoreName() == CoreName.ppsspp) {
            return new CommonDiskChangeExecutor() {
                @Override
                protected boolean changeDisc(String path) {
                    return core.getPspEnvHandler().changeDisc(path);
                }
            };
        }
        return core.getDiskControlInterface();
    }

    /**
     * Does nothing unless rollback is enabled. The float menu toggle for 512 decides whether
     * rolling back starts or stops; without a float menu nothing happens.
     */
    @Override
    protected void doGameRollBack() {
        if (!emuConfig.isUseRollBack()) {
            ToastUtils.showShortToast(mContext, "请在设置内打开倒带功能~！");
            return;
        }
        if (floatMenu != null) {
            if (floatMenu.updateAutoReversal(512)) {
                core.startRollback();
            } else {
                core.stopRollback();
            }
        }

    }

    /**
     * Sets rollback to the requested state; when the core is already in that state nothing
     * changes, otherwise the menu entry is set to 1 or 0 and rolling back starts or stops.
     */
    @Override
    protected void doGameRollBack(boolean isRb) {
        if (!emuConfig.isUseRollBack()) {
            ToastUtils.showShortToast(mContext, "请在设置内打开倒带功能~！");
            return;
        }

        if (core.isRollingBack() == isRb) {
            return;
        }

        floatMenu.updateByValue(512, isRb ? 1 : 0);
        if (isRb) {
            core.startRollback();
        } else {
            core.stopRollback();
        }
    }

    /**
     * Toggles the FPS display from the float menu, applies it to the core and saves it in the
     * global config; without a float menu nothing happens.
     */
    @Override
    protected void showHideFps() {
        if (floatMenu != null) {
            boolean on = floatMenu.updateAutoReversal(128);
            core.showFPS(on);
            globalEmuConfig.setShowFps(on);
            EmuConfigUtil.getInstance(this).saveEmuConfig(globalEmuConfig);
        }
    }

    /**
     * After toggling, the current ratio is shown in the menu and on the OSD, e.g. a ratio of 2
     * shows "Frame Skip: 2x" and 0 shows "Frame Skip: OFF".
     */
    @Override
    protected void doFrameSkip() {
        core.toggleFastForwarding();
        if (floatMenu != null) {
            floatMenu.updateByValue(32, core.getFastForwardRatio());
        }
        if (osdScreen != null) {
            osdScreen.updateStatsOverlay("Frame Skip: " + (core.getFastForwardRatio() >= 1 ? core.getFastForwardRatio() + "x" : "OFF"), -2);
        }
    }

    @Override
    protected void doMameCard() {
        new MameCardDialog(core).show(getSupportFragmentManager(), "MameCardDialog");
    }


    /**
     * Created lazily and then reused for the rest of the activity.
     */
    @Override
    protected ICheatExecutor getCheatExecutor() {
        if (cheatExecutorImpl == null) {
            cheatExecutorImpl = createCheatExecutor();
        }
        return cheatExecutorImpl;
    }

    /**
     * Picks the executor by core name: mame, fbneo and ppsspp get their own, every other core the
     * common one.
     */
    private BaseCheatExecutorImpl createCheatExecutor() {
        if (gameSystem.getCoreName().name().equals(CoreName.mame.name())) {
            return new MAMECheatExecutorImpl();
        }
        if (gameSystem.getCoreName().name().equals(CoreName.fbneo.name())) {
            return new FBNeoCheatExecutorImpl();
        }
        if (gameSystem.getCoreName().name().equals(CoreName.ppsspp.name())) {
            return new PPSSPPCheatExecutorImpl();
        }
        return new RetroCommonCheatExecutorImpl();
    }

    /**
     * Loads the temp_save slot under the game save path on the VM thread and reports success or
     * the core's last error on the OSD.
     */
    @Override
    protected void doQuickLoad() {
        core.runOnVMThread("QuickLoad", () -> {
            String savePath = mGameFilePathManager.getGameSavePath() + "/temp_save";
            if (core.loadState(convertStatePath(savePath))) {
                core.showOsdMessage("Quick loading state from " + convertStatePath(savePath), 6f);
            } else {
                core.showOsdMessage("Quick loading state failed . " + core.getLastStateErrorInfo(), 6f);
            }
        });
    }

    /**
     * When the temp_save slot already holds a state, the user confirms first through a dialog that
     * can be turned off with the "quick_save_tips" key; otherwise saving starts at once.
     */
    @Override
    protected void doQuickSave(final Runnable finishRunnable) {
        String savePath = mGameFilePathManager.getGameSavePath() + "/temp_save";
        Runnable quickSaveRunnable = () -> {
            core.runOnVMThread("QuickSave", () -> {
                // The screenshot is taken before saving so the thumbnail matches the saved frame;
                // it is written as temp_save.png whether or not the save succeeds, and
                // finishRunnable runs after either outcome.
                Bitmap bitmap = core.screenShot(0);
                boolean ret = core.saveState(convertStatePath(savePath));
                BitmapUtils.saveBitmapByPath(mContext, bitmap, savePath + ".png");
                if (ret) {
                    core.showOsdMessage("Quick saving state to " + savePath, 6f);
                } else {
                    core.showOsdMessage("Quick saving state failed . " + core.getLastStateErrorInfo(), 6f);
                }
                if (finishRunnable != null) {
                    finishRunnable.run();
                }
            });
        };

        if (!FileUtil.isFileExist(convertStatePath(savePath))) {
            quickSaveRunnable.run();
        } else {
            DialogUtils.showNoAskAgTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.str_ask_replace_quick_state), null, quickSaveRunnable, "quick_save_tips");
        }
    }

    /**
     * Each save is named by the current time in milliseconds under the game save root, e.g. 123456
     * gives "<root>/123456". On failure only an OSD message is shown and no entity is stored; on
     * success the entity, screenshot and finishRunnable go to updateStateEntity.
     */
    @Override
    public void onSaveGameState(final Runnable finishRunnable) {
        core.runOnVMThread("SaveGameState", () -> {
            Bitmap bitmap = core.screenShot(0);
            long createTime = System.currentTimeMillis();
            String prefix = createTime + "";
            String savePath = mGameFilePathManager.getGameSaveRootPath() + "/" + prefix;


            if (!core.saveState(convertStatePath(savePath))) {
                core.showOsdMessage("Saving state failed . " + core.getLastStateErrorInfo(), 6f);
                return;
            }

            updateStateEntity(new StateEntity(), savePath, bitmap, createTime, finishRunnable);
            core.showOsdMessage("Saving state to " + convertStatePath(savePath), 6f);
        });
    }

    /**
     * A state from a non-matching version is rejected before any dialog. After confirmation an
     * entity with an empty data path does nothing; otherwise the state loads on the VM thread and
     * the callback runs only when loading succeeds.
     */
    @Override
    public void onLoadGameState(StateEntity stateEntity, String stateId, Runnable runnable) {
        if (!isStateVersionMatch(stateEntity)) {
            return;
        }
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title), "您是否要读取 " + stateId + " ?", null, () -> {
            if (!TextUtils.isEmpty(stateEntity.getData())) {
                core.runOnVMThread("LoadGameState", () -> {
                    if (core.loadState(convertStatePath(stateEntity.getData()))) {
                        core.showOsdMessage("Loading state from " + convertStatePath(stateEntity.getData()), 6f);
                        runnable.run();
                    } else {
                        core.showOsdMessage("Loading state failed . " + core.getLastStateErrorInfo(), 6f);
                    }
                });
            }
        });
    }

    /**
     * An entity id of -1 is the quick-save slot and goes through doQuickSave, including its
     * overwrite prompt.
     */
    @Override
    public void onReplaceState(StateEntity entity, Runnable runnable) {
        if (entity.getId() == -1) {
            doQuickSave(runnable);
        } else {
            core.runOnVMThread("ReplaceState", () -> {
                String savePath = entity.getData();
                // The new state is written beside the old one first. The old state file is removed
                // and the entity updated only when the new save succeeds.
                String tempPath = convertStatePath(savePath + "_replace");
                boolean ret = core.saveState(tempPath)
                        && StateManager.replaceStateFile(entity, tempPath, convertStatePath(savePath));
                if (ret) {
                    updateStateEntity(entity, savePath, core.screenShot(0), System.currentTimeMillis(), runnable);
                    core.showOsdMessage("Replace state to " + convertStatePath(savePath), 6f);
                } else {
                    core.showOsdMessage("Replace state failed . " + core.getLastStateErrorInfo(), 6f);
                }

            });
        }
    }

    /**
     * The base handles the change first; the delayed work then reloads the background and moves
     * the DOS button after the new layout settles.
     */
    @Override
    public void onConfigurationChanged(Configuration event) {
        super.onConfigurationChanged(event);
        // 延迟 200ms 更新背景和悬浮按钮位置
        runOnMainThread(() -> {
            updateBackground();
            if (dosKeyboardMouseChangeFloatButton != null) {
                dosKeyboardMouseChangeFloatButton.updateDisplayLocation();
            }
        }, 200);
    }

    /**
     * The display listener is removed before the core is destroyed, so a later display change is
     * not forwarded to a released core.
     */
    @Override
    protected void beforeDestroy() {
        super.beforeDestroy();
        unregisterScreenRefreshRateChangeListener();
        //释放核心
        core.destroy();
    }

    /**
     * Shared base for the cheat executors: init points CheatManager at the save path with the core
     * and game names, and the list comes from CheatManager. Subclasses that override
     * getCheatSavePath change the path init uses.
     */
    private abstract class BaseCheatExecutorImpl extends ICheatExecutor {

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
            // Default cheat file: <core assets>/cheats/<gameId>.ini.
            return FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) +
                    "/cheats/" + gameId + ".ini";
        }
    }

    private class RetroCommonCheatExecutorImpl extends BaseCheatExecutorImpl {

        @Override
        public void executeCheat(List<CheatInfo> cheatInfoList, int position, int selectPreIndex, int selectIndex) {
            //清理已有作弊码
            core.cheatReset();
            // Example: cheats selected at index 2 with codes [A, B] and at index 1 with code [C]
            // add A, B and C; a cheat at index 0 or without items adds nothing. Each collected
            // code is converted and set at slot 0.
            List<CheatInfo> data = CheatManager.getInstance().loadAllCheats();
            // Every call clears all cheats and reapplies the codes of the chosen variant of every
            // cheat whose selection is not 0. The position and index arguments are not used.
            if (data.isEmpty()) {
                return;
            }
            List<String> cheatCode = new ArrayList<>();
            for (CheatInfo info : data) {
                if (info.getSelectIndex() == 0 || info.getCheatItems().isEmpty()) {
                    continue;
                }
                cheatCode.addAll(info.getCheatItems().get(info.getSelectIndex()).getCodes());
            }
            if (cheatCode.isEmpty()) {
                return;
            }
            for (String item : cheatCode) {
                core.cheatSet(0, true, CheatManager.getInstance().convertCheatCode(item));
            }
        }

    }

    /**
     * For PPSSPP, executeCheat only sends an empty, disabled code to slot 0; cheats are read from
     * <default save path>/PSP/<gameId>/PSP/Cheats/<disc id>.ini.
     */
    private class PPSSPPCheatExecutorImpl extends BaseCheatExecutorImpl {

        @Override
        public void executeCheat(List<CheatInfo> cheatInfoList, int position, int selectPreIndex, int selectIndex) {
            //清理已有作弊码
            core.cheatSet(0, false, "");
        }

        @Override
        public String getCheatSavePath() {
            return FileDirectoryManager.getInstance().getDefaultSavePath() +
                    "/PSP/" + gameId + "/PSP/Cheats/" + core.getPspEnvHandler().gameDiscId() + ".ini";
        }
    }

    /**
     * FBNeo cheats are core options: the file is named after the arcade driver, and executing a
     * cheat sets the matching "fbneo-cheat-" option to the chosen value.
     */
    private class FBNeoCheatExecutorImpl extends BaseCheatExecutorImpl {

        @Override
        public String getCheatSavePath() {
            String coreAssert = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name());
            File file = new File(coreAssert + "/cheats/" + ArcadeGameHelper.getInstance().getDriverName() + ".ini");
            return file.getAbsolutePath();
        }

        /**
         * Keeps only options whose key starts with "fbneo-cheat-", in the core's order; positions
         * in this list are used when building keys in executeCheat.
         */
        private List<EmulatorCore.Variable> getCheatVariables() {
            List<EmulatorCore.Variable> allVariables = core.getVariables();
            List<EmulatorCore.Variable> ret = new ArrayList<>();
            for (int i = 0; i < allVariables.size(); i++) {
                EmulatorCore.Variable variable = allVariables.get(i);
                if (variable.getKey().startsWith("fbneo-cheat-")) {
                    ret.add(variable);
                }
            }
            return ret;

        }

        /**
         * Spaces, '=', ':' and '#' become underscores, e.g. "Infinite Lives: P1" becomes
         * "Infinite_Lives__P1".
         */
        private String getOptionName(String name) {
            return name.replace(" ", "_").replace("=", "_").replace(":", "_").replace("#", "_");
        }

        @Override
        public void executeCheat(List<CheatInfo> cheatInfoList, int position, int selectPreIndex, int selectIndex) {
            //清理已有作弊码
            core.cheatReset();
            CheatInfo cheatInfo = cheatInfoList.get(position);
            List<EmulatorCore.Variable> variableList = getCheatVariables();
            EmulatorCore.Variable variable = null;
            //确定变量名
            for (int i = 0; i < variableList.size(); i++) {
                String key = "fbneo-cheat-" + i + "-" + ArcadeGameHelper.getInstance().getDriverName() + "-" + getOptionName(cheatInfo.getName());
                if (variableList.get(i).getKey().equals(key)) {
                    variable = variableList.get(i);
                    break;
                }
            }
            if (variable == null) {
                PLogger.error(TAG, "FBNeo cheat variable not found : {}", cheatInfo.getName());
                return;
            }
            // The option value is the variable's option at the cheat's select index, and the
            // cheats are reset again after it is set.
            core.overrideConfig(variable.getKey(), variable.getOptions().get(cheatInfo.getSelectIndex()));
            core.cheatReset();
        }
    }

    /**
     * MAME cheats come from the core itself. getCheatList fills cheatInfoArray and executeCheat
     * indexes it by position, so the list must be loaded before any cheat is executed.
     */
    private class MAMECheatExecutorImpl extends BaseCheatExecutorImpl {

        private List<EmulatorCore.MameEnvHandler.MameCheatInfo> cheatInfoArray;
        private Runnable refreshRunnable;

        /**
         * Looks for <core assets>/cheat/<driver>.xml; if it is missing, mamecheats.zip and then
         * mamecheats.7z in the same folder are tried and only that file is extracted, and the core
         * reloads its cheats if the file exists afterwards. The base init is not called here.
         */
        @Override
        protected void init() {
            //检查并且自动解压作弊文件
            String cheatPath = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) + "/cheat";
            String cheatName = ArcadeGameHelper.getInstance().getDriverName() + ".xml";
            String cheatFile = cheatPath + "/" + cheatName;
            if (!FileUtil.isFileExist(cheatFile)) {
                //尝试从压缩包解压
                String zipFile = cheatPath + "/mamecheats.zip";
                if (!FileUtil.isFileExist(zipFile)) {
                    zipFile = cheatPath + "/mamecheats.7z";
                    if (!FileUtil.isFileExist(zipFile)) {
                        return;
                    }
                }
                ZipUtil.unZipFileAsync(zipFile, cheatPath, cheatName, null, false);
                if (FileUtil.isFileExist(cheatFile)) {
                    core.getMameEnvHandler().reloadMameCheats();
                }
            }
        }

        /**
         * The caller's refresh callback is kept for the empty view's refresh button.
         */
        @Override
        public void setRefreshRunnable(Runnable refreshRunnable) {
            this.refreshRunnable = refreshRunnable;
        }

        private boolean isCheatFileExist() {
            String cheatPath = FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()) + "/cheat";
            String cheatName = ArcadeGameHelper.getInstance().getDriverName() + ".xml";
            String cheatFile = cheatPath + "/" + cheatName;
            return FileUtil.isFileExist(cheatFile);
        }

        /**
         * The empty view tells the user where to put cheat files; its refresh button runs the
         * callback only once the driver's XML file exists.
         */
        @Override
        public View getCustomEmptyView(Context context) {
            View emptyView = LayoutInflater.from(context).inflate(R.layout.mame_cheat_list_empty, null, false);
            TextView textView = emptyView.findViewById(R.id.tvEmpty);
            String text = "未识别到金手指\n请把金手指文件放入" + FileDirectoryManager.getInstance().getDefaultSystemPath() + "mame/cheat后重试";
            textView.setText(text);
            emptyView.findViewById(R.id.btnRefresh).setOnClickListener(new OnDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (isCheatFileExist()) {
                        if (refreshRunnable != null) {
                            refreshRunnable.run();
                        }
                    }
                }
            });
            return emptyView;
        }

        /**
         * Returns an empty list without a cheat file. One-shot cheats have no items; on/off cheats
         * get two items, selected 0 when m_status is 0 and 1 otherwise. Parameter cheats get one
         * item per value, selecting the last value equal to the current one, e.g. values [0, 1, 2]
         * with current 1 select 1, and 0 when none match. Min/max cheats and unknown types are
         * only logged.
         */
        @Override
        public List<CheatInfo> getCheatList() {
            List<CheatInfo> cheatInfos = new ArrayList<>();
            if (!isCheatFileExist()) {
                return cheatInfos;
            }
            cheatInfoArray = core.getMameEnvHandler().getMameCheatsInfo();
            for (EmulatorCore.MameEnvHandler.MameCheatInfo cheatInfo : cheatInfoArray) {
                if (cheatInfo.is_oneshot) {
                    cheatInfos.add(new CheatInfo(cheatInfo.description, new ArrayList<>(), 0));
                } else if (cheatInfo.is_onoff) {
                    List<CheatInfo.CheatItem> items = new ArrayList<>();
                    items.add(new CheatInfo.CheatItem("关闭", new String[]{}));
                    items.add(new CheatInfo.CheatItem("开启", new String[]{}));
                    cheatInfos.add(new CheatInfo(cheatInfo.description, items, cheatInfo.m_status == 0 ? 0 : 1));
                } else if (cheatInfo.cheat_parameters != null && !cheatInfo.cheat_parameters.isEmpty()) {
                    List<CheatInfo.CheatItem> items = new ArrayList<>();
                    int selectIndex = 0;
                    for (int i = 0; i < cheatInfo.cheat_parameters.size(); i++) {
                        items.add(new CheatInfo.CheatItem(cheatInfo.cheat_parameters.get(i), new String[]{cheatInfo.cheat_parameters_values.get(i)}));
                        if (cheatInfo.parameters_current.equals(cheatInfo.cheat_parameters_values.get(i))) {
                            selectIndex = i;
                        }
                    }
                    cheatInfos.add(new CheatInfo(cheatInfo.description, items, selectIndex));
                } else if (cheatInfo.m_maxval != 0 && cheatInfo.m_stepval != 0) {
                    PLogger.info(TAG, "Max min value cheat don't support now {},", cheatInfo.description);
                } else {
                    PLogger.error(TAG, "MAME cheat with unknown type.{}", cheatInfo.toString());
                }
            }
            return cheatInfos;
        }

        @Override
        public boolean isImportFromFile() {
            // Reports that MAME cheats come from files rather than from codes entered in the app.
            return true;
        }

        /**
         * One-shot cheats are activated directly; on/off cheats step to the previous entry for
         * index 0 and to the next one otherwise. Parameter cheats parse the first code of the
         * chosen item as a long and send it; a parse or lookup failure is logged and nothing is
         * sent.
         */
        @Override
        public void executeCheat(List<CheatInfo> cheatInfoList, int position, int oldSelectIndex, int selectIndex) {
            EmulatorCore.MameEnvHandler.MameCheatInfo cheatInfo = cheatInfoArray.get(position);
            if (cheatInfo.is_oneshot) {
                core.getMameEnvHandler().activeMameCheat(cheatInfo.entityPtr);
            } else if (cheatInfo.is_onoff) {
                if (selectIndex == 0) {
                    core.getMameEnvHandler().selectMameCheatPrevious(cheatInfo.entityPtr);
                } else {
                    core.getMameEnvHandler().selectMameCheatNext(cheatInfo.entityPtr);
                }
            } else {
                try {
                    CheatInfo.CheatItem cheatItem = cheatInfoList.get(position).getCheatItems().get(selectIndex);
                    long value = Long.parseLong(cheatItem.getCodes().get(0));
                    core.getMameEnvHandler().selectMameValue(cheatInfo.entityPtr, value);
                } catch (Exception e) {
                    PLogger.error(TAG, "MAME cheat {} active error.{}", cheatInfo.description, e.getMessage());
                }
            }
        }
    }

    /**
     * Layout inflated for this activity; it must contain surface_emulation, mContent and
     * mGameDragViewGroup, which onInitView looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_retro_game;
    }

}
