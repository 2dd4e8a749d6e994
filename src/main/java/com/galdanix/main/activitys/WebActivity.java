/*
 * Shows a web page under a title bar. start packs the title and url into Intent extras, and
 * onInitView reads them back, loads the url and shows the title. Links stay inside the WebView,
 * and long presses are swallowed.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;

public class WebActivity extends BaseActivity {

    private WebView mWebView;
    private TextView tvTitle;

    //定义一个方法，方便启动当前activity
    public static void start(String title, String url) {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, WebActivity.class);
        //将要传递的参数封装在intent中
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // The extra keys must match the ones written in start, and a missing extra comes back as
        // null.
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        mWebView = findViewById(R.id.mWebView);
        tvTitle = findViewById(R.id.tvTitle);
        mWebView.loadUrl(url);
        // Loading the url here and returning true keeps followed links inside this WebView instead
        // of handing them to another app.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        tvTitle.setText(title);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.acitivity_web;
    }
}
