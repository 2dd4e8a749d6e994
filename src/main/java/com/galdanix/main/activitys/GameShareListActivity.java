/*
 * Lists shared games page by page, with pull-to-refresh and load-more. Tapping an item fetches its
 * details and opens them in GameUploadDialog, and a successful save there reloads the list from
 * page 1. requestData and finishRefresh share currentPageIndex. The refresh layout is passed in
 * per call, and it is null for the initial load and for the reload after a save.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GameShareListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.GameUploadDialog;
import com.galdanix.main.entitys.GameShareItem;
import com.galdanix.main.entitys.GameUploadBean;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

public class GameShareListActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mSmartRefreshLayout;
    private GameShareListAdapter mGameShareListAdapter;
    private int currentPageIndex = 1;
    /**
     * A full page is 20 items, but the end of the list is judged against pageSize - 4.
     */
    private static final int pageSize = 20;

    public static void start(){
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, GameShareListActivity.class));
    }

    @Override
    public void onInitData() {

        // Built here rather than in onInitView because the click handler needs showLoading and the
        // dialog. The fetched details go to the dialog under the "data" key.
        mGameShareListAdapter = new GameShareListAdapter() {
            @Override
            public void onGameItemClick(GameShareItem gameItem) {
                showLoading();
                API.getInstance().loadShareGameInfo(gameItem.getDataId(), new ResponseCallback<GameUploadBean>() {
                    @Override
                    public void onSuccess(GameUploadBean gameUploadBean) {
                        hideLoading();

                        GameUploadDialog dialog = new GameUploadDialog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data",gameUploadBean);
                        dialog.setArguments(bundle);
                        dialog.setILocalGameAddDialog(new GameUploadDialog.IGameUploadDialog() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onSuccess() {
                                // No layout is passed, so finishRefresh does nothing and the list
                                // reloads without touching the pull-to-refresh state.
                                requestData(true,null);
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "GameUploadDialog");
                    }

                    @Override
                    public void onError(String message) {
                        hideLoading();
                        ToastUtils.showShortToast(getContext(), message);
                    }
                });
            }
        };

        // Uses mRecyclerView set in onInitView, so onInitView must have run first.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mGameShareListAdapter.bindToRecyclerView(mRecyclerView);
        mGameShareListAdapter.setEmptyView(R.layout.view_list_empty);

        // The initial load passes a null layout, so there is no spinner to finish.
        requestData(true, null);

    }

    private void requestData(boolean refresh, RefreshLayout refreshLayout){
        // A refresh starts again at page 1 and clears the rows. mSmartRefreshLayout may be null if
        // onInitView has not run.
        if (refresh){
            currentPageIndex = 1;
            mGameShareListAdapter.setNewData(null);
            if (mSmartRefreshLayout != null)
                mSmartRefreshLayout.resetNoMoreData();
        }

        API.getInstance().loadGameShareList(currentPageIndex,
                pageSize, new ResponseCallback<List<GameShareItem>>() {
                    @Override
                    public void onSuccess(List<GameShareItem> gameList) {


                        // An empty page reports no more data and leaves currentPageIndex
                        // unchanged.
                        if (gameList.isEmpty()) {
                            finishRefresh(refresh, true, true,
                                    refreshLayout);
                            return;
                        }

                        if (refresh){
                            // The end test uses 16, not 20. A page of 18 items leaves load-more
                            // on, while a page of 15 switches it to no-more-data.
                            finishRefresh(refresh, true, gameList.size() < (pageSize - 4),
                                    refreshLayout);
                            mGameShareListAdapter.setNewData(gameList);
                        }else {
                            mGameShareListAdapter.addData(gameList);
                            finishRefresh(refresh, true, gameList.size() < (pageSize - 4),
                                    refreshLayout);
                        }
                        // Advances only after a non-empty success, so a failed load-more retries
                        // the same page.
                        currentPageIndex += 1;

                    }

                    @Override
                    public void onError(String message) {
                        finishRefresh(refresh, false, false, refreshLayout);
                        ToastUtils.showShortToast(getContext(), message);
                    }
                });

    }

    /**
     * Returns at once for a null layout, and, unlike the list screen, there is no loading overlay
     * to hide here.
     */
    private void finishRefresh(boolean refresh, boolean status, boolean nodata, RefreshLayout refreshLayout){

        if (refreshLayout == null){
            return;
        }

        if (refresh) refreshLayout.finishRefresh(status);

        if (nodata) refreshLayout.finishLoadMoreWithNoMoreData();
        else refreshLayout.finishLoadMore(status);

    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        mSmartRefreshLayout = findViewById(R.id.mSmartRefreshLayout);
        mRecyclerView = findViewById(R.id.mRecyclerView);
    }

    @Override
    public void onInitListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestData(true, refreshLayout);
            }
        });
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestData(false, refreshLayout);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_share_list;
    }
}
