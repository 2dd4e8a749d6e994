/*
 * Setters store the message and the clamped percentage; updateViews pushes them to the views once
 * onCreate has found them, and onCreate calls it once to show earlier values. The Builder passes
 * its message through setMessage, so an unset or empty message becomes the default text. One
 * cancelable flag governs both the back key and a touch outside.
 */
package com.galdanix.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdanix.main.R;

/**
 * A small dialog showing a message and a 0–100 progress bar with its percentage.
 */
public class ProgressDialog extends Dialog {

    private static final String DEFAULT_MESSAGE = "加载中...";

    private TextView tvMessage;
    private ProgressBar pbProgress;
    private TextView tvPercent;

    /**
     * Gives text to a dialog whose message was never set.
     */
    private CharSequence mMessage = DEFAULT_MESSAGE;
    private int mProgress;

    private ProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_progress);
        tvMessage = findViewById(R.id.tvProgressMessage);
        pbProgress = findViewById(R.id.pbProgress);
        tvPercent = findViewById(R.id.tvProgressPercent);
        updateViews();
    }

    /**
     * An empty message shows "加载中...".
     */
    public void setMessage(CharSequence message) {
        mMessage = TextUtils.isEmpty(message) ? DEFAULT_MESSAGE : message;
        updateViews();
    }

    /**
     * progress is a percentage, clamped to 0..100.
     */
    public void setProgress(int progress) {
        // For example setProgress(-5) stores and shows 0%.
        mProgress = Math.max(0, Math.min(100, progress));
        updateViews();
    }

    private void updateViews() {
        if (tvMessage == null) {
            // Not created yet: onCreate shows the stored values.
            return;
        }
        tvMessage.setText(mMessage);
        pbProgress.setProgress(mProgress);
        tvPercent.setText(mProgress + "%");
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog create() {
            ProgressDialog dialog = new ProgressDialog(context);
            // A message never given to the Builder is null here and is replaced by the default.
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // Uses the same flag, so a non-cancelable dialog also ignores touches outside it.
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
