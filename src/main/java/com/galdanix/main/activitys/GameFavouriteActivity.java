/*
 * Shows the user's favourite games as a paged list with pull-to-refresh and load-more. It requests
 * 12 items per page from API.userCollections. A refresh clears the list and restarts at page 1,
 * while load-more appends the next page. finishRefresh translates each outcome into the refresh
 * layout's finish calls. An EventGameFavouriteChange event triggers a full reload from page 1.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameFavouriteActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private GameListAdapter<GameInfo> mGameListAdapter;
    private SmartRefreshLayout mSmartRefreshLayout;
    /**
     * The next page to request. It is reset to 1 on refresh and advanced only after a non-empty
     * page arrives, so an empty or failed response retries the same page next time.
     */
    private int currentPageIndex = 1;

    public static void start() {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), GameFavouriteActivity.class);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_favourite;
    }

    @Override
    public void onInitData() {
        // Passes a null layout because no pull gesture started this load, so finishRefresh has no
        // spinner to stop.
        requestData(true, null);
    }

    private void requestData(boolean refresh, RefreshLayout refreshLayout) {
        if (refresh) {
            // Clears the list before the request, so the adapter shows its empty view until the
            // first page arrives.
            mGameListAdapter.setNewData(null);
            if (mSmartRefreshLayout != null) {
                mSmartRefreshLayout.resetNoMoreData();
            }
            currentPageIndex = 1;
        }
        API.getInstance().userCollections(currentPageIndex, 12, new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> gameInfos) {
                if (gameInfos != null && !gameInfos.isEmpty()) {
                    if (refresh) {
                        // A page shorter than 12 means the server has no more items. For example,
                        // 7 results marks no more data, while exactly 12 keeps load-more enabled.
                        finishRefresh(true, true, gameInfos.size() < 12, refreshLayout);
                        mGameListAdapter.setNewData(gameInfos);
                    } else {
                        mGameListAdapter.addData(gameInfos);
                        finishRefresh(false, true, gameInfos.size() < 12, refreshLayout);
                    }
                    currentPageIndex++;
                } else {
                    finishRefresh(refresh, false, false, refreshLayout);
                }
            }

            @Override
            public void onError(String error) {
                finishRefresh(refresh, false, false, refreshLayout);
                ToastUtils.showShortToast(mContext, error);
            }
        });
    }

    private void finishRefresh(boolean refresh, boolean success, boolean noMoreData, RefreshLayout refreshLayout) {
        // Loads started from onInitData or the event pass no layout, so there is nothing to
        // finish.
        if (refreshLayout == null) {
            return;
        }
        if (refresh) {
            // Only a refresh stops the pull-down header, but the footer is always finished too, so
            // a refresh that returns a short page also disables further load-more.
            refreshLayout.finishRefresh(success);
        }
        if (noMoreData) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            refreshLayout.finishLoadMore(success);
        }
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        mSmartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.mSmartRefreshLayout);
        mRecyclerView = root.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mGameListAdapter = new GameListAdapter<GameInfo>("game_favourite");
        mGameListAdapter.bindToRecyclerView(mRecyclerView);
        // Set after binding, and shown whenever the adapter holds no data, including during the
        // cleared state at the start of a refresh.
        mGameListAdapter.setEmptyView(R.layout.view_list_empty);
    }

    @Subscribe
    public void onEvent(Events.EventGameFavouriteChange event) {
        // Any change to favourites elsewhere reloads from page 1 instead of patching the current
        // list.
        onInitData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                requestData(true, refreshLayout);
            }
        });
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                requestData(false, refreshLayout);
            }
        });
    }
}
