/*
 * A hub screen with two entries: the share list, which requires a user, and the upload screen,
 * which does its own login check in GameShareActivity. The cookie is read once in onInitData.
 * After a successful login started from here, the returned cookie is kept, so later taps open the
 * list directly.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.UserCookie;

public class GameShareManagerActivity extends BaseActivity {

    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, GameShareManagerActivity.class));
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {

    }

    UserCookie userCookie;
    @Override
    public void onInitData() {
        // Read once. A login made elsewhere after this point is not seen until the screen is
        // recreated or a login completes from here.
        userCookie=UserCookie.load();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnGameShareList).setOnClickListener(view -> {
            if(userCookie!=null) {
                GameShareListActivity.start();
                return;
            }
            LoginActivity.start(new ILoginCallbackImpl() {
                @Override
                public void onLoginComplete(UserCookie userCookie) {
                    if (userCookie == null) {
                        return;
                    }
                    // Stored so later taps go straight to the list without logging in again.
                    GameShareManagerActivity.this.userCookie=userCookie;
                    GameShareListActivity.start();

                }
            });
        });
        findViewById(R.id.btnGameUpload).setOnClickListener(view -> {
            GameShareActivity.start();
        });
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_share_manager;
    }

}
