/*
 * Search screen for the game center. A query typed in the title-bar search field is passed to
 * GameCenterSearchHelper as either a game search or a room search. The helper's result list for
 * that type is shown in a two-row, sideways-scrolling grid through one of two adapters, each
 * created on first use. The helper reports list changes and paging status back through the
 * observer and load callback set in onInitData. Those callbacks reach resultRecyclerView through
 * getCurrentAdapter, so they rely on onInitView having run. Room-group updates from
 * GameCenterHandler are kept in a local list and turned into per-game room counts for the game
 * adapter. Subclasses decide what happens when a game or room is picked.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterFilterView;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterGameListAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterRoomListAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.GameCenterSearchHelper;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IDataChangeObserver;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.LoadStatusCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.RoomGroupInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.MenuItem;
import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class GameCenterSearchView extends BaseContentView {
    private static final String TAG = "GameCenterSearchView";

    private GameCenterGameListAdapter gameSearchAdapter;
    private GameCenterRoomListAdapter roomSearchAdapter;

    /**
     * Selects which result list and adapter are active; every helper call passes it and
     * getCurrentAdapter switches on it.
     */
    private SearchType currentSearchType;
    private final GameCenterSearchHelper searchHelper;
    private EditText edSearch;
    private RecyclerView resultRecyclerView;
    /**
     * Emulator filter last applied, 0 until one is chosen; it is handed to the filter view as the
     * current selection and compared to skip repeated choices.
     */
    private int emuType;
    private int gameType, gameCategory;
    private final GameCenterHandler gameCenterHandler;

    /**
     * One map per known room, read through its "roomId" and "gameId" keys; onRoomAdded keeps
     * roomIds unique and onResetGroupInfo replaces the whole list.
     */
    private final List<Map<String, Integer>> roomGroupInfos = new ArrayList<>();


    public GameCenterSearchView(Context context, int gameType, int gameCategory, SearchType searchType, GameCenterHandler gameCenterHandler) {
        super(context);
        this.gameType = gameType;
        this.gameCategory = gameCategory;
        this.currentSearchType = searchType;

        this.gameCenterHandler = gameCenterHandler;

        // The helper is built around the same handler this view later registers its room-group
        // callback with.
        this.searchHelper = new GameCenterSearchHelper(gameCenterHandler);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_search_view;
    }

    @Override
    protected void onInitView() {
        resultRecyclerView = findViewById(R.id.rvSearchResult);
        // A span count of 2 with horizontal orientation lays results out in two rows that scroll
        // sideways.
        resultRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        // getCurrentAdapter creates the adapter for the current type on first use and attaches it
        // to the list; it then gets the helper's stored results for that type.
        BaseQuickAdapter<?, ?> adapter = getCurrentAdapter();
        if (resultRecyclerView.getAdapter() != adapter) {
            adapter.bindToRecyclerView(resultRecyclerView);
        }
        adapter.setNewData(searchHelper.getSearchResult(currentSearchType));

        initGroupCounter();
    }

    /**
     * Registers under the process id and this view's hashCode, the same hashCode onDestroy
     * unregisters with, then asks the handler to load group info. Any exception is logged and the
     * view runs on without room counts.
     */
    private void initGroupCounter() {
        try {
            gameCenterHandler.registerRoomGroupInfoUpdateCallback(Process.myPid(), this.hashCode(), new RoomGroupInfoUpdateCallbackImpl() {
                @Override
                public void onRoomAdded(Map<String, Integer> roomInfo) {
                    // A roomId that is already listed is ignored, so a repeated add event does not
                    // raise its game's count.
                    for (Map<String, Integer> roomGroupInfo : roomGroupInfos) {
                        if (Objects.equals(roomGroupInfo.get("roomId"), roomInfo.get("roomId"))) {
                            // already added
                            return;
                        }
                    }
                    roomGroupInfos.add(roomInfo);

                    // Counts are pushed only if the game adapter has been created.
                    if (gameSearchAdapter != null) {
                        gameSearchAdapter.updateRoomGroupCountMap(getGroupCountMap());
                    }
                }

                @Override
                public void onRoomRemoved(int roomId) {
                    // Finds the first entry with this roomId; -1 means no match, and then nothing
                    // is removed or pushed.
                    int foundIndex = -1;
                    for (int i = 0; i < roomGroupInfos.size(); i++) {
                        Map<String, Integer> roomGroupInfo = roomGroupInfos.get(i);
                        if (roomGroupInfo.get("roomId") == roomId) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex != -1) {
                        roomGroupInfos.remove(foundIndex);
                        if (gameSearchAdapter != null) {
                            gameSearchAdapter.updateRoomGroupCountMap(getGroupCountMap());
                        }
                    }
                }

                @Override
                public void onResetGroupInfo(List<Map<String, Integer>> roomGroupInfos) {
                    // The list is replaced by the handler's snapshot and recounted, even when the
                    // snapshot is empty.
                    GameCenterSearchView.this.roomGroupInfos.clear();
                    GameCenterSearchView.this.roomGroupInfos.addAll(roomGroupInfos);

                    if (gameSearchAdapter == null) {
                        return;
                    }

                    gameSearchAdapter.updateRoomGroupCountMap(getGroupCountMap());
                }
            });

            gameCenterHandler.loadRoomGroupInfo();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Groups rooms by "gameId" and counts each group. For example, rooms {roomId 1, gameId 7},
     * {roomId 2, gameId 7} and {roomId 3, gameId 9} give {7=2, 9=1}. An empty list returns a new
     * empty map without streaming.
     */
    private Map<Integer, Long> getGroupCountMap() {
        if (roomGroupInfos.isEmpty()) {
            return new HashMap<>();
        }
        return roomGroupInfos
                .stream()
                .collect(Collectors.groupingBy(t -> t.get("gameId"), Collectors.counting()));
    }

    @Override
    protected void onInitData() {
        // Positions from the helper are applied to whichever adapter is current when the event
        // arrives.
        searchHelper.setDataChangeObserver(new IDataChangeObserver() {
            @Override
            public void onItemChanged(int position) {
                getCurrentAdapter().notifyItemChanged(position);
            }

            @Override
            public void onItemInserted(int position) {
                // add to empty list
                if (getCurrentAdapter().getData().size() == 1) {
                    // A size of 1 after the insert means the list had been empty and the adapter
                    // was showing its empty view; a full refresh replaces that view with the row
                    // instead of animating an insert next to it.
                    getCurrentAdapter().notifyDataSetChanged();
                    return;
                }
                getCurrentAdapter().notifyItemInserted(position);
            }

            @Override
            public void onItemRemoved(int index) {
                getCurrentAdapter().notifyItemRemoved(index);
            }

            @Override
            public void onItemRangeRemoved(int index, int count) {
                getCurrentAdapter().notifyItemRangeRemoved(index, count);
            }
        });
        searchHelper.setLoadStatusCallback(new LoadStatusCallbackImpl() {
            @Override
            public void onLoadBegin() {
            }

            @Override
            public void onLoadComplete(boolean loadGotMore) {
                // Ends the running load-more and keeps paging enabled only if the helper got more
                // items; false stops further load-more requests.
                getCurrentAdapter().loadMoreComplete();
                getCurrentAdapter().setEnableLoadMore(loadGotMore);
            }
        });
    }

    @Override
    public void setupTitleBarBtnItem(ViewGroup viewGroup) {
        // The search bar is added first, then the filter button. Each is inflated against
        // viewGroup for its layout params and then attached by hand.
        View searchView = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_search_bar, viewGroup, false);
        initSearchBar(searchView);
        viewGroup.addView(searchView);
        View filterView = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, viewGroup, false);
        initFilterView(filterView);
        viewGroup.addView(filterView);
    }

    @Override
    public String getTitle() {
        return "搜索";
    }

    @Override
    public void onDestroy() {
        // Releases the helper, then unregisters the room-group callback with the hashCode used in
        // initGroupCounter; a failure while unregistering is only logged.
        searchHelper.destroy();

        try {
            if (gameCenterHandler != null) {
                gameCenterHandler.unregisterRoomGroupInfoUpdateCallback(this.hashCode());
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Returns false and changes nothing when the type is unchanged. Otherwise it clears the old
     * type's results, and the new type's adapter, created and attached by getCurrentAdapter, gets
     * the helper's list. Any text still in the field is then searched again for the new type.
     */
    private boolean updateSearchType(SearchType newType) {
        if (currentSearchType == newType) {
            return false;
        }
        // clear old data
        searchHelper.clearSearch(currentSearchType);

        // apply new adapter
        currentSearchType = newType;
        getCurrentAdapter().setNewData(searchHelper.getSearchResult(currentSearchType));

        // do search
        if (!TextUtils.isEmpty(edSearch.getText())) {
            searchHelper.doSearch(edSearch.getText().toString(), currentSearchType);
        }
        return true;
    }

    private void initFilterView(View filterView) {
        ImageView ivIcon = filterView.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.mipmap.icon_filter);

        filterView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The lambda's emuType is the filter view's choice and shadows the field. The same
                // value as before is ignored; otherwise it is stored and the helper filters the
                // current type's results.
                GameCenterFilterView gameCenterFilterView = new GameCenterFilterView(getContext(), emuType, gameType, gameCategory, null, emuType -> {
                    if (GameCenterSearchView.this.emuType == emuType) {
                        return;
                    }
                    GameCenterSearchView.this.emuType = emuType;

                    // 执行模拟器过滤
                    searchHelper.filterEmuType(emuType, currentSearchType);
                });

                // The filter view opens in the controller's right-hand content area.
                mGameCenterViewController.showRightContentView(gameCenterFilterView);
            }
        });
    }

    private void initSearchBar(final View searchView) {
        final View ivClose = searchView.findViewById(R.id.iconClose);
        edSearch = searchView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field hides the clear icon and drops the current type's results;
                // typing on its own never starts a search.
                if (TextUtils.isEmpty(editable)) {
                    ivClose.setVisibility(View.GONE);
                    // 清空所有缓存数据
                    searchHelper.clearSearch(currentSearchType);
                } else {
                    ivClose.setVisibility(View.VISIBLE);
                }
            }
        });
        // A search runs only on the keyboard's search action with non-empty text. The listener
        // returns false in every case, so the editor's own handling of the action still happens.
        edSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.isEmpty(edSearch.getText())) {
                    return false;
                }
                PLogger.info(TAG, "do search: " + edSearch.getText().toString() + " type: " + currentSearchType);
                searchHelper.doSearch(edSearch.getText().toString(), currentSearchType);
            }
            return false;
        });
        ivClose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Setting empty text goes through afterTextChanged, which also clears the results.
                edSearch.setText("");
            }
        });

        TextView tvSearchType = searchView.findViewById(R.id.tvSearchType);
        // The label starts from the constructor's type; any type other than GAME shows the room
        // label.
        tvSearchType.setText(currentSearchType == SearchType.GAME ? "游戏" : "房间");
        tvSearchType.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), false);
                popupMenu.setGroupDividerEnabled(true);
                popupMenu.inflate(R.menu.gamecenter_searchtype_menu);
                popupMenu.setAnimationStyle(R.style.BottomMenuPopupAnimStyle);
                popupMenu.setPopupMenuListener(new PopupMenu.PopupMenuListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Any item other than the game entry selects ROOM. The label is set even
                        // when updateSearchType found no change.
                        if (menuItem.getItemId() == R.id.game) {
                            updateSearchType(SearchType.GAME);
                            tvSearchType.setText("游戏");
                        } else {
                            updateSearchType(SearchType.ROOM);
                            tvSearchType.setText("房间");
                        }
                        return true;
                    }

                    @Override
                    public void onMenuItemUpdate(MenuItem menuItem) {
                    }
                });
                popupMenu.setAnchor(v);
                popupMenu.show();
            }
        });
    }

    /**
     * Besides returning the adapter, this creates it on first use and makes it the list's adapter,
     * so any call may swap what the list shows. It needs resultRecyclerView to be found already.
     */
    private BaseQuickAdapter<?, ?> getCurrentAdapter() {
        switch (currentSearchType) {
            case GAME: {
                if (gameSearchAdapter == null) {
                    createGameSearchAdapter();
                }

                if (resultRecyclerView.getAdapter() != gameSearchAdapter) {
                    resultRecyclerView.setAdapter(gameSearchAdapter);
                }
                return gameSearchAdapter;
            }

            case ROOM: {
                if (roomSearchAdapter == null) {
                    createRoomSearchAdapter();
                }

                if (resultRecyclerView.getAdapter() != roomSearchAdapter) {
                    resultRecyclerView.setAdapter(roomSearchAdapter);
                }
                return roomSearchAdapter;
            }
        }
        return null;
    }

    /**
     * Each adapter gets its own empty view, inflated without a parent because the adapter hosts
     * it. Load-more is tied to ROOM whatever the current type. A clicked room first pops this
     * content view and is then passed to onGameRoomSelected.
     */
    private void createRoomSearchAdapter() {
        @SuppressLint("InflateParams")
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
        roomSearchAdapter = new GameCenterRoomListAdapter() {
            @Override
            public void onItemClick(NPRoom room) {
                mGameCenterViewController.popContentView();

                onGameRoomSelected(room);
            }
        };
        roomSearchAdapter.setEmptyView(emptyView);
        roomSearchAdapter.setOnLoadMoreListener(() -> searchHelper.loadMore(SearchType.ROOM), resultRecyclerView);
    }

    private void createGameSearchAdapter() {
        @SuppressLint("InflateParams")
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
        gameSearchAdapter = new GameCenterGameListAdapter() {
            @Override
            public void onItemClick(GameInfo gameInfo) {
                mGameCenterViewController.popContentView();

                onGameSelected(gameInfo);
            }
        };
        gameSearchAdapter.setEmptyView(emptyView);
        // Load-more on this adapter always asks the helper for more GAME results; a clicked game
        // pops this view before onGameSelected runs.
        gameSearchAdapter.setOnLoadMoreListener(() -> searchHelper.loadMore(SearchType.GAME), resultRecyclerView);
    }

    /**
     * Called after this view has been popped from the controller, with the game the user clicked.
     */
    public abstract void onGameSelected(GameInfo gameInfo);

    public abstract void onGameRoomSelected(NPRoom room);

    public enum SearchType {
        GAME,
        ROOM
    }
}
