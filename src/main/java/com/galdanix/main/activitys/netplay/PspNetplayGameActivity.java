/*
 * Runs a PSP game session inside an online room by extending the wlan-play activity, whose start
 * method receives this class and the "Net" tag. onInitView takes two binders from the intent
 * extras, wraps them as lobby and room interfaces, and adds a floating chat button and a
 * full-screen chat overlay. It then registers chat, notice, exit, room-update and system-event
 * callbacks and reads the online room id that getRoomId returns. A room update with a new host IP
 * rewrites serverIpAddress and reapplies the configuration. Exit and kick-out both go through
 * exit, whose onExit override unregisters the callbacks and destroys the chat view before the base
 * cleanup.
 */
package com.galdanix.main.activitys.netplay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.FloatButton;
import com.galdanix.main.activitys.netplay.views.GameChatView;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.SystemEventCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ChatMessageCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ExitRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomNotifyMessageCallbackImpl;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

public class PspNetplayGameActivity extends PspWlanPlayGameActivity {
    private static final String TAG = PspNetplayGameActivity.class.getSimpleName();

    private IGameCenterHandler gameCenterHandler;
    private IGameCenterRoomHandler gameCenterRoomHandler;
    private String onlineRoomId;
    private FloatButton chatFloatButton;
    private GameChatView gameChatView;

    public static void start(final Context context, final EmuSystem emuSystem,
                             final String romPath, final String gameName,
                             final String gameId, final String dataId,
                             final String path, final Bundle bundle, final boolean isGoback) {

        PspWlanPlayGameActivity.start(context, emuSystem, romPath, gameName,
                gameId, dataId, path, bundle, isGoback, PspNetplayGameActivity.class,
                "Net");
    }

    @Override
    protected boolean shouldInterceptKeyEvent(KeyEvent event) {
        // True only while the chat overlay is showing its content; it is false before onInitView
        // has created the view or when setup failed.
        return gameChatView != null && gameChatView.isContentShow();
    }

