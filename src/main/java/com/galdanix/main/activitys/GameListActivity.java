/*
 * Shows a paged list of games for one emulator system, with tabs for sort order and a side drawer
 * for category and language filters. The list is fetched page by page from the API. The tabs, the
 * filter drawer and pull-to-refresh all share the same reset-and-reload path: go back to page 1,
 * bump requestGeneration, clear the rows, then call requestData. Each response is checked against
 * the generation captured when its request left, so pages from an earlier tab or filter are never
 * added to the list.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.GameListOrderByMenuLayout;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.List;

/**
 * 游戏列表页面
 */
public class GameListActivity extends BaseActivity  {

    RecyclerView mRecyclerView;
    SmartRefreshLayout mSmartRefreshLayout;
    View titleView, btnGameFilter;
    private GameListAdapter<GameInfo> mGameListAdapter;
    DrawerLayout mDrawerLayout;

    TextView tvTitle;

    private String mEmuType = "";
    /**
     * category and language are empty strings when no filter applies. partitionType holds the
     * value of the selected tab, which is 0 for the first tab.
     */
    private String category = "";
    private String language = "";
    private int partitionType = 0;

    /**
     * Page number for the next request. It starts at 1 and advances only after a successful page
     * that is not empty, so after an error or an empty page a load-more asks for the same page
     * again.
     */
    private int currentPageIndex = 1;
    private final int pageSize = 20;

    /**
     * Advanced on every reset, so responses to requests made before the reset are ignored.
     */
    private int requestGeneration = 0;

    TabLayout mTabLayout;
    GameListOrderByMenuLayout mGameListOrderByMenuLayout;

