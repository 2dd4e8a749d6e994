/*
 * Shows the rooms of the game center in a two-row grid that scrolls sideways, fed by a room list
 * handler taken from the shared GameCenterHandler. The view copies the handler's current rooms
 * into its own list. It then registers callbacks, keyed by process id and hashCode, through which
 * the handler drives item notifications, paging state and invite prompts. Room and player list
 * subscriptions are renewed on init, on resume and when a game is picked in search. When gameId is
 * zero, creating a room first goes through a game picker. onDestroy unregisters from EventBus,
 * closes side panels and destroys both handlers.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterFilterView;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterRoomListAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.RoomListHelper;
import com.galdanix.main.dialogs.EditTextDialog;
import com.galdanix.main.dialogs.GameCenterRoomCreateDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.RoomCreateInfo;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterPlayerListHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.LoadStatusCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomInviteCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomListDataChangeCallbackImpl;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.CommonUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.views.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 游戏房间列表
 */
public class GameCenterRoomListView extends BaseContentView {

    private static final String TAG = "GameCenterRoomListView";

    /**
     * Shared handler that hands out the room and player list handlers and destroys them by class
     * in onDestroy.
     */
    private final GameCenterHandler gameCenterHandler;
    private final GameCenterRoomListHandler gameCenterRoomListHandler;
    private final GameCenterPlayerListHandler gameCenterPlayerListHandler;

    private GameCenterRoomListAdapter gameCenterRoomListAdapter;
    /**
     * The same list instance is given to the adapter in onInitData and to the data-change
     * callback, so both work on one list of rooms.
     */
    private final List<NPRoom> roomList = new ArrayList<>();
    private FloatingActionMenu floatingActionMenu;
    private GameCenterFilterView mFilterView;

    private GameCenterPlayerListView gameCenterPlayerListView;

    /**
     * Subscription keys; gameId 0 means no single game is fixed, which makes room creation open a
     * game picker and adds a filter button to the title bar.
     */
    private int gameType = 0;
    /**
     * Emulator filter, starting at 0 and changed only by the filter panel's listener.
     */
    private int emuType = 0;
    private int gameCategoryType = 0;
    private String mTitle = "";
    private String mSubTitle = "";
    private int gameId = 0;

    /**
     * emuType is not a parameter and keeps its default. Both list handlers are fetched eagerly
     * here, so they exist before onInitData touches them.
     */
    public GameCenterRoomListView(Context context, int gameType, int gameCategoryType, int gameId, String mTitle, String mSubTitle, GameCenterHandler gameCenterHandler) {
        super(context);
        this.gameCenterHandler = gameCenterHandler;
        this.gameCenterRoomListHandler = (GameCenterRoomListHandler) gameCenterHandler.getOrCreate(GameCenterRoomListHandler.class);
        this.gameCenterPlayerListHandler = (GameCenterPlayerListHandler) gameCenterHandler.getOrCreate(GameCenterPlayerListHandler.class);
        this.gameType = gameType;
        this.gameCategoryType = gameCategoryType;
        this.gameId = gameId;
        this.mTitle = mTitle;
        this.mSubTitle = mSubTitle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_roomlist_view;
    }

