/*
 * Runs a 3DS netplay game inside an online room, on top of the LAN netplay screen. onInitView
 * unwraps the game center and room handlers from two binder extras, adds a chat float button and a
 * full-screen chat view to the content frame, registers five callbacks keyed by this activity's
 * hash code, and stores the online room id. The callbacks feed chat and notices into the chat
 * view, end the game on exit or kick-out, and rejoin the local play room when the host address
 * changes. onExit removes the callbacks before releasing the chat view and running the base exit.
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

/**
 * Online (N2N) netplay screen for the 3DS core. On top of the LAN screen it shows room chat as
 * danmaku, room notices and system events, using the room and game center handlers passed in as
 * binders, and follows the room host's address when it changes.
 */
public class CitraNetplayGameActivity extends CitraWlanPlayGameActivity {
    private static final String TAG = CitraNetplayGameActivity.class.getSimpleName();

    /**
     * Set in onInitView from the binder extras; both stay null if either extra is missing, so
     * every later use of them is either null-checked or inside a try.
     */
    private IGameCenterHandler gameCenterHandler;
    private IGameCenterRoomHandler gameCenterRoomHandler;
    /**
     * Read once at the end of onInitView; getRoomId returns it so the exit broadcast names the
     * online room.
     */
    private String onlineRoomId;
    private FloatButton chatFloatButton;
    private GameChatView gameChatView;

    /**
     * Converts the state path and hands this class to the shared launcher, so the online screen is
     * the one started.
     */
    public static void start(final Context context, final EmuSystem emuSystem,
                             final String romPath, final String gameName,
                             final String gameId, final String dataId,
                             final String path, final Bundle bundle, final boolean isGoback) {
        start(context, emuSystem, romPath, gameName,
                gameId, dataId, convertStatePath(path), bundle, isGoback, CitraNetplayGameActivity.class,
                "Net");
    }

    @Override
    protected boolean shouldInterceptKeyEvent(KeyEvent event) {
        // While the chat content is open, key events go to the chat instead of the game.
        return gameChatView != null && gameChatView.isContentShow();
    }

