/*
 * Runs a J2ME MIDlet inside the emulator's game screen. onInitView makes sure a profile file
 * exists for the ROM, starts a MicroLoader, and applies the emulator, shader and virtual-pad
 * settings before launching a MIDlet; if the ROM holds several, the user picks one from a dialog.
 * The MIDlet runtime changes screens through setCurrent, which stores the Displayable and posts
 * msgSetCurrent so the view swap happens when that event is processed. A Canvas goes into the
 * displayable container, while any other Displayable gets a title bar and command buttons. Key,
 * pad and touch input reach the MIDlet only while current is a Canvas, and pause, resume and stop
 * map to static MidletThread calls.
 */
package com.galdanix.main.activitys.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdanix.core.views.OsdScreen;
import com.galdanix.main.R;
import com.galdanix.main.activitys.IResizeViewListener;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuShaderConfig;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.GameDragViewGroup;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.ShaderManager;
import com.galdanix.virtualpad.IGamePadEventListener;
import com.galdanix.virtualpad.OverlayScreen;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ViewHandler;
import javax.microedition.lcdui.event.SimpleEvent;
import javax.microedition.media.Manager;
import javax.microedition.shell.MicroLoader;
import javax.microedition.shell.MidletThread;
import javax.microedition.util.ContextHolder;
import javax.microedition.util.IJ2meGameActivity;

import ru.playsoftware.j2meloader.config.ProfileModel;
import ru.playsoftware.j2meloader.config.ProfilesManager;

/**
 * Links the base game screen to the J2ME runtime through IJ2meGameActivity, which lets the runtime
 * read and set the current Displayable, the root frame and the visibility state.
 */
public class J2MEGameActivity extends BaseGameActivity implements IJ2meGameActivity {

    private static final String TAG = "J2MEGameActivity";

    /**
     * Created in onInitView from romPath and used later by loadMIDlet and the MIDlet picker
     * dialog, so both need onInitView to have passed init() first.
     */
    private MicroLoader microLoader;

    /**
     * Holds the view of a Canvas, while displayable_content holds the view of any other
     * Displayable; msgSetCurrent empties both, so only one screen's view is ever attached.
     */
    private FrameLayout layout;

    private LinearLayout lyBtnContainer;
    private LinearLayout mScreen;
    private TextView tvTitle;
    private FrameLayout displayable_content;

    /**
     * 当前界面
     */
    private Displayable current;

    /**
     * 界面切换事件
     */
    private final SimpleEvent msgSetCurrent = new SimpleEvent() {
        // Runs when ViewHandler processes the posted event, so it reads whatever current holds at
        // that moment. If setCurrent runs twice before this, both events show the later
        // Displayable.
        @Override
        public void process() {
            current.clearDisplayableView();
            layout.removeAllViews();
            displayable_content.removeAllViews();
            // For a Canvas, the draw rect is set before the view is added, and the title and
            // command panel is hidden.
            if (current instanceof Canvas) {
                updateDisplayRect();
                layout.addView(current.getDisplayableView());
                mScreen.setVisibility(View.GONE);
            } else {
                // For a non-Canvas screen, the panel is shown and its buttons are rebuilt from the
                // new Displayable's commands, so buttons from the previous screen do not stay.
                mScreen.setVisibility(View.VISIBLE);
                tvTitle.setText(current.getTitle());
                lyBtnContainer.removeAllViews();
                buildCommandList(lyBtnContainer);
                displayable_content.addView(current.getDisplayableView());
            }
        }
    };

    /**
     * Passes this activity class and the mode string "Single" to the base start, which receives
     * all the launch arguments unchanged.
     */
    public static void start(
            Context context, EmuSystem gameSystem, String romPath, String gameName,
            String gameId, String absGamePath, String absofflineStatePath, Bundle extras,
            boolean isOffline) {
        start(
                context, gameSystem, romPath, gameName, gameId,
                absGamePath, absofflineStatePath, extras, isOffline,
                J2MEGameActivity.class, "Single");
    }


