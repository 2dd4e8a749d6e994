/*
 * Runs the login screen, which offers QQ or WeChat sign-in through the Umeng SDK, or sign-in with
 * an 8-character auth code, over a looping background video. A caller launches it through start(),
 * passing an ILoginCallback binder in the intent extras, and onInitView turns that binder back
 * into a callback proxy. All three login paths are blocked until the privacy toggle is on, and a
 * successful sign-in saves the returned UserCookie. When the activity is destroyed, onDestroy
 * reports to the callback whether a cookie can now be loaded, so the caller hears the outcome
 * whichever path was taken.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallback;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.UMLoginUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.AuthCodeInputView;
import com.galdanix.main.views.MutedVideoView;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.PLogger;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Launches from whatever activity BaseApplication reports as current. The callback is sent as
     * a binder under the "callback" key, which onInitView reads back. If there is no current
     * activity, the callback is told false at once and no screen opens.
     */
    public static void start(ILoginCallbackImpl loginCallback) {
        BaseActivity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("callback", loginCallback);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else {
            loginCallback.onLoginComplete(false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    private AuthCodeInputView authCodeInputView;
    private View lyThirdPartyLogin, lyAuthCodeLogin;
    private boolean isAuthCodeMode = false;


    /**
     * Hands activity results on to UMShareAPI; without this the QQ or WeChat authorization result
     * never reaches umAuthListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {

        // Assumes the activity was started through start(); with no extras, getExtras() returns
        // null and this line throws.
        mLoginCallback = ILoginCallback.Stub.asInterface(getIntent().getExtras().getBinder("callback"));
        mCheckBox = findViewById(R.id.mCheckBox);
        lyThirdPartyLogin = findViewById(R.id.lyThirdPartyLogin);
        lyAuthCodeLogin = findViewById(R.id.lyAuthCodeLogin);
        authCodeInputView = findViewById(R.id.authCodeInputView);

        mVideoView = findViewById(R.id.mVideoView);
        // Points the video view at the bundled raw resource login_bg.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() +
                "/" + R.raw.login_bg));

        // Restarts playback each time the clip ends, so the background video loops.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.start();
            }
        });

        TextView tvContent = findViewById(R.id.tvContent);

        // Each of the three agreement texts becomes a span covering its whole string, and a tap
        // opens WebActivity with the matching title string and page.
        SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder(
                ResourcesManager.getString(mContext, R.string.str_privacyagreements_2));
        spannableStringBuilder1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_privacyagreements),
                        "http://appsite.example/html/privacyagreements.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the default link underline so the agreement names render as plain text.
                ds.setUnderlineText(false);
            }
        }, 0, spannableStringBuilder1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder(
                ResourcesManager.getString(mContext, R.string.str_userservice_2));
        spannableStringBuilder2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_userservice),
                        "http://appsite.example/html/userservice.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, spannableStringBuilder2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder spannableStringBuilder3 = new SpannableStringBuilder(
                ResourcesManager.getString(mContext, R.string.str_disclaimer_2));
        spannableStringBuilder3.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_disclaimer),
                        "http://appsite.example/html/disclaimer.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, spannableStringBuilder3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // hides the colour flash on the tapped span.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setHighlightColor(Color.TRANSPARENT);
        // The fixed prefix comes first, and the three spans are appended after it in order.
        tvContent.setText("阅读并同意");
        tvContent.append(spannableStringBuilder1);
        tvContent.append(spannableStringBuilder2);
        tvContent.append(spannableStringBuilder3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped while the activity is paused, and onResume starts the video again.
        mVideoView.stopPlayback();
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitListener() {

        // In auth-code mode, Back returns to the third-party panel and hides the keyboard instead
        // of closing the screen.
        findViewById(R.id.btnBack).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (isAuthCodeMode) {
                    isAuthCodeMode = false;
                    switchLoginMode(lyThirdPartyLogin, lyAuthCodeLogin);
                    authCodeInputView.hideKeyboard();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.btnLoginQQ).setOnClickListener(v -> {
            loginQQ();
        });

        findViewById(R.id.btnLoginWechat).setOnClickListener(v -> {
            loginWechat();
        });

        // The same button does two jobs: the first press switches to the auth-code panel, and a
        // press while already in that mode submits the code.
        findViewById(R.id.btnLoginAuthCode).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (!isAuthCodeMode) {
                    isAuthCodeMode = true;
                    switchLoginMode(lyAuthCodeLogin, lyThirdPartyLogin);
                    authCodeInputView.showKeyboard();
                } else {
                    String authCode = authCodeInputView.getCode();
                    // Codes shorter than 8 characters are rejected before any network call, and
                    // the privacy toggle is checked only after this length check.
                    if (authCode.length() < 8) {
                        ToastUtils.showShortToast(mContext, "请输入完整的8位授权码");
                        return;
                    }

                    if (!isPrivacyChecked) {
                        ToastUtils.showShortToast(mContext, "请先阅读用户协议");
                        return;
                    }

                    showLoading("登录中...");
                    API.getInstance().signInByAuthCode(authCode, new ResponseCallback<UserCookie>() {
                        @Override
                        public void onSuccess(UserCookie data) {
                            hideLoading();
                            // The cookie is saved before the user-info event is posted, so
                            // listeners that react to the event can load it. On error the loading
                            // dialog is closed and the screen stays open for another try.
                            data.save();
                            EventBus.getDefault().post(new Events.EventUserInfoChange());
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            hideLoading();
                            ToastUtils.showShortToast(mContext, "登录失败," + error);
                        }
                    });
                }
            }
        });

        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is a plain ImageView, so its checked state lives only in
                // isPrivacyChecked and the icon is redrawn from that flag.
                isPrivacyChecked = !isPrivacyChecked;
                updatePrivacyCheckedStatus();
            }
        });

    }

    @Override
    protected void setUpStatusBar() {
        // Makes the status bar and navigation bar transparent with light navigation icons, so the
        // background video shows behind both bars.
        ImmersionBar.with(this)
                .transparentStatusBar()
                .navigationBarColor(R.color.transparent)
                .navigationBarDarkIcon(false)
                .init();
    }

    /**
     * Cancelling any running animation first means a quick toggle cannot leave a panel stuck
     * partway through a fade. The outgoing panel is hidden at once with its alpha reset to 1, and
     * the incoming one fades in from 0 to 1 over 250 ms.
     */
    private void switchLoginMode(View inView, View outView) {
        outView.animate().cancel();
        outView.setVisibility(View.INVISIBLE);
        outView.setAlpha(1.0f);

        inView.animate().cancel();
        inView.setAlpha(0.0f);
        inView.setVisibility(View.VISIBLE);
        inView.animate().alpha(1.0f).setDuration(250).start();
    }

    private void updatePrivacyCheckedStatus() {
        if (isPrivacyChecked) {
            mCheckBox.setImageResource(R.drawable.login_icon_chosen);
        } else {
            mCheckBox.setImageResource(R.drawable.login_icon_unsel);
        }
    }

    /**
     * WeChat and QQ login share umAuthListener and differ only in the SHARE_MEDIA value passed to
     * UMLoginUtils.
     */
    private void loginWechat() {
        if (!isPrivacyChecked) {
            ToastUtils.showShortToast(mContext, "请先阅读用户协议");
            return;
        }
        UMLoginUtils.login(this, SHARE_MEDIA.WEIXIN, umAuthListener);
    }

    private void loginQQ() {
        if (!isPrivacyChecked) {
            ToastUtils.showShortToast(mContext, "请先阅读用户协议");
            return;
        }
        UMLoginUtils.login(this, SHARE_MEDIA.QQ, umAuthListener);
    }

    /**
     * Gets the third-party authorization result and exchanges it for an app session through
     * API.signIn. Errors and cancels are only logged, so the screen stays open in those cases.
     */
    private final UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            PLogger.debug(TAG, "onStart: " + platform);
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
            PLogger.debug(TAG, "onComplete: " + platform + " " + map.toString());

            int type;
            // Maps the platform to the numeric type that signIn expects. Any platform other than
            // QQ or WEIXIN returns here without signing in.
            switch (platform) {
                case QQ:
                    type = 3;
                    break;
                case WEIXIN:
                    type = 2;
                    break;
                default:
                    return;
            }
            String deviceUuid = new AppUtils(mContext).getDeviceUuid();
            // When the device id is unavailable, a fixed placeholder string is sent in its place.
            if (deviceUuid == null) {
                deviceUuid = "unknow";
            }
            // The uid, name, gender and iconurl keys are read from the authorization map, and any
            // missing key arrives at signIn as null.
            String id = map.get("uid");
            String name = map.get("name");
            String gender = map.get("gender");
            final String iconurl = map.get("iconurl");
            API.getInstance().signIn(deviceUuid,
                    id, type, name, gender, iconurl, new ResponseCallback<UserCookie>() {
                        @Override
                        public void onSuccess(UserCookie data) {
                            data.save();
                            // Updates the cached head image under the new user's id, and the
                            // user-info event is posted only from that update's completion
                            // callback. finish() runs straight away and does not wait for the
                            // image.
                            GlideImageUtils.updateUserHeadImage(mContext,
                                    String.valueOf(data.getUser().getId()),
                                    iconurl, new Runnable() {
                                        @Override
                                        public void run() {
                                            EventBus.getDefault().post(new Events.EventUserInfoChange());
                                        }
                                    });
                            finish();
                        }

                        @Override
                        public void onError(String s) {
                            // Unlike the auth-code path, a failed third-party sign-in closes the
                            // screen, and onDestroy then reports false unless an earlier cookie
                            // still loads.
                            ToastUtils.showShortToast(mContext, "登录失败," + s);
                            finish();
                        }
                    });
        }

        @Override
        public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
            PLogger.error(TAG, "onError: {}" + platform, throwable);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int i) {
            PLogger.error(TAG, "onCancel: " + platform);
        }
    };

    private ImageView mCheckBox;
    private MutedVideoView mVideoView;
    private boolean isPrivacyChecked = false;
    /**
     * Proxy built in onInitView from the binder passed by start(); it is cleared after onDestroy
     * notifies it.
     */
    private ILoginCallback mLoginCallback;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The try block catches failures from releasing the SDK and from the remote callback, so
        // that neither can escape onDestroy.
        try {
            UMShareAPI.get(this).release();

            if (mLoginCallback != null) {
                // Success is judged by whether any saved cookie loads, not by which login path ran
                // during this activity.
                UserCookie cookie = UserCookie.load();
                mLoginCallback.onLoginComplete(cookie != null);
            }
            mLoginCallback = null;
        } catch (Exception e) {
            PLogger.error(TAG, "onDestroy: ", e);
        }
    }
}