    /**
     * Callbacks are keyed by this process id and this activity's hash code. unRegisterCallbacks
     * removes them by the same hash code.
     */
    private void registerCallbacks() {
        try {
            gameCenterRoomHandler.registerChatMessageCallback(android.os.Process.myPid(), hashCode(), new ChatMessageCallbackImpl() {
                @Override
                public void onRecvMessage(ChatMessage chatMessage) {
                    try {
                        // The player's own messages are not shown again.
                        if (gameCenterRoomHandler.getPlayerId() == chatMessage.getPlayerId()) {
                            return;
                        }
                    } catch (RemoteException e) {
                        // If the player id can't be read, the error is logged and the message is
                        // still shown.
                        PLogger.error(TAG, e);
                    }
                    gameChatView.addDanmaKuText(chatMessage);
                }
            });
            gameCenterRoomHandler.registerRoomNotifyMessageCallback(android.os.Process.myPid(), hashCode(), new RoomNotifyMessageCallbackImpl() {
                @Override
                public void onRoomNotifyMessage(String message) {
                    // Room notices appear as system danmaku, with no sender filtering.
                    gameChatView.addSystemDanmaKuText(message);
                }
            });
            gameCenterRoomHandler.registerExitRoomCallback(android.os.Process.myPid(), hashCode(), new ExitRoomCallbackImpl() {
                @Override
                public void onExitRoom(String reason) {
                    // Leaving the room from the server side ends this game with the server's
                    // reason.
                    exit(reason);
                }
            });
            gameCenterRoomHandler.registerRoomInfoUpdateCallback(android.os.Process.myPid(), hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    // Empty host addresses are ignored; the room is joined again only when the
                    // host actually changes.
                    String hostIp = npRoom.getRoomHostIp();
                    if (!TextUtils.isEmpty(hostIp) && !hostIp.equals(serverIpAddress)) {
                        // The new address is stored before joining, so joinLocalPlayRoom uses it;
                        // if the game has not loaded yet that call does nothing, and afterGameLoad
                        // later joins at the stored address.
                        serverIpAddress = hostIp;
                        joinLocalPlayRoom();
                    }
                }
            });
            // System events come from the game center handler, not the room handler, and are
            // removed through it as well.
            gameCenterHandler.registerSystemEventCallback(android.os.Process.myPid(), hashCode(), new SystemEventCallbackImpl() {
                @Override
                public void onSystemNotice(int id, String title, String msg) {
                    // The notice id is not used; each notice opens its own dialog.
                    DialogUtils.showTipsOkDialog(getContext(), title, msg, null);
                }

                @Override
                public void onSystemKickOut(String msg) {
                    exit(msg);
                }
            });
        } catch (Exception e) {
            // One try covers all five registrations, so a failure skips the ones after it while
            // those already made stay registered.
            PLogger.error(TAG, e);
        }
    }

    private void unRegisterCallbacks() {
        // As with registration, one failure skips the remaining removals; if onInitView returned
        // early the handlers are null and the exception is only logged.
        try {
            gameCenterRoomHandler.unregisterChatMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomNotifyMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterExitRoomCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(this.hashCode());
            gameCenterHandler.unregisterSystemEventCallback(this.hashCode());
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        super.onInitView(rootView, savedInstanceState);
        try {
            // If the intent has no extras, the resulting exception is caught below and shown as a
            // toast.
            Bundle bundle = getIntent().getExtras();
            // The lobby passes both handlers as binder extras under these keys.
            IBinder gameCenterHandlerBinder = bundle.getBinder("GameCenterHandler");
            IBinder gameRoomHandlerBinder = bundle.getBinder("RoomHandler");
            // Returning here leaves the handlers, chat view and button null, which the null checks
            // in the key, exit, visibility and configuration methods allow for.
            if (gameCenterHandlerBinder == null || gameRoomHandlerBinder == null) {
                ToastUtils.showLongToast(getContext(), "初始化失败,参数异常!");
                return;
            }
            gameCenterHandler = IGameCenterHandler.Stub.asInterface(gameCenterHandlerBinder);
            gameCenterRoomHandler = IGameCenterRoomHandler.Stub.asInterface(gameRoomHandlerBinder);

            FrameLayout rootContentView = findViewById(R.id.frame_content);

            chatFloatButton = new FloatButton(this);
            rootContentView.addView(chatFloatButton, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            // Added after the button, so the full-size chat view lies above it in the frame;
            // setFloatMenu links the two.
            gameChatView = new GameChatView(this, gameCenterRoomHandler, gameCenterHandler);
            rootContentView.addView(gameChatView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            gameChatView.setFloatMenu(chatFloatButton);

            // Registered only after gameChatView exists, because the chat and notice callbacks
            // call it without a null check.
            registerCallbacks();

            // If this read fails, the callbacks stay registered and onlineRoomId stays null.
            onlineRoomId = gameCenterRoomHandler.getNpRoom().getOnlineRoomId();
        } catch (Exception e) {
            PLogger.error(TAG, e);
            ToastUtils.showLongToast(getContext(), "初始化失败," + e.getMessage());
        }
    }

    @Override
    protected void onExit(String msg) throws Exception {
        // Callbacks are removed before the chat view is destroyed, so no late message reaches it.
        unRegisterCallbacks();
        if (gameChatView != null) {
            gameChatView.destroy();
        }
        // Runs after local cleanup; the base exit broadcasts to the room screen using getRoomId,
        // that is onlineRoomId.
        super.onExit(msg);
    }

    @Override
    protected String getPlayerName() {
        // The cookie is loaded on each call, so a login change shows in the next join.
        UserCookie userCookie = UserCookie.load();
        // Without a saved login, the LAN screen's generated name is used.
        if (userCookie == null) {
            return super.getPlayerName();
        }
        return userCookie.getUser().getNickName();
    }

    @Override
    protected String getRoomId() {
        // Replaces the LAN room id "0", so the exit broadcast reaches the online room's screen.
        return onlineRoomId;
    }

    @Override
    public void onVisible(boolean visible) {
        super.onVisible(visible);
        if (chatFloatButton != null) {
            // Only the button follows visibility; the chat view is left as it is.
            chatFloatButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (chatFloatButton != null) {
            // Repositions the button after a rotation or size change.
            chatFloatButton.updateDisplayLocation();
        }
    }
}
