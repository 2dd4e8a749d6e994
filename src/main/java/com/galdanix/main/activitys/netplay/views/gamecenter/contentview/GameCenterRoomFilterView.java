/*
 * Shows a paged, horizontally scrolling grid of games for one game type and category, and a count
 * of open rooms per game. The adapter is bound to the `data` list, so `loadData` changes that list
 * and then notifies the adapter. A generation counter makes sure that only responses to the latest
 * request are applied. Room counts come from a callback registered with the game center handler.
 * `getGroupCountMap` turns those counts into a per-game map for the adapter. `onInitView` must run
 * before `onInitData`, because `loadData` uses the adapter that `onInitView` creates.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterFilterView;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterRoomFilterListAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.RoomListHelper;
import com.galdanix.main.dialogs.EditTextDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.RoomGroupInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.CommonUtil;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameCenterRoomFilterView extends BaseContentView {
    private static final String TAG = "GameCenterRoomFilterView";

    private final GameCenterHandler gameCenterHandler;
    private GameCenterRoomFilterListAdapter filterListAdapter;
    /**
     * Next server page to request. It starts at 1 and moves forward only after a full page of 20
     * arrives.
     */
    private int pageIndex = 1;
    /**
     * Bumped on every fresh load, so that callbacks from older requests can tell they are stale
     * and do nothing.
     */
    private int loadGeneration;
    /**
     * `emuType` 0 means no emulator filter. Any other value N selects the enum constant at index
     * N-1 of `EmuSystemId`.
     */
    private int gameCategory, gameType, emuType;
    private String title;

    /**
     * The same list instance is handed to the adapter in `onInitView`. Entries must be added here
     * and then announced with the adapter's notify calls.
     */
    private final List<GameCenterRoomFilterListAdapter.GameInfoWrapper> data = new ArrayList<>();
    /**
     * Room records from the handler callbacks. Each map is read by the keys "roomId", "gameId",
     * "gameCategory" and "gameType".
     */
    private final List<Map<String, Integer>> roomGroupInfos = new ArrayList<>();


    public GameCenterRoomFilterView(Context context, int gameType, int gameCategory, String title,
                                    GameCenterHandler gameCenterHandler) {
        super(context);
        this.gameCenterHandler = gameCenterHandler;
        this.gameType = gameType;
        this.gameCategory = gameCategory;
        this.title = title;
    }

    /**
     * A fresh load starts page 1 again and puts a header entry (null game info) first. Its type is
     * 2 when `gameType` is 0 and 1 otherwise. A non-fresh call appends the next page.
     */
    private void loadData(boolean fresh) {
        if (fresh) {
            // Any request still in flight now holds an older generation, so its `onSuccess` or
            // `onError` returns early instead of mixing old rows into the new list.
            loadGeneration++;
            pageIndex = 1;
            data.clear();
            int type = gameType == 0 ? 2 : 1;
            data.add(new GameCenterRoomFilterListAdapter.GameInfoWrapper(null, type));
            filterListAdapter.notifyDataSetChanged();
        }
        final int generation = loadGeneration;
        // Pages are 20 items long. For example, `emuType` 3 sends the name of the third
        // `EmuSystemId` constant, while `emuType` 0 sends an empty string.
        API.getInstance().netPlayGameFilter(gameCategory, gameType,
                emuType == 0 ? "" : EmuSystemId.values()[emuType - 1].name(), "", pageIndex, 20,
                new ResponseCallback<List<GameInfo>>() {
                    @Override
                    public void onSuccess(List<GameInfo> resultGameInfo) {
                        if (generation != loadGeneration) return;
                        PLogger.info(TAG, "loaded data success.");
                        for (GameInfo gameInfo : resultGameInfo) {
                            data.add(new GameCenterRoomFilterListAdapter.GameInfoWrapper(gameInfo, 0));
                            filterListAdapter.notifyItemInserted(data.size() - 1);
                        }
                        int dataSize = resultGameInfo.size();
                        filterListAdapter.loadMoreComplete();
                        // A page of exactly 20 may mean more rows exist, so the next page is
                        // queued up. A page of 19 or fewer ends paging until the next fresh load.
                        if (dataSize >= 20) {
                            pageIndex++;
                            filterListAdapter.setEnableLoadMore(true);
                        } else {
                            filterListAdapter.setEnableLoadMore(false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Failure turns off load-more, so the list does not keep asking for pages.
                        // A later fresh load turns it back on once a full page arrives.
                        if (generation != loadGeneration) return;
                        filterListAdapter.loadMoreComplete();
                        filterListAdapter.setEnableLoadMore(false);
                    }
                });
    }

    @Override
    protected void onInitView() {
        // Registers this view for `EventBus`, which delivers `EventEnterGameRoom` to `onEvent`. It
        // is matched by the unregister in `onDestroy`.
        EventBus.getDefault().register(this);
        RecyclerView rvSearchResult = findViewById(R.id.rvSearchResult);
        // Two rows that scroll sideways, with items filling the columns.
        rvSearchResult.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        filterListAdapter = new GameCenterRoomFilterListAdapter() {
            @Override
            public void onSelect(int gameId, String gameName) {
                // Tapping a game opens its room list on top of this view. It passes the given game
                // id together with this view's type, category and title.
                GameCenterRoomListView gameCenterRoomListView = new GameCenterRoomListView(
                        GameCenterRoomFilterView.this.getContext(),
                        gameType, gameCategory, gameId, title, gameName, gameCenterHandler);
                mGameCenterViewController.pushContentView(gameCenterRoomListView);
            }
        };
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
        filterListAdapter.setEmptyView(emptyView);
        filterListAdapter.bindToRecyclerView(rvSearchResult);
        filterListAdapter.setNewData(data);
        // Load-more stays off until the first page comes back full, so scrolling cannot start a
        // page 2 request before page 1 returns.
        filterListAdapter.setOnLoadMoreListener(() -> loadData(false), rvSearchResult);
        filterListAdapter.setEnableLoadMore(false);
        initGroupCounter();
    }

    private void initGroupCounter() {
        try {
            // The callback is keyed by process id and this object's hash code. `onDestroy`
            // unregisters it with the same hash code.
            gameCenterHandler.registerRoomGroupInfoUpdateCallback(android.os.Process.myPid(), hashCode(),
                    new RoomGroupInfoUpdateCallbackImpl() {
                        @Override
                        public void onRoomAdded(Map<String, Integer> roomGroupMap) {
                            // A room that is already held is ignored, so that a repeated add does
                            // not raise its game's count twice.
                            for (Map<String, Integer> info : roomGroupInfos) {
                                if (Objects.equals(info.get("roomId"), roomGroupMap.get("roomId"))) {
                                    return;
                                }
                            }
                            roomGroupInfos.add(roomGroupMap);
                            filterListAdapter.updateRoomGroupCountMap(getGroupCountMap());
                        }

                        @Override
                        public void onRoomRemoved(int roomId) {
                            int pos = -1;
                            for (int i = 0; i < roomGroupInfos.size(); i++) {
                                Map<String, Integer> info = roomGroupInfos.get(i);
                                if (info.get("roomId") == roomId) {
                                    pos = i;
                                    break;
                                }
                            }
                            if (pos != -1) {
                                roomGroupInfos.remove(pos);
                                filterListAdapter.updateRoomGroupCountMap(getGroupCountMap());
                            }
                        }

                        @Override
                        public void onResetGroupInfo(List<Map<String, Integer>> groupInfo) {
                            roomGroupInfos.clear();
                            roomGroupInfos.addAll(groupInfo);
                            filterListAdapter.updateRoomGroupCountMap(getGroupCountMap());
                        }
                    });
            // Asks the handler for the current room list. This runs after the callback is
            // registered, so the reset it leads to is not missed.
            gameCenterHandler.loadRoomGroupInfo();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Counts rooms per game id. A room counts if its category or its type matches this view. For
     * example, rooms for games 5, 5 and 7 give {5=2, 7=1}. With no rooms the result is an empty
     * map.
     */
    private Map<Integer, Long> getGroupCountMap() {
        if (roomGroupInfos.isEmpty()) {
            return new HashMap<>();
        }
        return roomGroupInfos.stream()
                .filter(s -> s.get("gameCategory") == gameCategory || s.get("gameType") == gameType)
                .collect(Collectors.groupingBy(map -> map.get("gameId"), Collectors.counting()));
    }

    @Override
    protected void onInitData() {
        loadData(true);
    }

    @Subscribe
    public void onEvent(Events.EventEnterGameRoom event) {
        // Only one room list view may be on the stack at a time. While one is already shown, the
        // event is dropped.
        if (mGameCenterViewController.hasContentView(GameCenterRoomListView.class))
            return;
        // Game id 0 is passed, unlike the grid tap, which passes a real game id.
        GameCenterRoomListView gameCenterRoomListView = new GameCenterRoomListView(getContext(),
                event.gameInfo.getGameTypeCode(), event.gameInfo.getGameCategoryCode(), 0,
                title, event.gameInfo.getGameTypeName(), gameCenterHandler);
        mGameCenterViewController.pushContentView(gameCenterRoomListView);
    }

    /**
     * Rooms without a password are joined at once with an empty password. Otherwise a numeric
     * dialog asks for at most 6 digits. The MD5 of the input must equal the room's stored
     * password, and that hash is what gets sent to join.
     */
    private void enterRoom(NPRoom npRoom) {
        try {
            if (TextUtils.isEmpty(npRoom.getPassword())) {
                RoomListHelper.joinRoom(getContext(), gameCenterHandler, String.valueOf(npRoom.getGameId()),
                        npRoom.getRoomId(), "",
                        mGameCenterViewController, false); // 直接进入房间
            } else {
                EditTextDialog dialog = new EditTextDialog(getContext(), "输入密码", "请输入房间密码", s -> {
                    // Confirming with an empty field does nothing, and the dialog's result is
                    // simply dropped.
                    if (TextUtils.isEmpty(s))
                        return;
                    String passwd = CommonUtil.md5(s);
                    if (!passwd.equals(npRoom.getPassword())) {
                        ToastUtils.showShortToast(getContext(), "密码错误");
                        return;
                    }
                    RoomListHelper.joinRoom(getContext(), gameCenterHandler, String.valueOf(npRoom.getGameId()),
                            npRoom.getRoomId(), passwd, mGameCenterViewController, false);
                });
                // Digits only, up to six characters.
                dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setMaxLength(6);
                dialog.show();
            }
        } catch (Exception e) {
            // Any exception while joining is logged, not thrown.
            PLogger.error(TAG, "enterRoom error", e);
        }
    }

    @Override
    public void setupTitleBarBtnItem(ViewGroup titleBarBtnsLayout) {
        View viewSearchBtn = LayoutInflater.from(getContext())
                .inflate(R.layout.gamecenter_titlebar_btns_item, titleBarBtnsLayout, false);
        ImageView ivSearch = viewSearchBtn.findViewById(R.id.ivIcon);
        ivSearch.setImageResource(R.mipmap.icon_game_center_search);
        viewSearchBtn.setOnClickListener(v -> {
            GameCenterSearchView searchView = new GameCenterSearchView(getContext(), gameType, gameCategory,
                    GameCenterSearchView.SearchType.GAME, gameCenterHandler) {
                @Override
                public void onGameSelected(GameInfo gameInfo) {
                    GameCenterRoomListView gameCenterRoomListView = new GameCenterRoomListView(getContext(),
                            gameInfo.getGameTypeCode(),
                            gameInfo.getGameCategoryCode(), Integer.parseInt(gameInfo.getDataId()),
                            gameInfo.getGameTypeName(), gameInfo.getGamename(),
                            GameCenterRoomFilterView.this.gameCenterHandler);
                    mGameCenterViewController.pushContentView(gameCenterRoomListView);
                }

                @Override
                public void onGameRoomSelected(NPRoom npRoomInfo) {
                    // A room picked from the search results goes through the same password check
                    // as `enterRoom`.
                    enterRoom(npRoomInfo);
                }
            };
            showView(searchView);
        });
        titleBarBtnsLayout.addView(viewSearchBtn);

        View viewFilterBtn = LayoutInflater.from(getContext())
                .inflate(R.layout.gamecenter_titlebar_btns_item, titleBarBtnsLayout, false);
        ImageView ivFilter = viewFilterBtn.findViewById(R.id.ivIcon);
        ivFilter.setImageResource(R.mipmap.icon_filter);
        viewFilterBtn.setOnClickListener(v -> {
            GameCenterFilterView gameCenterFilterView = new GameCenterFilterView(getContext(),
                    emuType, gameType, gameCategory, null,
                    emuType -> {
                        // Picking the filter value that is already active does nothing. Any other
                        // value reloads the list from page 1.
                        if (this.emuType == emuType) return;
                        this.emuType = emuType;
                        loadData(true);
                    });
            mGameCenterViewController.showRightContentView(gameCenterFilterView);
        });
        titleBarBtnsLayout.addView(viewFilterBtn);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_search_view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onDestroy() {
        // Both unregistrations run inside one `try`. If the `EventBus` call throws, the handler
        // callback stays registered and the exception is only logged.
        try {
            EventBus.getDefault().unregister(this);
            gameCenterHandler.unregisterRoomGroupInfoUpdateCallback(hashCode());
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }
}
