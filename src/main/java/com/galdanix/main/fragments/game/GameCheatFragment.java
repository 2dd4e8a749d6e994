/*
 * Shows cheat lists as pages of a non-swipeable ViewPager2, each paired with a custom-styled tab.
 * Each page is the prebuilt view of one GameCheatInfoBaseHolder. The local holder is always
 * present, and the remote holder is added only when the executor is not imported from file and
 * IsLocalImport is false. Selecting a tab moves the pager, and selecting a page selects its tab.
 * The add-custom button shows only on page 0 for executors not imported from file, and pressing it
 * posts EventCheatAdd on the EventBus.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.runtime.utils.ICheatExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class GameCheatFragment extends BaseGameMenuFragment {

    /**
     * Holder index, page position, tab index and adapter view type are all the same number.
     */
    private final List<GameCheatInfoBaseHolder> mHolders = new ArrayList<>();
    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;
    private ICheatExecutor mCheatExecutor;
    private View btnAddCustomCheat;

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // Without arguments this returns before any field is set.
        if (getArguments() == null) {
            return;
        }
        mCheatExecutor = (ICheatExecutor) getArguments().getSerializable("CheatExecutor");

        btnAddCustomCheat = findViewById(R.id.btnAddCustomCheat);
        if (mCheatExecutor.isImportFromFile()) {
            btnAddCustomCheat.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.mViewPager);
        mTabLayout = findViewById(R.id.mTabLayout);

        initTable();
    }

    private void initTable() {
        // Cleared before rebuilding the holder list.
        mHolders.clear();

        mHolders.add(new GameCheatHolderLocal(getContext(), getArguments(), this));
        //从文件导入或本地导入时不显示云端金手指
        if (!mCheatExecutor.isImportFromFile() && getArguments() != null && !getArguments().getBoolean("IsLocalImport")) {
            mHolders.add(new GameCheatHolderRemote(getContext(), getArguments(), this));
        }

        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type equals position, so this picks the holder for that page. Its view is
                // detached first, because Android refuses to add a view that already has a parent.
                View mContentView = mHolders.get(viewType).getView();
                if (mContentView.getParent() != null) {
                    ((ViewGroup) mContentView.getParent()).removeView(mContentView);
                }
                // ViewPager2 requires each page to fill it, so match-parent params are forced
                // here.
                mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(mContentView) {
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
                // The tab listener then calls setCurrentItem with the same position. Reselecting
                // an already selected tab reaches the empty onTabReselected, so the two callbacks
                // do not loop.
                mTabLayout.getTabAt(position).select();

                if (position == 0 && !mCheatExecutor.isImportFromFile()) {
                    ///除了内置从文件导入的情况其他都允许添加自定义金手指
                    btnAddCustomCheat.setVisibility(View.VISIBLE);
                } else {
                    btnAddCustomCheat.setVisibility(View.GONE);
                }
            }
        });

        mViewPager.setAdapter(adapter);

        // Swiping is disabled, so pages change only through the tabs.
        mViewPager.setUserInputEnabled(false);

        // One tab per holder must exist before setTab, which looks tabs up by index.
        for (int i = 0; i < mHolders.size(); i++) {
            mTabLayout.addTab(mTabLayout.newTab());
        }

        // setTab runs before the listener is attached, so tab 0 gets its selected look set
        // directly instead of through onTabSelected.
        setTab();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selected style is 18 dip, bold, green, with the underline shown; onTabUnselected
                // restores 14 dip, regular weight, white and a hidden underline.
                TextView tvName = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tvName);
                View view = tab.getCustomView().findViewById(R.id.line);
                tvName.getPaint().setFakeBoldText(true);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                view.setVisibility(View.VISIBLE);
                tvName.setTextColor(0xFF01C27F);
                // The page is switched without smooth scrolling.
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tvName = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tvName);
                View view = tab.getCustomView().findViewById(R.id.line);
                tvName.getPaint().setFakeBoldText(false);
                tvName.setTextColor(0xFFFFFFFF);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    private void setTab() {
        for (int i = 0; i < mHolders.size(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_game_detail_dialog, null, false);
            TextView textView = tabView.findViewById(R.id.tvName);
            textView.setText(mHolders.get(i).getTitle());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(0xFFFFFFFF);
            View view = tabView.findViewById(R.id.line);
            tab.setCustomView(tabView);
            // Tab 0 starts styled as selected to match the first page shown.
            if (i == 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.getPaint().setFakeBoldText(true);
                view.setVisibility(View.VISIBLE);
                textView.setTextColor(0xFF01C27F);
                Objects.requireNonNull(tab.getCustomView()).setSelected(true);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_cheat;
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
                // Every holder's onDestroy runs after doBack.
                mHolders.forEach(GameCheatInfoBaseHolder::onDestroy);
            }
        });

        btnAddCustomCheat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment opens no editor itself; it only posts the event.
                Events.EventCheatAdd eventCheatAdd = new Events.EventCheatAdd();
                EventBus.getDefault().post(eventCheatAdd);
            }
        });
    }

    @Override
    public void onInitData() {

    }
}
