/*
 * Shows a room's players in two lists: a four-column grid filled from GameRoomHelper.getPlayerList
 * and a vertical list filled from GameRoomHelper.getObPlayerList. updateRoomInfo rebuilds both
 * lists from an NPRoom, and notifyPlayerStatusChange refreshes one player's rows. init inflates
 * the layout and creates both adapters, so it must run before either update method, because both
 * of them dereference the adapters and tvObTitle. Clicks on either list go through the inherited
 * gameCenterRoomHandler: an entry with player id -1 requests a role change, another player's entry
 * opens showPopMenu, and the user's own entry is ignored.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameRoomPlayerGridAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameRoomPlayerListAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.GameRoomHelper;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

import java.text.MessageFormat;
import java.util.List;

/**
 * 游戏中心房间联机界面
 */
public class GameCenterMultiPlayerListView extends GameRoomPlayerListView {
    /**
     * Log tag passed to every catch block below, which log handler failures and carry on.
     */
    private static final String TAG = GameCenterMultiPlayerListView.class.getSimpleName();

    /**
     * Header of the vertical list; updateRoomInfo rewrites it with an entry count each time.
     */
    private TextView tvObTitle;
    private GameRoomPlayerGridAdapter gameRoomPlayerGridAdapter;
    /**
     * Adapter for the vertical list, created in initObPlayerList; notifyPlayerStatusChange also
     * scans its data.
     */
    private GameRoomPlayerListAdapter gameRoomPlayerListAdapter;

    public GameCenterMultiPlayerListView(@NonNull Context context,
                                         @NonNull IGameCenterRoomHandler gameCenterRoomHandler) {
        super(context, gameCenterRoomHandler);
    }

    /**
     * attachToRoot is true, so the findViewById calls on this view reach the inflated children;
     * the grid is set up before the list.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.gameroom_multi_playerlist_view, this,
                                                  true);
        this.tvObTitle = findViewById(R.id.tvObTitle);

        initPlayerList(getContext());
        initObPlayerList(getContext());
    }

    private void initObPlayerList(Context context) {
        RecyclerView rvObPlayerList = findViewById(R.id.rvObPlayerList);
        rvObPlayerList.setLayoutManager(new LinearLayoutManager(context));

        gameRoomPlayerListAdapter = new GameRoomPlayerListAdapter() {
            // An entry with id -1 asks the handler to switch the user to role 0, and nothing
            // happens if the role is already 0. Any other entry opens the pop-up menu unless it is
            // the user's own, matched by comparing ids.
            public void onItemClick(View view, NPPlayer npPlayer) {
                try {
                    if (npPlayer.getPlayerId() == -1) {
                        if (gameCenterRoomHandler.getPlayerRole() != 0) {
                            gameCenterRoomHandler.updatePlayerRole(0,
                                                                   new OperationResultCallbackImpl() {
                                                                       @Override
                                                                       public void onSuccess() {
                                                                       }

                                                                       @Override
                                                                       public void onError(
                                                                               int errorCode,
                                                                               String errorInfo) {
                                                                           ToastUtils.showShortToast(
                                                                                   GameCenterMultiPlayerListView.this.getContext(),
                                                                                   errorInfo);
                                                                       }
                                                                   });
                        }
                    } else if (npPlayer.getPlayerId() != gameCenterRoomHandler.getPlayerId()) {
                        showPopMenu(view, npPlayer);
                    }
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
            }

            @Override
            public boolean isShutPlayer(NPPlayer npPlayer) {
                try {
                    return gameCenterRoomHandler.isShutPlayer(npPlayer.getPlayerId())
                            || gameCenterRoomHandler.isSilencedPlayer(npPlayer.getPlayerId());
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
                return false;
            }
        };
        gameRoomPlayerListAdapter.bindToRecyclerView(rvObPlayerList);
    }

    private void initPlayerList(Context context) {
        RecyclerView rvPlayerList1 = findViewById(R.id.rvPlayerList);
        // Four entries per row.
        rvPlayerList1.setLayoutManager(new GridLayoutManager(context, 4));

        gameRoomPlayerGridAdapter = new GameRoomPlayerGridAdapter() {
            // Routes clicks like the vertical list, except that an id -1 entry requests that
            // entry's own role, with no check of the user's current role.
            public void onItemClick(View view, NPPlayer npPlayer) {
                try {
                    if (npPlayer.getPlayerId() == -1) {
                        gameCenterRoomHandler.updatePlayerRole(npPlayer.getPlayerRole(),
                                                               new OperationResultCallbackImpl() {
                                                                   @Override
                                                                   public void onSuccess() {
                                                                   }

                                                                   @Override
                                                                   public void onError(
                                                                           int errorCode,
                                                                           String errorInfo) {
                                                                       ToastUtils.showShortToast(
                                                                               GameCenterMultiPlayerListView.this.getContext(),
                                                                               errorInfo);
                                                                   }
                                                               });
                    } else if (npPlayer.getPlayerId() != gameCenterRoomHandler.getPlayerId()) {
                        showPopMenu(view, npPlayer);
                    }
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
            }

            @Override
            public boolean isShutPlayer(NPPlayer npPlayer) {
                try {
                    // Only the shut state marks a grid entry; a handler exception falls through to
                    // false.
                    return gameCenterRoomHandler.isShutPlayer(npPlayer.getPlayerId());
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
                return false;
            }
        };
        gameRoomPlayerGridAdapter.bindToRecyclerView(rvPlayerList1);
    }


    /**
     * Updates the grid first, then the vertical list and its header, all in one try. If a step
     * throws, the steps already applied stay visible and the later ones are skipped.
     */
    protected void updateRoomInfo(NPRoom room) {
        try {
            List<NPPlayer> playerList = GameRoomHelper.getPlayerList(room);
            gameRoomPlayerGridAdapter.updateMasterId(room.getRoomOwnerPlayerId());
            gameRoomPlayerGridAdapter.setNewData(playerList);

            // Role 0 makes notOb false. The flag is passed to getObPlayerList and also adjusts the
            // header count below.
            boolean notOb = gameCenterRoomHandler.getPlayerRole() != 0;
            List<NPPlayer> obPlayerList = GameRoomHelper.getObPlayerList(room, notOb);
            gameRoomPlayerListAdapter.updateMaster(room.getRoomOwnerPlayerId());
            gameRoomPlayerListAdapter.setNewData(obPlayerList);
            // The count is the list size, minus one when notOb is true. For example, with 5
            // entries the header reads 观众 4人 for role 2 and 观众 5人 for role 0.
            tvObTitle.setText(MessageFormat.format("观众 {0}人",
                                                   obPlayerList.size() - (notOb ? 1 : 0)));
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * A linear scan by player id in each adapter refreshes only the first matching row. A player
     * missing from a list leaves that list untouched, and a player found in both lists gets both
     * rows refreshed.
     */
    protected void notifyPlayerStatusChange(NPPlayer npPlayer) {
        for (int i = 0; i < gameRoomPlayerGridAdapter.getData().size(); i++) {
            if (gameRoomPlayerGridAdapter.getData().get(i).getPlayerId()
                    == npPlayer.getPlayerId()) {
                gameRoomPlayerGridAdapter.notifyItemChanged(i);
                break;
            }
        }

        for (int i = 0; i < gameRoomPlayerListAdapter.getData().size(); i++) {
            if (gameRoomPlayerListAdapter.getData().get(i).getPlayerId() == npPlayer.getPlayerId()) {
                gameRoomPlayerListAdapter.notifyItemChanged(i);
                break;
            }
        }
    }
}
