/*
 * Creates or joins a netplay room starting from a game id. The API supplies the game info, and the
 * game's ROM is checked. A finished download is handed straight to
 * GameListHelper.executeStartGame, and any other status shows a download dialog with the same
 * readiness callback. Once the resources report ready, a loading indicator is shown and the room
 * list handler is asked to create or join the room. On entering, an enter-room event is posted and
 * a room content view is pushed onto the controller. Each failure hides the current activity's
 * loading indicator and shows a toast.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.helper;

import android.content.Context;
import android.os.RemoteException;

import com.galdanix.main.Events;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterViewController;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterRoomView;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.GameDownloadDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.RoomCreateInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomEnterCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * Room List Helper
 *
 * 房间列表辅助类
 */
public class RoomListHelper {

    /**
     * The indicator is shown on whatever activity the application reports as current. If there is
     * none, this does nothing.
     */
    private static void showLoading(String msg) {
        BaseActivity ac = BaseApplication.getInstance().getCurrentActivity();
        if (ac == null) return;
        ac.showLoading(msg);
    }

    private static void hideLoading() {
        BaseActivity ac = BaseApplication.getInstance().getCurrentActivity();
        if (ac == null) return;
        ac.hideLoading();
    }

    /**
     * The numeric id is converted to a string for the lookup, and the full GameInfo is passed to
     * the private overload. On error the helper hides any indicator already shown on the current
     * activity.
     */
    public static void createRoom(final Context context, final GameCenterHandler handler, final int gameId, final GameCenterViewController controller, RoomCreateInfo roomInfo) {
        API.getInstance().loadCategoryGameInfo(String.valueOf(gameId), new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                createRoom(context, handler, response, controller, roomInfo);
            }

            @Override
            public void onError(String errorMsg) {
                hideLoading();
                ToastUtils.showShortToast(context, "创建房间失败," + errorMsg);
            }
        });
    }

    /**
     * Follows the same lookup pattern as createRoom. The password and invite flag are carried
     * unchanged to the room handler's joinRoom.
     */
    public static void joinRoom(final Context context, final GameCenterHandler handler, String gameId, final int roomId, String roomPwd, final GameCenterViewController controller, boolean invite) {
        API.getInstance().loadCategoryGameInfo(gameId, new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                joinRoom(context, handler, response, roomId, roomPwd, controller, invite);
            }

            @Override
            public void onError(String errorMsg) {
                hideLoading();
                ToastUtils.showShortToast(context, "加入房间失败," + errorMsg);
            }
        });
    }

    /**
     * Only a FINISH status counts as ready to start. Any other status, including an unfinished
     * download, goes through GameDownloadDialog with the same callback.
     */
    private static void prepareGame(final Context context, final GameInfo gameInfo, GameListHelper.OnGameResReadyCallback callback) {
        ///////1. 检测ROM资源////////
        DownloadTaskStatus s = GameListHelper.getGameDownloadStatus(gameInfo);
        if (s == DownloadTaskStatus.FINISH) {
            GameListHelper.executeStartGame(
                    gameInfo,
                    gameInfo.getEmulatorshortname(),
                    gameInfo.getSimulatorType(),
                    GameListHelper.getGameSavePath(gameInfo).getAbsolutePath(),
                    callback);
        } else {
            GameDownloadDialog dialog = new GameDownloadDialog(context, gameInfo, gameInfo.getSimulatorType(), callback);
            dialog.show();
        }
    }

    /**
     * The readiness callback asks for a ROM hash and a forced core update. The hash is then sent
     * with the create request.
     */
    private static void createRoom(final Context context, final GameCenterHandler handler, final GameInfo gameInfo, final GameCenterViewController controller, RoomCreateInfo roomInfo) {
        prepareGame(context, gameInfo, new GameListHelper.OnGameResReadyCallback() {
            @Override
            public void onReady(EmuSystem emuSystem, String romPath, String romHash) {
                final GameCenterRoomListHandler room = handler.getOrCreate(GameCenterRoomListHandler.class);
                // Without a room list handler the flow stops with error 1002, before any loading
                // indicator is shown here.
                if (room == null) {
                    hideLoading();
                    ToastUtils.showShortToast(context, "创建房间失败,错误1002");
                    return;
                }
                // The simulator type sent is the system id's ordinal plus one, the same 1-based
                // numbering GameCenterSearchHelper decodes with emuType minus 1. The switch mode
                // is the netplay mode's ordinal. The game's data id must parse as an integer, or
                // parseInt throws inside this callback.
                showLoading("正在创建房间...");
                ///////2. 创建房间//////////
                room.createRoom(gameInfo.getGameTypeCode(),//gameType
                        gameInfo.getGameCategoryCode(),//gameCategory
                        emuSystem.getSystemId().ordinal() + 1,//simulatorType
                        gameInfo.getMaxPlayerCount(),//maxPlayer
                        emuSystem.netplayMode().ordinal(),//switchMode,
                        true,//forceUpdateCore
                        Integer.parseInt(gameInfo.getDataId()),//dataId
                        romHash,//romHash
                        gameInfo.getSimulatorType(),//simCode
                        roomInfo.getRoomName(),//roomName
                        gameInfo.getGamename(),//gameName
                        roomInfo.getPassword(),//roomPwd
                        new RoomEnterCallbackImpl() {
                            @Override
                            public void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler) {
                                // Hiding first means the indicator clears even if a later step
                                // throws.
                                hideLoading();
                                try {
                                    // The event is posted before the room data is checked, so it
                                    // fires even when the room turns out to be missing.
                                    EventBus.getDefault().post(new Events.EventEnterGameRoom(gameInfo));
                                    NPRoom npRoom = roomHandler.getNpRoom();
                                    // A missing room makes the helper exit the room and destroy
                                    // the room handler before reporting error 1004.
                                    if (npRoom == null) {
                                        destroyGameCenterRoomHandler(roomHandler, handler);
                                        ToastUtils.showShortToast(context, "创建房间失败,错误1004");
                                        return;
                                    }
                                    ///////3. 加入房间/////////
                                    GameCenterRoomView contentView = new GameCenterRoomView(
                                            context,
                                            roomHandler,
                                            npRoom,
                                            handler,
                                            emuSystem,
                                            gameInfo, romPath);
                                    // The new view receives the ROM path from the readiness
                                    // callback along with the room handler and room data.
                                    controller.pushContentView(contentView);
                                } catch (Exception e) {
                                    // Exceptions here, including a RemoteException from the exit
                                    // call, are only logged and no toast is shown.
                                    PLogger.error("RoomListHelper", "createRoom onEnterRoomSuccess exception: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onEnterRoomFailed(int code, String errorMessage) {
                                hideLoading();
                                // The server's message is shown as is, in a long toast.
                                ToastUtils.showLongToast(context, errorMessage);
                            }
                        });
            }

            @Override
            public boolean computeHash() {
                return true;
            }

            @Override
            public boolean forceUpdateCore() {
                return true;
            }
        });
    }

    /**
     * The room handler is destroyed whether exit succeeds or fails. A RemoteException thrown by
     * exit itself propagates to the caller's catch.
     */
    private static void destroyGameCenterRoomHandler(IGameCenterRoomHandler roomHandler, GameCenterHandler handler) throws RemoteException {
        roomHandler.exit(new OperationResultCallbackImpl() {
            @Override
            public void onSuccess() {
                handler.destroyHandler(GameCenterRoomHandler.class);
            }

            @Override
            public void onError(int errorCode, String msg) {
                handler.destroyHandler(GameCenterRoomHandler.class);
            }
        });
    }

    /**
     * Mirrors the private createRoom but joins an existing room. Its error codes are 1001 for no
     * room list handler and 1003 for missing room data.
     */
    private static void joinRoom(final Context context, final GameCenterHandler handler, final GameInfo gameInfo, final int roomId, String roomPwd, final GameCenterViewController controller, boolean invite) {
        prepareGame(context, gameInfo, new GameListHelper.OnGameResReadyCallback() {
            @Override
            public void onReady(EmuSystem emuSystem, String romPath, String romHash) {
                final GameCenterRoomListHandler room = handler.getOrCreate(GameCenterRoomListHandler.class);
                if (room == null) {
                    hideLoading();
                    ToastUtils.showShortToast(context, "加入房间失败,错误1001");
                    return;
                }
                showLoading("正在加入房间...");
                // The ROM hash computed by the readiness callback is sent with the join so the
                // room can compare it.
                room.joinRoom(roomId, roomPwd, romHash, invite, new RoomEnterCallbackImpl() {
                    @Override
                    public void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler) {
                        hideLoading();
                        try {
                            // As in createRoom, the event is posted before the room data is
                            // checked.
                            EventBus.getDefault().post(new Events.EventEnterGameRoom(gameInfo));
                            NPRoom npRoom = roomHandler.getNpRoom();
                            if (npRoom == null) {
                                destroyGameCenterRoomHandler(roomHandler, handler);
                                ToastUtils.showShortToast(context, "加入房间失败,错误1003");
                                return;
                            }
                            GameCenterRoomView contentView = new GameCenterRoomView(
                                    context,
                                    roomHandler,
                                    npRoom,
                                    handler,
                                    emuSystem,
                                    gameInfo, romPath);
                            controller.pushContentView(contentView);
                        } catch (Exception e) {
                            // Only logged, so the indicator is already hidden but no view is
                            // pushed and no toast appears.
                            PLogger.error("RoomListHelper", "joinRoom onEnterRoomSuccess exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onEnterRoomFailed(int code, String errorMessage) {
                        hideLoading();
                        ToastUtils.showLongToast(context, errorMessage);
                    }
                });
            }

            // As in createRoom, a hash is always requested so the join carries one.
            @Override
            public boolean computeHash() {
                return true;
            }

            @Override
            public boolean forceUpdateCore() {
                return true;
            }
        });
    }
}
