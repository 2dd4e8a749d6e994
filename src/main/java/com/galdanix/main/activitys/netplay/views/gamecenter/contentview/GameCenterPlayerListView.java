/*
 * Shows a paged, searchable player list with an invite action on each row, backed by two list
 * handlers obtained as binder interfaces from the IGameCenterHandler. The constructor builds the
 * normal list, copies in the handler's current data, and registers data-change and load-status
 * callbacks keyed by this view's hash code; onDestroy removes them. Non-empty text swaps the
 * RecyclerView to a second adapter backed by a lazily created search handler, and empty text swaps
 * back. A query is only sent when the keyboard search action fires or the search list asks for
 * more.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.IContentView;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterPlayerListAdapter;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.netplay.gamecenter.GameCenterPlayerListHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterPlayerSearchListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterPlayerListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterPlayerSearchListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.LoadStatusCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.PlayerListDataChangeCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * All wiring happens in the constructor; there is no separate init step.
 */
public class GameCenterPlayerListView extends FrameLayout implements IContentView {
    private static final String TAG = GameCenterPlayerListView.class.getSimpleName();

    /**
     * Supplies both list handlers; getOrCreate is keyed by the handler class name.
     */
    private final IGameCenterHandler gameCenterHandler;
    /**
     * May be null. When it is null, the title stays visible and both adapters are built with
     * inRoom false. Invitations are sent through it.
     */
    private final IGameCenterRoomHandler gameCenterRoomHandler;
    private IGameCenterPlayerListHandler gameCenterPlayerListHandler;
    /**
     * Stays null until search mode is first entered, then is reused; onDestroy unregisters from it
     * only if it exists.
     */
    private IGameCenterPlayerSearchListHandler gameCenterPlayerSearchListHandler;
    private GameCenterPlayerListAdapter gameCenterPlayerListAdapter;
    /**
     * Same adapter type as the normal list, attached to rvPlayerList only while isSearchMode is
     * true.
     */
    private GameCenterPlayerListAdapter gameCenterPlayerSearchListAdapter;

    /**
     * Final lists refilled in place, so the instances handed to the adapters and to the change
     * callbacks stay the same. Null entries from the handlers are dropped while filling them.
     */
    private final List<NPPlayer> playerList = new ArrayList<>();
    private final List<NPPlayer> playerSearchList = new ArrayList<>();
    private EditText edSearch;
    private View iconClose;
    private RecyclerView rvPlayerList;
    /**
     * True while the search adapter is attached; afterTextChanged acts only when the text's
     * emptiness disagrees with this flag.
     */
    private boolean isSearchMode = false;

