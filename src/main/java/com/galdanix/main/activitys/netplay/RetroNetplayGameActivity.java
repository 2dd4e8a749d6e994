/*
 * Runs an online netplay game session tied to a game-center service and one of its rooms.
 * onInitView takes two binders from the launch intent and wraps them as IGameCenterHandler and
 * IGameCenterRoomHandler proxies. It adds a floating chat button and a full-screen chat view, then
 * registers callbacks that route room events into the UI and the inherited netplayClientHandler.
 * Those events are chat, notices, role and owner changes, kicks, exits and state backups. The
 * player list, room owner and player names are always read from the game center's room, with empty
 * or zero fallbacks when a call fails. onExit unregisters the game-center callbacks and destroys
 * the chat view before the base exit runs.
 */
package com.galdanix.main.activitys.netplay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.FloatButton;
import com.galdanix.main.activitys.netplay.views.GameChatView;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.netplay.client.callbacks.GameStateBackupCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.LoginOnlineRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.SystemEventCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ChatMessageCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ExitRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.PlayerStatusChangeCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomNotifyMessageCallbackImpl;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.List;

public class RetroNetplayGameActivity extends RetroWlanPlayGameActivity {

    /**
     * 启动在线联机页面
     *
     * @param context       启动者
     * @param gameSystem    游戏系统
     * @param romPath       rom文件包路径
     * @param gameName      游戏名称
     * @param gameId        游戏ID
     * @param dataId        存档数据ID
     * @param saveStatePath 存档数据 路径
     * @param extra         扩展键值对信息
     * @param isLocalGame   是否为本地游戏
     */
    public static void start(Context context,
                             EmuSystem gameSystem,
                             String romPath,
                             String gameName,
                             String gameId,
                             String dataId,
                             String saveStatePath,
                             Bundle extra,
                             boolean isLocalGame) {
        // The save-state path goes through convertStatePath first, and the launch is tagged "Net"
        // with this class.
        start(context, gameSystem,
                romPath, gameName, gameId, dataId, convertStatePath(saveStatePath),
                extra, isLocalGame, RetroNetplayGameActivity.class, "Net");
    }

    /**
     * Both proxies are set only in onInitView; if either binder is missing they stay null, and
     * later calls fail inside try blocks that only log.
     */
    private IGameCenterHandler gameCenterHandler;
    private IGameCenterRoomHandler gameCenterRoomHandler;
    private GameChatView gameChatView;
    private FloatButton chatFloatButton;
    /**
     * Compared against the room owner's id to decide whether this client uploads state backups.
     */
    private int playerId;
    /**
     * Used as the folder key for state uploads and returned by getRoomId; it stays null if
     * onInitView stopped before reading it.
     */
    private String onlineRoomId;

