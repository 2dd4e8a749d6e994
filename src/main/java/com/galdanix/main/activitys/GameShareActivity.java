/*
 * A screen whose upload button opens GameUploadDialog only for a signed-in user. If
 * UserCookie.load() returns a cookie, the dialog opens at once. Otherwise LoginActivity is
 * started, and the same dialog opens from its callback once a non-null cookie comes back. Both
 * dialog callbacks are empty, so cancelling or succeeding leaves this screen unchanged.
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
import com.galdanix.main.dialogs.GameUploadDialog;
import com.galdanix.main.entitys.UserCookie;

/**
 * 资源分享
 */
public class GameShareActivity extends BaseActivity {

    /**
     * Launches from whichever activity the application reports as current.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, GameShareActivity.class));
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {

    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnGameUpload).setOnClickListener(view -> {
            if (UserCookie.load() != null){
                GameUploadDialog dialog = new GameUploadDialog();
                dialog.setILocalGameAddDialog(new GameUploadDialog.IGameUploadDialog() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
                dialog.show(getSupportFragmentManager(), "GameUploadDialog");
            }else {
                LoginActivity.start(new ILoginCallbackImpl() {
                    @Override
                    public void onLoginComplete(UserCookie userCookie) {
                        // A null cookie means login returned no user, so no dialog opens.
                        if (userCookie == null){
                            return;
                        }
                        GameUploadDialog dialog = new GameUploadDialog();
                        dialog.setILocalGameAddDialog(new GameUploadDialog.IGameUploadDialog() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                        dialog.show(getSupportFragmentManager(), "GameUploadDialog");
                    }
                });
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_share;
    }
}