    /**
     * Starts this screen from whichever activity the application reports as current. The enum name
     * goes in the "type" extra and becomes mEmuType in onInitView; "name" becomes the title.
     */
    public static void start(EmuSystemId systemID, String name) {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), GameListActivity.class);
        intent.putExtra("type", systemID.name());
        intent.putExtra("name", name);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    @Override
    public void onInitData() {

        // The first page is requested on the load-more path, so no loading overlay is shown,
        // because showLoading is called only when refresh is true.
        requestData(false);

    }

    @Override
    protected void setUpStatusBar() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.transparent)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .titleBar(titleView)
                .init();
    }

    public static class KeyValue {
        public String key;
        public int value;
        public KeyValue(String Key, int value){
            this.key = Key;
            this.value = value;
        }
    }

    /**
     * Tab order and backend value differ. The tab at position 2 sends partitionType 1, and
     * position 4 sends 2. onTabSelected indexes this array by tab position, so its order must
     * match the order in which onInitView adds the tabs.
     */
    public static final KeyValue[] partitionTypeArray = {
            new KeyValue("综合", 0), new KeyValue("最新", 5),
            new KeyValue("热门", 1), new KeyValue("精选", 3),new KeyValue("最多下载", 2),
    };

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {

        mEmuType = getIntent().getStringExtra("type");

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("name"));

        titleView = findViewById(R.id.titleView);

        mTabLayout = findViewById(R.id.mTabLayout);

        mGameListOrderByMenuLayout = findViewById(R.id.mGameListOrderByMenuLayout);

        mRecyclerView = root.findViewById(R.id.mRecyclerView);

        mDrawerLayout = findViewById(R.id.mDrawerLayout);
        btnGameFilter  = findViewById(R.id.btnGameFilter);

        mSmartRefreshLayout = findViewById(R.id.mSmartRefreshLayout);
        mTabLayout = findViewById(R.id.mTabLayout);

        // Each tab shows its key as the label and carries its KeyValue as the tag.
        for (KeyValue value : partitionTypeArray){
            mTabLayout.addTab(mTabLayout.newTab().setTag(value).setText(value.key));
        }

        initAdapter();

    }

    @Override
    public void onInitListener() {

        mSmartRefreshLayout.setOnRefreshListener(refreshLayout -> requestData(true));
        mSmartRefreshLayout.setOnLoadMoreListener(refreshLayout -> requestData(false));

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());


        // A filter choice of "全部" is sent as an empty string, meaning no filter. The reset steps
        // match onTabSelected: page 1, a new generation so in-flight responses are dropped,
        // load-more re-enabled, rows cleared, then a fresh fetch.
        mGameListOrderByMenuLayout.setIGameListOrderByMenuLayout((type, language) -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)){
                mDrawerLayout.closeDrawer(Gravity.END);
            }
            GameListActivity.this.category = type.equals("全部") ?  "" : type;
            GameListActivity.this.language = language.equals("全部") ? "" : language;

            GameListActivity.this.currentPageIndex = 1;
            GameListActivity.this.requestGeneration++;
            mSmartRefreshLayout.resetNoMoreData();
            mGameListAdapter.setNewData(null);
            requestData(false);
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Runs each time the drawer closes, whether or not a filter was chosen.
                mGameListOrderByMenuLayout.resetStatus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        btnGameFilter.setOnClickListener(view -> mDrawerLayout.openDrawer(Gravity.END));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                partitionType = partitionTypeArray[tab.getPosition()].value;
                currentPageIndex = 1;
                requestGeneration++;
                mSmartRefreshLayout.resetNoMoreData();
                mGameListAdapter.setNewData(null);
                requestData(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        findViewById(R.id.btnGameSearch).setOnClickListener(view -> {
            GameSearchActivity.start(mContext);
        });

    }

    private void initAdapter(){

        mGameListAdapter = new GameListAdapter<>(mEmuType);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mGameListAdapter.bindToRecyclerView(mRecyclerView);

        mGameListAdapter.setEmptyView(R.layout.view_list_empty);

    }

    /**
     * Hides the loading overlay first, so it clears even when there is no refresh layout. A
     * refresh ends pull-to-refresh with the given status. nodata puts load-more into its
     * no-more-data state so further pulls stop; otherwise load-more simply ends with the status.
     */
    private void finishRefresh(boolean refresh, boolean status, boolean nodata, RefreshLayout refreshLayout){

        hideLoading();

        if (refreshLayout == null){
            return;
        }

        if (refresh) refreshLayout.finishRefresh(status);

        if (nodata) refreshLayout.finishLoadMoreWithNoMoreData();
        else refreshLayout.finishLoadMore(status);

    }

    private void requestData(boolean refresh){

        // A refresh resets paging and bumps the generation, so an older load-more that is still in
        // flight is discarded when it returns.
        if (refresh){
            currentPageIndex = 1;
            requestGeneration++;
            mGameListAdapter.setNewData(null);
            if (mSmartRefreshLayout != null)
                mSmartRefreshLayout.resetNoMoreData();
            showLoading();
        }

        // Captured per request. For example, a page-2 request leaves with generation 3, then the
        // user picks another tab and the generation becomes 4. When page 2 returns, 3 != 4, so it
        // only closes the spinners and adds no rows.
        final int generation = requestGeneration;

        API.getInstance().loadGameList(mEmuType.toLowerCase(),
                category, language, partitionType, currentPageIndex, pageSize, refresh,
                new ResponseCallback<List<GameInfo>>() {
                    @Override
                    public void onSuccess(List<GameInfo> response) {

                        if (generation != requestGeneration) {
                            finishRefresh(refresh, false, false, mSmartRefreshLayout);
                            return;
                        }

                        // An empty page ends loading as a success with no more data, and
                        // currentPageIndex stays unchanged.
                        if (response.isEmpty()) {
                            finishRefresh(refresh, true, true,
                                    mSmartRefreshLayout);
                            return;
                        }

                        // A page shorter than pageSize marks the end. A page of 20 items keeps
                        // load-more enabled, while a page of 13 disables it.
                        if (refresh) {
                            finishRefresh(true, true, response.size() < pageSize,
                                    mSmartRefreshLayout);
                            mGameListAdapter.setNewData(response);
                        } else {
                            mGameListAdapter.addData(response);
                            finishRefresh(false, true, response.size() < pageSize,
                                    mSmartRefreshLayout);
                        }
                        currentPageIndex += 1;

                    }

                    @Override
                    public void onError(String message) {
                        // Spinners are closed even for a stale request, but the toast appears only
                        // for the current generation.
                        finishRefresh(refresh, false, false,
                                mSmartRefreshLayout);
                        if (generation != requestGeneration) return;
                        ToastUtils.showShortToast(mContext, message);
                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gamelist;
    }
}
