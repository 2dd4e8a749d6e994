/*
 * Builds the home screen: a banner of promoted games at the top and a vertical list of game
 * sections below it, with pull-to-refresh and load-more. refreshData resets the shared
 * gameAllListItems and starts four independent requests. Each reply replaces its own section,
 * sorts the list by item type and hands it to the adapter, so sections keep a fixed order
 * whichever reply arrives first. Load-more appends further recommendation pages to the type-6
 * section, using mGuessLikePageIndex. A background database query and EventBus events keep the
 * download hint dot up to date, and the banner and app bar state switch the header icons between
 * the dark and light styles.
 */
package com.galdanix.main.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.GameDownloadingActivity;
import com.galdanix.main.activitys.GameSearchActivity;
import com.galdanix.main.activitys.PopularizeGameActivity;
import com.galdanix.main.adapters.GameAllListAdapter;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameAllListItem;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.PopularizeGame;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.ElevationAppbarLayout;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.ThreadManager;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.stx.xhb.androidx.XBanner;
import com.stx.xhb.androidx.entity.BaseBannerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainFragment extends BaseFragment {

    /**
     * The four type codes are sent to loadPartitionGameInfos to choose a section; refreshData
     * pairs each with a list item type from 3 to 6, which fixes the section's position.
     */
    public static final int GAME_NEW=0;

    public static final int GAME_HOT=1;

    public static final int GAME_DOWNLOAD_MOST=2;

    public static final int GAME_RECOMMEND=3;

    private ImageView iconSearch;

    private TextView tvSearch;

    private View btnSearch;

    private ImageView ivDownload;

    private View viewHint;

    private ElevationAppbarLayout mElevationAppbarLayout;

    /**
     * Holds the item of type 1 plus at most one item per section type; requestData replaces
     * entries here, re-sorts the list and hands the same list to the adapter.
     */
    private final List<GameAllListItem> gameAllListItems =new ArrayList<>();

    private GameAllListAdapter gameAllListAdapter;

    private SmartRefreshLayout mSmartRefreshLayout;

    XBanner banner;

    private List<BaseBannerInfo> bannerInfoList;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    /**
     * Page size of the recommendation section, used for its first page and for every load-more
     * page; a reply shorter than this ends paging.
     */
    private final int pageSize=20;

    /**
     * Next recommendation page for load-more. It starts at 2 because refreshData already fetches
     * page 1; it is reset on each refresh and advanced only after a non-empty page.
     */
    private int mGuessLikePageIndex=2;

    @Override
    public void onInitData() {
        // Uses views bound in onInitView, so onInitView must have run first.
        initBannerViewPager();
        refreshData(null);
        refreshDownloadStatus();
    }

    private void refreshDownloadStatus(){
        // The database query runs on a ThreadManager worker, and the visibility change is posted
        // back to the main thread, because views may only be touched there.
        ThreadManager.getInstance().execute(()->{
            List list= GameInfoDatabase.getInstance(getContext()).getGameDownloadListDao().getAll();
            runOnMainThread(()->{
                // The hint shows only when at least one download record exists; a null or empty
                // list hides it but keeps its layout space (INVISIBLE rather than GONE).
                viewHint.setVisibility((list==null|| list.isEmpty())?View.INVISIBLE:View.VISIBLE);
            },30);

        });
    }

    private void initBannerViewPager() {
        banner=findViewById(R.id.banner);
        // Every banner model is cast to BaseBannerInfo; the PopularizeGame items that
        // loadPopularizeGame adds to bannerInfoList are stored in that same list, so the cast
        // holds for them.
        banner.loadImage(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                BaseBannerInfo bannerInfo=(BaseBannerInfo)model;
                ImageView imageView=(ImageView)view;
                GlideImageUtils.loadImageFromInternetNoPlace(getContext(),(String)bannerInfo.getXBannerUrl(),imageView);
            }
        });

        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Created before the request starts, so onSuccess can append to it.
        bannerInfoList=new ArrayList<>();
        loadPopularizeGame();
    }

    private void loadPopularizeGame(){
        API.getInstance().loadPopularizeGameList(new ResponseCallback<List<PopularizeGame>>() {
            @Override
            public void onSuccess(List<PopularizeGame> data) {
                if(!data.isEmpty()){
                    bannerInfoList.addAll(data);
                }
                // The header style follows the banner: with a visible banner the icons use the
                // dark style; with no items the banner is removed and the light style is used.
                if(!bannerInfoList.isEmpty()){
                    banner.setVisibility(View.VISIBLE);
                    banner.setBannerData(bannerInfoList);
                    banner.setOnItemClickListener(new XBanner.OnItemClickListener() {
                        @Override
                        public void onItemClick(XBanner banner, Object model, View view, int position) {
                            if(model instanceof PopularizeGame){
                                PopularizeGameActivity.start((PopularizeGame)model);
                            }

                        }
                    });
                    updateDarkStyle();
                }else{
                    banner.setVisibility(View.GONE);
                    updateLightStyle();
                }
                // Autoplay only turns on for more than one item; a single banner stays still.
                banner.setAutoPlayAble(bannerInfoList.size()>1);
            }

            @Override
            public void onError(String message) {
                // A failed request is treated the same as an empty list: no banner, light style.
                banner.setVisibility(View.GONE);
                updateLightStyle();
            }
        });
    }

    private void refreshData(CommonCallback<Boolean> callBack) {
        // Load-more restarts from page 2. The type-1 item is added at once, and all four requests
        // share callBack, so a pull-to-refresh can report its result more than once.
        mGuessLikePageIndex=2;
        gameAllListItems.clear();
        gameAllListItems.add(new GameAllListItem(1));
        // The new, hot and most-downloaded sections get 12 items each; the recommendation section
        // gets pageSize, as page 1 of its paged list.
        requestData(GAME_NEW,3,12,callBack);
        requestData(GAME_HOT,4,12,callBack);
        requestData(GAME_DOWNLOAD_MOST,5,12,callBack);
        requestData(GAME_RECOMMEND,6,pageSize,callBack);
    }

    private void requestData(int type,int adapterType,int pageSize,CommonCallback<Boolean> callBack){
        // Always fetches page 1; the fourth argument is true only when called from
        // pull-to-refresh, that is, when callBack is non-null.
        API.getInstance().loadPartitionGameInfos(1,pageSize,type,callBack!=null,
                new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> data) {
                // An empty reply leaves the list unchanged; since refreshData has just cleared it,
                // that section simply does not appear.
                if(!data.isEmpty()){
                    GameAllListItem gameItem=new GameAllListItem(adapterType);
                    gameItem.setData(data);
                    // Removes an earlier item of the same type so each type appears once; the
                    // break right after remove stops iterating the list that was just changed.
                    for(GameAllListItem item: gameAllListItems){
                        if(item.getItemType()==adapterType){
                            gameAllListItems.remove(item);
                            break;
                        }
                    }
                    gameAllListItems.add(gameItem);
                }
                if(!gameAllListItems.isEmpty()){
                    // Sorts ascending by item type, so replies arriving as 6, 1, 3 end up
                    // displayed as 1, 3, 6.
                    Collections.sort(gameAllListItems, new Comparator<GameAllListItem>() {
                        @Override
                        public int compare(GameAllListItem o1, GameAllListItem o2) {
                            return o1.getItemType()- o2.getItemType();
                        }
                    });
                    gameAllListAdapter.setNewData(gameAllListItems);
                    // The refresh callback gets true only on this path, after the adapter has the
                    // new data.
                    if(callBack!=null){
                        callBack.onCall(true);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // A failure reports false to the refresh callback and shows the server message as
                // a toast.
                if(callBack!=null){
                    callBack.onCall(false);
                }
                ToastUtils.showShortToast(getActivity(),message);
            }
        });
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy; the two @Subscribe handlers below only
        // run while registered.
        EventBus.getDefault().register(this);
        iconSearch=findViewById(R.id.iconSearch);
        tvSearch=findViewById(R.id.tvSearch);
        ivDownload=findViewById(R.id.ivDownload);
        btnSearch=findViewById(R.id.btnSearch);
        viewHint=rootView.findViewById(R.id.viewHint);
        mElevationAppbarLayout=rootView.findViewById(R.id.appbarLayout);
        RecyclerView mRecyclerView=rootView.findViewById(R.id.mRecyclerView);
        mSmartRefreshLayout=findViewById(R.id.mSmartRefreshLayout);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        gameAllListAdapter=new GameAllListAdapter(getContext());
        mRecyclerView.setAdapter(gameAllListAdapter);
        // A large cache keeps scrolled-off rows bound instead of rebinding them on each scroll.
        mRecyclerView.setItemViewCacheSize(1000);
    }

    @Subscribe
    public void onEvent(Events.EmuTypeShortChange event){
        if(gameAllListAdapter!=null){
            // After sorting, row 0 is the type-1 item, and only that row is redrawn.
            gameAllListAdapter.notifyItemChanged(0);
        }
    }

    @Subscribe
    public void onEvent(Events.EventGameDownloadingStatusChange event){
        refreshDownloadStatus();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onInitListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // finishRefresh receives the boolean that each request reports.
                refreshData(refreshLayout::finishRefresh);
            }
        });

        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Type 6 is the recommendation section; when the adapter has none (for example
                // after a refresh that returned no recommendations), load-more ends at once as
                // failed.
                BaseQuickAdapter baseQuickAdapter= gameAllListAdapter.getAdapterByType(6);
                if(baseQuickAdapter==null){
                    refreshLayout.finishLoadMore(false);
                }else{
                    requestData(GAME_RECOMMEND,baseQuickAdapter,refreshLayout);
                }
            }
        });

        mElevationAppbarLayout.setOnStatusChangeListener(status -> {
            // Status 1 selects the light style; any other status selects the dark style.
            if(status==1){
                updateLightStyle();
            }else{
                updateDarkStyle();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(view -> {
            GameSearchActivity.start(getContext());
        });

        findViewById(R.id.btnDownloading).setOnClickListener(view -> {
            GameDownloadingActivity.start();
        });
    }

    /**
     * Both style methods set the same five properties, so each one fully overrides the other.
     */
    private void updateDarkStyle(){
        iconSearch.getDrawable().setTint(0xffffffff);
        ivDownload.getDrawable().setTint(0xffffffff);
        tvSearch.setTextColor(0xffffffff);
        btnSearch.getBackground().setTint(0xcc121212);
        ivDownload.getBackground().setTint(0xcc121212);
    }

    private void updateLightStyle(){
        iconSearch.getDrawable().setTint(0xff8c8c8c);
        ivDownload.getDrawable().setTint(0xff8c8c8c);
        tvSearch.setTextColor(0xff8c8c8c);
        btnSearch.getBackground().setTint(0x9af4f6f9);
        ivDownload.getBackground().setTint(0x9af4f6f9);
    }

    private void requestData(int type, BaseQuickAdapter adapter,RefreshLayout refreshLayout){
        // Requests the page at mGuessLikePageIndex with pageSize items, passing false as the
        // fourth argument.
        API.getInstance().loadPartitionGameInfos(mGuessLikePageIndex,pageSize,type,
                false ,new ResponseCallback<List<GameInfo>>() {
            @Override
            public void onSuccess(List<GameInfo> data) {
                if(!data.isEmpty()){
                    adapter.addData(data);
                    // A short page ends paging: 7 items against a pageSize of 20 means no more
                    // data. A full page of 20 leaves load-more open, and the index moves to the
                    // next page.
                    if(data.size()<pageSize){
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }else {
                        refreshLayout.finishLoadMore(true);
                    }
                    mGuessLikePageIndex++;
                }else{
                    // On an empty page load-more reports failure and the index stays the same, so
                    // the next pull asks for the same page again.
                    refreshLayout.finishLoadMore(false);
                }
            }

            @Override
            public void onError(String message) {
                refreshLayout.finishLoadMore(false);
                ToastUtils.showShortToast(getActivity(),message);
            }
        });
    }
}
