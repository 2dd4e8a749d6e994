/*
 * Shows paged game search results filtered by three tab rows: emulator system, language and
 * category. Each tab selection and each doSearch call stores a filter or key in a field and
 * reloads from page 1 through requestData. requestData sends all four fields plus currentPageIndex
 * to the search API and reports the result to the SmartRefreshLayout. onInitView must run before
 * onInitListener and doSearch, since both use the tabs, adapter and refresh layout it creates.
 */
package com.galdanix.main.fragments;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.IBaseViewHolder;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 游戏搜索结果列表
 */
public class GameSearchResultView extends IBaseViewHolder {
    /**
     * A reply with fewer than 18 items is treated as the last page and ends load-more.
     */
    public static final int PAGE_SIZE = 18;


    //分区筛选
    private TabLayout mTabLayout;

    //搜索语言筛选
    private TabLayout mTabLayoutLang;
    //搜索分类选项筛选
    private TabLayout mTabLayoutCate;


    /**
     * Parallel to the system tabs by position: index 0 holds null for the "全部" tab, and each later
     * index holds the EmuSystemId shown at that tab.
     */
    private List<EmuSystemId> filterList;


    private RecyclerView mRecyclerView;
    private GameListAdapter<GameInfo> mGameListAdapter;

    private SmartRefreshLayout mSmartRefreshLayout;


    /**
     * Search key set by doSearch. The filter fields below hold an empty string when their "全部" tab
     * is chosen.
     */
    private String mSearchKey = "";
    private String mEmuType = "";
    private String mLanguage = "";
    private String mCategoryShortName = "";

    /**
     * Next page to request, reset to 1 on each refresh.
     */
    private int currentPageIndex = 1;

    public GameSearchResultView(BaseActivity context) {
        super(context);
    }

