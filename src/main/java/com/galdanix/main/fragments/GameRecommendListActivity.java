/*
 * Shows a paged list of games for one recommendation type, opened through start with a title and a
 * tag passed as intent extras. onInitView finds the views, and onInitData then reads the extras,
 * builds the adapter and loads the first page, so the views must already be set when onInitData
 * runs. onInitListener wires pull-to-refresh, load-more and the back button. Every load goes
 * through requestData, which shares currentPageIndex with its response callback and reports the
 * outcome to the refresh layout through finishRefresh.
 */
package com.galdanix.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class GameRecommendListActivity extends BaseActivity {

    private TextView tvTitle;
    private RecyclerView recyclerView;
    private SmartRefreshLayout mSmartRefreshLayout;
    private GameListAdapter<GameInfo> mGameListAdapter;

    /**
     * Number of the next page to request, starting at 1. It is reset to 1 on refresh and advanced
     * only after a non-empty page arrives.
     */
    private int currentPageIndex = 1;
    /**
     * A page shorter than this marks the end of the list: 13 items against 20 switches load-more
     * to "no more data".
     */
    private final int pageSize = 20;

    /**
     * Starts from whichever activity BaseApplication reports as current. recommendType must be a
     * decimal integer string, because requestData parses it with Integer.parseInt.
     */
    public static void start(String title, String recommendType) {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), GameRecommendListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("tag", recommendType);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    /**
     * Recommendation type read from the intent. It is parsed to an int on every request.
     */
    String tag = "";

    @Override
    public void onInitData() {

        String title = getIntent().getStringExtra("title") ;
         tag = getIntent().getStringExtra("tag") ;

        tvTitle.setText(title);
        mGameListAdapter = new GameListAdapter<>(tag);

        // 游戏列表
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mGameListAdapter);



        // 请求游戏列表数据
        requestData(false, null);
    }

    @Override
    public void onInitView(View root, @Nullable Bundle savedInstanceState) {

        tvTitle = (TextView) findViewById(R.id.tvTitle) ;
        mSmartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.mSmartRefreshLayout);
        recyclerView  = (RecyclerView) findViewById(R.id.mRecyclerView) ;


    }

    /**
     * Closes the refresh and load-more indicators. The refresh indicator is closed only for
     * refresh requests. noData switches load-more to its end state, and otherwise load-more
     * finishes with the success flag. A null layout makes this a no-op.
     */
    private void finishRefresh(boolean isRefresh, boolean success, boolean noData, RefreshLayout refreshLayout) {
        if(refreshLayout == null) return ;
        if(isRefresh){
            refreshLayout.finishRefresh(success);
        }

        if(noData){
            refreshLayout.finishLoadMoreWithNoMoreData();
        }else{
            refreshLayout.finishLoadMore(success);
        }
    }

    /**
     * Loads page currentPageIndex. A refresh first clears the no-more-data flag, empties the
     * adapter and restarts at page 1, so the reply replaces the list instead of appending to it.
     */
    private void requestData(boolean isRefresh, RefreshLayout refreshLayout) {
        if(isRefresh){
            if(refreshLayout != null){
                refreshLayout.resetNoMoreData();
            }
            mGameListAdapter.setNewData(null);
            currentPageIndex = 1;

        }

        // isRefresh is passed through to the API together with the page number, the page size and
        // the parsed tag.
        API.getInstance().loadPartitionGameInfos(currentPageIndex, pageSize,Integer.parseInt(tag), isRefresh, new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> list) {
                // An empty page means the end of the list. It still counts as success, so the
                // indicators close without an error.
                if(!list.isEmpty()){

                    if(isRefresh){
                        // Fills the list only after the refresh indicator is finished.
                        finishRefresh(true, true, list.size() < pageSize, refreshLayout);
                        mGameListAdapter.setNewData(list);
                    } else {
                        // Load-more appends the page and then closes the indicator.
                        mGameListAdapter.addData(list);
                        finishRefresh(false, true, list.size() < pageSize, refreshLayout);
                    }

                    // Advanced only on non-empty pages, so repeated load-more calls after the end
                    // keep asking for the same page.
                    currentPageIndex++;

                } else {
                    // 数据为空
                    finishRefresh(isRefresh, true, true, refreshLayout);
                }

            }

            @Override
            public void onError(String message) {
                // On failure the page index is unchanged, so the next load-more retries the same
                // page.
                finishRefresh(isRefresh, false, false, refreshLayout);
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    @Override
    public void onInitListener() {

        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The layout passed in by the library is handed on so finishRefresh can close this
                // gesture's indicator.
                requestData(true, refreshLayout);
            }
        });
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestData(false, refreshLayout);
            }
        });


        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_game_recommend_list;
    }
}
