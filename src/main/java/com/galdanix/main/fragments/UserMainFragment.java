/*
 * Shows the user tab: a header with avatar and nickname, plus buttons that open settings,
 * management, sharing and support screens. The userCookie field holds the login state. onInitData
 * reloads it at startup, on every EventUserInfoChange event and after a successful login, then
 * redraws the header. Buttons that need an account go through startLoggedIn, which sends
 * logged-out users to login first. Tapping the avatar either starts login or opens a full-screen
 * preview of the current head image.
 */
package com.galdanix.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.activitys.CommonSettingActivity;
import com.galdanix.main.activitys.EmuPluginManagerActivity;
import com.galdanix.main.activitys.EmuSettingActivity;
import com.galdanix.main.activitys.EmuStateManagerActivity;
import com.galdanix.main.activitys.FeedbackActivity;
import com.galdanix.main.activitys.GameFavouriteActivity;
import com.galdanix.main.activitys.GameShareManagerActivity;
import com.galdanix.main.activitys.GpuDriverSettingActivity;
import com.galdanix.main.activitys.LinkUsActivity;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.activitys.RewardActivity;
import com.galdanix.main.activitys.UserInfoActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.dialogs.ShareDialog;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.filetransfer.FileTransferActivity;
import com.galdanix.main.share.ShareDataBean;
import com.galdanix.main.share.ShareType;
import com.galdanix.main.utils.GroMoreAdHelper;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.utils.GpuDriverHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserMainFragment extends BaseFragment {

    ImageView ivUserHeadPic;

    TextView tvUserName;

    /**
     * Null means logged out; the click handlers read this to choose between login and direct
     * navigation.
     */
    UserCookie userCookie;

    @Override
    public void onInitData() {
        // Reloading here also refreshes the field, so later clicks see the current login state.
        userCookie=UserCookie.load();
        if(userCookie!=null){
            // Passes the user id and head image version, so a new version leads to a different
            // image load.
            GlideImageUtils.loadUserHeadImage(BaseApplication.getInstance().getApplicationContext(),
                    String.valueOf(userCookie.getUser().getId()),userCookie.getUser().getHeadImgVersion(),ivUserHeadPic);
            tvUserName.setText(userCookie.getUser().getNickName());
        }else {
            // Logged-out state: a login prompt as the name and the default avatar resource.
            tvUserName.setText("立即登录");
            ivUserHeadPic.setImageResource(R.mipmap.uc_avatar_boy);
        }
    }

    @Subscribe
    public void onEvent(Events.EventUserInfoChange event){
        onInitData();
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // Paired with unregister in onDestroy; without it onEvent would never be called.
        EventBus.getDefault().register(this);
        ivUserHeadPic=rootView.findViewById(R.id.ivUserHeadPic);
        tvUserName=rootView.findViewById(R.id.tvUserName);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnEmuManager).setOnClickListener(v -> {
            EmuPluginManagerActivity.start();
        });

        findViewById(R.id.btnStateManager).setOnClickListener(v -> {
            EmuStateManagerActivity.start();
        });

        findViewById(R.id.btnFileTransfer).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), FileTransferActivity.class));
        });

        findViewById(R.id.btnFavourite).setOnClickListener(view -> {
            // Favourites, feedback, user info and reward go through startLoggedIn; the other
            // buttons open their screens directly.
            startLoggedIn(GameFavouriteActivity::start);
        });
        findViewById(R.id.btnEmuSetting).setOnClickListener(view -> {
            EmuSettingActivity.start();
        });

        findViewById(R.id.btnSetting).setOnClickListener(view -> {
            CommonSettingActivity.start();
        });

        findViewById(R.id.btnFeedback).setOnClickListener(view -> {
            // The feedback uploads under the user's account.
            startLoggedIn(FeedbackActivity::start);
        });

        findViewById(R.id.btnLinkUs).setOnClickListener(view -> {
            LinkUsActivity.start();
        });

        findViewById(R.id.btnUserInfo).setOnClickListener(v -> {
            startLoggedIn(UserInfoActivity::start);
        });

        ivUserHeadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When logged out, this starts login and reloads the header for a non-null user;
                // unlike startLoggedIn, nothing else opens afterwards.
                if(userCookie==null){
                    LoginActivity.start(new ILoginCallbackImpl(){
                        @Override
                        public void onLoginComplete(UserCookie userCookie) {
                            if(userCookie==null){
                                return;
                            }
                            onInitData();
                        }
                    });
                }else {
                    ArrayList<LocalMedia> mPreviewData=new ArrayList<>();
                    LocalMedia localMedia=new LocalMedia();
                    // Built from the user id. The version is appended only when it is above 0, so
                    // version 3 adds "?v=3" and version 0 adds nothing, giving an updated avatar a
                    // distinct path.
                    String imgPath="http://emulator-host.example/user/profile/"+userCookie.getUser().getId()+"_head.png";
                    int imgVersion=userCookie.getUser().getHeadImgVersion();
                    if(imgVersion>0){
                        imgPath+="?v="+imgVersion;
                    }
                    localMedia.setPath(imgPath);
                    mPreviewData.add(localMedia);
                    // Sets the type on the same object that is already in the list, before the
                    // preview reads it.
                    localMedia.setMimeType("image/gif");
                    // The preview starts at index 0, the only item in the list.
                    ImageSelectUtils.previewImage(getActivity(),0,mPreviewData);
                }
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDataBean shareDataBean=new ShareDataBean();
                // Only the share type is set before the dialog is shown.
                shareDataBean.setShareType(ShareType.SHARE_URL);
                new ShareDialog(requireActivity(),shareDataBean).show();
            }
        });

        findViewById(R.id.btnShareGame).setOnClickListener(v -> {
            GameShareManagerActivity.start();
        });

        findViewById(R.id.btnReward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoggedIn(RewardActivity::start);
            }
        });

        findViewById(R.id.btnAdSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdSupport();
            }
        });

        View btnGpuDriver=findViewById(R.id.btnGpuDriver);
        // The button is shown with a listener only where custom GPU driver loading is supported;
        // otherwise it is GONE and has no listener. NoDoubleClickListener filters repeated taps.
        if (GpuDriverHelper.supportsCustomDriverLoading()) {
            btnGpuDriver.setVisibility(View.VISIBLE);
            btnGpuDriver.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    GpuDriverSettingActivity.start();
                }
            });
        }else {
            btnGpuDriver.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the screen at once when logged in. Logged out: opens login and continues to the
     * screen only if login returns a user.
     */
    private void startLoggedIn(Runnable startScreen){
        if(userCookie!=null){
            startScreen.run();
        }else{
            LoginActivity.start(new ILoginCallbackImpl(){
                @Override
                public void onLoginComplete(UserCookie userCookie) {
                    if(userCookie==null){
                        return;
                    }
                    // Reloads the header first, so userCookie is set before the screen opens.
                    onInitData();
                    startScreen.run();
                }
            });
        }
    }

    private void showAdSupport(){
        GroMoreAdHelper.getInstance(requireActivity()).loadRewardAd(requireActivity(),()->{

        },()->{

        });
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration in onInitView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_main;
    }
}
