/*
 * Routes search requests from the game center search view to one of two proxies, one for rooms and
 * one for games, picked by the search type passed to each public method and created on first use.
 * The helper holds the shared search key, emulator-type filter, data-change observer and
 * load-status callback, and the proxies read these fields when they run. Both setters must
 * therefore be called before the first search or load. The room proxy delegates to a room search
 * list handler obtained from the game center handler and forwards its events. The game proxy pages
 * through an API query itself and reports inserts and removals. destroy releases whichever proxies
 * exist.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.helper;

import android.os.Process;

import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterSearchView;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomSearchListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IDataChangeObserver;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.LoadStatusCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomListDataChangeCallbackImpl;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Game Center Search Helper
 *
 * 游戏中心搜索器
 */
public class GameCenterSearchHelper {
    private static final String TAG = "GameCenterSearchHelper";
    private final GameCenterHandler gameCenterHandler;
    //room search
    private ISearchProxy roomSearchProxy;
    //game search
    private ISearchProxy gameSearchProxy;
    private IDataChangeObserver dataChangeObserver;
    private LoadStatusCallbackImpl loadStatusCallback;

    //////////////Filter condition///////////////////////
    private int gameType = 0;
    /**
     * Both filter values are passed unchanged to the game filter API call in
     * GameSearchProxy.loadMore.
     */
    private int gameCategory = 0;
    //////////////Filter condition///////////////////////

    private int emuType = 0; //模拟器类型过滤器
    /**
     * Set by doSearch and read by both proxies at query time, so loadMore and filterEmuType reuse
     * the last key searched.
     */
    private String searchKey = "";

    public GameCenterSearchHelper(GameCenterHandler gameCenterHandler) {
        this.gameCenterHandler = gameCenterHandler;
    }

    public void doSearch(String key, GameCenterSearchView.SearchType currentSearchType) {
        // The key is stored before the proxy runs because search reads this field rather than
        // taking a parameter.
        this.searchKey = key;
        ISearchProxy searchProxy = getSearchProxy(currentSearchType);
        searchProxy.search();
    }

    /**
     * 必须调用，防止内存泄漏
     */
    public void destroy() {
        // Only proxies that were actually created are released. The room proxy unregisters its
        // callbacks and destroys the room search list handler.
        if (roomSearchProxy != null) {
            roomSearchProxy.destroy();
        }
        if (gameSearchProxy != null) {
            gameSearchProxy.destroy();
        }
    }

    public void setDataChangeObserver(IDataChangeObserver dataChangeObserver) {
        this.dataChangeObserver = dataChangeObserver;
    }

    public void setLoadStatusCallback(LoadStatusCallbackImpl loadStatusCallback) {
        this.loadStatusCallback = loadStatusCallback;
    }

    /**
     * Each proxy is built once and then reused, so each search type keeps its own result list
     * across calls and across type switches.
     */
    private ISearchProxy getSearchProxy(GameCenterSearchView.SearchType currentSearchType) {
        switch (currentSearchType) {
            case GAME -> {
                if (gameSearchProxy == null) {
                    gameSearchProxy = createGameSearchProxy();
                }
                return gameSearchProxy;
            }
            case ROOM -> {
                if (roomSearchProxy == null) {
                    roomSearchProxy = createRoomSearchProxy();
                }
                return roomSearchProxy;
            }
        }
        return null;
    }

    private ISearchProxy createRoomSearchProxy() {
        return new RoomSearchProxy();
    }

    private ISearchProxy createGameSearchProxy() {
        return new GameSearchProxy();
    }

    /**
     * Returns the proxy's own live list rather than a copy, holding NPRoom elements for ROOM and
     * GameInfo elements for GAME.
     */
    public List getSearchResult(GameCenterSearchView.SearchType currentSearchType) {
        return getSearchProxy(currentSearchType).getSearchResult();
    }

    public void clearSearch(GameCenterSearchView.SearchType currentSearchType) {
        getSearchProxy(currentSearchType).clearSearch();
    }

    public void loadMore(GameCenterSearchView.SearchType currentSearchType) {
        getSearchProxy(currentSearchType).loadMore();
    }

    public void filterEmuType(int emuType, GameCenterSearchView.SearchType currentSearchType) {
        // The field is set before the proxy call because filterEmuType takes no argument and reads
        // this value.
        this.emuType = emuType;
        ISearchProxy searchProxy = getSearchProxy(currentSearchType);
        searchProxy.filterEmuType();
    }

    /**
     * These are the operations shared by both result kinds. Search parameters come from the outer
     * helper's fields, not from method arguments.
     */
    private interface ISearchProxy<T> {
        List<T> getSearchResult();

        void search();

        void destroy();

        void loadMore();

        void clearSearch();

        void filterEmuType();
    }

    /**
     * The result list is only handed to RoomListDataChangeCallbackImpl, and this proxy never
     * writes to it itself.
     */
    private class RoomSearchProxy implements ISearchProxy<NPRoom> {
        private final List<NPRoom> data = new ArrayList<>();
        private GameCenterRoomSearchListHandler roomSearchListHandler;