    /**
     * Chooses the saved custom rect for the current orientation: screenRect[0][0] in portrait and
     * screenRect[1][0] in landscape, and only when screenRect has exactly two entries. For
     * example, in landscape with screenRect[1] null, no rect is found and the Canvas falls back to
     * the host's default layout. Nothing happens when current is not a Canvas.
     */
    private void updateDisplayRect() {
        if (getCurrent() != null && (getCurrent() instanceof Canvas)) {
            Canvas canvas = (Canvas) getCurrent();
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            Rect configRectTmp = null;
            if (screenRect != null && screenRect.length == 2) {
                if (isPortrait) {
                    //当前是竖屏
                    if (screenRect[0] != null && screenRect[0][0] != null) {
                        //使用竖屏配置
                        configRectTmp = screenRect[0][0];
                    }
                } else {
                    //横屏
                    if (screenRect[1] != null && screenRect[1][0] != null) {
                        //使用横屏配置
                        configRectTmp = screenRect[1][0];
                    }
                }
            }
            if (configRectTmp != null) {
                //使用自定义配置
                canvas.setCustomDrawRect(true);
                canvas.updateCustomDrawRect(configRectTmp.left, configRectTmp.top, configRectTmp.right, configRectTmp.bottom);
            } else {
                //使用宿主默认配置
                canvas.setCustomDrawRect(false);
            }
        }
    }