    @Override
    protected boolean shouldInterceptKeyEvent(KeyEvent event) {
        // This stays false until the chat view exists, so keys reach the game unless chat content
        // is open.
        return gameChatView != null && gameChatView.isContentShow();
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        super.onInitView(view, savedInstanceState);
        try {
            IBinder gameCenterHandlerBinder = getIntent().getExtras().getBinder("GameCenterHandler");
            IBinder gameCenterRoomHandlerBinder = getIntent().getExtras().getBinder("RoomHandler");
            // Both binders are required; if either is missing, a toast is shown and nothing else
            // is set up.
            if (gameCenterHandlerBinder == null || gameCenterRoomHandlerBinder == null) {
                ToastUtils.showLongToast(getContext(), "初始化失败,参数异常!");
                return;
            }
            gameCenterHandler = IGameCenterHandler.Stub.asInterface(gameCenterHandlerBinder);
            gameCenterRoomHandler = IGameCenterRoomHandler.Stub.asInterface(gameCenterRoomHandlerBinder);
            FrameLayout content = findViewById(R.id.mContent);
            chatFloatButton = new FloatButton(this);
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT; the chat view is added after the
            // button, so it stacks above it in the FrameLayout.
            content.addView(chatFloatButton, new FrameLayout.LayoutParams(-2, -2));
            gameChatView = new GameChatView(RetroNetplayGameActivity.this, gameCenterRoomHandler, gameCenterHandler);
            gameChatView.setFloatMenu(chatFloatButton);
            content.addView(gameChatView, new FrameLayout.LayoutParams(-1, -1));
            registerCallbacks();
            this.onlineRoomId = gameCenterRoomHandler.getNpRoom().getOnlineRoomId();
            this.playerId = gameCenterRoomHandler.getPlayerId();
            // Role 0 disables the on-screen input overlay and any other role enables it, and the
            // netplay client is given the same role so both agree.
            getInputOverlay().enable(gameCenterRoomHandler.getPlayerRole() != 0);
            this.netplayClientHandler.requestUpdatePlayerRole(gameCenterRoomHandler.getPlayerRole());
            // For example, playerId 7 with room owner 7 makes this client the uploader;
            // onRoomInfoUpdate re-checks this whenever the owner changes.
            this.netplayClientHandler.setUploader(this.playerId == gameCenterRoomHandler.getNpRoom().getRoomOwnerPlayerId());
            this.netplayClientHandler.setDefaultStatePath(saveStatePath);
            // The path now belongs to the netplay handler, and clearing the field leaves the
            // activity without its own copy.
            saveStatePath = null;
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
    }

    private void registerCallbacks() {
        try {
            // Each registration is keyed by this process id and this activity's hashCode;
            // unRegisterCallbacks removes the game-center ones by the same hashCode.
            gameCenterRoomHandler.registerChatMessageCallback(Process.myPid(), this.hashCode(), new ChatMessageCallbackImpl() {
                @Override
                public void onRecvMessage(ChatMessage message) {
                    try {
                        // Echoes of this player's own messages are dropped; if the id lookup
                        // throws, the message falls through and is still shown.
                        if (gameCenterRoomHandler.getPlayerId() == message.getPlayerId()) {
                            return;
                        }
                    } catch (RemoteException e) {
                        PLogger.error("RetroWlanPlayGameActivity", e);
                    }
                    gameChatView.addDanmaKuText(message);
                }
            });
            gameCenterRoomHandler.registerRoomNotifyMessageCallback(Process.myPid(), this.hashCode(), new RoomNotifyMessageCallbackImpl() {
                @Override
                public void onRoomNotifyMessage(String message) {
                    gameChatView.addSystemDanmaKuText(message);
                }
            });
            gameCenterRoomHandler.registerPlayerStatusChangeCallback(Process.myPid(), this.hashCode(), new PlayerStatusChangeCallbackImpl() {
                @Override
                public void onPlayerRoleChange(int role) {
                    // Keeps the overlay and the netplay client's role in step with role changes
                    // pushed by the room, using the same rule as at startup.
                    getInputOverlay().enable(role != 0);
                    netplayClientHandler.requestUpdatePlayerRole(role);
                }
            });
            gameCenterRoomHandler.registerExitRoomCallback(Process.myPid(), this.hashCode(), new ExitRoomCallbackImpl() {
                @Override
                public void onExitRoom(String message) {
                    exit(message);
                }
            });
            gameCenterRoomHandler.registerRoomInfoUpdateCallback(Process.myPid(), this.hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    // Re-evaluates uploader status against the new owner, so ownership transfer
                    // moves backup duty.
                    netplayClientHandler.setUploader(playerId == npRoom.getRoomOwnerPlayerId());
                }
            });
            netplayClientHandler.registerLoginOnlineRoomCallback(Process.myPid(), this.hashCode(), new LoginOnlineRoomCallbackImpl() {
                @Override
                public void onLoginGameRoomSuccess() {

                }

                @Override
                public void onLoginGameRoomFailed(String message) {
                    // A failed login to the online room ends the session with the server's
                    // message.
                    exit(message);
                }
            });
            netplayClientHandler.registerGameStateBackupCallback(Process.myPid(), this.hashCode(), new GameStateBackupCallbackImpl() {
                @Override
                public void onGameStateBackup(byte[] bs, int frameNumber) {
                    // Nothing is uploaded without state bytes or a room id to file them under.
                    if (bs == null || TextUtils.isEmpty(onlineRoomId)) {
                        // 空的状态 不传
                        return;
                    }
                    COSUploadUtils.uploadNetStateBytes(mContext, onlineRoomId, bs, new CosUploadListener() {
                        @Override
                        public void onSuccess(String path, String fileName) {
                            if (TextUtils.isEmpty(path)) {
                                return;
                            }
                            PLogger.info("RetroWlanPlayGameActivity", "back up game state success, url: {}", path);
                            // The relative upload path is expanded to a full URL and reported with
                            // the frame number, so the handler knows which frame the backup
                            // covers.
                            netplayClientHandler.requestBackupComplete(frameNumber, 1, API.getInstance().getCosUrl(path));
                        }

                        @Override
                        public void onProgress(long transferredBytes, long totalBytes) {

                        }

                        @Override
                        public void onFail(Exception e) {
                            // On failure nothing is reported to the netplay handler, so no
                            // completion is sent for that frame.
                            PLogger.error("RetroWlanPlayGameActivity", e);
                        }
                    });
                }
            });
            gameCenterHandler.registerSystemEventCallback(Process.myPid(), this.hashCode(), new SystemEventCallbackImpl() {
                @Override
                public void onSystemNotice(int id, String title, String message) {
                    DialogUtils.showTipsOkDialog(getContext(), title, message, null);
                }

                @Override
                public void onSystemKickOut(String message) {
                    // A kick from the game center ends the session like a room exit.
                    exit(message);
                }
            });
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
    }

