/*
 * Shows a dialog with an image preview and a one-row grid of share targets built from a
 * ShareDataBean, and sends each tap either to ShareUtils.share or to saving the image locally. The
 * constructor inflates the layout, then init sets the preview and setUpAdapter builds the grid. A
 * tap stores the chosen item in shareItem, and its platform in media, before getSharePermission
 * reads them. These fields carry the choice across the asynchronous permission request. Saving and
 * QQ sharing first pass through the storage permission check; other platforms share at once and
 * dismiss.
 */
package com.galdanix.main.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.common.utils.ImageFileUtils;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.share.ShareDataBean;
import com.galdanix.main.share.ShareItem;
import com.galdanix.main.share.ShareUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private RecyclerView gridview;
    private BaseQuickAdapter baseQuickAdapter;
    /**
     * Targets used when isNeedSave() is false: five platform entries, each with a label, an icon
     * resource and the SHARE_MEDIA value passed to ShareUtils.share.
     */
    private final ShareItem[] items = new ShareItem[]{
            new ShareItem("微信", R.mipmap.img_share_wechat, SHARE_MEDIA.WEIXIN),
            new ShareItem("朋友圈", R.mipmap.img_share_moments, SHARE_MEDIA.WEIXIN_CIRCLE),
            new ShareItem("QQ", R.mipmap.img_share_qq, SHARE_MEDIA.QQ),
            new ShareItem("QQ空间", R.mipmap.img_share_qqzone, SHARE_MEDIA.QZONE),
            new ShareItem("微博", R.mipmap.img_share_weibo, SHARE_MEDIA.SINA)
    };

    /**
     * Targets used when isNeedSave() is true: the same platforms preceded by a save entry that has
     * no platform and the save type, so saving takes the first grid column.
     */
    private final ShareItem[] items2 = new ShareItem[]{
            new ShareItem("保存", R.mipmap.img_share_save, null, ShareItem.shareTypeSave),
            new ShareItem("微信", R.mipmap.img_share_wechat, SHARE_MEDIA.WEIXIN),
            new ShareItem("朋友圈", R.mipmap.img_share_moments, SHARE_MEDIA.WEIXIN_CIRCLE),
            new ShareItem("QQ", R.mipmap.img_share_qq, SHARE_MEDIA.QQ),
            new ShareItem("QQ空间", R.mipmap.img_share_qqzone, SHARE_MEDIA.QZONE),
            new ShareItem("微博", R.mipmap.img_share_weibo, SHARE_MEDIA.SINA)
    };

    private final ShareDataBean shareDataBean;
    /**
     * Platform of the last tapped non-save item; getSharePermission reads it later when the QQ
     * flow continues after the permission check.
     */
    private SHARE_MEDIA media;
    /**
     * Last tapped item, null until the first tap; getSharePermission checks its type to choose
     * between saving and sharing to media.
     */
    private ShareItem shareItem = null;

    public ShareDialog(Context context, ShareDataBean shareDataBean) {
        super(context, resolveDialogTheme(context));
        View inflate = LayoutInflater.from(context).inflate(R.layout.activity_share, null);
        setView(inflate);
        this.shareDataBean = shareDataBean;
        // The negative button is wired to this dialog's own onClick, which does nothing itself.
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The field is assigned before init because setUpAdapter reads shareDataBean from the
        // field, not from the parameter.
        init(inflate, shareDataBean);
    }

    private void init(View inflate, ShareDataBean shareDataBean) {
        ImageView shareShowimage = inflate.findViewById(R.id.share_showimage);
        gridview = inflate.findViewById(R.id.activity_share_gridview);
        //保存图片，可以选择保存到本地
        if (shareDataBean.isNeedSave()) {
            // The preview is set only when saving is offered; a non-empty byte array wins over a
            // local file path, and a network URL gets no preview here.
            if (shareDataBean.getShareImagesByte() != null && shareDataBean.getShareImagesByte().length > 0) {
                shareShowimage.setImageBitmap(BitmapFactory.decodeByteArray(shareDataBean.getShareImagesByte(), 0, shareDataBean.getShareImagesByte().length));
            } else if (!TextUtils.isEmpty(shareDataBean.getImageFileUrl())) {
                shareShowimage.setImageBitmap(BitmapFactory.decodeFile(shareDataBean.getImageFileUrl()));
            }
        }

        setUpAdapter();
    }

    private void setUpAdapter() {
        // The list depends on isNeedSave(), so the save entry exists only when the bean asks for
        // it; convert binds only the icon and the title of each item.
        baseQuickAdapter = new BaseQuickAdapter<ShareItem, BaseViewHolder>(R.layout.umeng_socialize_shareboard_item, shareDataBean.isNeedSave() ? Arrays.asList(items2) : Arrays.asList(items)) {
            @Override
            protected void convert(BaseViewHolder helper, ShareItem item) {
                ImageView image_share = helper.getView(R.id.umeng_socialize_shareboard_image);
                TextView tv_share_name = helper.getView(R.id.umeng_socialize_shareboard_pltform_name);
                image_share.setImageResource(item.getIcon());
                tv_share_name.setText(item.getTitle());
            }
        };
        // Span count equals the item count, so every target sits in a single row: 6 columns with
        // the save entry, 5 without.
        gridview.setLayoutManager(new GridLayoutManager(getContext(), baseQuickAdapter.getData().size()));
        baseQuickAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The item is kept in a field because the permission callback may run after this
                // listener has returned.
                shareItem = (ShareItem) baseQuickAdapter.getItem(position);
                if (shareItem.getType() == ShareItem.shareTypeSave) {
                    getSharePermission();
                } else {
                    media = shareItem.getPlatform();
                    // QQ needs the two storage permissions, so it goes through getSharePermission;
                    // every other platform shares immediately with the current activity and closes
                    // the dialog.
                    if (media == SHARE_MEDIA.QQ) {
                        //QQ分享时需要对应的两个权限
                        getSharePermission();
                    } else {
                        ShareUtils.share(BaseApplication.getInstance().getCurrentActivity(), media, shareDataBean, umShareListener);
                        dismiss();
                    }
                }
            }
        });
        gridview.setAdapter(baseQuickAdapter);
    }

    /**
     * Builds the list of storage permissions not yet granted. If any are missing, it asks the
     * current activity and continues in the result callback; otherwise it continues at once. Both
     * paths then save the image for the save item, or share to media for any other item.
     */
    private void getSharePermission() {
        //获取权限
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            // The request goes through the current activity with request code 1, so the outcome
            // arrives in the listener rather than in this dialog.
            BaseApplication.getInstance().getCurrentActivity().performRequestPermissions(permissions, 1, new BaseActivity.PermissionsResultListener() {
                @Override
                public void onPermissionAllGranted() {
                    if (shareItem != null && shareItem.getType() == ShareItem.shareTypeSave) {
                        // Saving tries its sources in order: byte array, then local file path,
                        // then network URL. When none of the three is present, nothing is saved
                        // and the dialog stays open.
                        if (shareDataBean.getShareImagesByte() != null) {
                            // A non-null result from the save helper counts as success; on null
                            // there is no toast and the dialog stays open.
                            if (ShareUtils.saveBitmapIntoSdCard(getContext(), shareDataBean.getShareImagesByte()) != null) {
                                ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                                dismiss();
                            }
                        } else if (!TextUtils.isEmpty(shareDataBean.getImageFileUrl())) {
                            if (ShareUtils.saveBitmapFileIntoSdCard(getContext(), shareDataBean.getImageFileUrl()) != null) {
                                ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                                dismiss();
                            }
                        } else if (!TextUtils.isEmpty(shareDataBean.getImageNetUrl())) {
                            // The network image is loaded as a bitmap asynchronously, so the toast
                            // and dismiss happen inside this callback, not when this method
                            // returns.
                            GlideImageUtils.loadImageFromInternetRound2Bitmap(getContext(), shareDataBean.getImageNetUrl(), 0, new GlideImageUtils.OnCallback<Bitmap>() {
                                @Override
                                public void onResult(Bitmap result) {
                                    try {
                                        File file = ImageFileUtils.createTmpFile(getContext());
                                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                        try {
                                            // The bitmap is written as JPEG at quality 100 into a
                                            // fresh temp file from ImageFileUtils.
                                            result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                            bos.flush();
                                        } finally {
                                            // Closing in finally releases the file stream even
                                            // when compress or flush throws. The IOException then
                                            // skips the toast and dismiss, so the dialog stays
                                            // open.
                                            bos.close();
                                        }
                                        ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                                        dismiss();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        // Non-save items reach this point only through the QQ path, so media holds
                        // the platform stored at tap time.
                        ShareUtils.share(BaseApplication.getInstance().getCurrentActivity(), media, shareDataBean, umShareListener);
                        dismiss();
                    }
                }

                @Override
                public void onPermissionGranted(int[] grantResults) {
                    // Shows a toast asking the user to enable the permission in system settings;
                    // nothing is saved or shared.
                    ToastUtils.showShortToast(getContext(), "当前权限已被禁止，请前往系统设置页面打开该权限。");
                }
            });
        } else {
            // All permissions are already granted, so the same save-or-share choice as in
            // onPermissionAllGranted runs synchronously here.
            if (shareItem != null && shareItem.getType() == ShareItem.shareTypeSave) {
                if (shareDataBean.getShareImagesByte() != null) {
                    if (ShareUtils.saveBitmapIntoSdCard(getContext(), shareDataBean.getShareImagesByte()) != null) {
                        ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                        dismiss();
                    }
                } else if (!TextUtils.isEmpty(shareDataBean.getImageFileUrl())) {
                    if (ShareUtils.saveBitmapFileIntoSdCard(getContext(), shareDataBean.getImageFileUrl()) != null) {
                        ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                        dismiss();
                    }
                } else if (!TextUtils.isEmpty(shareDataBean.getImageNetUrl())) {
                    // The asynchronous load here writes the temp file and closes the dialog in the
                    // same way as in the granted callback.
                    GlideImageUtils.loadImageFromInternetRound2Bitmap(getContext(), shareDataBean.getImageNetUrl(), 0, new GlideImageUtils.OnCallback<Bitmap>() {
                        @Override
                        public void onResult(Bitmap result) {
                            try {
                                File file = ImageFileUtils.createTmpFile(getContext());
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                try {
                                    result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                                ToastUtils.showShortToast(getContext(), "已保存至本地相册");
                                dismiss();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Shares directly with the stored platform and closes the dialog.
                ShareUtils.share(BaseApplication.getInstance().getCurrentActivity(), media, shareDataBean, umShareListener);
                dismiss();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Only onResult acts: it dismisses the dialog when the bean's isNeedFinishActivity() is true.
     * Start, error and cancel events are ignored.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (shareDataBean != null && shareDataBean.isNeedFinishActivity()) {
                dismiss();
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };
}
