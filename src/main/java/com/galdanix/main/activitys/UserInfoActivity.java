/*
 * Shows and edits the signed-in user's profile: nickname, avatar, WeChat and QQ account bindings,
 * and a rotating auth code. onInitData makes sure a logged-in UserCookie with an open id exists,
 * sending the user to login first if needed, and refresh then loads UserInfo into the views and
 * the saved cookie. The bind buttons either start a third-party login through umAuthListener or
 * remove an existing binding, refreshing afterwards. Saving asks the server whether an edit is
 * allowed, updates the name, uploads a new avatar if one was picked, then reloads, posts a change
 * event and closes. The auth-code runnable reschedules itself on the main thread in a
 * fetch-then-countdown loop.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.ImageFileUtils;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.AuthCodeInfo;
import com.galdanix.main.entitys.BindingInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.entitys.UserInfo;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.UMLoginUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.utils.FileUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.dlyt.yanndroid.oneui.dialog.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UserInfoActivity extends BaseActivity {

    private TextView tvWechat;
    private TextView tvQQ;
    private ImageView tvUserHeadImg;
    private EditText tvUserName;
    private TextView btnGenerateAuthCode;
    private TextView tvGenerateAuthCodeCountdown;
    private ProgressBar pbGenerateAuthCodeLoading;
    private ProgressBar pbGenerateAuthCodeCountdown;
    /**
     * Starts from whatever activity the application reports as current, so no Context has to be
     * passed in.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity,UserInfoActivity.class));
    }

    private UserCookie userCookie;
    /**
     * Set only after a picked image has been compressed and written to the cache; its non-null
     * value is what marks the avatar as changed in isModified.
     */
    private File userHeadImgFile = null;
    /**
     * Receives the result of a WeChat or QQ login started from the bind buttons and binds that
     * platform account to the current user.
     */
    private final UMAuthListener umAuthListener = new UMAuthListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Maps the platform to the type code used by bindings: QQ to 3 and WeChat to 2, the
            // same codes isBinding checks; other platforms are ignored.
            int loginType;
            switch (platform) {
                case QQ -> loginType = 3;
                case WEIXIN -> loginType = 2;
                default -> {
                    return;
                }
            }
            String openId = data.get("uid");
            // The local openId is the platform uid, while the qualified field is the user's own
            // open id. The final argument 1 is what the bind path sends, whereas the remove path
            // sends 2.
            API.getInstance().userBindingOpenId(UserInfoActivity.this.openId, openId, loginType, "", 1, new ResponseCallback<String>() {
                        @Override
                        public void onSuccess(String response) {
                            refresh();
                        }

                        @Override
                        public void onError(String message) {
                            ToastUtils.showShortToast(mContext, message);
                        }
                    }
            );
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };
    /**
     * Filled by the assignment inside the onInitData check or after login; every API call on this
     * screen identifies the user with it.
     */
    private String openId = "";
    private UserInfo userInfo = null;
    /**
     * Set when the first click starts the loop and only ever assigned true here, so later clicks
     * are ignored while the runnable keeps renewing the code.
     */
    private boolean isGeneratingCode = false;
    /**
     * Seconds left before the shown code is replaced; also used as the countdown bar's progress,
     * so it counts from 30 down to 0.
     */
    private int authCodeCountdownTime = 30;
    private AuthCodeInfo generatedAuthCode = null;
    /**
     * Two-phase loop. With no code held, it fetches one and shows it. With a code held, it ticks
     * the countdown once and re-posts itself with a delay of 1000; at zero it clears the code and
     * runs again at once to fetch a new one.
     */
    private final Runnable generateAuthCodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the self-rescheduling loop once the activity is closing.
            if (isFinishing()) return;
            if (generatedAuthCode == null) {
                pbGenerateAuthCodeLoading.setVisibility(View.VISIBLE);
                pbGenerateAuthCodeCountdown.setVisibility(View.GONE);
                tvGenerateAuthCodeCountdown.setVisibility(View.GONE);
                btnGenerateAuthCode.setText("生成中");
                API.getInstance().generateAuthCode(new ResponseCallback<AuthCodeInfo>() {
                    @Override
                    public void onSuccess(AuthCodeInfo response) {
                        generatedAuthCode = response;
                        authCodeCountdownTime = 30;
                        pbGenerateAuthCodeLoading.setVisibility(View.GONE);
                        pbGenerateAuthCodeCountdown.setVisibility(View.VISIBLE);
                        tvGenerateAuthCodeCountdown.setVisibility(View.VISIBLE);
                        pbGenerateAuthCodeCountdown.setProgress(authCodeCountdownTime);
                        String authCode = generatedAuthCode.getAuthCode();
                        // Groups the code in blocks of four for reading; a ten-character code
                        // ABCDEFGHIJ is shown as "ABCD - EFGH - IJ".
                        StringBuilder code = new StringBuilder();
                        for (int i = 0; i < authCode.length(); i++) {
                            if (i > 0 && i % 4 == 0) {
                                code.append(" - ");
                            }
                            code.append(authCode.charAt(i));
                        }
                        btnGenerateAuthCode.setText(code.toString());
                        tvGenerateAuthCodeCountdown.setText(authCodeCountdownTime + "s");
                        // Starts the countdown phase, since generatedAuthCode is now non-null.
                        runOnMainThread(generateAuthCodeRunnable, 1000);
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtils.showShortToast(mContext, message);
                        // On failure generatedAuthCode stays null, so the retry after a delay of
                        // 3000 goes back into the fetch branch.
                        runOnMainThread(generateAuthCodeRunnable, 3000);
                    }
                });
                return;
            }
            authCodeCountdownTime--;
            tvGenerateAuthCodeCountdown.setText(authCodeCountdownTime + "s");
            pbGenerateAuthCodeCountdown.setProgress(authCodeCountdownTime);
            // When the count reaches zero, clearing the code sends the immediate rerun into the
            // fetch branch.
            if (authCodeCountdownTime <= 0) {
                generatedAuthCode = null;
                runOnMainThread(this);
                return;
            }
            runOnMainThread(this, 1000);
        }
    };

    @Override
    public void onInitData() {
        userCookie = UserCookie.load();
        // Login is required when the cookie, its user, its auth, or the user's open id is missing;
        // the assignment inside the check also stores the open id in the field.
        if (userCookie == null || userCookie.getUser() == null || userCookie.getAuth() == null || TextUtils.isEmpty(openId = userCookie.getUser().getOpenId())) {
            LoginActivity.start(new ILoginCallbackImpl() {
                @Override
                public void onLoginComplete(UserCookie userCookie) {
                    // A null result means login did not complete; the screen then stays
                    // unrefreshed.
                    if (userCookie == null) return;
                    UserInfoActivity.this.userCookie = userCookie;
                    openId = UserInfoActivity.this.userCookie.getUser().getOpenId();
                    refresh();
                }
            });
            return;
        }
        // Deferred by 100 instead of run inline, so the views set up in onInitView already exist
        // when the response arrives.
        runOnMainThread(this::refresh, 100);
    }

    /**
     * Loads the profile from the server. It writes the result into the saved cookie, then updates
     * the name, the avatar, and the two binding labels. A null response leaves the views
     * unchanged.
     */
    private void refresh() {
        showLoading();
        API.getInstance().userInfo(openId, new ResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo response) {
                hideLoading();
                if (response != null) {
                    userInfo = response;
                    // Throws if no cookie is saved at this point; the saved user is replaced with
                    // the fresh copy.
                    Objects.requireNonNull(UserCookie.load()).setUser(userInfo).save();
                    tvUserName.setText(userInfo.getNickName());
                    GlideImageUtils.loadUserHeadImage(BaseApplication.getInstance().getApplicationContext(), String.valueOf(userInfo.getId()), userInfo.getHeadImgVersion(), tvUserHeadImg);
                    // Type 2 is WeChat and type 3 is QQ, matching the codes umAuthListener sends
                    // when binding.
                    BindingInfo wx = isBinding(2);
                    if (wx != null) {
                        tvWechat.setText("已绑定");
                    } else {
                        tvWechat.setText("");
                    }
                    wx = isBinding(3);
                    if (wx != null) {
                        tvQQ.setText("已绑定");
                    } else {
                        tvQQ.setText("");
                    }
                }
            }

            @Override
            public void onError(String message) {
                hideLoading();
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        tvWechat = findViewById(R.id.tv_weixin);
        tvQQ = findViewById(R.id.tv_qq);
        tvUserHeadImg = findViewById(R.id.user_image);
        tvUserName = findViewById(R.id.tv_user_name);
        btnGenerateAuthCode = findViewById(R.id.tv_generate_code);
        tvGenerateAuthCodeCountdown = findViewById(R.id.tv_generate_auth_code_countdown);
        pbGenerateAuthCodeLoading = findViewById(R.id.pb_generate_auth_code_loading);
        pbGenerateAuthCodeCountdown = findViewById(R.id.pb_generate_auth_code_countdown);
        pbGenerateAuthCodeCountdown.setMode(7);
    }

    /**
     * Returns the first binding whose type matches, or null when there is none or no profile is
     * loaded yet.
     */
    private BindingInfo isBinding(int type) {
        if (userInfo == null) return null;
        for (BindingInfo bindingInfo : userInfo.getBindingInfos()) {
            if (bindingInfo.getType() == type) {
                return bindingInfo;
            }
        }
        return null;
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Picks one image. An empty result, or a missing cookie user, leaves the avatar unchanged.
        tvUserHeadImg.setOnClickListener(v -> ImageSelectUtils.selectImage(BaseApplication.getInstance().getCurrentActivity(), true, 1, true, 0, null, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                if (result == null || result.isEmpty() || userCookie == null || userCookie.getUser() == null) {
                    return;
                }
                LocalMedia localMedia = result.get(0);
                String path;
                // Prefers the compressed output, then the cropped output, then the original file.
                if (localMedia.isCompressed()) {
                    path = localMedia.getCompressPath();
                } else if (localMedia.isCut()) {
                    path = localMedia.getCutPath();
                } else {
                    path = localMedia.getRealPath();
                }
                // 对文件进行压缩
                File picFile = new File(path);
                // A null result means compression failed; userHeadImgFile keeps its previous
                // value, so an earlier pick still counts as a change.
                byte[] bytes = ImageFileUtils.compressToWebp(mContext, picFile, 120);
                if (bytes == null) {
                    ToastUtils.showLongToast(mContext, "图片处理失败，请重试");
                    return;
                }
                // The file name comes from the user id, so each new pick overwrites the previous
                // cached avatar.
                String fileName = userCookie.getUser().getId() + "_head" + ".png";
                userHeadImgFile = new File(getContext().getCacheDir(), fileName);
                if (!FileUtil.writeBytesToFile(bytes, userHeadImgFile.getAbsolutePath())) {
                    ToastUtils.showLongToast(mContext, "图片处理失败，请重试");
                    userHeadImgFile = null;
                    return;
                }
                // Shows the local file right away, before anything is uploaded; the server copy
                // only changes on save.
                GlideImageUtils.loadImageFromLocalRound(mContext, userHeadImgFile, tvUserHeadImg, 20);
            }

            @Override
            public void onCancel() {
            }
        }));

        tvWechat.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                BindingInfo wx = isBinding(2);
                if (wx != null) {
                    // Removing a binding is refused when it is the only one left, so the account
                    // always keeps at least one login method.
                    if (userInfo.getBindingInfos().size() <= 1) {
                        ToastUtils.showShortToast(mContext, "至少绑定一个账号");
                        return;
                    }
                    // Uses the same binding API as umAuthListener but with the bound account name
                    // and a final argument of 2, then reloads to update the label.
                    API.getInstance().userBindingOpenId(
                            UserInfoActivity.this.openId,
                            wx.getAccountName(),
                            2,
                            "",
                            2,
                            new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(String response) {
                                    refresh();
                                }

                                @Override
                                public void onError(String message) {
                                    ToastUtils.showShortToast(mContext, message);
                                }
                            }
                    );
                    return;
                }
                // 微信
                UMLoginUtils.login(UserInfoActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
            }
        });

        tvQQ.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                BindingInfo qq = isBinding(3);
                if (qq != null) {
                    if (userInfo.getBindingInfos().size() <= 1) {
                        ToastUtils.showShortToast(mContext, "至少绑定一个账号");
                        return;
                    }

                    API.getInstance().userBindingOpenId(
                            UserInfoActivity.this.openId,
                            qq.getAccountName(),
                            3,
                            "",
                            2,
                            new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(String response) {
                                    refresh();
                                }

                                @Override
                                public void onError(String message) {
                                    ToastUtils.showShortToast(mContext, message);
                                }
                            }
                    );
                    return;
                }
                // QQ
                UMLoginUtils.login(UserInfoActivity.this, SHARE_MEDIA.QQ, umAuthListener);
            }
        });
        btnGenerateAuthCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Needs a loaded profile. The flag makes this a one-time start of the
                // self-rescheduling loop.
                if (userInfo == null || isGeneratingCode) return;
                runOnMainThread(generateAuthCodeRunnable);
                isGeneratingCode = true;
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Only a changed nickname or a newly picked avatar file counts as a change.
                if (!isModified()) {
                    ToastUtils.showShortToast(mContext, "您未修改任何信息");
                    return;
                }
                // The server decides whether the user may still edit the profile; false means the
                // edit limit has been reached.
                API.getInstance().checkCanUpdateInfo(new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        if (response) {
                            updateUserInfo();
                            return;
                        }
                        ToastUtils.showLongToast(mContext, "您已超过修改个人信息的次数限制");
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtils.showShortToast(mContext, message);
                    }
                });
            }
        });
    }

    /**
     * Compares the edit box with the loaded nickname, then checks whether a new avatar file is
     * pending; with no profile loaded, nothing counts as modified.
     */
    private boolean isModified() {
        if (userInfo == null) return false;
        if (!tvUserName.getText().toString().equals(userInfo.getNickName())) {
            return true;
        }
        return userHeadImgFile != null;
    }

    /**
     * Sends the current head image value together with the pending file, so the profile update
     * goes out before the avatar upload.
     */
    private void updateUserInfo() {
        showLoading(true, "正在更新个人信息");
        updateUserInfo(userInfo.getHeadImg(), userHeadImgFile);
    }

    private void updateUserInfo(String headImg, File headImgFile) {
        // Sends the nickname from the edit box. If the update fails, the loading state is cleared
        // and the screen stays open for another try.
        API.getInstance().updateUserInfo(openId, headImg, tvUserName.getText().toString(), "0", new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                if (headImgFile != null) {
                    // The upload happens only after the profile update succeeds. Both upload
                    // success and failure clear the pending file and go on to fetchAndFinish, so
                    // the screen closes either way.
                    COSUploadUtils.uploadFile(mContext, "profile", new CosUploadListener() {
                        @Override
                        public void onFail(Exception exception) {
                            userHeadImgFile = null;
                            ToastUtils.showShortToast(mContext, "头像上传失败，其他信息已保存");
                            fetchAndFinish();
                        }

                        @Override
                        public void onSuccess(String urlPath, String localPath) {
                            userHeadImgFile = null;
                            // Clears the picker's cache once the upload has the file.
                            ImageSelectUtils.cleanCache(mContext);
                            fetchAndFinish();
                        }

                        @Override
                        public void onProgress(long progress, long max) {
                        }

                    }, headImgFile);
                    return;
                }
                fetchAndFinish();
            }

            @Override
            public void onError(String message) {
                hideLoading();
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    /**
     * Reloads the profile after saving and stores it in the cookie. It posts EventUserInfoChange
     * so other screens can update, then closes. On error the screen stays open with the loading
     * state cleared.
     */
    private void fetchAndFinish() {
        API.getInstance().userInfo(openId, new ResponseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo response) {
                hideLoading();
                if (response != null) {
                    userInfo = response;
                    Objects.requireNonNull(UserCookie.load()).setUser(userInfo).save();
                    EventBus.getDefault().post(new Events.EventUserInfoChange());
                }
                // Closes even when the response is null; only an error keeps the screen open.
                finish();
            }

            @Override
            public void onError(String message) {
                hideLoading();
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_info;
    }
}
