/*
 * Lists groups loaded from the remote configuration entry "QQGroup"; tapping a row tries to open
 * an external app through a custom URI built from that row's key. onInitView creates the adapter
 * and binds it to the list, and the response callback in onInitData fills it with setNewData. A
 * failed load shows a toast and leaves the list empty. Back closes the screen.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.QQGroupInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.List;

public class LinkUsActivity extends BaseActivity {
    private BaseQuickAdapter baseQuickAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Launches from whatever activity BaseApplication reports as current, so callers need no
     * Context.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, LinkUsActivity.class));
    }

    @Override
    public void onInitData() {
        API.getInstance().loadConfigurationInfo("QQGroup", new ResponseCallback<List<QQGroupInfo>>() {
            @Override
            public void onSuccess(List<QQGroupInfo> response) {
                baseQuickAdapter.setNewData(response);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, "加载QQ群信息失败!");
            }
        });
    }

    @Override
    public void onInitView(View view, Bundle bundle) {
        mRecyclerView = findViewById(R.id.mRecyclerView);
        baseQuickAdapter = new Adapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        baseQuickAdapter.bindToRecyclerView(mRecyclerView);
    }

    @Override
    public void onInitListener() {

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                finish();
            }
        });

    }

    /**
     * Appends the key as-is to the end of a fixed URI. When no app handles that URI, startActivity
     * throws; any exception is caught and reported as false so the caller can show a toast.
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_link_us;
    }

    /**
     * Binds the name and number to each row. The click listener is set again on every bind, so a
     * recycled row always joins the group of the item it currently shows.
     */
    private class Adapter extends BaseQuickAdapter<QQGroupInfo, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_qq_group_info);
        }

        @Override
        protected void convert(BaseViewHolder helper, QQGroupInfo item) {
            TextView qc_tv_name = (TextView) helper.getView(R.id.qc_tv_name);
            TextView qc_tv_qq = (TextView) helper.getView(R.id.qc_tv_qq);
            qc_tv_name.setText(item.getName());
            qc_tv_qq.setText(item.getQQNo());

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    if (!joinQQGroup(item.getKey())) {
                        ToastUtils.showShortToast(LinkUsActivity.this, "未安装手Q或安装的版本不支持");
                    }
                }
            });
        }

    }
}
