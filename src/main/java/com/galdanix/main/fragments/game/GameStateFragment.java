/*
 * Shows the game's save states in two pages: a local list that is always present, and a shared
 * list added unless the arguments flag a local import. Each page's view is prebuilt by a
 * GameBaseHolder and served to a ViewPager2. Swiping is off, so the TabLayout tabs drive the
 * pager. Each page selection makes its holder load data and shows the new-state button only on the
 * local page. setCallBack must run before onInitView, because the callback is handed to the local
 * holder and used by the new-state button.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.callback.IOperationGameStateCallback;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GameStateFragment extends BaseGameMenuFragment {
    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;
    /**
     * The page sources in tab order; position 0 is always the local holder.
     */
    private final List<GameBaseHolder> mHolders = new ArrayList<>();

    private String gameId;
    private View btnNewState;
    private ImageView ivUserHeadPic;
    private TextView tvUserName, tvStatus;
    private IOperationGameStateCallback operationGameStateCallback;

    private GameStateHolderLocal gameStateHolderLocal;
    private GameStateHolderShare gameStateHolderShare;

    public void setCallBack(IOperationGameStateCallback callBack) {
        this.operationGameStateCallback = callBack;
    }

    @Override
    public void onInitData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_state;
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        // Read here rather than in onInitData because initTable, called at the end of this method,
        // needs it.
        gameId = getArguments().getString("GameId");
        ivUserHeadPic = (ImageView) findViewById(R.id.ivUserHeadPic);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        findViewById(R.id.btnBack).setOnClickListener((view1) -> doBack());
        btnNewState = findViewById(R.id.btnNewState);
        btnNewState.setOnClickListener((view) -> {
            // The save callback may finish off the main thread, so the local list is reloaded on
            // the main thread through ThreadManager.
            operationGameStateCallback.onSaveGameState(() -> {
                ThreadManager.getInstance().runOnMainThread(this::reloadLocal);
            });
        });
        mViewPager = (ViewPager2) findViewById(R.id.mViewPager);
        mTabLayout = (TabLayout) findViewById(R.id.mTabLayout);
        UserCookie cookie = UserCookie.load();
        // A stored cookie means a user is logged in: show the avatar and nickname and hide the
        // status text. Otherwise only the login button is wired.
        if (cookie!=null) {
            GlideImageUtils.loadUserHeadImage(BaseApplication.getInstance().getApplicationContext(), String.valueOf(cookie.getUser().getId()), cookie.getUser().getHeadImgVersion(), ivUserHeadPic);
            tvStatus.setVisibility(View.GONE);
            tvUserName.setText(cookie.getUser().getNickName());
        }else {
            findViewById(R.id.bntLogin).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    LoginActivity.start(new ILoginCallbackImpl() {
                        @Override
                        public void onLoginComplete(UserCookie userCookie) {
                            // A null cookie means the login did not complete, so the header is
                            // left unchanged.
                            if (userCookie == null) {
                                return;
                            }
                            GlideImageUtils.loadUserHeadImage(BaseApplication.getInstance().getApplicationContext(), String.valueOf(userCookie.getUser().getId()), userCookie.getUser().getHeadImgVersion(), ivUserHeadPic);
                            tvStatus.setVisibility(View.GONE);
                            tvUserName.setText(userCookie.getUser().getNickName());
                            // Reinitializes the local holder so its list reflects the newly
                            // logged-in user.
                            gameStateHolderLocal.onInitData();
                        }
                    });
                }
            });
        }
        initTable();
    }

    public void reloadLocal() {
        gameStateHolderLocal.reload();
    }

    /**
     * The share holder exists only when the arguments do not mark a local import, so call this
     * only in that case.
     */
    public void reloadShare(){
        gameStateHolderShare.onInitData();
    }

    private void initTable() {
        // Clearing first lets repeated calls rebuild the holder list.
        mHolders.clear();
        gameStateHolderLocal = new GameStateHolderLocal(this, gameId, operationGameStateCallback);
        mHolders.add(gameStateHolderLocal);
        // The share page is added only when arguments exist and IsLocalImport is false.
        if (getArguments()!=null && !getArguments().getBoolean("IsLocalImport")){
            gameStateHolderShare = new GameStateHolderShare(this, gameId);
            mHolders.add(gameStateHolderShare);
        }
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Because getItemViewType returns the position, the view type i passed here equals
                // the page position. Each page therefore gets its own holder's view.
                final View view = mHolders.get(i).getView();
                // A holder view can still be attached to an earlier parent, and adding a view that
                // already has a parent throws, so it is detached first.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                RecyclerView.ViewHolder viewHolder2 = new RecyclerView.ViewHolder(view) {
                };
                return viewHolder2;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            // Pages come ready-built from the holders' views, so there is nothing to bind.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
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
                // Only the local page can create a new save state.
                if (position == 0){
                    btnNewState.setVisibility(View.VISIBLE);
                }else {
                    btnNewState.setVisibility(View.GONE);
                }
                // Loads the holder's data every time its page is shown.
                mHolders.get(position).loadData();
            }
        });
        mViewPager.setAdapter(adapter);
        //不允许滑动
        mViewPager.setUserInputEnabled(false);
        // Adds one tab per holder before setTab, which looks tabs up by index.
        for (int i = 0;i < mHolders.size();i++){
            mTabLayout.addTab(mTabLayout.newTab());
        }
        setTab();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                TextView tvName = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tvName);
                View line = tab.getCustomView().findViewById(R.id.line);
                // The selected style is bold 18dp text in the highlight color with the underline
                // shown; onTabUnselected reverts to 14dp white text with the line hidden.
                tvName.getPaint().setFakeBoldText(true);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                line.setVisibility(View.VISIBLE);
                tvName.setTextColor(0xFF01C27F);
                // Switches pages without the scroll animation.
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                TextView tvName = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tvName);
                View line = tab.getCustomView().findViewById(R.id.line);
                tvName.getPaint().setFakeBoldText(false);
                tvName.setTextColor(0xFFFFFFFF);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                line.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    private void setTab(){
        for (int i = 0;i < mHolders.size();i++){
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            // Each tab gets its own inflated view showing the holder's title. Tab 0 is styled as
            // selected to match the pager's initial page.
            View customView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_game_detail_dialog,null,false);
            TextView tvName = customView.findViewById(R.id.tvName);
            tvName.setText(mHolders.get(i).getTitle());
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvName.setTextColor(0xFFFFFFFF);
            View line = customView.findViewById(R.id.line);
            tabAt.setCustomView(customView);
            if (i==0){
                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    tvName.getPaint().setFakeBoldText(true);
                    line.setVisibility(View.VISIBLE);
                    tvName.setTextColor(0xFF01C27F);
                    Objects.requireNonNull(tabAt.getCustomView()).setSelected(true);
            }
        }

    }




    @Override
    public void onInitListener() {

    }


}
