/*
 * Shows a tip page with a three-column grid of payment products and an SVGA animation that plays
 * only while the page is in the foreground. onInitView requests the product list, sorts it by id
 * and marks the first entry as selected. Tapping a product calls showPayDialog from
 * BasePayActivity with that product's id. A successful payment runs the base handling and then
 * shows a thank-you toast.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gyf.immersionbar.ImmersionBar;
import com.opensource.svgaplayer.SVGAImageView;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.PayProductInfo;
import com.galdanix.main.pay.BasePayActivity;
import com.galdanix.main.utils.NumberUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideApp;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class RewardActivity extends BasePayActivity {

    private SVGAImageView svgaImageView;
    private RecyclerView mRecyclerView;
    private RewardProductAdapter productAdapter;

    /**
     * Builds the intent from the application's current activity, so it needs no caller context.
     */
    public static void start() {
        Activity baseActivity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(baseActivity, RewardActivity.class);
        baseActivity.startActivity(intent);
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        svgaImageView = view.findViewById(R.id.svgaImageView);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        // Nested scrolling is turned off so the grid scrolls with the page that holds it.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));

        productAdapter = new RewardProductAdapter();
        mRecyclerView.setAdapter(productAdapter);
        // The list is requested from onInitView, which is why onInitData stays empty.
        loadData();
    }

    private void loadData() {
        API.getInstance().getProduct(2, new ResponseCallback<List<PayProductInfo>>() {
            @Override
            public void onSuccess(List<PayProductInfo> response) {
                // Sorts a copy of the response by getId().compareTo, so the product with the
                // smallest id comes first.
                List<PayProductInfo> collect = response.stream().sorted(new Comparator<PayProductInfo>() {
                    @Override
                    public int compare(PayProductInfo o1, PayProductInfo o2) {
                        return o1.getId().compareTo(o2.getId());
                    }
                }).collect(Collectors.toList());
                // The guard keeps an empty response from failing on get(0). An empty list simply
                // clears the grid.
                if (!collect.isEmpty()) {
                    collect.get(0).setSelected(true);
                }
                productAdapter.setNewData(collect);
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

        findViewById(R.id.btnList).setOnClickListener(v -> {
            RewardListActivity.start();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reward;
    }

    @Override
    public void onInitData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation starts on every resume and stops on every pause, so it never runs while
        // the page is hidden.
        svgaImageView.startAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        svgaImageView.stopAnimation();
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
    protected void onPaySuccess() {
        // The base payment handling runs before the thank-you toast.
        super.onPaySuccess();
        ToastUtils.showShortToast(mContext, "感谢您的支持,您的鼓励是我们最大的动力~!");
    }

    public class RewardProductAdapter extends BaseQuickAdapter<PayProductInfo, BaseViewHolder> {

        private String type;

        public RewardProductAdapter() {
            super(R.layout.item_reward_product);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, PayProductInfo item) {
            TextView tvTitle = baseViewHolder.getView(R.id.tvTitle);
            ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
            TextView tvPrice = baseViewHolder.getView(R.id.tvPrice);
            tvTitle.setText(item.getTitle());
            // The price is passed through NumberUtil.subZeroAndDot, and "元" is appended.
            tvPrice.setText(NumberUtil.subZeroAndDot(item.getPrice()) + "元");
            GlideApp.with((Context) mContext)
                    .load(API.getInstance().getCosUrl(item.getIcon()))
                    .into(ivIcon);

            baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Payment always goes through the base class dialog, keyed only by the product
                    // id.
                    showPayDialog(item.getId());
                }
            });

        }
    }
}