        public RoomSearchProxy() {
            try {
                // If any step here throws, the error is logged and roomSearchListHandler may stay
                // null. Later calls then fail inside their own try blocks and are only logged.
                roomSearchListHandler = gameCenterHandler.getOrCreate(GameCenterRoomSearchListHandler.class);
                // Registration is keyed by process id and this proxy's hashCode. destroy
                // unregisters with the same hashCode.
                roomSearchListHandler.registerDataChangeObserver(Process.myPid(), hashCode(), new RoomListDataChangeCallbackImpl(data) {
                    @Override
                    public void onItemChanged(int position) {
                        // dataChangeObserver is read when each event arrives, so an observer set
                        // after construction still receives events.
                        dataChangeObserver.onItemChanged(position);
                    }

                    @Override
                    public void onItemInserted(int position) {
                        dataChangeObserver.onItemInserted(position);
                    }

                    @Override
                    public void onItemRemoved(int position) {
                        dataChangeObserver.onItemRemoved(position);
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        dataChangeObserver.onItemRangeRemoved(positionStart, itemCount);
                    }
                });
                roomSearchListHandler.registerLoadStatusCallback(Process.myPid(), hashCode(), new LoadStatusCallbackImpl() {
                    @Override
                    public void onLoadBegin() {
                        // The outer loadStatusCallback is likewise read per event, not captured at
                        // registration.
                        loadStatusCallback.onLoadBegin();
                    }

                    @Override
                    public void onLoadComplete(boolean hasLoadMoreData) {
                        loadStatusCallback.onLoadComplete(hasLoadMoreData);
                    }
                });
            } catch (Exception e) {
                PLogger.error(TAG, "RoomSearchProxy init failed", e);
            }
        }

        @Override
        public List<NPRoom> getSearchResult() {
            return data;
        }

        @Override
        public void search() {
            try {
                // Both calls receive the current key from the outer helper.
                roomSearchListHandler.searchRoom(searchKey);
                roomSearchListHandler.subscribe(searchKey);
            } catch (Exception e) {
                PLogger.error(TAG, "RoomSearchProxy doSearch failed", e);
            }
        }

        @Override
        public void destroy() {
            try {
                roomSearchListHandler.unregisterDataChangeObserver(hashCode());
                roomSearchListHandler.unregisterLoadStatusCallback(hashCode());
                gameCenterHandler.destroyHandler(GameCenterRoomSearchListHandler.class);
            } catch (Exception e) {
                PLogger.error(TAG, "RoomSearchProxy destroy failed", e);
            }
        }

        @Override
        public void loadMore() {
            // Loading more simply repeats the search with the current key. Any paging is left to
            // the room search list handler.
            search();
        }

        @Override
        public void clearSearch() {
            try {
                // Only the subscription is dropped here. The result list is not cleared by this
                // proxy.
                roomSearchListHandler.unsubscribe();
            } catch (Exception e) {
                PLogger.error(TAG, "RoomSearchProxy clearSearch failed", e);
            }
        }

        @Override
        public void filterEmuType() {
            try {
                roomSearchListHandler.filter(emuType);
            } catch (Exception e) {
                PLogger.error(TAG, "RoomSearchProxy filterEmuType failed", e);
            }
        }
    }

    /**
     * Results are fetched 20 per page starting at page 1. requestGeneration lets clearSearch
     * invalidate responses still in flight.
     */
    private class GameSearchProxy implements ISearchProxy<GameInfo> {
        private final List<GameInfo> data = new ArrayList<>();
        private int pageIndex = 1;
        private int requestGeneration = 0;

        @Override
        public List<GameInfo> getSearchResult() {
            return data;
        }

        @Override
        public void loadMore() {
            loadStatusCallback.onLoadBegin();
            // Captures the generation at request time. For example, a request is sent at
            // generation 0, then a new search runs clearSearch and bumps it to 1. The old response
            // compares 0 with 1 and returns without touching data or the callbacks.
            final int generation = requestGeneration;
            // An emuType of 0 sends an empty system name, meaning no filter. Otherwise emuType
            // minus 1 indexes EmuSystemId.values(), so 1 sends the first constant's name. A value
            // outside that range throws before any request is made.
            API.getInstance().netPlayGameFilter(gameCategory,
                    gameType,
                    emuType == 0 ? "" : EmuSystemId.values()[emuType - 1].name(),
                    searchKey,
                    pageIndex,
                    20,
                    new ResponseCallback<List<GameInfo>>() {
                        @Override
                        public void onSuccess(List<GameInfo> response) {
                            if (generation != requestGeneration) {
                                return;
                            }
                            PLogger.info(TAG, "loaded data success.");
                            for (GameInfo i : response) {
                                data.add(i);
                                // Each item is reported at its own index right after it is added.
                                // With 3 items already present and 2 received, onItemInserted is
                                // called with 3 and then 4.
                                dataChangeObserver.onItemInserted(data.size() - 1);
                            }
                            // A full page means more may exist, and the page is advanced only
                            // then. Page 1 returning 20 items moves pageIndex to 2 with
                            // onLoadComplete(true). Page 2 returning 7 leaves it at 2 and reports
                            // false.
                            if (response.size() >= 20) {
                                ++pageIndex;
                                loadStatusCallback.onLoadComplete(true);
                            } else {
                                loadStatusCallback.onLoadComplete(false);
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            if (generation != requestGeneration) {
                                return;
                            }
                            // pageIndex is left unchanged, so the next loadMore asks for the same
                            // page again.
                            loadStatusCallback.onLoadComplete(false);
                        }
                    });
        }

        /**
         * Nothing is registered with a handler, so there is nothing to release.
         */
        @Override
        public void destroy() {
        }

        @Override
        public void search() {
            // A new search starts again from page 1 with an empty list.
            clearSearch();
            loadMore();
        }

        @Override
        public void clearSearch() {
            // The page resets so the next load starts at page 1. The generation bump discards any
            // response still pending.
            pageIndex = 1;
            ++requestGeneration;
            // The size is captured before clearing so the observer learns how many rows went. An
            // empty list reports a removal of 0 items at position 0.
            int size = data.size();
            data.clear();
            dataChangeObserver.onItemRangeRemoved(0, size);
        }

        @Override
        public void filterEmuType() {
            // search clears once more itself, so the generation advances by two and a second
            // removal of 0 items is reported before page 1 loads.
            clearSearch();
            search();
        }
    }
}