    /**
     * Removes only the six game-center callbacks, each by this activity's hashCode, which must
     * match the key used at registration.
     */
    private void unRegisterCallbacks() {
        try {
            gameCenterRoomHandler.unregisterChatMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomNotifyMessageCallback(this.hashCode());
            gameCenterRoomHandler.unregisterPlayerStatusChangeCallback(this.hashCode());
            gameCenterRoomHandler.unregisterExitRoomCallback(this.hashCode());
            gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(this.hashCode());
            gameCenterHandler.unregisterSystemEventCallback(this.hashCode());
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
    }

    @Override
    protected void onOnlineRoomInfoUpdate(List<NPPlayer> players) {
        super.onOnlineRoomInfoUpdate(players);
        try {
            // The game center's role wins: if the netplay client reports 1 and the game center 0,
            // the client is asked to switch to 0.
            if (this.netplayClientHandler.getPlayerRole() != this.gameCenterRoomHandler.getPlayerRole()) {
                PLogger.warn(getClass().getName(), "OnlineRoom player role is {} not equals gameCenter , playerRole change to {}",
                        this.netplayClientHandler.getPlayerRole(), this.gameCenterRoomHandler.getPlayerRole());
                this.netplayClientHandler.requestUpdatePlayerRole(this.gameCenterRoomHandler.getPlayerRole());
            }
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
    }

    @Override
    protected List<NPPlayer> getPlayers() {
        try {
            // Returns a new empty list instead of null when the remote call fails.
            return gameCenterRoomHandler.getNpRoom().getPlayers();
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
        return new ArrayList<>();
    }

    @Override
    protected int getRoomOwnerPlayerId() {
        try {
            // Falls back to 0 when the room cannot be read.
            return gameCenterRoomHandler.getNpRoom().getRoomOwnerPlayerId();
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
        return 0;
    }

    @Override
    protected String getPlayerNameById(int playerId) {
        try {
            // Takes any player whose id matches; an unknown id or a failed remote call yields "".
            NPPlayer npPlayer = gameCenterRoomHandler.getNpRoom().getPlayers().stream().filter(it -> it.getPlayerId() == playerId).findAny().orElse(null);
            if (npPlayer != null) {
                return npPlayer.getPlayerName();
            }
        } catch (Exception e) {
            PLogger.error("RetroWlanPlayGameActivity", e);
        }
        return "";
    }

    @Override
    protected void onExit(String message) throws Exception {
        // Callbacks are removed first so no remote event reaches the chat view after it is
        // destroyed.
        this.unRegisterCallbacks();
        if (this.gameChatView != null) {
            this.gameChatView.destroy();
        }
        super.onExit(message);
    }

    @Override
    protected String getRoomId() {
        // Replaces the base room id with the online one, which is null when onInitView never read
        // it.
        return this.onlineRoomId;
    }

    @Override
    public void onVisible(boolean isVisible) {
        super.onVisible(isVisible);
        // The button is null when setup failed early, so it is checked before use.
        if (chatFloatButton != null) {
            chatFloatButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (chatFloatButton != null) {
            // Repositions the floating button after rotation or another configuration change.
            chatFloatButton.updateDisplayLocation();
        }
    }

    @Override
    protected boolean isOnline() {
        return true;
    }
}