    /**
     * Same indicator handling as the result of a refresh or load-more: refresh closes only when
     * isRefresh is set, and noData moves load-more to its end state. A null layout does nothing.
     */
    private void finishRefresh(boolean isRefresh, boolean success, boolean noData, RefreshLayout refreshLayout) {
        if (refreshLayout == null) return;
        if (isRefresh) {
            refreshLayout.finishRefresh(success);
        }

        if (noData) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            refreshLayout.finishLoadMore(success);
        }
    }

    /**
     * Shorthand used by the tab and refresh listeners, which need no completion callback.
     */
    private void requestData(boolean isRefresh) {
        requestData(isRefresh, null);
    }

    /**
     * The optional callback is called with false after both success and error, so doSearch can
     * hide its loading indicator whichever way the request ends.
     */
    private void requestData(boolean isRefresh, CommonCallback<Boolean> callback) {

        if (isRefresh) {
            currentPageIndex = 1;
            if (mSmartRefreshLayout != null) {
                mSmartRefreshLayout.resetNoMoreData();
            }
            // Clearing first means a refresh shows only the new page rather than appending it to
            // stale results.
            mGameListAdapter.setNewData(null);
        }


        // All three filters and the key are read at send time, so a tab change made just before
        // this call is included.
        API.getInstance().loadGameSearchList(mSearchKey, mLanguage, mCategoryShortName, mEmuType, currentPageIndex, PAGE_SIZE, isRefresh, new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> list) {
                // The size check decides the end of the list. For example, 18 items leaves
                // load-more open, while 7 items closes it.
                if (!list.isEmpty()) {
                    if (isRefresh) {
                        finishRefresh(true, true, list.size() < PAGE_SIZE, mSmartRefreshLayout);
                        mGameListAdapter.setNewData(list);
                    } else {
                        mGameListAdapter.addData(list);
                        finishRefresh(false, true, list.size() < PAGE_SIZE, mSmartRefreshLayout);
                    }

                    // Advanced only on non-empty pages; an error or an empty reply keeps the same
                    // page for the next load-more.
                    currentPageIndex++;
                } else {
                    finishRefresh(isRefresh, true, true, mSmartRefreshLayout);
                }

                if (callback != null) {
                    callback.onCall(false);
                }
            }

            @Override
            public void onError(String message) {
                finishRefresh(isRefresh, false, false, mSmartRefreshLayout);
                if (callback != null) {
                    callback.onCall(false);
                }
                // The error message is shown after the indicators and the callback have been
                // released.
                ToastUtils.showShortToast(getContext(), message);

            }
        });
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View root) {

        // 条件筛选


        // 分区筛选
        mTabLayout = findViewById(R.id.mTabLayout);

        // The leading null keeps filterList aligned with the extra "全部" tab added before the enum
        // tabs.
        filterList = new ArrayList<>();
        filterList.add(null);

        mTabLayout.addTab(mTabLayout.newTab().setText("全部"));
        // Tabs and list entries are added in the same loop, so a tab's position always indexes its
        // own EmuSystemId.
        for (EmuSystemId item : EmuSystemId.values()) {
            filterList.add(item);
            mTabLayout.addTab(mTabLayout.newTab().setText(item.getCustomName()));
        }


        mTabLayoutLang = findViewById(R.id.mTabLayoutLang);

        // Each language tab stores its text as its tag, and "全部" stores an empty string. The tab
        // listener reads the tag, never the label.
        mTabLayoutLang.addTab(mTabLayoutLang.newTab().setTag("").setText("全部"));

        String[] tagLanArray = getContext().getResources().getStringArray(R.array.game_language_filter);
        String[] tagCateArray = getContext().getResources().getStringArray(R.array.game_category_filter);

        for (String tag : tagLanArray) {
            mTabLayoutLang.addTab(mTabLayoutLang.newTab().setTag(tag).setText(tag));
        }

        mTabLayoutCate = findViewById(R.id.mTabLayoutCate);

        mTabLayoutCate.addTab(mTabLayoutCate.newTab().setTag("").setText("全部"));

        for (String tag : tagCateArray) {
            mTabLayoutCate.addTab(mTabLayoutCate.newTab().setTag(tag).setText(tag));
        }


        mRecyclerView = root.findViewById(R.id.mRecyclerView);

        mSmartRefreshLayout = findViewById(R.id.mSmartRefreshLayout);


        // The adapter is built last because it needs mRecyclerView, which is set just above.
        initAdapter();
    }

    private void initAdapter() {

        mGameListAdapter = new GameListAdapter<>("game_search_result");

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mGameListAdapter.bindToRecyclerView(mRecyclerView);

        mGameListAdapter.setEmptyView(R.layout.view_list_empty);

    }

    @Override
    public void onInitListener() {

        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestData(true);
            }
        });
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestData(false);
            }
        });


        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // Uses the tab position to look up filterList. Position 0 gives null, which clears
                // the system filter.
                EmuSystemId filterItem = filterList.get(pos);

                if (filterItem == null) {
                    mEmuType = "";
                } else {
                    // The enum constant's name is the value sent as the system filter.
                    mEmuType = filterItem.name();
                }

                requestData(true);
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mTabLayoutLang.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Every language tab was created with a tag, so requireNonNull holds for these
                // tabs.
                mLanguage = Objects.requireNonNull(tab.getTag()).toString();

                requestData(true);
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mTabLayoutCate.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCategoryShortName = Objects.requireNonNull(tab.getTag()).toString();
                requestData(true);
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shows the loading indicator, stores the key and refreshes from page 1. The indicator is
     * hidden when the request ends, whether it succeeded or failed.
     */
    public void doSearch(String key) {
        showLoading();
        mSearchKey = key;

        requestData(true, aBoolean -> hideLoading());

    }

    /**
     * Null-guarded so it can be called before onInitView has created the adapter.
     */
    public void clearSearchResult() {
        if (mGameListAdapter != null) {
            mGameListAdapter.setNewData(null);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_search_result;
    }
}
