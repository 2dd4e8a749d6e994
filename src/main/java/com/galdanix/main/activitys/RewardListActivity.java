/*
 * Shows a ranked list of supporters. onInitView requests the reward list and hands the response to
 * RewardUserAdapter. Each row shows the amount, nickname and avatar. Ranks 1 to 3 get medal icons,
 * and every later rank shows its number as text.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.RewardUserInfo;
import com.galdanix.main.utils.NumberUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.List;

public class RewardListActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private RewardUserAdapter adapter;


    /**
     * Builds the intent from the application's current activity, so it needs no caller context.
     */
    public static void start() {
        BaseActivity baseActivity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(baseActivity, RewardListActivity.class);
        baseActivity.startActivity(intent);
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        mRecyclerView = findViewById(R.id.mRecyclerView);
        // Nested scrolling is turned off so the list scrolls with the page that holds it.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        adapter = new RewardUserAdapter();
        mRecyclerView.setAdapter(adapter);
        // A failed request only shows a toast, and the list stays empty.
        API.getInstance().getRewardList(new ResponseCallback<List<RewardUserInfo>>() {
            @Override
            public void onSuccess(List<RewardUserInfo> response) {
                adapter.setNewData(response);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void setUpStatusBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .navigationBarColor(R.color.transparent)
                .navigationBarDarkIcon(false)
                .init();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reward_list;
    }

    @Override
    public void onInitData() {

    }

    public class RewardUserAdapter extends BaseQuickAdapter<RewardUserInfo, BaseViewHolder> {

        private String type;

        public RewardUserAdapter() {
            super(R.layout.item_reward_user);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, RewardUserInfo item) {
            // The rank is the item's list index plus one, so the third entry, at index 2, becomes
            // rank 3. indexOf matches by equals, so an item equal to an earlier one is given that
            // earlier item's rank.
            int index = getData().indexOf(item);
            int bindingAdapterPosition = index + 1;

            ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
            TextView tvNum = baseViewHolder.getView(R.id.tvNum);
            TextView tvName = baseViewHolder.getView(R.id.tvName);
            ImageView ivHead = baseViewHolder.getView(R.id.ivHead);
            TextView tvPrice = baseViewHolder.getView(R.id.tvPrice);

            tvPrice.setText(NumberUtil.subZeroAndDot(item.getAmount()));
            tvName.setText(item.getNickName());
            // The avatar is looked up by the user id as a string together with the head image
            // version.
            GlideImageUtils.loadUserHeadImage(BaseApplication.getInstance().getApplicationContext(),
                    String.valueOf(item.getUserId()), item.getHeadImgVersion(), ivHead);
            // Rows are recycled, so each bind first resets to medal shown and number hidden before
            // the rank decides.
            tvNum.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);

            // Ranks 1, 2 and 3 map to the first, second and third medal icons.
            if (bindingAdapterPosition == 1) {
                ivIcon.setImageResource(R.mipmap.reward_medal_one_icon);
            } else if (bindingAdapterPosition == 2) {
                ivIcon.setImageResource(R.mipmap.reward_medal_two_icon);
            } else if (bindingAdapterPosition == 3) {
                ivIcon.setImageResource(R.mipmap.reward_medal_three_icon);
            } else {
                tvNum.setVisibility(View.VISIBLE);
                ivIcon.setVisibility(View.GONE);
                tvNum.setText(bindingAdapterPosition + "");
            }
        }
    }

}
