/*
 * Base activity for emulator game screens. It reads launch extras into per-game fields, builds the
 * virtual pad overlay, the floating menu and the physical-key mapper, and routes touch, key and
 * motion input either to the operation menu or to abstract emulation hooks that subclasses
 * implement. Numeric operation codes from the floating menu, physical operation keys and the game
 * menu all pass through doGameOperation, which calls protected hooks that are mostly empty here.
 * Per-orientation screen rectangles are stored as JSON in an MMKV store keyed by system id and
 * edited through a resize overlay. onPause and onResume pair wake-lock release and acquire and
 * orientation-listener disable and enable with pausing and resuming emulation. onInitView must run
 * before setUpGameVirtualPadView and setUpGameFloatMenuView, because both read the fields it
 * fills.
 */
package com.galdanix.main.activitys.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.Constant;
import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.core.utils.SystemInfoUtils;
import com.galdanix.core.views.OsdScreen;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.dialogs.ShareDialog;
import com.galdanix.main.dialogs.callback.IGameOperationCallback;
import com.galdanix.main.dialogs.callback.IWiiSettingCallback;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.fragments.game.GameMenuFragment;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.share.ImageType;
import com.galdanix.main.share.ShareDataBean;
import com.galdanix.main.share.ShareType;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.GameFilePathManager;
import com.galdanix.main.utils.PhysicalKeyMapUtil;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.RetroFrameLayoutUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.VirtualPadStatusHelper;
import com.galdanix.main.views.GameDragViewGroup;
import com.galdanix.main.views.GameFloatMenu;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.IDiscChangeExecutor;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.views.GameOperationMenuLayout;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.InputOverlay;
import com.galdanix.virtualpad.OverlayScreen;
import com.galdanix.virtualpad.ResizeOverlay;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.keys.KeyConfigFactory;
import com.galdanix.virtualpad.keys.KeyPlanManager;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the emulation core (pause, resume, stop, key and motion injection, the game
 * surface) and the resize listener. The activity itself is handed to the game menu fragment as its
 * operation handler through a serializable bundle entry.
 */
public abstract class BaseGameActivity extends BaseActivity implements IGameOperationCallback, GameDragViewGroup.IOnGameMenuOperation {
    private static final String TAG = "BaseGameActivity";
    private static final String DATA_EXT_DAT = ".dat";
    /**
     * Durations passed to addOsdMessage. NORMAL is used for the screenshot-failure and
     * cloud-upload notices in this class.
     */
    public static final float OSD_MESSAGE_NORMAL = 6.0f;
    public static final float OSD_MESSAGE_LONG = 16.0f;

    private GameOperationMenuLayout mGameOperationMenuLayout;

    protected IResizeViewListener mIResizeViewListener;
    private View resizeView;
    private Button mBtnBackground;
    private ResizeOverlay mResizeOverlayTop;
    private ResizeOverlay mResizeOverlayBottom;
    private View mBtnDone;
    private View mBtnReset;
    /**
     * Indexed [orientation][screen]: row 0 is portrait, row 1 is landscape, column 0 is the first
     * screen and column 1 the second. A null entry means no custom rectangle is stored for that
     * slot.
     */
    protected Rect[][] screenRect;

    /**
     * Last raw sensor angle in degrees seen by the orientation listener, or -1 before the first
     * reading. lockScreenOrientation reads it to decide between landscape and reverse landscape.
     */
    private int lastOrientation = -1;

    protected boolean isLocalGame = false;
    /**
     * Starts true, so the orientation listener ignores the sensor until updateEmuConfig or
     * unLockScreenOrientation clears it in AUTO mode.
     */
    private boolean mIsLock = true;

    protected String gameName;
    protected String dataId;
    protected String gameId;
    protected String saveStatePath;
    protected String romPath;
    protected EmuSystem gameSystem;

    protected GameDragViewGroup mGameDragViewGroup;
    protected GameFloatMenu floatMenu;
    protected InputOverlay mInputOverlay;
    protected GameFilePathManager mGameFilePathManager;
    protected EmuConfig emuConfig;
    protected EmuConfig globalEmuConfig;
    protected BaseEmuKeysConfigure emuKeysConfigure;

    private SystemInfoUtils systemInfoUtils;
    protected OsdScreen osdScreen;

    private PowerManager.WakeLock wakeLock;
    private PhysicalKeyMapUtil physicalKeyMapUtil;
    private OverlayScreen overlayScreen;

    private OrientationEventListener orientationListener;
    /**
     * Set while the operation menu is open, so that onResume does not restart emulation the user
     * has paused through the menu.
     */
    protected boolean hasUserPausedEmulation = false;

    /**
     * The extra keys written here are the same strings onInitView reads back, so a key renamed in
     * one place must be renamed in the other. The system is stored as a Parcelable and read with
     * getParcelableExtra. After the activity is started, an analytics event is sent whose
     * FromState value is "true" only when saveStatePath is non-empty.
     */
    public static void start(Context context, EmuSystem system, String romPath, String gameName, String gameId, String dataId, String saveStatePath, Bundle bundle, boolean isLocalGame, Class<?> cla, String gamePlayMode) {
        Intent intent = new Intent(context, cla);
        intent.putExtra("EmuSystem", (Parcelable) system);
        intent.putExtra("RomPath", romPath);
        intent.putExtra("GameId", gameId);
        intent.putExtra("DataId", dataId);
        intent.putExtra("SaveStatePath", saveStatePath);
        intent.putExtra("GameName", gameName);
        intent.putExtra("IsLocalImport", isLocalGame);
        // The caller's bundle is merged after the fixed extras, so a key with the same name in it
        // replaces the value set above.
        intent.putExtras(bundle);
        PLogger.info("StartGameActivity", "CoreName :{} , RomPath :{} ,GameId :{}, DataId :{}, clz:{}", system.getCoreName(), romPath, gameId, dataId, cla.getSimpleName());
        context.startActivity(intent);
        // The fade transition can be applied only when the caller is an Activity; other contexts
        // start the game without it.
        if (context instanceof Activity activity) {
            activity.overridePendingTransition(R.anim.gameactivity_fade_in, R.anim.gameactivity_fade_out);
        }

        Map<String, String> event = new HashMap<>();
        event.put("GameType", system.getSystemId().name());
        event.put("CoreName", system.getCoreName().name());
        event.put("DataId", dataId);
        event.put("GameName", gameName);
        event.put("GameID", gameId);
        event.put("PlayMode", gamePlayMode);
        event.put("FromState", String.valueOf(!TextUtils.isEmpty(saveStatePath)));
        MobclickAgent.onEvent(context, "pony_emu_game_start", event);
    }

    /**
     * Creates the listener lazily on first use. If initResizeViewListener returns null, the field
     * stays null, the factory is asked again on every call, and doScreenLayout and
     * updateBackground return without doing anything.
     */
    private IResizeViewListener getIResizeViewListener() {
        if (mIResizeViewListener == null) {
            mIResizeViewListener = initResizeViewListener();
        }
        return mIResizeViewListener;
    }

