/*
 * Hosts the online game lobby. The static start method checks for a saved login cookie and, if
 * there is none, goes through the login screen first; it then launches this activity with one
 * serialized launch-parameter object. During data setup the activity starts and binds GCService,
 * opens a session on the GameCenterHandler singleton, and registers login and system-event
 * callbacks. It then fetches the server address as "host:port" and logs in. The first login
 * success builds the content view stack from the launch parameters. A network monitor triggers
 * reconnects after a short warm-up, and onDestroy tears down the monitor, the service, the views
 * and the handler session in that order.
 */
package com.galdanix.main.activitys.netplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.GCService;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterTitleBar;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterViewController;
import com.galdanix.main.activitys.netplay.views.gamecenter.IGameCenterContentView;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterMainView;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterRoomFilterView;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterRoomListView;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.RoomListHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.RoomCreateInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.NetworkStateMonitor;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.LoginGameCenterCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.SystemEventCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameCenterActivity extends BaseActivity {
    private static final String TAG = "GameCenterActivity";
    private static final String NET_PLAY_GAMECENTER_LAUNCH_PARAMS = "NET_PLAY_GAMECENTER_LAUNCH_PARAMS";
    private GameCenterTitleBar titleBar;
    private GameCenterViewController viewController;
    private NetworkStateMonitor networkStateMonitor;

    /**
     * Stays false until 500 ms after the monitor starts, so a connected callback that fires while
     * the monitor is starting up does not trigger a reconnect.
     */
    private boolean isNetworkMonitorInitialized = false;

    /**
     * Cleared by the first successful lobby login; every later login success only calls reload and
     * leaves the existing view stack in place.
     */
    private boolean isFirstLogin = true;

    /**
     * Both callbacks are empty; the same instance is passed to bindService in onInitData and to
     * unbindService in onDestroy, so it must stay one final object.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * With a saved cookie it kills the game process and starts the lobby from the current
     * foreground activity; without one it opens login and, once a non-null cookie comes back,
     * re-enters start with the same arguments.
     */
    public static void start(final int gameType, final String gameTypeName, final int gameCategoryType, final String gameCategoryName,
                             final int gameId, final String gameName, final RoomCreateInfo roomCreateInfo) {
        //检测是否已经登录
        UserCookie cookie = UserCookie.load();
        if ( cookie != null ) {
            BaseApplication.killGameProcess();
            Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), GameCenterActivity.class);
            // All launch values travel as one Serializable extra, and the GameLaunchParams
            // constructor normalizes type and category before the object is stored.
            intent.putExtra(NET_PLAY_GAMECENTER_LAUNCH_PARAMS,
                    new GameLaunchParams(
                            gameType, gameTypeName,
                            gameCategoryType, gameCategoryName,
                            gameId, gameName, roomCreateInfo));
            BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
        }
        else {
            LoginActivity.start(new ILoginCallbackImpl() {
                @Override
                public void onLoginComplete(UserCookie cookie) {
                    // A null cookie means login did not complete, so the lobby is not opened.
                    if ( cookie == null ) {
                        return;
                    }

                    start(gameType, gameTypeName,
                            gameCategoryType, gameCategoryName,
                            gameId, gameName, roomCreateInfo);
                }
            });
        }
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        titleBar = findViewById(R.id.mTitleBar);
    }

    @Override
    public void onBackPressed() {
        //弹出视图
        if ( viewController != null && viewController.popContentView() ) {
            return;
        }
        DialogUtils.showTipsDialog(mContext,
                ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                "是否退出游戏大厅?", null,
                () -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_center;
    }

    @Override
    public void onInitListener() {
    }

    @Override
    public void onInitData() {

        // On API 26 and later startForegroundService is used, which requires the service to call
        // startForeground soon after; a start failure is only logged and setup carries on.
        try {
            Intent intent = new Intent(this, GCService.class);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }
        }
        catch (Exception e) {
            PLogger.error(TAG, "startForegroundService failed", e);
        }

        //获取用户信息
        UserCookie userCookie = UserCookie.load();

        //初始化对象
        try {
            //初始化用户会话
            GameCenterHandler gameCenterHandler = GameCenterHandler.getInstance();
            // A null cookie or user makes these getters throw, which the outer catch turns into a
            // failure dialog that finishes the activity on confirmation.
            gameCenterHandler.initSession(
                    userCookie.getUser().getId(),
                    userCookie.getUser().getNickName(),
                    userCookie.getAuth().getToken(),
                    511,
                    new AppUtils(this).getDeviceUuid(),
                    userCookie.getUser().getHeadImgVersion());

            showLoading("正在进入游戏大厅.");

            // Created before the title bar setup and before the login callback is registered,
            // because both push into or read from this controller.
            viewController = new GameCenterViewController(
                    findViewById(R.id.mContentView),
                    findViewById(R.id.mDrawerLayout),
                    findViewById(R.id.mRightContent));

            //初始化标题栏
            titleBar.setup(userCookie, gameCenterHandler, viewController);

            //注册系统登陆
            gameCenterHandler.registerLoginGameCenterCallback(android.os.Process.myPid(),
                    hashCode(), new LoginGameCenterCallbackImpl() {
                // A failed login hides the loading state and closes the lobby once the dialog is
                // confirmed.
                @Override
                public void onLoginFailed(int code, String message) {
                    hideLoading();
                    DialogUtils.showTipsDialog(mContext,"系统提示", message, () -> finish());
                }

                @Override
                public void onLoginSuccess(NPPlayer player) {
                    try {
                        // After the first success, later successes (such as after a reconnect)
                        // only reload the handler data instead of adding the views a second time.
                        if ( !isFirstLogin ) {
                            gameCenterHandler.reload();
                            return;
                        }

                        hideLoading();
                        isFirstLogin = false;

                        //显示内容
                        List<IGameCenterContentView> contentList = new ArrayList<>();

                        //添加启动项
                        GameLaunchParams params = (GameLaunchParams) getIntent().getSerializableExtra(NET_PLAY_GAMECENTER_LAUNCH_PARAMS);
                        // The launch parameters are read here on the first success only, not when
                        // the activity is created.
                        int gameId = params.gameId;
                        int gameType = params.gameType;
                        int gameCategoryType = params.gameCategoryType;
                        RoomCreateInfo roomCreateInfo = params.roomCreateInfo;

                        if ( getIntent().getExtras() != null ) {
                            getIntent().getExtras().clear();
                        }

                        //添加主界面
                        contentList.add(new GameCenterMainView(
                                GameCenterActivity.this, params.getViewType(), gameCenterHandler));

                        // After filter, at most one of these values is nonzero; when both are 0
                        // only the main view is shown, otherwise filter and room-list views are
                        // stacked above it. For example, category 7 with a name other than "其他系列"
                        // gives type 0 and category 7, so both extra views are built with the
                        // category name as title.
                        if ( gameType != 0 || gameCategoryType != 0 ) {
                            //添加房间过滤器视图
                            contentList.add(new GameCenterRoomFilterView(
                                    getContext(), gameType, gameCategoryType, params.getTitle(),  gameCenterHandler));

                            //添加房间列表视图
                            contentList.add(new GameCenterRoomListView(
                                    getContext(), gameType, gameCategoryType, gameId, params.getTitle(), params.getSubtitle(), gameCenterHandler));
                        }

                        //添加内容视图
                        viewController.addContentView(contentList.toArray(new IGameCenterContentView[0]));

                        //自动创建房间
                        if ( roomCreateInfo != null ) {
                            // A RoomCreateInfo from the caller triggers automatic room creation
                            // with the launch gameId, only after the views are in the controller.
                            RoomListHelper.createRoom(mContext, gameCenterHandler, gameId,
                                    viewController, roomCreateInfo);
                        }
                    }
                    catch (Exception e) {
                        // Loading was already hidden before this point, so a failure here leaves
                        // the lobby open with only a log entry.
                        PLogger.error(TAG, e);
                    }
                }
            });

            //注册系统事件
            gameCenterHandler.registerSystemEventCallback(android.os.Process.myPid(), hashCode(), new SystemEventCallbackImpl() {
                @Override
                public void onSystemNotice(int id, String title, String msg) {
                    // Notices that arrive while the lobby is not in the foreground are dropped.
                    if ( !isForeground() ) {
                        return;
                    }
                    DialogUtils.showTipsOkDialog(getContext(), title, msg, null);
                }

                @Override
                public void onSystemKickOut(String msg) {
                    // In the background a kick-out finishes the activity at once; in the
                    // foreground it finishes after the dialog is confirmed.
                    if ( !isForeground() ) {
                        finish();
                        return;
                    }
                    DialogUtils.showTipsDialog(mContext,"系统提示", msg, () -> finish());
                }
            });

            //登录至游戏大厅服务器
            API.getInstance().loadConfigurationInfo("online_server_addr", new ResponseCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Expects exactly one colon: "host:7000" logs in to host on port 7000. Any
                        // other number of parts hides the loading state with no message, and a
                        // non-numeric port throws NumberFormatException, which is caught below.
                        String[] array = response.split(":");
                        if (array.length != 2) {
                            hideLoading();
                            return;
                        }
                        gameCenterHandler.loginGameCenter(array[0], Integer.parseInt(array[1]));
                    }
                    catch (Exception e) {
                        PLogger.error(TAG, e);
                        hideLoading();
                    }
                }

                @Override
                public void onError(String message) {
                    // A failed configuration request hides the loading state and shows the error
                    // text as a toast; no login is attempted.
                    hideLoading();
                    ToastUtils.showShortToast(mContext, message);
                }
            });
        }
        catch (Exception e) {
            // Any setup failure, including a missing cookie, ends in a dialog that finishes the
            // activity on confirmation.
            PLogger.error(TAG, e);

            hideLoading();
            DialogUtils.showTipsDialog(mContext,"系统提示", "进入游戏大厅失败! " + e.getMessage(), () -> finish());
        }

        //绑定服务
        Intent intent = new Intent(this, GCService.class);
        // Binding and network registration run even when the session setup above threw.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Register network state monitoring
        registerNetworkListener();
    }

    /**
     * Creates a fresh monitor whose connected callback calls attemptReconnect only once the
     * warm-up flag is set; a disconnect is only logged.
     */
    private void registerNetworkListener() {
        networkStateMonitor = new NetworkStateMonitor(this);
        networkStateMonitor.setCallback(new NetworkStateMonitor.Callback() {
            @Override
            public void onNetworkConnected() {
                if (!isNetworkMonitorInitialized) {
                    PLogger.info(TAG, "Network callback triggered during initialization, skipping reconnect");
                    return;
                }
                PLogger.info(TAG, "Network connected/changed - attempting to reconnect to server");
                attemptReconnect();
            }

            @Override
            public void onNetworkDisconnected() {
                PLogger.warn(TAG, "Network disconnected - no available network");
            }
        });
        // The monitor starts before the delayed task is queued, so any connected event within the
        // first 500 ms is skipped.
        networkStateMonitor.start();
        // Delay setting initialized flag
        runOnMainThread(() -> {
            isNetworkMonitorInitialized = true;
            PLogger.info(TAG, "Network monitor initialization completed, will handle network changes from now on");
        }, 500);
    }

    /**
     * Calls reconnect on the shared handler singleton; failures are logged and not retried here.
     */
    private void attemptReconnect() {
        try {
            PLogger.info(TAG, "Attempting to reconnect to netplay server");

            // Get GameCenter instance
            GameCenterHandler gameCenterHandler = GameCenterHandler.getInstance();

            gameCenterHandler.reconnect();

        } catch (Exception e) {
            PLogger.error(TAG, "Failed to reconnect to server", e);
        }
    }

    @Override
    protected void setUpStatusBar() {
        // Full-screen mode, with the system bars hidden for the whole lobby.
        ImmersionBar.with(this)
                .fullScreen(true)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop network monitoring
        if (networkStateMonitor != null) {
            // Stopped first so no connected callback can call reconnect after the handler session
            // is destroyed below.
            networkStateMonitor.stop();
            networkStateMonitor = null;
        }

        // One try block covers all the remaining teardown; an exception in any step is logged and
        // skips the steps after it.
        try {
            //释放服务
            unbindService(serviceConnection);

            Intent intent = new Intent(this, GCService.class);
            stopService(intent);

            //销毁页面
            if ( viewController != null ) {
                viewController.destroy();
            }

            //销毁
            GameCenterHandler.getInstance().destroy();
        }
        catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Carries the launch values through the intent as one extra; the constructor calls filter, so
     * type and category are already reduced to one by the time the object is serialized.
     */
    private static class GameLaunchParams implements Serializable {
        public int gameType;
        public String gameTypeName;
        public int gameCategoryType;
        public String gameCategoryName;
        public int gameId;
        public String gameName;
        public RoomCreateInfo roomCreateInfo;

        public GameLaunchParams(int gameType, String gameTypeName, int gameCategoryType, String gameCategoryName,
                                int gameId, String gameName, RoomCreateInfo roomCreateInfo) {
            this.gameType = gameType;
            this.gameTypeName = gameTypeName;
            this.gameCategoryType = gameCategoryType;
            this.gameCategoryName = gameCategoryName;
            this.gameId = gameId;
            this.gameName = gameName;
            this.roomCreateInfo = roomCreateInfo;

            // 过滤
            filter();
        }

        /**
         * Keeps only one of game type or category. A nonzero category whose name is not "其他系列"
         * wins and clears the type; otherwise the category is cleared. For example, type 2 with
         * category 7 named "其他系列" becomes type 2 with category 0.
         */
        private void filter() {
            if ( !"其他系列".equals( gameCategoryName ) && gameCategoryType != 0 ) {
                gameType = 0;
                gameTypeName = "";
            }
            else {
                gameCategoryType = 0;
                gameCategoryName = "";
            }
        }

        /**
         * Because filter has already run, a nonzero category means the category view and anything
         * else means the game view.
         */
        public GameCenterHandler.ViewType getViewType() {
            if ( gameCategoryType != 0 ) {
                return GameCenterHandler.ViewType.TYPE_CATEGORY;
            }
            else {
                return GameCenterHandler.ViewType.TYPE_GAME;
            }
        }

        /**
         * Falls back to the category name when the type name is empty, which filter makes true
         * whenever the category was kept.
         */
        public String getTitle() {
            if ( TextUtils.isEmpty(gameTypeName) ) {
                return gameCategoryName;
            }
            return gameTypeName;
        }

        public String getSubtitle() {
            return gameName;
        }
    }
}
