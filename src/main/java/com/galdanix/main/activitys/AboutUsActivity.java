/*
 * Shows the app's icon, label and version, read from the package manager, and opens each of three
 * fixed web pages in WebActivity under a localized title. start launches the screen from the
 * activity that BaseApplication reports as current.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.ResourcesManager;

/**
 * 关于我们: the app's icon, name and version, and links to the user agreement, the privacy
 * agreement and the disclaimer (opened in WebActivity).
 */
public class AboutUsActivity extends BaseActivity {

    /**
     * Each address is paired with a string resource title in onInitListener.
     */
    private static final String URL_USER_SERVICE = "http://appsite.example/html/userservice.html";
    private static final String URL_PRIVACY_AGREEMENTS = "http://appsite.example/html/privacyagreements.html";
    private static final String URL_DISCLAIMER = "http://appsite.example/html/disclaimer.html";

    /**
     * The launching context is the current activity from BaseApplication, so callers pass no
     * Context.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, AboutUsActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        ImageView ivAppIcon = findViewById(R.id.ivAppIcon);
        TextView tvAppName = findViewById(R.id.tvAppName);
        TextView tvVersion = findViewById(R.id.tvVersion);

        // Icon and label come from the installed application info, not from fixed resources.
        PackageManager pm = getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo();
        ivAppIcon.setImageDrawable(applicationInfo.loadIcon(pm));
        tvAppName.setText(applicationInfo.loadLabel(pm));
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // For example, versionName 1.2.0 with versionCode 12 shows "版本 1.2.0 (12)".
            tvVersion.setText("版本 " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package's own name is not found; the version line is hidden
            // instead of left blank.
            tvVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The title is resolved through ResourcesManager with mContext on each click, not once at
        // setup.
        findViewById(R.id.btnUserService).setOnClickListener(v ->
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_userservice), URL_USER_SERVICE));
        findViewById(R.id.btnPrivacyAgreements).setOnClickListener(v ->
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_privacyagreements), URL_PRIVACY_AGREEMENTS));
        findViewById(R.id.btnDisclaimer).setOnClickListener(v ->
                WebActivity.start(ResourcesManager.getString(mContext, R.string.str_disclaimer), URL_DISCLAIMER));
    }
}