    @Override
    protected void onInitView() {
        // Paired with the unregister in onDestroy; needed for onEvent to receive
        // EventEnterGameRoom.
        EventBus.getDefault().register(this);

        RecyclerView rvRoomList = findViewById(R.id.rvRoomList);
        // A span count of 2 with horizontal orientation gives two rows that scroll left and right.
        rvRoomList.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
        // Item clicks go through enterRoom, which handles password-protected rooms.
        this.gameCenterRoomListAdapter = new GameCenterRoomListAdapter() {
            @Override
            public void onItemClick(NPRoom data) {
                enterRoom(data);
            }
        };
        this.gameCenterRoomListAdapter.bindToRecyclerView(rvRoomList);
        View empty = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
        ((TextView) empty.findViewById(R.id.tvEmpty)).setText("点击创建房间，跟小伙伴一起愉快的玩耍吧～");
        this.gameCenterRoomListAdapter.setEmptyView(empty);
        // Load-more only asks the handler for another page; new rooms and the end of loading come
        // back through the callbacks registered in onInitData.
        this.gameCenterRoomListAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                gameCenterRoomListHandler.loadRoomList();
            }
        }, rvRoomList);

        this.floatingActionMenu = findViewById(R.id.mFloatingActionMenu);
        // When no game is fixed, the user must pick one from a pushed game list before the create
        // dialog opens; the picked game's data id is parsed to an int and used as the room's game
        // id.
        findViewById(R.id.menu_item_create).setOnClickListener(view -> {
            floatingActionMenu.close(false);
            if (gameId == 0) {
                GameCenterGameListView view2Show = new GameCenterGameListView(getContext(), this.gameCategoryType, this.gameType, new CommonCallback<GameInfo>() {
                    @Override
                    public void onCall(GameInfo gameInfo) {
                        showCreateRoomDialog(Integer.parseInt(gameInfo.getDataId()));
                    }
                });
                mGameCenterViewController.pushContentView(view2Show);
            } else {
                showCreateRoomDialog(this.gameId);
            }
        });
    }

    /**
     * Rooms with no stored password are joined at once with an empty password. Otherwise the typed
     * password is MD5-hashed and compared with the stored value, and on a match the hash, not the
     * typed text, is passed to joinRoom.
     */
    private void enterRoom(NPRoom data) {
        if (TextUtils.isEmpty(data.getPassword())) {
            RoomListHelper.joinRoom(getContext(), gameCenterHandler, String.valueOf(data.getGameId()), data.getRoomId(), "", mGameCenterViewController, false);
        } else {
            EditTextDialog editTextDialog = new EditTextDialog(getContext(), "输入密码", "请输入房间密码", content -> {
                // Empty input closes the prompt without a message or a join attempt.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                String md5pwd = CommonUtil.md5(content);
                if (!md5pwd.equals(data.getPassword())) {
                    ToastUtils.showShortToast(getContext(), "密码错误");
                    return;
                }
                RoomListHelper.joinRoom(getContext(), gameCenterHandler, String.valueOf(data.getGameId()), data.getRoomId(), md5pwd, mGameCenterViewController, false);
            });
            // Digits only, at most six characters.
            editTextDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextDialog.setMaxLength(6);
            editTextDialog.show();
        }
    }

    /**
     * The gameId parameter shadows the field, so a game chosen in the picker is used even while
     * the field stays 0.
     */
    private void showCreateRoomDialog(int gameId) {
        new GameCenterRoomCreateDialog(getContext(), new GameCenterRoomCreateDialog.IGameCenterRoomCreateListener() {
            @Override
            public void onCreate(RoomCreateInfo roomCreateInfo) {
                RoomListHelper.createRoom(getContext(), gameCenterHandler, gameId, mGameCenterViewController, roomCreateInfo);
            }
        }).show();
    }

    /**
     * Existing rooms are copied in and load-more is set from hasMoreData before any callback is
     * registered. Everything sits in one try block, so a failure logs and skips the remaining
     * registrations and the subscription.
     */
    @Override
    protected void onInitData() {
        try {
            roomList.addAll(gameCenterRoomListHandler.getData());
            gameCenterRoomListAdapter.setNewData(roomList);
            gameCenterRoomListAdapter.setEnableLoadMore(gameCenterRoomListHandler.hasMoreData());

            // All three registrations use the pair (process id, hashCode of this view) as their
            // key.
            gameCenterRoomListHandler.registerDataChangeObserver(android.os.Process.myPid(), hashCode(), new RoomListDataChangeCallbackImpl(roomList) {
                @Override
                public void onItemChanged(int position) {
                    gameCenterRoomListAdapter.notifyItemChanged(position);
                }

                @Override
                public void onItemInserted(int position) {
                    // A size of 1 means the list was empty before this insert, so the empty view
                    // was showing; a full refresh replaces it, where a single insert notification
                    // would not.
                    if (gameCenterRoomListAdapter.getData().size() == 1) {
                        gameCenterRoomListAdapter.notifyDataSetChanged();
                    } else {
                        gameCenterRoomListAdapter.notifyItemInserted(position);
                    }
                }

                @Override
                public void onItemRemoved(int position) {
                    gameCenterRoomListAdapter.notifyItemRemoved(position);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    gameCenterRoomListAdapter.notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
            // Loading turns load-more on while it runs; completion ends the load-more state and
            // keeps load-more on only if the handler reports more pages.
            gameCenterRoomListHandler.registerLoadStatusCallback(android.os.Process.myPid(), hashCode(), new LoadStatusCallbackImpl() {
                @Override
                public void onLoadBegin() {
                    gameCenterRoomListAdapter.setEnableLoadMore(true);
                }

                @Override
                public void onLoadComplete(boolean hasMoreData) {
                    gameCenterRoomListAdapter.loadMoreComplete();
                    gameCenterRoomListAdapter.setEnableLoadMore(hasMoreData);
                }
            });
            gameCenterRoomListHandler.registerRoomInviteCallback(android.os.Process.myPid(), hashCode(), new RoomInviteCallbackImpl() {
                @Override
                public void onRoomInvite(int roomId, String roomName, int userId, String username, int gameId) {
                    DialogUtils.showTipsDialog(getContext(), "提示", "玩家 " + username + " 邀请您加入房间 " + roomName + ",是否接受邀请?", null, () -> {
                        RoomListHelper.joinRoom(getContext(), gameCenterHandler, String.valueOf(gameId), roomId, "", mGameCenterViewController, true);
                    });
                }
            });
            updateSubscribe();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Only the player list follows the entered game; the room list subscription keeps the view's
     * own fields.
     */
    @Subscribe
    public void onEvent(Events.EventEnterGameRoom event) {
        try {
            gameCenterPlayerListHandler.subscribe(event.gameInfo.getGameTypeCode(), event.gameInfo.getGameCategoryCode(), Integer.parseInt(event.gameInfo.getDataId()));
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Subscriptions are renewed on every resume with the current fields, which search may have
     * changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSubscribe();
    }

    /**
     * Both calls share one try block, so if the room list subscribe throws, the player list is not
     * subscribed.
     */
    private void updateSubscribe() {
        try {
            gameCenterRoomListHandler.subscribe(this.gameType, this.gameCategoryType, this.gameId);
            gameCenterPlayerListHandler.subscribe(this.gameType, this.gameCategoryType, this.gameId);
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * parseInt runs before any field is assigned, so a non-numeric data id throws and leaves all
     * fields unchanged. On success the fields, title and subtitle are replaced, subscriptions are
     * renewed and the controller is asked to refresh the title bar, which reads getTitle and
     * getSubTitle.
     */
    private void updateSubscribeByGameInfo(GameInfo gameInfo) {
        int gameType = gameInfo.getGameTypeCode();
        int gameCategoryType = gameInfo.getGameCategoryCode();
        int gameId = Integer.parseInt(gameInfo.getDataId());
        this.gameType = gameType;
        this.gameCategoryType = gameCategoryType;
        this.gameId = gameId;
        this.mTitle = gameInfo.getGameTypeName();
        this.mSubTitle = gameInfo.getGamename();
        updateSubscribe();
        this.mGameCenterViewController.refreshTitleBar(GameCenterRoomListView.this);
    }

    @Override
    public void setupTitleBarBtnItem(ViewGroup parent) {
        View viewSearch = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, parent, false);
        ((ImageView) viewSearch.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.icon_game_center_search);
        // A new search view is built on each click from the current gameType and gameCategoryType;
        // picking a game re-targets this view, and picking a room goes through the password check
        // in enterRoom.
        viewSearch.setOnClickListener(view -> showView(new GameCenterSearchView(getContext(), gameType, gameCategoryType, GameCenterSearchView.SearchType.ROOM, gameCenterHandler) {
            @Override
            public void onGameSelected(GameInfo gameInfo) {
                updateSubscribeByGameInfo(gameInfo);
            }

            @Override
            public void onGameRoomSelected(NPRoom roomInfo) {
                enterRoom(roomInfo);
            }
        }));
        parent.addView(viewSearch);

        // Checked when the title bar buttons are built, so the filter button reflects gameId as it
        // stands at that moment.
        if (gameId == 0) {
            View viewFilter = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, parent, false);
            ((ImageView) viewFilter.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.icon_filter);
            viewFilter.setOnClickListener(view -> {
                // The filter panel is built once and reused, so it keeps the emuType, gameType and
                // gameCategoryType it was created with.
                if (mFilterView == null) {
                    mFilterView = new GameCenterFilterView(getContext(), emuType, gameType, gameCategoryType, null, new GameCenterFilterView.OnEmuTypeFilterChangedListener() {
                        @Override
                        public void onEmuTypeFilterChanged(int type) {
                            try {
                                // The handler is asked to filter only when the selected emulator
                                // type actually changes.
                                if (GameCenterRoomListView.this.emuType != type) {
                                    GameCenterRoomListView.this.emuType = type;
                                    gameCenterRoomListHandler.filter(GameCenterRoomListView.this.emuType);
                                }
                            } catch (Exception e) {
                                PLogger.error(TAG, e);
                            }
                        }
                    });
                }
                mGameCenterViewController.showRightContentView(mFilterView);
            });
            parent.addView(viewFilter);
        }

        View viewPlayer = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, parent, false);
        ((ImageView) viewPlayer.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.icon_game_center_player);
        viewPlayer.setOnClickListener(view -> {
            // Built lazily on first click and reused; onDestroy destroys it if it was created.
            if (gameCenterPlayerListView == null) {
                gameCenterPlayerListView = new GameCenterPlayerListView(getContext(), null, gameCenterHandler);
            }
            mGameCenterViewController.showRightContentView(gameCenterPlayerListView);
        });
        parent.addView(viewPlayer);
    }

    /**
     * Reflects the latest game chosen through search, not only the constructor argument.
     */
    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public String getSubTitle() {
        return this.mSubTitle;
    }

    /**
     * Order matters: the right panel is closed before its player list view is destroyed, and the
     * handlers are destroyed last. Everything shares one try block, so an exception stops the
     * later steps, including handler destruction.
     */
    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
            this.mGameCenterViewController.closeRightContentView();
            if (this.gameCenterPlayerListView != null) {
                this.gameCenterPlayerListView.onDestroy();
            }
            gameCenterHandler.destroyHandler(GameCenterRoomListHandler.class);
            gameCenterHandler.destroyHandler(GameCenterPlayerListHandler.class);
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }
}