    protected abstract IResizeViewListener initResizeViewListener();

    /**
     * Both orientation rows get two null slots, meaning "use the listener's default layout".
     */
    private void createNewNullScreenRect() {
        screenRect = new Rect[][]{
                {null, null},//portrait
                {null, null},//landscape
        };
    }

    /**
     * Each system id has its own stored entry, so every game of the same system shares one layout.
     * An empty string, a parse exception, a null result or an array with fewer than 2 rows all
     * fall back to null rows. For example, a stored value of [[null,null]] parses to 1 row, fails
     * the length check and is reset. The result is always passed to the listener's onLoad.
     */
    protected void loadCustomScreenRect() {
        String rectStr = MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).
                getString(gameSystem.getSystemId().name(), "");
        if (TextUtils.isEmpty(rectStr)) {
            createNewNullScreenRect();
        } else {
            Gson gson = new Gson();
            try {
                screenRect = gson.fromJson(rectStr, new TypeToken<Rect[][]>() {
                }.getType());
            } catch (Exception e) {
                createNewNullScreenRect();
            }
            if (screenRect == null || screenRect.length < 2) {
                createNewNullScreenRect();
            }
        }
        if (getIResizeViewListener() != null) {
            getIResizeViewListener().onLoad(screenRect);
        }
    }

    /**
     * A ViewStub can be inflated only once, which is why doScreenLayout calls this only while
     * resizeView is still null.
     */
    private void initResizeView() {
        resizeView = ((ViewStub) findViewById(R.id.resizeViewStub)).inflate();
        mResizeOverlayTop = resizeView.findViewById(R.id.resize_overlay_top);
        mResizeOverlayBottom = resizeView.findViewById(R.id.resize_overlay_bottom);
        mBtnDone = resizeView.findViewById(R.id.done_control_config);
        mBtnReset = resizeView.findViewById(R.id.reset_control_config);
        mBtnBackground = resizeView.findViewById(R.id.enable_background_config);
    }

    /**
     * Opens the layout editor for the orientation current at the moment of the call. isPortrait is
     * captured once, so callbacks keep writing that row even if the device rotates while the
     * editor is open. Each call creates fresh AtomicBoolean holders, which the lambdas need as
     * mutable shared state, and registers new listeners that replace those from an earlier call.
     */
    protected void doScreenLayout() {
        IResizeViewListener iResizeViewListener = getIResizeViewListener();
        if (iResizeViewListener == null) {
            return;
        }
        if (resizeView == null) {
            initResizeView();
        }
        MMKV mmkv = MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY);
        // The background preference defaults to true and is stored per system under
        // "show_back_ground_" plus the system id name.
        AtomicBoolean showBackground = new AtomicBoolean(mmkv.
                getBoolean("show_back_ground_" + gameSystem.getSystemId().name(), true));
        // Starts true, so pressing Done without dragging still saves the rectangles currently
        // shown. Reset sets it to false, so Done right after Reset does not write the defaults
        // back over the cleared entry.
        AtomicBoolean changed = new AtomicBoolean(true);

        // The second overlay is used only when the listener reports more than one screen.
        boolean hasSwap = iResizeViewListener.getScreenCount() > 1;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        mResizeOverlayTop.setVisibility(View.VISIBLE);
        mResizeOverlayTop.setDesiredRatio(iResizeViewListener.getAspectRatio(0));
        mResizeOverlayTop.setRect(iResizeViewListener.getCurrentRect(0, isPortrait));
        // Each resize applies the rectangle live through onLayoutChange and also records it in
        // screenRect for the current orientation.
        mResizeOverlayTop.setOnResizeListener((resizeOverlay -> {
            Rect resizeWindowRect = ((ResizeOverlay) resizeOverlay).getRect();
            iResizeViewListener.onLayoutChange(isPortrait, 0, resizeWindowRect);
            screenRect[isPortrait ? 0 : 1][0] = resizeWindowRect;
            changed.set(true);
        }));
        if (hasSwap) {
            mResizeOverlayBottom.setVisibility(View.VISIBLE);
            mResizeOverlayBottom.setDesiredRatio(iResizeViewListener.getAspectRatio(1));
            mResizeOverlayBottom.setRect(iResizeViewListener.getCurrentRect(1, isPortrait));
            mResizeOverlayBottom.setOnResizeListener((resizeOverlay -> {
                Rect resizeWindowRect = ((ResizeOverlay) resizeOverlay).getRect();
                iResizeViewListener.onLayoutChange(isPortrait, 1, resizeWindowRect);
                screenRect[isPortrait ? 0 : 1][1] = resizeWindowRect;
                changed.set(true);
            }));
        } else {
            mResizeOverlayBottom.setVisibility(View.GONE);
        }
        mBtnDone.setVisibility(View.VISIBLE);
        mBtnReset.setVisibility(View.VISIBLE);

        // The background toggle appears only when the key configuration has a background image for
        // this orientation.
        if (emuKeysConfigure.hasBackground(isPortrait)) {
            mBtnBackground.setVisibility(View.VISIBLE);
        } else {
            mBtnBackground.setVisibility(View.GONE);
        }

        if (showBackground.get()) {
            mBtnBackground.setText(R.string.str_hide_background);
        } else {
            mBtnBackground.setText(R.string.str_show_background);
        }

        // When the background is being turned on and there is no bitmap, the handler returns
        // before flipping the flag, so both the stored preference and the button label stay as
        // they were.
        mBtnBackground.setOnClickListener((view) -> {
            if (showBackground.get()) {
                iResizeViewListener.onUnLoadBackground();
                mBtnBackground.setText(R.string.str_show_background);
            } else {
                Bitmap bitmap = emuKeysConfigure.getBackground(isPortrait);
                if (bitmap == null) return;
                iResizeViewListener.onLoadBackground(bitmap);
                mBtnBackground.setText(R.string.str_hide_background);
            }
            showBackground.set(!showBackground.get());
            mmkv.putBoolean("show_back_ground_" + gameSystem.getSystemId().name(), showBackground.get());
        });

        // Reset clears this system's stored string, which drops both orientations from storage. In
        // memory, only the current orientation row is cleared; the overlays are then moved back to
        // the listener's default rectangles.
        mBtnReset.setOnClickListener((view) -> {
            mmkv.putString(gameSystem.getSystemId().name(), "");
            iResizeViewListener.onReset();
            screenRect[isPortrait ? 0 : 1] = new Rect[]{null, null};
            changed.set(false);
            mResizeOverlayTop.setRect(iResizeViewListener.getCurrentRect(0, isPortrait));
            if (hasSwap) {
                mResizeOverlayBottom.setRect(iResizeViewListener.getCurrentRect(1, isPortrait));
            }
        });

        // Done hides every editor control. When changed is true, it copies the overlay rectangles
        // into the current row and stores the whole two-row array. For example, in portrait with
        // one screen, only screenRect[0][0] is updated, but the landscape row is serialized as
        // well.
        mBtnDone.setOnClickListener((view) -> {
            mResizeOverlayTop.setVisibility(View.GONE);
            mResizeOverlayBottom.setVisibility(View.GONE);
            mBtnDone.setVisibility(View.GONE);
            mBtnReset.setVisibility(View.GONE);
            mBtnBackground.setVisibility(View.GONE);

            if (changed.get()) {
                screenRect[isPortrait ? 0 : 1][0] = mResizeOverlayTop.getRect();
                if (hasSwap) {
                    screenRect[isPortrait ? 0 : 1][1] = mResizeOverlayBottom.getRect();
                }
                Gson gson = new Gson();
                String rectStr = gson.toJson(screenRect);
                mmkv.putString(gameSystem.getSystemId().name(), rectStr);
            }
        });
    }

    /**
     * Reapplies the background after the key theme changes. When the preference is off, nothing is
     * called, so whatever background is currently shown stays. When it is on, a missing bitmap
     * unloads the background and a present one loads it.
     */
    protected void updateBackground() {
        IResizeViewListener iResizeViewListener = getIResizeViewListener();
        if (iResizeViewListener == null) {
            return;
        }
        MMKV mmkv = MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY);
        AtomicBoolean showBackground = new AtomicBoolean(mmkv.
                getBoolean("show_back_ground_" + gameSystem.getSystemId().name(), true));
        if (showBackground.get()) {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            Bitmap bitmap = emuKeysConfigure.getBackground(isPortrait);
            if (bitmap == null) {
                iResizeViewListener.onUnLoadBackground();
            } else {
                iResizeViewListener.onLoadBackground(bitmap);
            }
        }
    }

    /**
     * Called by the physical key mapper after the overlay has mirrored the press or release.
     */
    protected abstract void onKeyEvent(int deviceId, final int sources, boolean isDown, int keyCode, int port);

    /**
     * Called by the physical key mapper for analog and d-pad motion; the mapper passes false for
     * analogueStickBound.
     */
    protected abstract void onMotionEvent(int axis, float left_x, float left_y, int port, boolean analogueStickBound);

    public void onMouseMoveEvent(int buttonId, int userId, float posX, float posY, int port) {
    }

    /**
     * Returning true sends the key to the framework's default handling instead of the physical key
     * mapper; see dispatchKeyEvent.
     */
    protected boolean shouldInterceptKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    protected void onMacroKeyEvent(int gamePadId, boolean isTurbo, int repeatTime, String macroKey, String macroName, int port, boolean isNetPlayUser) {

    }

    protected boolean isStateVersionMatch(StateEntity stateEntity) {
        return true;
    }

    @Override
    public EmuSystem getCurrentRunningSystem() {
        return gameSystem;
    }

    public abstract IGamePadEventListener getVirtualPadListener();

    /**
     * A subclass returns true when it has set up its OSD on the given overlay screen. Only then
     * can the system-info stats updater be started.
     */
    protected boolean onInitOsdScreen(OverlayScreen overlayScreen) {
        return false;
    }

    /**
     * With onlyMenuVisible true, the floating menu and drag group are toggled but the input
     * overlay keeps its current visibility.
     */
    private void visible(boolean isVisible, boolean onlyMenuVisible) {
        onVisible(isVisible);
        if (floatMenu != null) {
            floatMenu.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (mGameDragViewGroup != null) {
            mGameDragViewGroup.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (mInputOverlay != null && !onlyMenuVisible) {
            mInputOverlay.visible(isVisible);
        }
    }

    protected void onVisible(boolean flag) {

    }

    public InputOverlay getInputOverlay() {
        return mInputOverlay;
    }

    /**
     * Acts only when the per-system orientation setting is AUTO; that setting is read fresh from
     * EmuConfigUtil rather than from the emuConfig field. In landscape, a last sensor angle from
     * 81 to 99 selects reverse landscape, matching the band updateScreenOrientation uses. Any
     * other angle, including -1 before the first reading, selects normal landscape.
     */
    public void lockScreenOrientation(int orientation) {
        EmuConfig emuConfig = EmuConfigUtil.getInstance(getContext()).getEmuConfig(gameSystem.getSystemId());
        if (emuConfig.getScreenOrientation() == EmuConfig.ScreenOrientationConfig.AUTO) {
            mIsLock = true;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (lastOrientation > 80 && lastOrientation < 100) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Clears the lock only in AUTO mode; in fixed orientation modes the sensor listener stays
     * ignored.
     */
    public void unLockScreenOrientation() {
        EmuConfig emuConfig = EmuConfigUtil.getInstance(getContext()).getEmuConfig(gameSystem.getSystemId());
        if (emuConfig.getScreenOrientation() == EmuConfig.ScreenOrientationConfig.AUTO) {
            mIsLock = false;
        }
    }

    /**
     * Maps sensor angles to orientations in bands of roughly ten degrees either side. Angles
     * 351-359 and 0-9 give portrait, 81-99 gives reverse landscape, 171-189 gives portrait, and
     * 261-279 gives landscape. Angles between the bands leave the orientation unchanged. For
     * example, 270 requests landscape, while 45 requests nothing.
     */
    protected void updateScreenOrientation(int orientation) {
        if (orientation > 350 || orientation < 10) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (orientation > 80 && orientation < 100) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (orientation > 170 && orientation < 190) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation > 260 && orientation < 280) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Only creates the sensor listener here; onResume enables it and onPause disables it. The menu
     * visibility listener is attached only if onInitView has already found the operation menu
     * layout.
     */
    @Override
    public void onInitListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mIsLock) {
                    return;
                }
                // Unknown angles and repeats of the last angle are skipped. lastOrientation is
                // updated even when the angle falls outside every band, so lockScreenOrientation
                // always sees the latest raw reading.
                if (BaseGameActivity.this.isFinishing() || orientation == ORIENTATION_UNKNOWN || lastOrientation == orientation) {
                    return;
                }
                updateScreenOrientation(orientation);
                lastOrientation = orientation;
            }
        };
        if (mGameOperationMenuLayout != null) {
            mGameOperationMenuLayout.setViewVisibleListerner(new GameOperationMenuLayout.ViewVisibleListerner() {
                @Override
                public void onShow() {
                    VirtualPadStatusHelper.getInstance(mContext).hideVirtualPad();
                    lockScreenOrientation(getResources().getConfiguration().orientation);
                    hasUserPausedEmulation = true;
                    pauseEmulation();
                    onGameOperationMenuStateChange(true);
                }

                @Override
                public void onHide() {
                    // Closing the menu shows the pad again only if the helper says it should be
                    // shown now, then undoes the lock and the pause set in onShow.
                    if (VirtualPadStatusHelper.getInstance(mContext).shouldShowVirtualPadNow()) {
                        VirtualPadStatusHelper.getInstance(mContext).showVirtualPad();
                    }
                    unLockScreenOrientation();
                    hasUserPausedEmulation = false;
                    unPauseEmulation();
                    onGameOperationMenuStateChange(false);
                }
            });
        }
    }

    @Override
    protected void setUpStatusBar() {
        ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    protected void onGameOperationMenuStateChange(boolean state) {

    }


    /**
     * Reads the extras written by start. gameSystem is dereferenced right away, so the launch
     * intent must carry an EmuSystem. globalEmuConfig holds app-wide settings, while emuConfig
     * holds settings for this system only.
     */
    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android 11+ (API 30+): 减少输入延迟
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setPreferMinimalPostProcessing(true);
        }

        // 获取PowerManager WakeLock，防止系统休眠干扰游戏
        acquireWakeLock();

        globalEmuConfig = EmuConfigUtil.getInstance(mContext).getEmuConfig();
        romPath = getIntent().getStringExtra("RomPath");
        gameName = getIntent().getStringExtra("GameName");
        dataId = getIntent().getStringExtra("DataId");
        gameId = getIntent().getStringExtra("GameId");
        saveStatePath = getIntent().getStringExtra("SaveStatePath");
        isLocalGame = getIntent().getBooleanExtra("IsLocalImport", false);
        gameSystem = getIntent().getParcelableExtra("EmuSystem");
        mGameFilePathManager = new GameFilePathManager(mContext, gameId, gameSystem);
        emuConfig = EmuConfigUtil.getInstance(this).getEmuConfig(gameSystem.getSystemId());
        mGameOperationMenuLayout = (GameOperationMenuLayout) findViewById(R.id.mAdvaceDrawerLayout);
    }

    /**
     * The order of steps matters here. KeyPlanManager is initialized for this handler type and
     * game before BaseEmuKeysConfigure is built. The overlay gets its key configuration, pad
     * listener and host screen before it is registered with the overlay screen. The physical key
     * mapper is created last, because its callbacks use mInputOverlay. FrameLayout params of -1
     * make the overlay fill the parent.
     */
    protected void setUpGameVirtualPadView(FrameLayout viewGroup) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        overlayScreen = new OverlayScreen(mContext);
        mInputOverlay = new InputOverlay(mContext);
        mInputOverlay.initVibrateConfig(mContext, emuConfig.isVibrationEnable(), emuConfig.getVibrateLengthDownConfig(), emuConfig.getVibrateIntensityDownConfig(), emuConfig.isVibrationDownEnable(), emuConfig.getVibrateLengthUpConfig(), emuConfig.getVibrateIntensityUpConfig(), emuConfig.isVibrationUpEnable());
        String handlerType = getHandlerTypeName();
        KeyPlanManager.getInstance().init(mContext, handlerType, gameId);
        emuKeysConfigure = new BaseEmuKeysConfigure(mContext, handlerType, gameSystem, isNetPlay());
        // The configure object is notified before changeKeyPlan refreshes the controls, so the
        // redraw uses the new plan. The listener is registered under this activity's hashCode.
        KeyPlanManager.getInstance().registerKeyPlanChangeListener(keyPlanItem -> {
            emuKeysConfigure.notifyKeyPlanUpdate();
            changeKeyPlan(keyPlanItem);
        }, this.hashCode());
        mInputOverlay.updateKeysConfigure(emuKeysConfigure);
        mInputOverlay.setGamePadEventListener(getVirtualPadListener());
        mInputOverlay.setOverlayScreenHost(overlayScreen);
        if (onInitOsdScreen(overlayScreen)) {
            // The stats updater starts only when the OSD was set up and the global "show system
            // info" setting is on. Its text goes to stats overlay location 1.
            if (globalEmuConfig.isShowSystemInfo()) {
                systemInfoUtils = new SystemInfoUtils();
                systemInfoUtils.start(fpsText -> BaseGameActivity.this.updateStatsOverlay(fpsText, 1));
            }
        }
        overlayScreen.register(mInputOverlay);
        viewGroup.addView(overlayScreen, params);
        // The helper drives pad visibility through visible(). It treats the pad as visible only
        // when the overlay exists, is visible and is enabled.
        VirtualPadStatusHelper.getInstance(mContext).initialization(new VirtualPadStatusHelper.IVirtualPadStatusListener() {
            @Override
            public void onVisible(boolean isVisible, boolean onlyMenuVisible) {
                visible(isVisible, onlyMenuVisible);
            }

            @Override
            public boolean isVirtualPadVisible() {
                return mInputOverlay != null && mInputOverlay.isVisible() && mInputOverlay.isEnable();
            }
        }, gameSystem.getSystemId(), isNetPlay());
        initPhysicalKeyMapUtil();
    }

    private void initPhysicalKeyMapUtil() {
        // Each physical input is first mirrored on the virtual overlay, so the matching on-screen
        // control reflects the press, and then forwarded to this activity's hooks.
        physicalKeyMapUtil = new PhysicalKeyMapUtil(BaseGameActivity.this, gameSystem) {
            @Override
            public void onKeyEvent(int id, int source, int buttonType, boolean isDown, int keyCode, int port) {
                // button type 3 is the d-pad
                if (buttonType == 3) {
                    mInputOverlay.setDpadStatus(isDown, id, keyCode, port);
                } else {
                    mInputOverlay.setKeyStatus(isDown, id, port);
                }
                BaseGameActivity.this.onKeyEvent(id, source, isDown, keyCode, port);
            }

            @Override
            public void onMotionEvent(int buttonId, int axis, int sources, float x, float y, int port) {
                // Axis value 3 drives the overlay d-pad; any other axis drives a joystick.
                if (axis == 3) {
                    mInputOverlay.setDpadStatus(buttonId, x, y, port);
                } else {
                    mInputOverlay.setJoystickStatus(buttonId, x, y, port);
                }
                BaseGameActivity.this.onMotionEvent(sources, x, y, port, false);
            }

            @Override
            public void onMouseMoveEvent(int buttonId, int userId, float posX, float posY, int port) {
                BaseGameActivity.this.onMouseMoveEvent(buttonId, userId, posX, posY, port);
            }

            @Override
            public void onMacroKeyEvent(int buttonId, boolean isTurbo, String macroKey, String macroName, boolean isActive, int port) {
                mInputOverlay.setMacroKeyStatus(isActive, buttonId, port);
                // repeatTime is 0 when the macro becomes active and 1 when it becomes inactive.
                BaseGameActivity.this.onMacroKeyEvent(buttonId, isTurbo, isActive ? 0 : 1, macroKey, macroName, port, false);
            }

            @Override
            public void onOperationKeyEvent(int keyCode, int code, boolean state) {
                // key 512 is roll back, which acts on both press and release
                if (state && keyCode != 512) {
                    doGameOperation(code);
                } else if (keyCode == 512) {
                    doGameRollBack(state);
                }
            }

            @Override
            public BaseEmuKeysConfigure getEmuKeysConfigure() {
                return emuKeysConfigure;
            }
        };
    }

    /**
     * Overridable so a subclass can use a key-configuration handler type other than the system's
     * default.
     */
    protected String getHandlerTypeName() {
        return KeyConfigFactory.getHandlerTypeName(gameSystem.getSystemId());
    }

    /**
     * The menu is added with -2 (wrap content) in both dimensions. Code 128 is the same code
     * doGameOperation maps to showHideFps; here it is set to 1 or 0 from the global show-FPS
     * setting.
     */
    protected void setUpGameFloatMenuView(FrameLayout gameButtonGroupLayout, GameDragViewGroup gameDragViewGroup) {
        gameDragViewGroup.initWithGameSystem(gameSystem, isNetPlay());
        gameDragViewGroup.setIOnGameMenuOperation(this);
        floatMenu = new GameFloatMenu(BaseGameActivity.this, gameSystem, isNetPlay());
        floatMenu.attachGameDragViewGroup(gameDragViewGroup);
        floatMenu.updateByValue(128, globalEmuConfig.isShowFps() ? 1 : 0);
        floatMenu.setGameItemMenuClickListener(item -> doGameOperation(item.id));
        gameButtonGroupLayout.addView(floatMenu, -2, -2);
    }

    /**
     * Play statistics are recorded only for games that were not imported locally, and the
     * hot-count call is made only when a dataId exists.
     */
    protected void statisticsGameInfo() {
        if (!isLocalGame) {
            GameInfoDatabaseHelper.statisticsGameInfo(BaseGameActivity.this, gameId);
            if (!TextUtils.isEmpty(dataId)) {
                API.getInstance().addGameHotCount(dataId, null);
            }
        }
    }

    /**
     * While the operation menu is hidden, every touch reports active input with 20000 to the pad
     * helper; the event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mGameOperationMenuLayout != null && !mGameOperationMenuLayout.isShow()) {
            VirtualPadStatusHelper.getInstance(mContext).onActiveInput(20000);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Back on ACTION_DOWN with the menu hidden either opens the menu or asks to exit, depending on
     * the global setting. With the menu shown, Back goes to the menu fragment's doBack. Back
     * releases, and Back with no fragment found, return false. Any other key pressed while the
     * menu is shown goes to the menu layout and is consumed, so the game does not receive it.
     */
    protected boolean processKeyBackEvent(KeyEvent keyEvent) {
        if (mGameOperationMenuLayout != null) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!mGameOperationMenuLayout.isShow()) {
                        if (globalEmuConfig.isShowGameMenuOnPressBack()) {
                            showGameOperationDialog();
                        } else {
                            exitGame();
                        }
                        return true;
                    } else {
                        GameMenuFragment gameMenuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentById(R.id.operationContent);
                        if (gameMenuFragment != null) {
                            gameMenuFragment.doBack();
                            return true;
                        }
                    }
                }
            } else {
                if (mGameOperationMenuLayout.isShow()) {
                    mGameOperationMenuLayout.dispatchKeyEvent(keyEvent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order: menu handling, then the subclass intercept, then system keys
     * for the framework. Every other key goes to the physical mapper and returns true, even when
     * the mapper has not been created yet, so the framework never sees it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (processKeyBackEvent(event)) {
            return true;
        } else if (shouldInterceptKeyEvent(event)) {
            return super.dispatchKeyEvent(event);
        } else if (event.isSystem()) {
            return super.dispatchKeyEvent(event);
        } else {
            if (physicalKeyMapUtil != null) {
                physicalKeyMapUtil.dispatchKeyEvent(event);
            }
        }
        return true;
    }

    /**
     * Once the mapper exists, every generic motion event is consumed by it; before that, events go
     * to the default handling.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (physicalKeyMapUtil != null) {
            physicalKeyMapUtil.dispatchGenericMotionEvent(event);
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    protected void closeFloatMenu() {
        if (this.floatMenu != null) {
            floatMenu.close();
        }
    }

    public abstract SurfaceView getGameSurfaceView();

    /**
     * Unknown codes are ignored. Operations that open UI or act on the game state close the
     * floating menu first, while toggles such as FPS, pause, frame skip, rollback and screen swap
     * leave it open. Code 512 here calls the rollback hook without an argument; physical keys use
     * the boolean overload instead.
     */
    @Override
    public void doGameOperation(int code) {
        switch (code) {
            case 2:
                closeFloatMenu();
                showHideMenu();
                break;
            case 512:
                doGameRollBack();
                break;
            case 32:
                doFrameSkip();
                break;
            case 2048:
                closeFloatMenu();
                showQuickSetting();
                break;
            case 256:
                closeFloatMenu();
                doScreenLayout();
                break;
            case 131072:
                doGamePauseResume();
                break;
            case 4:
                closeFloatMenu();
                doQuickSave(null);
                break;
            case 16:
                closeFloatMenu();
                doQuickLoad();
                break;
            case 128:
                showHideFps();
                break;
            case 8:
                closeFloatMenu();
                onScreenShot();
                break;
            case 1024:
                closeFloatMenu();
                doDiscChange();
                break;
            case 4096:
                closeFloatMenu();
                doMameCard();
                break;
            case 16384:
                onSwapScreen();
                break;
            case 8192:
                closeFloatMenu();
                onGameInputPortChange();
                break;
        }
    }

    public void onSwapScreen() {

    }

    public void onGameInputPortChange() {

    }

    /**
     * Toggles based on the subclass's isEmulationPaused. It does not set hasUserPausedEmulation,
     * so a pause made here is undone by the next onResume.
     */
    protected void doGamePauseResume() {
        if (isEmulationPaused()) {
            unPauseEmulation();
        } else {
            pauseEmulation();
        }
    }

    /**
     * Does nothing when either the menu layout or the fragment is missing. A fresh argument bundle
     * is set on every open. The bundle entries are passed through putSerializable, which includes
     * this activity as the operation handler and the cheat and Wii callbacks, which are null
     * unless a subclass overrides their getters.
     */
    protected void showGameOperationDialog() {
        if (mGameOperationMenuLayout == null) {
            return;
        }
        GameMenuFragment gameMenuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentById(R.id.operationContent);
        if (gameMenuFragment == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("GameId", gameId);
        bundle.putString("RomPath", romPath);
        bundle.putString("DataId", dataId);
        bundle.putString("GameName", gameName);
        bundle.putBoolean("IsLocalImport", isLocalGame);
        bundle.putBoolean("IsNetPlay", isNetPlay());
        bundle.putSerializable("WiiSettingHandler", getWiiSettingCallBack());
        bundle.putSerializable("CheatExecutor", getCheatExecutor());
        bundle.putSerializable("GameOptHandler", this);
        bundle.putSerializable("GameEmuConfig", emuConfig);
        bundle.putSerializable("GlobalEmuConfig", globalEmuConfig);
        bundle.putSerializable("EmuSystem", gameSystem);
        bundle.putSerializable("KeyConfiguration", emuKeysConfigure);
        gameMenuFragment.setArguments(bundle);
        mGameOperationMenuLayout.show();
    }

    protected ICheatExecutor getCheatExecutor() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    protected IWiiSettingCallback getWiiSettingCallBack() {
        return null;
    }

    /**
     * Closes the fragment and hides the layout when the menu is showing; otherwise opens it
     * through showGameOperationDialog.
     */
    protected void showHideMenu() {
        if (mGameOperationMenuLayout != null && mGameOperationMenuLayout.isShow()) {
            GameMenuFragment gameMenuFragment = (GameMenuFragment) getSupportFragmentManager().findFragmentById(R.id.operationContent);
            if (gameMenuFragment != null) {
                gameMenuFragment.close();
            }
            mGameOperationMenuLayout.hide();
        } else {
            showGameOperationDialog();
        }
    }

    protected void doGameRollBack() {

    }

    protected void doGameRollBack(boolean isOn) {

    }

    protected void doFrameSkip() {

    }

    protected void doDiscChange() {

    }

    @Override
    public void exitGame() {
        // Exits only after the user confirms the dialog, with a null exit message.
        DialogUtils.showTipsDialog(getContext(), ResourcesManager.getString(getContext(), R.string.dialog_hint_title), "您确定要退出游戏吗，记得保存存档哦!", null, () -> BaseGameActivity.this.exit(null));
    }

    /**
     * The pad helper is destroyed before emulation stops. stopEmulation and onExit run inside a
     * try block, so an exception from either is logged and the activity still finishes with the
     * fade transition.
     */
    public void exit(String exitMsg) {
        VirtualPadStatusHelper.getInstance(this).destroy();
        try {
            stopEmulation();
            onExit(exitMsg);
        } catch (Exception e) {
            PLogger.error(getClass().getSimpleName(), "exitGame error :{}", e);
        }
        super.finish();
        overridePendingTransition(R.anim.gameactivity_fade_in, R.anim.gameactivity_fade_out);
    }

    protected void onExit(String exitMsg) throws Exception {

    }

    protected void doQuickSave(Runnable finish) {

    }

    protected void doQuickLoad() {

    }

    protected void showQuickSetting() {

    }


    public abstract void stopEmulation();


    /**
     * Cleanup runs in this order: wake lock, system-info updater, overlay screen, then the
     * subclass's beforeDestroy hook and super.onDestroy. The final killProcess ends this app's
     * whole process, so nothing else running in the process survives the game activity.
     */
    @Override
    protected void onDestroy() {
        PLogger.info(TAG, "onDestroy");

        // 释放WakeLock
        releaseWakeLock();
        wakeLock = null;

        if (this.systemInfoUtils != null) {
            systemInfoUtils.destroy();
        }
        if (overlayScreen != null) {
            overlayScreen.destroy();
        }
        PLogger.info(TAG, "onDestroy stopEmulation");
        beforeDestroy();
        PLogger.info(TAG, "onDestroy super");
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void beforeDestroy() {

    }

    @Override
    public void onRollBackSettingChange(boolean isEnable, int rollBackCapacity, int rollBackFrameInterval) {

    }

    /**
     * Stores the sound setting in this system's config; applying it to the running core is left to
     * the subclass.
     */
    @Override
    public void onAudioSet(boolean isOpen) {
        emuConfig.setVoiceEnable(isOpen);
        EmuConfigUtil.getInstance(this).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    /**
     * The vibration setting is applied to the overlay immediately and then stored in this system's
     * config.
     */
    @Override
    public void onShakeSet(boolean isOpen) {
        mInputOverlay.setVibrateEnable(isOpen);
        emuConfig.setVibrationEnable(isOpen);
        EmuConfigUtil.getInstance(this).saveEmuConfig(emuConfig, gameSystem.getSystemId());
    }

    public abstract void unPauseEmulation();

    public abstract void pauseEmulation();

    public abstract boolean isEmulationPaused();


    @Override
    public void onShaderFilterSet(List<ShaderConfigBase> shaders, boolean isLinerFilter) {

    }


    protected void showHideFps() {

    }

    /**
     * Translates the per-system aspect ratio setting into a RetroFrameLayoutUtil resize mode. Any
     * value other than 16:9, 4:3 or full falls back to FIT.
     */
    @Override
    public int getCurrentScreenMode() {
        final EmuConfig.AspectRatioConfig aspectRatioConfig = emuConfig
                .getAspectRatio();
        int screenMode = 0;
        switch (aspectRatioConfig) {
            case ASPECTRATIO_16_9:
                screenMode = RetroFrameLayoutUtil.RESIZE_MODE_16_9;
                break;
            case ASPECTRATIO_4_3:
                screenMode = RetroFrameLayoutUtil.RESIZE_MODE_4_3;
                break;
            case ASPECTRATIO_FULL:
                screenMode = RetroFrameLayoutUtil.RESIZE_MODE_FILL;
                break;
            default:
                screenMode = RetroFrameLayoutUtil.RESIZE_MODE_FIT;
                break;
        }
        return screenMode;
    }

    @Override
    public void onFrameSpeedRangeChange(int[] speedRanges) {

    }

    @Override
    public void onMouseSpeedChange(int speed) {

    }


    protected boolean isNetPlay() {
        return false;
    }

    protected void doMameCard() {

    }

    @Override
    public void onClose() {
        if (mGameOperationMenuLayout != null) {
            mGameOperationMenuLayout.hide();
        }
    }

    protected void doScreenShort(Bitmap bitmap) {
        if (bitmap == null) {
            ToastUtils.showLongToast(mContext, "保存截图失败");
            return;
        }
        ShareDataBean shareData = new ShareDataBean();
        shareData.setShareType(ShareType.SHARE_IMAGE);
        shareData.setNeedSave(true);
        String path = BitmapUtils.saveBitmap(mContext, bitmap, "temp.png", mGameFilePathManager.getStateImgSavePath());
        bitmap.recycle();
        shareData.setImageType(ImageType.IMAGE_FILE);
        shareData.setImageFileUrl(path);
        runOnMainThread(() -> new ShareDialog(mContext, shareData).show());
    }

    @Override
    public void onVirtualPadStatusChange(boolean isShow) {
        VirtualPadStatusHelper.getInstance(mContext).userForceUpdateStatus(isShow);
    }

    /**
     * The fixed orientations LANDSPACE, REVERSE_LANDSCAPE and PORTRAIT request their orientation
     * and keep the sensor lock on. Any other value, such as AUTO, clears the lock so the sensor
     * listener can rotate the screen.
     */
    public void updateEmuConfig() {
        EmuConfig.ScreenOrientationConfig screenOrientationConfig = emuConfig.getScreenOrientation();
        mIsLock = true;
        if (screenOrientationConfig == EmuConfig.ScreenOrientationConfig.LANDSPACE || screenOrientationConfig == EmuConfig.ScreenOrientationConfig.REVERSE_LANDSCAPE) {
            if (screenOrientationConfig == EmuConfig.ScreenOrientationConfig.LANDSPACE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else if (screenOrientationConfig == EmuConfig.ScreenOrientationConfig.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mIsLock = false;
        }
    }

    @Override
    public void refreshController() {
        mInputOverlay.refreshControls();
    }


    public void changeKeyPlan(KeyPlanItem keyPlanItem) {
        if (mInputOverlay != null) {
            mInputOverlay.refreshControls();
        }
    }

    /**
     * After a rotation or other configuration change, the overlay controls, drag-group buttons and
     * floating menu position are rebuilt for the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mInputOverlay != null) {
            mInputOverlay.refreshControls();
        }
        if (mGameDragViewGroup != null) {
            mGameDragViewGroup.refreshButton();
        }
        if (floatMenu != null) {
            floatMenu.updateDisplayLocation();
        }
    }

    /**
     * Refreshes the controls and then reapplies the background, since a key theme can change both.
     */
    @Override
    public void onKeyThemeChange() {
        mInputOverlay.refreshControls();
        updateBackground();
    }

    /**
     * Requests the chosen orientation but leaves mIsLock unchanged. Values not listed, such as
     * AUTO, are ignored.
     */
    @Override
    public void onRotatingScreen(EmuConfig.ScreenOrientationConfig screenOrientationConfig) {
        switch (screenOrientationConfig) {
            case LANDSPACE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * When no valid selection exists, the m3u list beside the ROM is deleted and the stored
     * "DiskPath_" selection for this game is cleared. A missing or stale selection therefore
     * resets the multi-disc setup.
     */
    protected Map.Entry<String, Integer> getSelectedDiscImage() {
        Map.Entry<String, Integer> entry = getSelectedDiscPath();
        if (entry == null) {
            String path = FileUtil.getParentPath(romPath) + "/multi_disc_list.m3u";
            if (FileUtil.isFileExist(path)) {
                FileUtil.deleteFile(path);
            }
            MMKVUtils.defaultMMKV().putString("DiskPath_" + gameId, "");
        }
        return entry;
    }

    /**
     * Reads multi_disc_list.m3u from the ROM's folder and drops lines whose file no longer exists.
     * If nothing is left, the list file is deleted and null is returned. removeIf needs the
     * returned list to be mutable.
     */
    private List<String> validateDiscImageFiles() {
        String path = FileUtil.getParentPath(romPath) + "/multi_disc_list.m3u";
        if (!FileUtil.isFileExist(path)) {
            return null;
        }
        List<String> diskPaths = FileUtil.readAllLinesFromFile(path);
        diskPaths.removeIf(it -> !FileUtil.isFileExist(it));
        if (diskPaths.isEmpty()) {
            FileUtil.deleteFile(path);
            return null;
        }
        return diskPaths;
    }

    /**
     * Returns the stored disc path together with its index in the filtered list. For example, for
     * the list [a, b, c] where b is missing and the stored selection is c, the filtered list is
     * [a, c] and the result is (c, 1). A selection that is empty, missing on disk or absent from
     * the list returns null.
     */
    private Map.Entry<String, Integer> getSelectedDiscPath() {
        List<String> diskPaths = validateDiscImageFiles();
        if (diskPaths == null) {
            return null;
        }
        String selectedPath = MMKVUtils.defaultMMKV().getString("DiskPath_" + gameId, "");
        if (selectedPath.isEmpty() || !FileUtil.isFileExist(selectedPath)) {
            return null;
        }
        for (int i = 0; i < diskPaths.size(); i++) {
            if (diskPaths.get(i).equals(selectedPath)) {
                return new AbstractMap.SimpleEntry<>(diskPaths.get(i), i);
            }
        }
        return null;
    }

    /**
     * The quick-save slot is the fixed path temp_save.dat in the game save folder, with
     * temp_save.png as its image. Null is returned when the state file is missing. The entry uses
     * id -1 and takes its date from the file's last-modified time; the image path is set even if
     * the png does not exist.
     */
    @Override
    public StateEntity getQuickSaveStateEntity() {
        String quickSavePath = convertStatePath(mGameFilePathManager.getGameSavePath() + "/temp_save");
        String quickSaveImg = mGameFilePathManager.getGameSavePath() + "/temp_save.png";
        File imgFile = new File(quickSaveImg);
        if (!FileUtil.isFileExist(quickSavePath)) {
            return null;
        }
        StateEntity stateEntity = new StateEntity();
        stateEntity.setId(-1);
        stateEntity.setRomPath(romPath);
        stateEntity.setGameId(gameId);
        stateEntity.setData(quickSavePath);
        stateEntity.setGameName(gameName);
        stateEntity.setGameType(gameSystem.getSystemId().name());
        stateEntity.setDate(new File(quickSavePath).lastModified());
        stateEntity.setImg(imgFile.getAbsolutePath());
        return stateEntity;
    }

    /**
     * Appends ".dat" unless it is already there. For example, "saves/temp_save" becomes
     * "saves/temp_save.dat", a path already ending in ".dat" is returned as is, and null or empty
     * input gives "".
     */
    public static String convertStatePath(String statePath) {
        if (TextUtils.isEmpty(statePath)) {
            return "";
        }
        if (statePath.endsWith(DATA_EXT_DAT)) {
            return statePath;
        }
        statePath += DATA_EXT_DAT;
        return statePath;
    }

    /**
     * An entry that already has an image keeps its file name, so the new thumbnail overwrites the
     * old one; otherwise the name is the system id, an underscore and the time, plus ".png". The
     * entry is written to the database before the runnable runs, and the state-change broadcast
     * follows. A cloud upload runs only when the entry has a web id and the game is not local.
     * runnable must be non-null.
     */
    protected void updateStateEntity(StateEntity stateEntity, String statePath, Bitmap bitmap, long time, Runnable runnable) {
        String defaultFileName = gameSystem.getSystemId().name() + "_" + time + ".png";
        String imgFile = !TextUtils.isEmpty(stateEntity.getImg()) ? FileUtil.getFileName(stateEntity.getImg()) : defaultFileName;
        String thumbResource = BitmapUtils.saveBitmap(getContext(), bitmap, imgFile, mGameFilePathManager.getStateImgSavePath());
        if (bitmap == null) {
            addOsdMessage("Failed to save game screen shot.", OSD_MESSAGE_NORMAL);
        }
        stateEntity.setRomPath(romPath);
        stateEntity.setGameId(gameId);
        stateEntity.setData(statePath);
        stateEntity.setGameName(gameName);
        stateEntity.setGameType(gameSystem.getSystemId().name());
        stateEntity.setDate(time);
        stateEntity.setImg(thumbResource);
        stateEntity.setDataId(dataId);
        stateEntity.setCoreName(gameSystem.getCoreName().name());
        stateEntity.setStateVersion(gameSystem.getVersion());
        stateEntity.setLocalGame(isLocalGame);
        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(BaseGameActivity.this, stateEntity);
        runnable.run();
        sendBroadcast(new Intent("com.galdanix.main#GameStateChange"));

        if (!TextUtils.isEmpty(stateEntity.getWebId()) && !isLocalGame) {
            StateManager.uploadState(getContext(), stateEntity, new CloudStateListener() {
                @Override
                public void onSuccess(StateEntity stateEntity) {
                    addOsdMessage("Upload state to cloud success.", OSD_MESSAGE_NORMAL);
                }

                @Override
                public void onFail() {
                    addOsdMessage("Upload state to cloud failed...", OSD_MESSAGE_NORMAL);
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
    }

    /**
     * The confirmation text differs when the state has a web id, since it is then also synced to
     * the cloud. Only on confirmation is the state removed and the caller's remove callback run.
     */
    @Override
    public void onRemoveState(StateEntity stateEntity, Runnable remove) {
        String msg;
        if (TextUtils.isEmpty(stateEntity.getWebId())) {
            msg = "您是否要删除此存档？";
        } else {
            msg = "此存档已同步到云端,删除会同步删除云存档,您是否要删除？";
        }
        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title), msg, null, () -> {
            StateManager.removeState(mContext, stateEntity);
            remove.run();
        });
    }


    /**
     * An inner, non-static class, so it reads romPath and gameId from the activity and must be
     * built after onInitView. The constructor uses the raw m3u lines without dropping missing
     * files; it then looks up the stored selection's path in that raw list, which is why indexOf
     * is used rather than the index from the filtered list. Without an m3u list, the ROM itself
     * becomes the only disc and currentDiscPath stays null.
     */
    protected abstract class CommonDiskChangeExecutor extends IDiscChangeExecutor {
        private int currentDiscIndex = 0;
        private List<String> discPaths;
        private List<String> discLabels;
        private String currentDiscPath;
        private boolean trayOpen = false;

        public CommonDiskChangeExecutor() {
            String m3uPath = FileUtil.getParentPath(romPath) + "/multi_disc_list.m3u";
            if (FileUtil.isFileExist(m3uPath)) {
                discPaths = FileUtil.readAllLinesFromFile(m3uPath);
            }
            if (discPaths == null) {
                discPaths = new ArrayList<>();
            }
            discLabels = new ArrayList<>();
            if (discPaths.isEmpty()) {
                discPaths.add(romPath);
                discLabels.add(FileUtil.getFileName(romPath));
            } else {
                for (int i = 0; i < discPaths.size(); i++) {
                    discLabels.add(FileUtil.getFileName(discPaths.get(i)));
                }
                Map.Entry<String, Integer> entry = getSelectedDiscImage();
                if (entry != null) {
                    currentDiscIndex = discPaths.indexOf(entry.getKey());
                    currentDiscPath = entry.getKey();
                } else {
                    currentDiscIndex = 0;
                    currentDiscPath = discPaths.get(0);
                }
            }
        }

        @Override
        public int getNumDiscs() {
            return discPaths.size();
        }

        @Override
        public int getCurrentDiscIndex() {
            return currentDiscIndex;
        }

        /**
         * Out-of-range indexes and the index already selected return false. The current index and
         * path change only when the subclass's changeDisc succeeds.
         */
        @Override
        public boolean setCurrentDiscIndex(int index) {
            if (index < 0 || index >= discPaths.size()) {
                return false;
            }
            if (currentDiscIndex == index) {
                return false;
            }
            String nextPath = discPaths.get(index);
            if (changeDisc(nextPath)) {
                currentDiscIndex = index;
                currentDiscPath = nextPath;
                return true;
            } else {
                return false;
            }
        }

        protected abstract boolean changeDisc(String nextPath);

        @Override
        public String getDiscLabel(int index) {
            return discLabels.get(index);
        }

        @Override
        public String getDiscPath(int index) {
            return discPaths.get(index);
        }

        @Override
        public boolean getTrayOpen() {
            return trayOpen;
        }

        @Override
        public boolean setTrayOpen(boolean open) {
            trayOpen = open;
            return true;
        }

        /**
         * Appends a blank slot that replaceDiskImageIndex can fill later.
         */
        @Override
        public boolean addDiskImageIndex() {
            discPaths.add("");
            discLabels.add("");
            return true;
        }

        /**
         * Indexes at or beyond the list size return false. Otherwise, the path and its file-name
         * label are replaced together so the two lists stay aligned.
         */
        @Override
        public boolean replaceDiskImageIndex(int index, String str) {
            if (index < discPaths.size()) {
                discPaths.set(index, str);
                discLabels.set(index, FileUtil.getFileName(str));
                return true;
            }
            return false;
        }

        /**
         * Records the index and path directly, with no range check and without calling changeDisc.
         */
        @Override
        public boolean setInitialImagePath(int index, String str) {
            currentDiscIndex = index;
            currentDiscPath = str;
            return true;
        }
    }


    protected void autoSaveState() {

    }

    /**
     * These OSD helpers are no-ops until a subclass assigns osdScreen.
     */
    protected void addOsdMessage(String text, float duration) {
        if (osdScreen == null) {
            return;
        }
        osdScreen.addOsdMessage(text, duration);
    }

    protected void updateStatsOverlay(String text, int location) {
        if (osdScreen == null) {
            return;
        }
        osdScreen.updateStatsOverlay(text, location);
    }

    protected void appendStatsOverlay(String text, int location) {
        if (osdScreen == null) {
            return;
        }
        osdScreen.appendStatsOverlay(text, location);
    }


    /**
     * Releasing the wake lock and disabling the sensor before pausing means a backgrounded game
     * neither keeps the CPU awake nor rotates.
     */
    @Override
    protected void onPause() {
        PLogger.info(TAG, "onPause");
        super.onPause();
        // 释放WakeLock，让系统可以休眠
        releaseWakeLock();
        // 暂停方向监听
        if (orientationListener != null) {
            orientationListener.disable();
        }
        pauseEmulation();
    }

    /**
     * Also runs on first start, which is where the orientation listener is first enabled.
     * Emulation resumes only when the user has not paused it through the operation menu.
     */
    @Override
    protected void onResume() {
        PLogger.info(TAG, "onResume");
        super.onResume();
        // 重新获取WakeLock
        acquireWakeLock();
        // 恢复方向监听
        if (orientationListener != null) {
            orientationListener.enable();
        }
        if (!hasUserPausedEmulation) {
            unPauseEmulation();
        }
    }

    /**
     * A single partial wake lock is created once and reused. It is acquired with a timeout of 10 ×
     * 60 × 60 × 1000 = 36,000,000 ms. Skipping the acquire when the lock is already held keeps
     * repeated onResume calls from stacking acquisitions, and any failure is logged rather than
     * thrown.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            PLogger.debug(TAG, "WakeLock already held, skipping acquire");
            return;
        }
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaldaNix::GameWakeLock");
                }
                // 设置10小时超时
                wakeLock.acquire((long) 10 * 60 * 60 * 1000);
                PLogger.info(TAG, "WakeLock acquired to keep CPU awake during gameplay");
            } else {
                PLogger.error(TAG, "PowerManager is null, cannot acquire WakeLock");
            }
        } catch (Exception e) {
            PLogger.error(TAG, "Failed to acquire WakeLock", e);
        }
    }

    /**
     * Releases only a lock that is currently held, so repeated calls from onPause and onDestroy
     * are harmless.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                PLogger.info(TAG, "WakeLock released");
            } catch (Exception e) {
                PLogger.error(TAG, "Failed to release WakeLock", e);
            }
        }
    }

}
