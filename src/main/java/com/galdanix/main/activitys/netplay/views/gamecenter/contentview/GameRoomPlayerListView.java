package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;

import com.galdanix.main.activitys.netplay.views.gamecenter.IContentView;
import com.galdanix.main.dialogs.PlayerReportDialog;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

/**
 * Base of the room's player panels. Subclasses build their views in init(), which runs from this
 * constructor, and redraw in updateRoomInfo, called with the current room right after init and
 * again on every room update until onDestroy. showPopMenu offers the actions on another player.
 */
public abstract class GameRoomPlayerListView extends FrameLayout implements IContentView {
    private static final String TAG = "GameRoomPlayerListView";

    private static final int MENU_SHUT = 1;
    private static final int MENU_SILENCE = 2;
    private static final int MENU_KICK = 3;
    private static final int MENU_REPORT = 4;

    protected final IGameCenterRoomHandler gameCenterRoomHandler;

    public GameRoomPlayerListView(@NonNull Context context, @NonNull IGameCenterRoomHandler gameCenterRoomHandler) {
        super(context);
        this.gameCenterRoomHandler = gameCenterRoomHandler;
        init();
        try {
            NPRoom room = gameCenterRoomHandler.getNpRoom();
            if (room != null) {
                updateRoomInfo(room);
            }
            // Keyed by this view's hashCode; onDestroy unregisters with the same key.
            gameCenterRoomHandler.registerRoomInfoUpdateCallback(Process.myPid(), hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    updateRoomInfo(npRoom);
                }
            });
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Inflates the panel and sets up its lists.
     */
    protected abstract void init();

    protected abstract void updateRoomInfo(NPRoom room);

    /**
     * Redraws the given player's row after a change that comes with no room update, such as
     * shutting their messages.
     */
    protected abstract void notifyPlayerStatusChange(NPPlayer npPlayer);

    /**
     * Actions on another player, anchored at the tapped view: anyone can shut or unshut the
     * player's chat messages on this device and report the player; the room owner can also
     * silence the player in the room (while not already silenced) and kick them out.
     */
    protected void showPopMenu(View anchor, NPPlayer npPlayer) {
        try {
            final int playerId = npPlayer.getPlayerId();
            final boolean isShut = gameCenterRoomHandler.isShutPlayer(playerId);
            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
            Menu menu = popupMenu.getMenu();
            menu.add(Menu.NONE, MENU_SHUT, 0, isShut ? "取消屏蔽" : "屏蔽发言");
            if (gameCenterRoomHandler.isRoomOwner()) {
                if (!gameCenterRoomHandler.isSilencedPlayer(playerId)) {
                    menu.add(Menu.NONE, MENU_SILENCE, 1, "禁言");
                }
                menu.add(Menu.NONE, MENU_KICK, 2, "踢出房间");
            }
            menu.add(Menu.NONE, MENU_REPORT, 3, "举报");
            popupMenu.setOnMenuItemClickListener(item -> {
                try {
                    switch (item.getItemId()) {
                        case MENU_SHUT:
                            if (isShut) {
                                gameCenterRoomHandler.removeShutPlayerId(playerId);
                            } else {
                                gameCenterRoomHandler.addShutPlayerId(playerId);
                            }
                            notifyPlayerStatusChange(npPlayer);
                            return true;
                        case MENU_SILENCE:
                            gameCenterRoomHandler.silencePlayer(playerId, new OperationResultCallbackImpl() {
                                @Override
                                public void onSuccess() {
                                    notifyPlayerStatusChange(npPlayer);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    ToastUtils.showShortToast(getContext(), message);
                                }
                            });
                            return true;
                        case MENU_KICK:
                            // The room update that follows a kick redraws the lists.
                            gameCenterRoomHandler.kickOutPlayer(playerId, new OperationResultCallbackImpl() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(int code, String message) {
                                    ToastUtils.showShortToast(getContext(), message);
                                }
                            });
                            return true;
                        case MENU_REPORT:
                            new PlayerReportDialog(getContext(), npPlayer).show();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
                return false;
            });
            popupMenu.show();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onDestroy() {
        try {
            gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(hashCode());
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }
}
