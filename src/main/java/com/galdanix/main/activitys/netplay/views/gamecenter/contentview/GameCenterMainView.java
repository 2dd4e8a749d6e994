/*
 * Shows either game types or game categories in a two-row horizontal grid, together with a room
 * count for each entry. The counts come from room maps that GameCenterHandler pushes through a
 * registered callback. Those maps are kept in roomGroupInfos and grouped by the key that matches
 * the current view type. The title-bar popup menu switches the view type and reloads the list.
 * Tapping an entry pushes a GameCenterRoomFilterView for it.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GameCenterMainAdapter;
import com.galdanix.main.entitys.GameCategory;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.RoomGroupInfoUpdateCallbackImpl;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.MenuItem;
import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GameCenterMainView extends BaseContentView {
    private static final String TAG = "GameCenterMainView";

    private final GameCenterHandler gameCenterHandler;
    /**
     * Decides which list is loaded and which map key is used for grouping; changed only through
     * the popup menu.
     */
    private GameCenterHandler.ViewType currentViewType;
    private GameCenterMainAdapter mGameCenterMainAdapter;
    private PopupMenu bnvPopupMenu;

    /**
     * Each map describes one room by its "roomId", "gameCategory" and "gameType" entries; roomId
     * is kept unique by onRoomAdded.
     */
    private final List<Map<String, Integer>> roomGroupInfos = new ArrayList<>();

    public GameCenterMainView(Context context, GameCenterHandler.ViewType viewType, GameCenterHandler gameCenterHandler) {
        super(context);
        this.gameCenterHandler = gameCenterHandler;
        currentViewType = viewType;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_mainview;
    }

    @Override
    public String getTitle() {
        return "对战大厅";
    }

    @Override
    protected void onInitView() {
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
        mGameCenterMainAdapter = new GameCenterMainAdapter() {
            @Override
            public void onItemClick(GameCategory gameCategory) {
                // The code fills only the id that matches the current view type, and the other one
                // is 0. Example: in TYPE_CATEGORY an entry with code 5 gives category 5 and type
                // 0.
                int gameCategoryId = GameCenterMainView.this.currentViewType == GameCenterHandler.ViewType.TYPE_CATEGORY ? gameCategory.getCode() : 0;
                int gameTypeId = GameCenterMainView.this.currentViewType == GameCenterHandler.ViewType.TYPE_GAME ? gameCategory.getCode() : 0;
                GameCenterRoomFilterView filterView = new GameCenterRoomFilterView(GameCenterMainView.this.getContext(),
                        gameTypeId, gameCategoryId, gameCategory.getTitle(), GameCenterMainView.this.gameCenterHandler);
                mGameCenterViewController.pushContentView(filterView);
            }
        };
        mGameCenterMainAdapter.bindToRecyclerView(mRecyclerView);

        initGroupCounter();
    }

    private void initGroupCounter() {
        try {
            // The registration identifies this view by the process id and this object's hash code.
            this.gameCenterHandler.registerRoomGroupInfoUpdateCallback(android.os.Process.myPid(), this.hashCode(), new RoomGroupInfoUpdateCallbackImpl() {
                @Override
                public void onRoomAdded(Map<String, Integer> map) {
                    // A room already present with the same roomId is ignored, so repeated add
                    // events do not inflate the counts.
                    for (Map<String, Integer> roomGroupInfo : roomGroupInfos) {
                        if (Objects.equals(roomGroupInfo.get("roomId"), map.get("roomId"))) return;
                    }
                    roomGroupInfos.add(map);

                    mGameCenterMainAdapter.updateRoomGroupCountMap(getGroupCountMap());
                }

                @Override
                public void onRoomRemoved(int roomId) {
                    // 找出roomId相同的Map进行移除
                    int index = -1;
                    // Removes only the first match; an unknown roomId leaves the list and the
                    // counts unchanged.
                    for (int i = 0; i < roomGroupInfos.size(); i++) {
                        if (roomGroupInfos.get(i).get("roomId") == roomId) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        roomGroupInfos.remove(index);
                        mGameCenterMainAdapter.updateRoomGroupCountMap(getGroupCountMap());
                    }
                }

                @Override
                public void onResetGroupInfo(List<Map<String, Integer>> list) {
                    // Replaces the whole set, for when the handler sends a full snapshot.
                    roomGroupInfos.clear();
                    roomGroupInfos.addAll(list);

                    mGameCenterMainAdapter.updateRoomGroupCountMap(getGroupCountMap());
                }
            });
            // Called after registering, so the callback is already in place when the load is
            // requested.
            gameCenterHandler.loadRoomGroupInfo();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Counts rooms per value of "gameCategory" or "gameType", depending on the view type. Example:
     * rooms with categories 1, 1 and 3 give {1=2, 3=1}. Every map needs the grouping key, because
     * groupingBy rejects null keys.
     */
    private Map<Integer, Long> getGroupCountMap() {
        if (roomGroupInfos.isEmpty())
            return new HashMap<>();
        return roomGroupInfos.stream().collect(Collectors.groupingBy(stringIntegerMap -> stringIntegerMap.get((currentViewType == GameCenterHandler.ViewType.TYPE_CATEGORY ? "gameCategory" : "gameType")), Collectors.counting()));
    }

    private void loadGameType() {
        // The counts are recomputed first so they already use the grouping key of the newly
        // selected view type.
        mGameCenterMainAdapter.updateRoomGroupCountMap(getGroupCountMap());
        API.getInstance().loadGameCenterType(2, new ResponseCallback<List<GameCategory>>() {
            @Override
            public void onSuccess(List<GameCategory> gameCategories) {
                // Sorts in ascending order of sort value before display.
                Collections.sort(gameCategories, Comparator.comparingInt(GameCategory::getSort));
                onLoadedData(gameCategories);
            }

            @Override
            public void onError(String error) {
                ToastUtils.showShortToast(getContext(), error);
            }
        });
    }

    private void loadGameCategory() {
        mGameCenterMainAdapter.updateRoomGroupCountMap(getGroupCountMap());
        API.getInstance().loadGameCenterCategory(2, new ResponseCallback<List<GameCategory>>() {
            @Override
            public void onSuccess(List<GameCategory> gameCategories) {
                Collections.sort(gameCategories, Comparator.comparingInt(GameCategory::getSort));
                // After sorting, this drops the entry with the lowest sort value; it throws if the
                // list is empty.
                gameCategories.remove(0);
                onLoadedData(gameCategories);
            }

            @Override
            public void onError(String error) {
                ToastUtils.showShortToast(getContext(), error);
            }
        });
    }

    private void onLoadedData(List<GameCategory> response) {
        // setNewData replaces the list, so switching view types does not mix the two kinds of
        // entry.
        mGameCenterMainAdapter.setNewData(response);
    }

    @Override
    protected void onInitData() {
        if (currentViewType == GameCenterHandler.ViewType.TYPE_GAME) {
            loadGameType();
        } else {
            loadGameCategory();
        }
    }

    @Override
    public void setupTitleBarBtnItem(ViewGroup contentView) {

    }

    @Override
    public PopupMenu getTitleBarMenu() {
        // The menu is built once and then reused.
        if (bnvPopupMenu != null) return bnvPopupMenu;
        bnvPopupMenu = new PopupMenu(getContext(), false);
        bnvPopupMenu.setGroupDividerEnabled(true);
        bnvPopupMenu.inflate(R.menu.game_center_type);
        bnvPopupMenu.setAnimationStyle(R.style.BottomMenuPopupAnimStyle);
        bnvPopupMenu.setPopupMenuListener(new PopupMenu.PopupMenuListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                GameCenterHandler.ViewType viewType;

                // The filter_type item selects game types, and every other item selects
                // categories.
                if (menuItem.getItemId() == R.id.filter_type) {
                    viewType = GameCenterHandler.ViewType.TYPE_GAME;
                } else {
                    viewType = GameCenterHandler.ViewType.TYPE_CATEGORY;
                }
                // Reloads only when the type actually changes.
                if (currentViewType != viewType) {
                    currentViewType = viewType;
                    onInitData();
                }
                return true;
            }

            @Override
            public void onMenuItemUpdate(MenuItem menuItem) {

            }
        });
        return bnvPopupMenu;
    }

    @Override
    public void onDestroy() {

    }
}
