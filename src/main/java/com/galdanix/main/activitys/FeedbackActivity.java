/*
 * Shows a feedback form that pre-fills a device description and lets the user attach up to eight
 * images through a four-column grid. When the save button is tapped, any attached images are
 * uploaded first, and the returned strings are collected. Once every image has reported success,
 * postData validates the contact and detail fields and sends everything through API.userFeedback.
 * The loading indicator is shown on tap and hidden on every exit path that the callbacks reach,
 * including validation failures, upload failures and server errors.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.FullyGridLayoutManager;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
    /**
     * The selection limit is passed both to the image picker and to the adapter, so the picker and
     * the grid's add button agree on eight.
     */
    private static final int maxSelectNum = 8;
    private TextView tvDevice;
    private TextView ed_detail;
    UserCookie userCookie;
    private TextView tv_contact;
    RecyclerView mRecyclerView;
    GridImageAdapter mAdapter;
    private TextView tv_title;

    /**
     * Launches from whatever activity BaseApplication currently reports as foreground, so no
     * Context argument is needed.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feed_back;
    }

    @Override
    public void onInitData() {
        userCookie = UserCookie.load();
        // Relies on onInitView having already bound tvDevice. The text has the form brand in upper
        // case, model, then OS release, for example "ACME X1 12", and postData later sends this
        // text as the device field.
        tvDevice.setText(Build.BRAND.toUpperCase() + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tvDevice = (TextView) findViewById(R.id.tv_device);
        tv_contact = (TextView) findViewById(R.id.tv_contact);
        ed_detail = (TextView) findViewById(R.id.ed_detail);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        // Spacing is converted from 8 dp to pixels per device, and the column count 4 must match
        // the layout manager's span.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(4, com.galdanix.common.utils.DpPxConvertUtil.dip2px(FeedbackActivity.this, 8), false));
        mAdapter = new GridImageAdapter(mContext, new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ImageSelectUtils.previewImage(mContext, position, mAdapter.getData());
            }

            @Override
            public void onAddPicClick() {
                // The current adapter list is handed to the picker as the already-selected set, so
                // reopening the picker keeps earlier choices rather than appending duplicates. The
                // picker's result replaces the whole list.
                ImageSelectUtils.selectImage(FeedbackActivity.this, false, maxSelectNum, false, 1, mAdapter.getData(), new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList result) {
                        mAdapter.setList(result);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onItemRemove(View v, LocalMedia data, int position) {

            }
        });
        mAdapter.setSelectMax(maxSelectNum);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                List<LocalMedia> data = mAdapter.getData();
                // Each selected item contributes exactly one File, indexed like the adapter list,
                // so files.length equals data.size().
                File[] files = new File[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    LocalMedia localMedia = data.get(i);
                    String path;
                    // Prefers the compressed copy, then the cropped copy, and falls back to the
                    // original path only when neither exists.
                    if (localMedia.isCompressed()) {
                        path = localMedia.getCompressPath();
                    } else if (localMedia.isCut()) {
                        path = localMedia.getCutPath();
                    } else {
                        path = localMedia.getRealPath();
                    }
                    File file = new File(path);
                    files[i] = file;
                }
                // Upload results are appended here in callback order, which may differ from the
                // order of files.
                List<String> images = new ArrayList<>();
                if (!data.isEmpty()) {
                    // The upload is keyed by the user's openId, so images can only be sent when
                    // UserCookie.load() returned a cookie with a user.
                    if (userCookie == null || userCookie.getUser() == null) {
                        hideLoading();
                        ToastUtils.showShortToast(mContext, "请先登录~！");
                        return;
                    }
                    COSUploadUtils.uploadErrorReportFile(mContext, userCookie.getUser().getOpenId(), new CosUploadListener() {
                        @Override
                        public void onSuccess(String s, String s1) {
                            images.add(s);
                            // The form is submitted only when the count of successes reaches the
                            // count of selected images. For example, with three images the third
                            // onSuccess triggers postData. If any upload fails, onFail hides the
                            // loading indicator and the count never reaches the target, so nothing
                            // is posted.
                            if (images.size() == data.size()) {
                                postData(images);
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            hideLoading();
                        }

                        @Override
                        public void onProgress(long l, long l1) {

                        }
                    }, files);
                } else {
                    // With no attachments, null is passed, and postData forwards null instead of
                    // an empty array.
                    postData(null);
                }
            }
        });
    }

    private void postData(List<String> images) {
        String title = tv_title.getText().toString();
        String contact = tv_contact.getText().toString();
        String device = tvDevice.getText().toString();
        String detail = ed_detail.getText().toString();
        // Validation runs only after uploads complete, so with attachments an empty contact or
        // detail is reported after the files have already been sent.
        if (TextUtils.isEmpty(contact)) {
            ToastUtils.showShortToast(mContext, "留个联系方式吧~!");
            hideLoading();
            return;
        }
        if (TextUtils.isEmpty(detail)) {
            ToastUtils.showShortToast(mContext, "请描述您碰到的具体问题~！");
            hideLoading();
            return;
        }
        // The title, contact, device and detail values are read from the views at submit time, not
        // cached. The image list is converted to a String array only when present.
        API.getInstance().userFeedback(title, contact, device, detail, images != null ? images.toArray(new String[]{}) : null, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {
                hideLoading();
                ToastUtils.showShortToast(mContext, "提交成功，我们会尽快反馈您提交的问题~！");
                // Clears the picker's cached files only after a successful submit, so a failed
                // submit keeps the compressed or cropped copies for a retry.
                ImageSelectUtils.cleanCache(mContext);
                finish();
            }

            @Override
            public void onError(String error) {
                hideLoading();
                ToastUtils.showShortToast(mContext, error);
            }
        });
    }
}