    public GameCenterPlayerListView(@NonNull Context context,
                                    @Nullable IGameCenterRoomHandler gameCenterRoomHandler,
                                    IGameCenterHandler gameCenterHandler) {
        super(context);
        this.gameCenterHandler = gameCenterHandler;
        this.gameCenterRoomHandler = gameCenterRoomHandler;

        // Passed to both adapters and decides whether the title is hidden.
        final boolean inRoom = gameCenterRoomHandler != null;
        try {
            // Calls on these binder interfaces can throw, so the whole setup sits in one try. A
            // failure at any step is logged and the remaining steps are left undone.
            gameCenterPlayerListHandler = IGameCenterPlayerListHandler.Stub.asInterface(
                    gameCenterHandler.getOrCreate(GameCenterPlayerListHandler.class.getName()));
            gameCenterPlayerListAdapter = new GameCenterPlayerListAdapter(inRoom) {
                @Override
                public void onClickInvite(NPPlayer npPlayer) {
                    invitePlayer(npPlayer);
                }
            };
            gameCenterPlayerSearchListAdapter = new GameCenterPlayerListAdapter(inRoom) {
                @Override
                public void onClickInvite(NPPlayer npPlayer) {
                    invitePlayer(npPlayer);
                }
            };

            // The layout must be inflated before any of the findViewById calls below.
            LayoutInflater.from(context).inflate(R.layout.gamecenter_playerlist_view, this, true);

            edSearch = findViewById(R.id.edSearch);
            iconClose = findViewById(R.id.iconClose);
            // Emptying the field fires afterTextChanged, which hides this icon and leaves search
            // mode.
            iconClose.setOnClickListener(v -> {
                edSearch.setText("");
            });
            edSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (TextUtils.isEmpty(s)) {
                            iconClose.setVisibility(GONE);
                            if (isSearchMode) {
                                isSearchMode = false;
                                // Stops search updates before the normal adapter is reattached.
                                gameCenterPlayerSearchListHandler.unsubscribe();
                                rvPlayerList.setAdapter(gameCenterPlayerListAdapter);
                                // The normal list is rebuilt from the handler's current data and
                                // then fully refreshed, because rows are not tracked individually
                                // here.
                                playerList.clear();
                                List<NPPlayer> allData = gameCenterPlayerListHandler.getData();
                                if (allData != null) {
                                    // 过滤空值
                                    for (NPPlayer player : allData) {
                                        if (player != null) {
                                            playerList.add(player);
                                        } else {
                                            PLogger.warn(TAG,
                                                    "Filtered null NPPlayer from getData() in search mode exit");
                                        }
                                    }
                                }
                                gameCenterPlayerListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            iconClose.setVisibility(VISIBLE);
                            if (!isSearchMode) {
                                isSearchMode = true;
                                // Creates and registers the search handler the first time only; if
                                // it throws, the catch below logs the error and the adapter is not
                                // swapped.
                                initGameCenterPlayerSearchListHandler();
                                rvPlayerList.setAdapter(gameCenterPlayerSearchListAdapter);
                                // Shows whatever the search handler already holds. No query is
                                // sent until the search action or load-more fires.
                                playerSearchList.clear();
                                List<NPPlayer> searchData =
                                        gameCenterPlayerSearchListHandler.getData();
                                if (searchData != null) {
                                    // 过滤空值
                                    for (NPPlayer player : searchData) {
                                        if (player != null) {
                                            playerSearchList.add(player);
                                        } else {
                                            PLogger.warn(TAG,
                                                    "Filtered null NPPlayer from search getData()");
                                        }
                                    }
                                }
                                gameCenterPlayerSearchListAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        PLogger.error(TAG, e);
                    }
                }
            });
            // Consumes only IME_ACTION_SEARCH. Other actions, and a search attempt that throws,
            // return false so default handling continues.
            edSearch.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        InputMethodManager imm =
                                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
                        }
                        // The text is trimmed, so "  bob " sends "bob". The same name is used both
                        // for the page request and for the subscription.
                        String searchName = edSearch.getText().toString().trim();
                        gameCenterPlayerSearchListHandler.searchPlayer(searchName);
                        gameCenterPlayerSearchListHandler.subscribe(searchName);
                        return true;
                    } catch (Exception e) {
                        PLogger.error(TAG, e);
                    }
                }
                return false;
            });

            TextView tvTitle = findViewById(R.id.tvTitle);
            // The title is hidden whenever a room handler was supplied.
            if (gameCenterRoomHandler != null) {
                tvTitle.setVisibility(GONE);
            }
            rvPlayerList = findViewById(R.id.rvPlayerList);
            rvPlayerList.setLayoutManager(new LinearLayoutManager(context));

            View emptyView;

            // The search list's empty view reads "no matching players found".
            View emptyView1 =
                    LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
            ((TextView) emptyView1.findViewById(R.id.tvEmpty)).setText("没有找到匹配的玩家～");
            gameCenterPlayerSearchListAdapter.setEmptyView(emptyView1);
            gameCenterPlayerSearchListAdapter.setNewData(playerSearchList);
            // Loading more search results resends the current trimmed query; paging is left to the
            // handler.
            gameCenterPlayerSearchListAdapter.setOnLoadMoreListener(() -> {
                try {
                    gameCenterPlayerSearchListHandler.searchPlayer(edSearch.getText()
                            .toString()
                            .trim());
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
            }, rvPlayerList);

            emptyView =
                    LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
            ((TextView) emptyView.findViewById(R.id.tvEmpty)).setText("");
            // Only the normal adapter is bound here. The search adapter reaches rvPlayerList
            // through setAdapter when search mode starts.
            gameCenterPlayerListAdapter.bindToRecyclerView(rvPlayerList);
            gameCenterPlayerListAdapter.setEmptyView(emptyView);
            gameCenterPlayerListAdapter.setOnLoadMoreListener(() -> {
                try {
                    // Asks the handler for the next page; rows arrive through the data-change
                    // callback registered below.
                    gameCenterPlayerListHandler.loadPlayerList();
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
            }, rvPlayerList);

            // 安全添加玩家数据，过滤null值
            playerList.clear();
            List<NPPlayer> allData = gameCenterPlayerListHandler.getData();
            if (allData != null) {
                for (NPPlayer player : allData) {
                    if (player != null) {
                        playerList.add(player);
                    } else {
                        PLogger.warn(TAG, "Filtered null NPPlayer from getData()");
                    }
                }
            }
            gameCenterPlayerListAdapter.setNewData(playerList);
            // Load-more starts enabled only if the handler reports more data.
            gameCenterPlayerListAdapter.setEnableLoadMore(gameCenterPlayerListHandler.hasMoreData());
            // Registered under the process id and this view's hashCode; onDestroy unregisters
            // using the hashCode alone.
            gameCenterPlayerListHandler.registerDataChangeObserver(Process.myPid(), hashCode(),
                    new PlayerListDataChangeCallbackImpl(playerList) {
                        @Override
                        public void onItemChanged(int index) {
                            gameCenterPlayerListAdapter.notifyItemChanged(index);
                        }

                        @Override
                        public void onItemInserted(int index) {
                            // A size of 1 means the list was empty before this insert, so its
                            // empty view was showing. A full refresh replaces that view instead of
                            // inserting a single row next to it.
                            if (gameCenterPlayerListAdapter.getData().size() == 1) {
                                gameCenterPlayerListAdapter.notifyDataSetChanged();
                            } else {
                                gameCenterPlayerListAdapter.notifyItemInserted(index);
                            }
                        }

                        @Override
                        public void onItemRemoved(int index) {
                            gameCenterPlayerListAdapter.notifyItemRemoved(index);
                        }

                        @Override
                        public void onItemRangeRemoved(int start, int count) {
                            gameCenterPlayerListAdapter.notifyItemRangeRemoved(start, count);
                        }
                    });
            gameCenterPlayerListHandler.registerLoadStatusCallback(Process.myPid(), hashCode(),
                    new LoadStatusCallbackImpl() {

                        @Override
                        public void onLoadBegin() {
                            // A load in progress re-enables load-more even if an earlier load
                            // turned it off.
                            gameCenterPlayerListAdapter.setEnableLoadMore(true);
                        }

                        @Override
                        public void onLoadComplete(boolean hasMoreData) {
                            // Ends the loading indicator, then keeps load-more enabled only when
                            // the handler reports further pages.
                            gameCenterPlayerListAdapter.loadMoreComplete();
                            gameCenterPlayerListAdapter.setEnableLoadMore(hasMoreData);
                        }
                    });
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Sends the invite by player id. Success shows the toast 已发送邀请!, and failure shows the
     * handler's errorInfo.
     */
    private void invitePlayer(NPPlayer npPlayer) {
        try {
            gameCenterRoomHandler.invitePlayer(npPlayer.getPlayerId(),
                    new OperationResultCallbackImpl() {
                        @Override
                        public void onSuccess() {
                            ToastUtils.showShortToast(getContext(), "已发送邀请!");
                        }

                        @Override
                        public void onError(int errorCode, String errorInfo) {
                            ToastUtils.showShortToast(getContext(), errorInfo);
                        }
                    });
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * The null check makes repeat calls do nothing. Exceptions propagate to the caller's catch,
     * which leaves isSearchMode already set to true.
     */
    private void initGameCenterPlayerSearchListHandler() throws Exception {
        if (gameCenterPlayerSearchListHandler == null) {
            gameCenterPlayerSearchListHandler =
                    IGameCenterPlayerSearchListHandler.Stub.asInterface(gameCenterHandler.getOrCreate(
                            GameCenterPlayerSearchListHandler.class.getName()));
            gameCenterPlayerSearchListHandler.registerDataChangeObserver(Process.myPid(),
                    hashCode(), new PlayerListDataChangeCallbackImpl(playerSearchList) {
                        @Override
                        public void onItemChanged(int index) {
                            gameCenterPlayerSearchListAdapter.notifyItemChanged(index);
                        }

                        @Override
                        public void onItemInserted(int index) {
                            // Same empty-to-one case as in the normal list: a full refresh
                            // replaces the empty view.
                            if (gameCenterPlayerSearchListAdapter.getData().size() == 1) {
                                gameCenterPlayerSearchListAdapter.notifyDataSetChanged();
                            } else {
                                gameCenterPlayerSearchListAdapter.notifyItemInserted(index);
                            }
                        }

                        @Override
                        public void onItemRemoved(int index) {
                            gameCenterPlayerSearchListAdapter.notifyItemRemoved(index);
                        }

                        @Override
                        public void onItemRangeRemoved(int start, int count) {
                            gameCenterPlayerSearchListAdapter.notifyItemRangeRemoved(start, count);
                        }
                    });

            gameCenterPlayerSearchListHandler.registerLoadStatusCallback(Process.myPid(),
                    hashCode(), new LoadStatusCallbackImpl() {

                        @Override
                        public void onLoadBegin() {
                            gameCenterPlayerSearchListAdapter.setEnableLoadMore(true);
                        }

                        @Override
                        public void onLoadComplete(boolean hasMoreData) {
                            // Same load-status handling as the normal list, applied to the search
                            // adapter.
                            gameCenterPlayerSearchListAdapter.loadMoreComplete();
                            gameCenterPlayerSearchListAdapter.setEnableLoadMore(hasMoreData);
                        }
                    });
        }
    }

    /**
     * Removes every callback registered under this view's hashCode; the search handler is touched
     * only if it was created. Exceptions are logged.
     */
    public void onDestroy() {
        try {
            gameCenterPlayerListHandler.unregisterDataChangeObserver(hashCode());
            gameCenterPlayerListHandler.unregisterLoadStatusCallback(hashCode());
            if (gameCenterPlayerSearchListHandler != null) {
                gameCenterPlayerSearchListHandler.unregisterDataChangeObserver(hashCode());
                gameCenterPlayerSearchListHandler.unregisterLoadStatusCallback(hashCode());
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