    /**
     * Only the background callbacks work without a Canvas. Every other callback casts getCurrent()
     * directly, so the current Displayable must be a Canvas when they run. getScreenCount reports
     * 1, so screenNum and isVertical are ignored.
     */
    @Override
    protected IResizeViewListener initResizeViewListener() {
        return new IResizeViewListener() {
            @Override
            public void onLayoutChange(boolean isVertical, int screenNum, Rect contentRect) {
                // A layout change from the drag editor turns custom drawing on and applies the new
                // rect's edges directly.
                Canvas canvas = (Canvas) getCurrent();
                canvas.setCustomDrawRect(true);
                canvas.updateCustomDrawRect(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
            }

            @Override
            public Rect getCurrentRect(int screenNum, boolean isVertical) {
                Canvas canvas = (Canvas) getCurrent();
                return canvas.GetCurrentScreenRect();
            }

            @Override
            public void onReset() {
                Canvas canvas = (Canvas) getCurrent();
                // Turning custom drawing off restores the host's default placement, the same
                // fallback updateDisplayRect uses when no rect is saved.
                canvas.setCustomDrawRect(false);
            }

            @Override
            public float getAspectRatio(int screenNum) {
                Canvas canvas = (Canvas) getCurrent();
                return canvas.GetGameAspectRatio();
            }

            @Override
            public void onLoadBackground(Bitmap newBackgroundBitmap) {
                if (osdScreen != null) {
                    osdScreen.loadBackgroundImage(newBackgroundBitmap);
                }
            }

            @Override
            public void onUnLoadBackground() {
                if (osdScreen != null) {
                    osdScreen.unLoadBackgroundImage();
                }
            }

            @Override
            public void onLoad(Rect[][] screenRect) {

            }

            @Override
            public int getScreenCount() {
                return 1;
            }
        };
    }

    @Override
    protected boolean onInitOsdScreen(OverlayScreen inputOverlayScreen) {
        // The background is loaded into the OsdScreen before it is registered with the overlay.
        // Returning true reports that the OSD was set up here.
        osdScreen = new OsdScreen(mContext, inputOverlayScreen);
        updateBackground();
        // Register the component with the OverlayScreen
        inputOverlayScreen.register(osdScreen);
        return true;
    }

    @Override
    public void onInitView(View decor, Bundle savedInstanceState) {
        // ContextHolder receives the application and this activity before the loader or the MIDlet
        // is created in this method.
        super.onInitView(decor, savedInstanceState);
        // Set the unique application context
        ContextHolder.setApplication(BaseApplication.getInstance());
        // Set the current Activity
        ContextHolder.setCurrentActivity(this);
        FrameLayout mOverlay = (FrameLayout) findViewById(R.id.mOverlay);
        layout = (FrameLayout) findViewById(R.id.displayable_container);
        // Static hook: every Canvas FPS report is sent to overlay slot 0.
        Canvas.iFpsCounter = (stats) -> {
            updateStatsOverlay(stats, 0);
        };
        displayable_content = (FrameLayout) findViewById(R.id.displayable_content);
        mScreen = (LinearLayout) findViewById(R.id.mScreen);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        lyBtnContainer = (LinearLayout) findViewById(R.id.lyBtnContainer);

        File romFile = new File(romPath);
        // The config directory sits beside the ROM's parent directory. For example,
        // /x/jars/game.jar gives /x/configs/game.jar. requireNonNull throws if the ROM path has no
        // parent.
        String confPath = Objects.requireNonNull(romFile.getParentFile()).getParent() + "/configs/";
        File config = new File(confPath + romFile.getName());
        // A profile is written only when none exists for this ROM: one is loaded if possible,
        // otherwise a new ProfileModel is created for that file, and then it is saved. An existing
        // file is left as it is.
        if (!config.exists()) {
            ProfileModel configModel = ProfilesManager.loadConfig(config);
            if (configModel == null) {
                configModel = new ProfileModel(config);
            }
            ProfilesManager.saveConfig(configModel);
        }
        microLoader = new MicroLoader(this, romPath);
        // If init fails, a toast says the game failed to start, the activity finishes, and the
        // return skips all later setup.
        if (!microLoader.init()) {
            ToastUtils.showLongToast(this, "启动游戏失败!");
            super.finish();
            return;
        }

        // This must come before the uses of emuConfig below (audio flag and shader settings).
        updateEmuConfig();

        // Load custom screen rect
        loadCustomScreenRect();
        Manager.setAudioEnable(emuConfig.isVoiceEnable());

        mGameDragViewGroup = (GameDragViewGroup) findViewById(R.id.mGameDragViewGroup);
        //设置虚拟按键的相关属性
        setUpGameVirtualPadView(mOverlay);

        // Set FPS display according to current setting
        Canvas.setShowFps(globalEmuConfig.isShowFps());
        //浮动菜单按钮添加事件
        setUpGameFloatMenuView(mOverlay, mGameDragViewGroup);

        // Applied after the virtual pad and float menu are set up, and before any MIDlet is
        // started.
        microLoader.applyConfiguration();

        EmuShaderConfig shaderConfig = emuConfig.getShaderConfig();
        // A value of -1 means no filter choice is stored yet. A default is derived from gameSystem
        // and saved as 1 or 0, so later reads compare against 1.
        if (shaderConfig.getShaderLinerFilter() == -1) {
            shaderConfig.setShaderLinerFilter(shaderConfig.generateShaderLinearFilter(gameSystem) ? 1 : 0);
        }
        onShaderFilterSet(
                ShaderManager.getInstance().buildShaderConfigs(
                    shaderConfig.getHqShaderIndex(), shaderConfig.getSpecialEffectShaderIndex(),
                    shaderConfig.getLutShaderIndex(), shaderConfig.getShaderUniformsOverride()),
                shaderConfig.getShaderLinerFilter() == 1);

        // Failures here, including a ROM with no MIDlets, appear in the error dialog instead of
        // ending onInitView. statisticsGameInfo still runs in either case.
        try {
            loadMIDlet();
        } catch (Exception e) {
            showErrorDialog(e.toString());
        }
        statisticsGameInfo();
    }

    @Override
    public SurfaceView getGameSurfaceView() {
        if (getCurrent() == null) {
            return new SurfaceView(this);
        }
        Displayable displayable = getCurrent();
        if (displayable instanceof Canvas) {
            if (((Canvas) displayable).innerView == null) {
                return new SurfaceView(this);
            } else {
                return ((Canvas) displayable).innerView;
            }
        }
        return new SurfaceView(this);
    }

    @Override
    public void onInitListener() {
        super.onInitListener();
    }

    @Override
    public IGamePadEventListener getVirtualPadListener() {
        return new IGamePadEventListener() {
            @Override
            public boolean onGamePadEvent(int deviceId, int deviceSource, int deviceType, int keyCode, int action) {
                // Action 0 counts as a press and any other action as a release. The key code goes
                // to the Canvas unchanged, and the event is always reported as not consumed.
                doKeyEvent(action == 0, keyCode);
                return false;
            }

            @Override
            public void onMacroKeyEvent(int moreMacroKeyNum, boolean isFirstStart, int action, String macroValue, String excKey, boolean isHideMenu) {
                // Forwards to the activity's own macro handler with deviceType 0.
                J2MEGameActivity.this.onMacroKeyEvent(moreMacroKeyNum, isFirstStart, action, macroValue, excKey, 0, isHideMenu);
            }

            @Override
            public void onTouchEvent(MotionEvent event, int action, int pointerId, float xAxis, float yAxis) {
                // Touches are ignored unless a Canvas is showing; the pointer coordinates are
                // passed on as given.
                if (getCurrent() != null) {
                    Displayable displayable = getCurrent();
                    if (displayable instanceof Canvas) {
                        ((Canvas) displayable).processPointerEvent(event, action, pointerId, xAxis, yAxis);
                    }
                }
            }

            @Override
            public boolean onGamePadMoveEvent(int keyCode, float axisX, float axisY) {
                return false;
            }
        };
    }

    @Override
    protected void onKeyEvent(int deviceId, int deviceSource, boolean isDown, int keyCode, int port) {
        doKeyEvent(isDown, keyCode);
    }

    /**
     * Physical keys and the virtual pad both come through here. The Canvas queues press and
     * release events, and other Displayables ignore keys.
     */
    private void doKeyEvent(boolean isDown, int keyCode) {
        if (getCurrent() != null) {
            Displayable displayable = getCurrent();
            if (displayable instanceof Canvas) {
                if (isDown) {
                    ((Canvas) displayable).postKeyPressed(keyCode);
                } else {
                    ((Canvas) displayable).postKeyReleased(keyCode);
                }
            }
        }
    }

    @Override
    protected void showHideFps() {
        if (getCurrent() != null) {
            Displayable displayable = getCurrent();
            if (displayable instanceof Canvas) {
                ((Canvas) displayable).showHideFps();
                // After the toggle, the float menu item is set to 1 when FPS is now hidden and 0
                // when it is shown.
                if (floatMenu != null) {
                    floatMenu.updateByValue(128, !Canvas.showFps ? 1 : 0);
                }
            }
        }
    }

    @Override
    public void pauseEmulation() {
        MidletThread.pauseApp();
    }

    @Override
    public void unPauseEmulation() {
        MidletThread.resumeApp();
    }

    @Override
    public void stopEmulation() {
        MidletThread.destroyApp(false);
    }

    @Override
    public boolean isEmulationPaused() {
        // Paused only when MidletThread reports running state 2.
        return MidletThread.getRunningState() == 2;
    }

    /**
     * Map keys are class names and values are the labels shown. The LinkedHashMap keeps both
     * arrays in the same order, so the dialog's index picks the matching class. No entries throws,
     * one entry starts directly, and more than one asks the user.
     */
    private void loadMIDlet() throws Exception {
        LinkedHashMap<String, String> midlets = microLoader.loadMIDletList();
        int size = midlets.size();
        String[] items = midlets.values().toArray(new String[0]);
        final String[] classNames = midlets.keySet().toArray(new String[0]);
        if (size == 0) {
            throw new Exception("No MIDlets found");
        }
        if (size == 1) {
            MidletThread.create(microLoader, classNames[0]);
        } else {
            showMidletDialog(items, classNames);
        }
    }

    private void showMidletDialog(String[] items, final String[] classNames) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_dialog_title)
                .setItems(items, (dialog, item) -> MidletThread.create(microLoader, classNames[item]))
                .setOnCancelListener(dialog -> {
                    dialog.dismiss();
                    super.finish();
                }).show();
    }

    /**
     * OK finishes the activity. Cancelling with back or a touch outside the dialog calls
     * MidletThread.notifyDestroyed instead.
     */
    void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> super.finish());
        builder.setOnCancelListener(dialog -> MidletThread.notifyDestroyed());
        builder.show();
    }

    /**
     * Adds one text button per command of current. A click reads current at click time, selects
     * the command by its hashCode, and then closes the soft keyboard.
     */
    private void buildCommandList(LinearLayout commandContainer) {
        for (Command c : current.getCommands()) {
            TextView commandTextView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_title_btn_text, null, false);
            commandTextView.setText(c.getAndroidLabel());
            commandTextView.setOnClickListener(v -> {
                Displayable displayable = current;
                if (displayable != null) {
                    displayable.menuItemSelected(c.hashCode());
                }
                hideSoftInput();
            });
            commandContainer.addView(commandTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView does not create the decor view, so if none exists yet there is no window
        // token and nothing is hidden.
        View view = getWindow().peekDecorView();
        if (null != view) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void setCurrent(Displayable d) {
        // getCurrent returns d at once, while the view swap waits for msgSetCurrent to be
        // processed.
        current = d;
        ViewHandler.postEvent(msgSetCurrent);
    }

    @Override
    public FrameLayout getRootView() {
        return (FrameLayout)findViewById(R.id.midletFrame);
    }

    @Override
    public Displayable getCurrent() {
        return current;
    }

    @Override
    public boolean isVisible() {
        return isForeground();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to ContextHolder after the base class has handled them.
        ContextHolder.notifyOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onScreenShot() {
        // This assumes a Canvas is showing, because the cast is unchecked.
        Bitmap bitmap = ((Canvas) getCurrent()).getScreenShot();
        doScreenShort(bitmap);
    }

    @Override
    public void onAudioSet(boolean isEnable) {
        // Any failure, such as a missing current audio player, is printed and ignored, so
        // super.onAudioSet still runs.
        try {
            Manager.setAudioEnable(isEnable);
            if (isEnable) {
                Manager.getCurrentAudioPlayer().start();
            } else {
                Manager.getCurrentAudioPlayer().stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAudioSet(isEnable);
    }

    @Override
    public void onCoreSetting(Runnable runnable) {
        // The setting change runs at once on the calling thread.
        runnable.run();
    }

    @Override
    public void onShaderFilterSet(List<ShaderConfigBase> shaderConfigs, boolean linearFilter) {
        // Shader settings are stored on Canvas statically, so they apply to any Canvas, including
        // ones created later.
        Canvas.updateShaderConfigs(shaderConfigs, linearFilter);
    }

    @Override
    public void setScreenMode(final int screenMode) {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a delay of 200, the Canvas is told its size changed, then the draw rect for the
        // new orientation and the background are reapplied.
        runOnMainThread(() -> {
            Displayable displayable = current;
            if (displayable instanceof Canvas) {
                ((Canvas) displayable).notifySizeChange();
            }
            updateDisplayRect();
            updateBackground();
        }, 200);
    }

    @Override
    public void onRemoveState(StateEntity deleteStateTemp, Runnable runnable) {

    }

    @Override
    public void onReplaceState(StateEntity deleteStateTemp, Runnable runnable) {

    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig keyConfig) {

    }

    @Override
    public void onSaveGameState(final Runnable startTipRunnable) {

    }

    @Override
    public StateEntity getQuickSaveStateEntity() {
        // No quick-save entity exists for J2ME games.
        return null;
    }

    @Override
    public void onLoadGameState(StateEntity curSelectState, String absPath, final Runnable startTipRunnable) {

    }

    @Override
    public void onCoreSettingComplete() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_micro;
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    protected void onMotionEvent(int deviceId, float axisX, float axisY, int deviceType, boolean isRelatived) {

    }

    @Override
    protected void onMacroKeyEvent(int moreMacroKeyNum, boolean isFirstStart, int action, String macroValue, String excKey, int deviceType, boolean isHideMenu) {

    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onRestartGame() {

    }
}