    private void registerCallbacks() {
        // Each of the five callbacks is keyed by process id and this.hashCode(), the same key
        // unRegisterCallbacks uses. Because one try block covers them all, a failure stops the
        // registrations after it.
        try {
            //注册聊天消息回调
            gameCenterRoomHandler.registerChatMessageCallback(android.os.Process.myPid(), hashCode(), new ChatMessageCallbackImpl() {
                @Override
                public void onRecvMessage(ChatMessage chatMessage) {
                    try {
                        // The player's own messages are skipped; if the player id lookup throws,
                        // the error is logged and the message is still shown.
                        if (gameCenterRoomHandler.getPlayerId() == chatMessage.getPlayerId()) {
                            return;
                        }
                    }
                    catch (RemoteException e) {
                        PLogger.error(TAG, e);
                    }
                    gameChatView.addDanmaKuText(chatMessage);
                }
            });
            //注册消息通知回调
            gameCenterRoomHandler.registerRoomNotifyMessageCallback(android.os.Process.myPid(), hashCode(), new RoomNotifyMessageCallbackImpl() {
                @Override
                public void onRoomNotifyMessage(String message) {
                    gameChatView.addSystemDanmaKuText(message);
                }
            });
            //注册退出回调
            gameCenterRoomHandler.registerExitRoomCallback(android.os.Process.myPid(), hashCode(), new ExitRoomCallbackImpl() {
                @Override
                public void onExitRoom(String reason) {
                    exit(reason);
                }
            });
            //注册房间信息更新回调
            gameCenterRoomHandler.registerRoomInfoUpdateCallback(android.os.Process.myPid(), hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    // An empty host IP is ignored, and so is an unchanged one; only a different
                    // address replaces serverIpAddress and calls overrideConfig.
                    if ( !TextUtils.isEmpty(npRoom.getRoomHostIp()) ) {
                        if (!serverIpAddress.equals(npRoom.getRoomHostIp())) {
                            serverIpAddress = npRoom.getRoomHostIp();
                            overrideConfig();
                        }
                    }
                }
            });
            //注册系统事件回调
            gameCenterHandler.registerSystemEventCallback(android.os.Process.myPid(), hashCode(), new SystemEventCallbackImpl() {
                @Override
                public void onSystemNotice(int id, String title, String msg) {
                    //显示弹窗
                    DialogUtils.showTipsOkDialog(getContext(), title, msg, null);
                }

                @Override
                public void onSystemKickOut(String msg) {
                    //退出
                    exit(msg);
                }
            });
        }
        catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    private void unRegisterCallbacks() {
        // If onInitView returned early, these handlers are null; the resulting exception is caught
        // and logged.
        try {
            gameCenterRoomHandler.unregisterChatMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomNotifyMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterExitRoomCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(this.hashCode());
            gameCenterHandler.unregisterSystemEventCallback(this.hashCode());
        }
        catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        super.onInitView(rootView, savedInstanceState);
        try {
            Bundle bundle = getIntent().getExtras();
            // Both binders are required; if either is missing the method returns after a toast,
            // leaving the handlers, chat view and room id null, so later null checks must tolerate
            // that.
            IBinder gameCenterHandlerBinder = bundle.getBinder("GameCenterHandler");
            IBinder gameRoomHandlerBinder = bundle.getBinder("RoomHandler");
            if ( gameCenterHandlerBinder == null || gameRoomHandlerBinder == null ) {
                ToastUtils.showLongToast(getContext(), "初始化失败,参数异常!");
                return;
            }

            //获取对象
            gameCenterHandler = IGameCenterHandler.Stub.asInterface(gameCenterHandlerBinder);
            gameCenterRoomHandler = IGameCenterRoomHandler.Stub.asInterface(gameRoomHandlerBinder);

            FrameLayout rootContentView = findViewById(R.id.mContent);

            //浮窗按钮
            chatFloatButton = new FloatButton(this);
            // The button is added before the full-size chat view, so the chat view draws above it
            // in the FrameLayout.
            rootContentView.addView(chatFloatButton, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            //聊天视图
            gameChatView = new GameChatView(this, gameCenterRoomHandler, gameCenterHandler);
            rootContentView.addView(gameChatView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            gameChatView.setFloatMenu(chatFloatButton);

            //注册回调
            registerCallbacks();

            //获取联机编号
            onlineRoomId = gameCenterRoomHandler.getNpRoom().getOnlineRoomId();
        }
        catch (Exception e) {
            PLogger.error(TAG, e);
            ToastUtils.showLongToast(getContext(), "初始化失败," + e.getMessage());
        }
    }

    @Override
    protected void onExit(String msg) throws Exception {
        // Callbacks are unregistered before the chat view is destroyed so that no message reaches
        // a destroyed view, and both happen before the base exit.
        unRegisterCallbacks();
        if ( gameChatView != null ) {
            gameChatView.destroy();
        }
        super.onExit(msg);
    }

    @Override
    protected String getPlayerName() {
        // Uses the lobby nickname when a cookie exists and falls back to the base name otherwise.
        UserCookie userCookie = UserCookie.load();
        if ( userCookie == null ) {
            return super.getPlayerName();
        }
        return userCookie.getUser().getNickName();
    }

    @Override
    protected String getRoomId() {
        // Null until onInitView reads it from the room, and it stays null if setup failed.
        return onlineRoomId;
    }

    //是否显示
    @Override
    public void onVisible(boolean visible) {
        super.onVisible(visible);
        // The float button follows the game's visible state and is skipped before setup creates
        // it.
        if ( chatFloatButton != null ) {
            chatFloatButton.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    //更新配置
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( chatFloatButton != null ) {
            // The button is placed again after a configuration change such as rotation.
            chatFloatButton.updateDisplayLocation();
        }
    }
}
