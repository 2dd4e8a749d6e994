/*
 * Shows one game's details in a bottom-sheet screen: a header with icon, name, size, languages and
 * platform/category, a favourite toggle, and three tabbed pages (detail, discussion, save
 * sharing). start() passes the game as a serialized "data" extra, and onInitData reads it, fills
 * the header, then builds the holder list that both the tabs and the ViewPager2 are generated
 * from, so tab index, page index and holder index always match. Selecting a tab moves the pager,
 * and each page selection calls that holder's loadData. onInitView must have found every view
 * before onInitData runs, because loadData and the tab/pager setup write to them directly.
 */
package com.galdanix.main.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.holder.gameinfo.GameInfoDetailViewPagerHolder;
import com.galdanix.main.dialogs.holder.gameinfo.GameInfoDiscussViewPagerHolder;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.fragments.game.GameBaseHolder;
import com.galdanix.main.fragments.game.GameStateHolderShare;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.MBottomSheetBehavior;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.FileUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GameDetailActivity extends BaseActivity {

    private static final String TAG = "GameDetailActivity";

    /**
     * Read from the intent in onInitData and handed to every page holder, so all pages describe
     * the same game.
     */
    public GameInfo gameListItem;

    ImageView ivIcon;
    TextView tvGameName;
    TextView tvSize;
    TextView tvType;
    TextView tvlg;

    /**
     * The position in this list is at once the tab position, the pager position and the pager's
     * view type.
     */
    private final List<GameBaseHolder> mHolders = new ArrayList<>();
    private RecyclerView.Adapter mPagerAdapter;
    private ViewPager2 mViewPager;
    private TabLayout mTabLayout;

    private ImageView ivFavourite;
    private LinearLayout llShareContainor;

    /**
     * Last favourite state reported by the server; the click handler uses it to choose action code
     * 2 (when already collected) or 1.
     */
    private boolean isCollectGame = false;

    /**
     * Opens from whichever activity BaseApplication reports as current; gameInfo must also be
     * Serializable for the cast, and onInitData later casts it to GameInfo, so other IGameInfo
     * types fail there.
     */
    public static void start(IGameInfo gameInfo) {
        BaseActivity activity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, GameDetailActivity.class);
        intent.putExtra("data", (Serializable) gameInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void setUpStatusBar() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(android.R.color.transparent).navigationBarColor(R.color.white).autoDarkModeEnable(true).init();
    }


    @Override
    public void finish() {
        super.finish();
        // Plays no enter animation for the screen being returned to and fades this one out.
        overridePendingTransition(0, R.anim.app_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each page holder gets its own onDestroy so it can release what it created.
        mHolders.forEach(GameBaseHolder::onDestroy);
    }

    @Override
    public void onInitData() {
        this.gameListItem = (GameInfo) getIntent().getSerializableExtra("data");

        // Fills the header before any page holder exists; it relies on the header views already
        // found in onInitView.
        loadData();

        mHolders.add(new GameInfoDetailViewPagerHolder(gameListItem, mContext));
        mHolders.add(new GameInfoDiscussViewPagerHolder(gameListItem, mContext));
        // Anonymous subclass only to give the save-sharing page its tab title.
        mHolders.add(new GameStateHolderShare(GameDetailActivity.this, gameListItem.getGameId()) {
            @Override
            public String getTitle() {
                return "存档分享";
            }
        });

        // Tabs must be built after mHolders is filled, since one tab is added per holder.
        initTabLayout();
        initViewPager();

    }

    private void initViewPager() {
        // Because the view type equals the position, each page gets its own view type, so
        // RecyclerView asks for a fresh holder per page and never recycles one page's view into
        // another; binding therefore has nothing to do.
        mPagerAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = mHolders.get(viewType).getView();
                // ViewPager2 requires every page to fill the pager, so the holder's view is forced
                // to MATCH_PARENT in both directions.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(itemView) {
                    @NonNull
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getItemCount() {
                return mHolders.size();
            }
        };
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Called on every page selection, so a holder's loadData can run more than once if
                // the user returns to its tab.
                mHolders.get(position).loadData();
            }
        });

        mViewPager.setAdapter(mPagerAdapter);
        // Swiping is off, so pages change only through the tab listener's setCurrentItem.
        mViewPager.setUserInputEnabled(false);

        // May be null if reflection fails, hence the check before turning off nested scrolling and
        // the overscroll glow.
        RecyclerView rv = getRecyclerView(mViewPager);

        if (rv != null) {
            rv.setNestedScrollingEnabled(false);
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void initTabLayout() {
        for (int i = 0; i < mHolders.size(); i++) {
            mTabLayout.addTab(mTabLayout.newTab());
        }
        setTab();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                TextView tvName = tab.getCustomView().findViewById(R.id.tvName);
                View view = tab.getCustomView().findViewById(R.id.line);
                tvName.getPaint().setFakeBoldText(true);
                tvName.setTextColor(0xff01c27f);
                view.setVisibility(View.VISIBLE);
                // false jumps straight to the page without scrolling through the ones in between.
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                TextView tvName = tab.getCustomView().findViewById(R.id.tvName);
                View view = tab.getCustomView().findViewById(R.id.line);
                tvName.getPaint().setFakeBoldText(false);
                tvName.setTextColor(0xff575757);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public void onInitView(View view, Bundle savedInstanceState) {

        // Looked up before startEnterAnim, which animates this container.
        llShareContainor = findViewById(R.id.llShareContainor);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startEnterAnim();

        ivIcon = view.findViewById(R.id.ivIcon);
        tvGameName = view.findViewById(R.id.tvGameName);
        tvSize = view.findViewById(R.id.tvSize);
        tvType = view.findViewById(R.id.tvType);
        tvlg = view.findViewById(R.id.tvlg);
        ivFavourite = view.findViewById(R.id.ivFavourite);

        // Stays disabled until loadFavoriteStatus answers, or until loadData finds no logged-in
        // cookie, so a tap cannot send a toggle based on an unknown state.
        ivFavourite.setEnabled(false);

        mViewPager = findViewById(R.id.mViewPager);
        mTabLayout = findViewById(R.id.mTabLayout);

        FrameLayout mBottomSheetView = findViewById(R.id.mContentView);

        // Expanded from the start, hideable, with the collapsed state skipped, so dragging the
        // sheet down goes straight to hidden, which the callback turns into finish().
        MBottomSheetBehavior<View> bottomSheetBehavior = MBottomSheetBehavior.from(mBottomSheetView);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.addBottomSheetCallback(new MBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

    }


    private void startEnterAnim() {

        // Slides the share container in from the bottom as the screen opens.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.design_bottom_sheet_slide_in);
        llShareContainor.startAnimation(animation);
    }

    @Override
    public void onInitListener() {

        ivFavourite.setOnClickListener(v -> {
            // Toggles favourite on the server; success and error both re-query the real state
            // rather than flipping isCollectGame locally, and only success posts the change event
            // for other screens.
            API.getInstance().collectGame(gameListItem.getDataId(), isCollectGame ? 2 : 1, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    loadFavoriteStatus();
                    EventBus.getDefault().post(new Events.EventGameFavouriteChange());
                }

                @Override
                public void onError(String message) {
                    loadFavoriteStatus();
                }
            });
        });
    }

    /**
     * Reads ViewPager2's private mRecyclerView field by reflection; returns null and prints the
     * trace if the field is absent or inaccessible.
     */
    public static RecyclerView getRecyclerView(ViewPager2 viewPager2) {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager2);
            return recyclerView;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_game_detail;
    }

    /**
     * Gives each tab a custom view titled by its holder; tab 0 is styled as selected here because
     * the listener only restyles tabs on a later change, and the pager starts on page 0.
     */
    private void setTab() {

        for (int i = 0; i < mHolders.size(); i++) {

            TabLayout.Tab tab = mTabLayout.getTabAt(i);

            View view = LayoutInflater.from(mContext).inflate(R.layout.item_tab_game_detail_dialog, null, false);

            TextView tvName = view.findViewById(R.id.tvName);
            tvName.setText(mHolders.get(i).getTitle());

            View line = view.findViewById(R.id.line);
            tab.setCustomView(view);
            if (i == 0) {
                tvName.getPaint().setFakeBoldText(true);
                tvName.setTextColor(0xff01c27f);
                line.setVisibility(View.VISIBLE);
                tab.getCustomView().setSelected(true);
            } else {
                tvName.getPaint().setFakeBoldText(false);
                tvName.setTextColor(0xff575757);
            }
        }
    }

    private void loadFavoriteStatus() {
        // Enables the button on both success and error; on success the icon shows the filled or
        // outlined favourite according to the returned flag.
        API.getInstance().isCollect(gameListItem.getDataId(), new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {

                ivFavourite.setEnabled(true);
                isCollectGame = data;

                if (!isCollectGame) {
                    ivFavourite.setImageResource(R.mipmap.prophet_icon_collect_nor2);
                } else {
                    ivFavourite.setImageResource(R.mipmap.prophet_icon_collect_sel2);
                }
            }

            @Override
            public void onError(String message) {
                ivFavourite.setEnabled(true);
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    private void loadData() {

        // Icon path is resolved through getCosUrl and drawn with a corner radius of 6.
        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon, 6);
        tvGameName.setText(gameListItem.getGamename());
        tvSize.setText(FileUtil.formatFileSize(Long.valueOf(gameListItem.getNeedsize())));

        if (TextUtils.isEmpty(gameListItem.getLanguage())) {
            tvlg.setVisibility(View.GONE);
        } else {
            // Languages are pipe-separated; for example "en|ja" becomes "en 丨 ja", and trim drops
            // the space added for a trailing pipe ("en|" gives "en 丨").
            tvlg.setText(gameListItem.getLanguage().replace("|", " 丨 ").trim());
        }

        String emulatorShortName = gameListItem.getEmulatorshortname();
        // Matches "citra" in any letter case, so "Citra" with category "RPG" shows "3DS 丨 RPG".
        if (emulatorShortName.equalsIgnoreCase("citra")) {
            emulatorShortName = "3DS";
        }
        tvType.setText(String.format("%s 丨 %s", emulatorShortName, gameListItem.getCategoryshortname()));

        // Only a cookie carrying auth triggers the server query; otherwise the button is enabled
        // at once with its default icon.
        UserCookie cookie = UserCookie.load();
        if (cookie != null && cookie.getAuth() != null) {
            loadFavoriteStatus();
        } else {
            ivFavourite.setEnabled(true);
        }
    }
}
