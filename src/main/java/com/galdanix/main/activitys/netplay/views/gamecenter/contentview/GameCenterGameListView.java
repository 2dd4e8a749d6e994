/*
 * Lists games from the server in a paged, two-row horizontal grid, filtered by search text,
 * emulator type, game type and game category. Every change of a filter or the search text calls
 * doSearch(true), which clears the list and starts again from page 1. Scrolling to the end loads
 * the next page. A sequence number drops answers from searches that have since been replaced.
 * Tapping a game pops this view from the controller and passes the game to the callback given at
 * construction.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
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
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterFilterView;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.PLogger;

import java.text.MessageFormat;
import java.util.List;

public class GameCenterGameListView extends BaseContentView {
    private static final String TAG = "GameCenterGameListView";
    /**
     * Compared with new input so that repeating the same search does not reload.
     */
    private String _searchKey = "";
    /**
     * 0 means no emulator filter; any other value n selects EmuSystemId.values()[n - 1].
     */
    private int _emuType = 0;
    private int _gameCategory;
    private int _gameType;
    private final int _pageSize = 20;
    /**
     * One-based page number, reset to 1 on each refresh.
     */
    private int _pageIndex = 1;
    /**
     * Increased on every refresh; each request keeps the value current when it started, so answers
     * from older searches are ignored.
     */
    private int _searchSeq = 0;

    private final CommonCallback<GameInfo> _callback;

    private Adapter gameListAdapter;
    private GameCenterFilterView mFilterView;

    public GameCenterGameListView(Context context, int gameCategory, int gameType, CommonCallback<GameInfo> callback) {
        super(context);
        _gameCategory = gameCategory;
        _gameType = gameType;
        _callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_gamelist_view;
    }

    @Override
    protected void onInitView() {
        gameListAdapter = new Adapter();
        RecyclerView recyclerView = findViewById(R.id.rvSearchResult);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
        gameListAdapter.bindToRecyclerView(recyclerView);
        // Advances the page before loading; a failed load steps it back in doSearch.
        gameListAdapter.setOnLoadMoreListener(() -> {
            _pageIndex++;
            doSearch(false);
        }, recyclerView);
    }

    @Override
    protected void onInitData() {
        doSearch(true);
    }

    @Override
    public void setupTitleBarBtnItem(ViewGroup contentView) {
        View searchBar = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_game_search_bar, contentView, false);
        EditText edSearch = searchBar.findViewById(R.id.edSearch);
        edSearch.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                String str = edSearch.getText().toString();
                // Returning false leaves the editor action to the default handling.
                if(str.equals(_searchKey)) return false; // 和上次一样什么都不做
                _searchKey = str;
                doSearch(true);
            }
            return false;
        });
        contentView.addView(searchBar);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, contentView, false);
        ImageView img = v.findViewById(R.id.ivIcon);
        img.setImageResource(R.mipmap.icon_filter);
        v.setOnClickListener(v1 -> {
            // The filter view is created once, with the filter values current at the first tap,
            // and is reused on later taps.
            if(mFilterView == null) {
                mFilterView = new GameCenterFilterView(getContext(), _emuType, _gameType, _gameCategory,
                        (gameType, gameCategory) -> {
                            // Skips a reload when neither value changed.
                            if(_gameType == gameType && _gameCategory == gameCategory) return;
                            _gameType = gameType;
                            _gameCategory = gameCategory;
                            doSearch(true);
                        },
                        emuType -> {
                            if(emuType == _emuType) return;
                            _emuType = emuType;
                            doSearch(true);
                        });
            }
            mGameCenterViewController.showRightContentView(mFilterView);
        });
        contentView.addView(v);
    }

    @Override
    public String getTitle() {
        return "选择游戏";
    }

    @Override
    public void onDestroy() {}

    /**
     * With refresh false it appends the page in _pageIndex to the list without clearing it.
     * Example: page 1 returns 20 items, which is at least _pageSize, so load more stays on; a page
     * of 7 turns it off.
     */
    private void doSearch(boolean refresh) {
        if(refresh) {
            _searchSeq++;
            _pageIndex = 1;
            gameListAdapter.setNewData(null);
        }
        // Captured so the callbacks can tell whether a newer refresh has started since this
        // request was sent.
        final int seq = _searchSeq;
        API.getInstance().netPlayGameFilter(_gameCategory, _gameType,
                _emuType == 0 ? "" : EmuSystemId.values()[_emuType - 1].name(),
                _searchKey, _pageIndex, _pageSize, new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> response) {
                if(seq != _searchSeq) return;
                PLogger.info(TAG, "loaded data success.");
                gameListAdapter.addData(response);
                gameListAdapter.loadMoreComplete();
                gameListAdapter.setEnableLoadMore(response.size() >= _pageSize);
            }

            @Override
            public void onError(String error) {
                if(seq != _searchSeq) return;
                PLogger.info(TAG, "loaded data failed: " + error);
                // A failed first page only shows a toast. A failed later page restores the page
                // index so that the same page is requested again, and marks the load-more footer
                // as failed.
                if(refresh) {
                    ToastUtils.showShortToast(getContext(), error);
                } else {
                    _pageIndex--;
                    gameListAdapter.loadMoreFail();
                }
            }
        });
    }

    /**
     * Binds one game cell: its icon from the COS URL, its name, and a line combining player count,
     * language and the emulator's custom name.
     */
    private class Adapter extends BaseQuickAdapter<GameInfo, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_game_center_game_choose, null);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, GameInfo gameListItem) {
            ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
            TextView tvName = baseViewHolder.getView(R.id.tvName);

            GlideImageUtils.loadImageFromInternet(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon);

            tvName.setText(gameListItem.getGamename());
            TextView tvType = baseViewHolder.getView(R.id.tvType);
            tvType.setText(MessageFormat.format("{0}丨{1}丨{2}",
                    gameListItem.getMaxPlayerCount() + "人",
                    gameListItem.getLanguage(),
                    EmuSystemId.valueOf(gameListItem.getEmulatorshortname()).getCustomName()));

            baseViewHolder.getView(R.id.slContent).setOnClickListener(v -> {
                // return to parent, call back with data.
                mGameCenterViewController.popContentView();
                // The view is popped even when there is no callback to receive the game.
                if(_callback == null) return;
                _callback.onCall(gameListItem);
            });
        }
    }
}
