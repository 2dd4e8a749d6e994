/*
 * Views exist only after onCreate, so every setter stores its value and calls updateViews, which
 * does nothing until the views have been found; onCreate then calls it once to show what was
 * stored. The Builder writes its title, message and listener straight into the new dialog's fields
 * and applies the cancel flags. The clamped percentage drives both the bar and the text beside it.
 */
package com.galdanix.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdanix.main.R;

/**
 * A progress dialog with a title, a message, a 0–100 bar with its percentage and one button
 * ("取消") whose click goes to the listener given to the Builder.
 */
public class ProgressButtonDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvMessage;
    private ProgressBar pbProgress;
    private TextView tvPercent;

    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * Starts at 0, so the dialog shows 0% until setProgress is called.
     */
    private int mProgress;
    private View.OnClickListener mOnClickListener;

    private ProgressButtonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the window's own title bar; the title appears in tvTitle instead. It has to run
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress_button);
        tvTitle = findViewById(R.id.tvDialogTitle);
        tvMessage = findViewById(R.id.tvDialogMessage);
        pbProgress = findViewById(R.id.pbDialogProgress);
        tvPercent = findViewById(R.id.tvDialogPercent);
        Button btnAction = findViewById(R.id.btnDialogAction);
        // With a listener set, the dialog stays open after the click unless the listener dismisses
        // it.
        btnAction.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            } else {
                dismiss();
            }
        });
        updateViews();
    }

    /**
     * Overridden so Dialog's setTitle calls show in the layout's title view rather than the window
     * title.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        updateViews();
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        updateViews();
    }

    /**
     * progress is a percentage, clamped to 0..100.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        updateViews();
    }

    private void updateViews() {
        if (tvTitle == null) {
            // Not created yet: onCreate shows the stored values.
            return;
        }
        tvTitle.setText(mTitle);
        // A null title or message hides its view; an empty one keeps the view visible but blank.
        tvTitle.setVisibility(mTitle == null ? View.GONE : View.VISIBLE);
        tvMessage.setText(mMessage);
        tvMessage.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);
        pbProgress.setProgress(mProgress);
        // Shows the clamped value, for example setProgress(150) displays 100%.
        tvPercent.setText(mProgress + "%");
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private boolean cancelable = true;
        private boolean cancelOutside = true;
        private View.OnClickListener onClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * false keeps the back key from closing the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * false keeps a touch outside the dialog from closing it.
         */
        public Builder setCancelOutside(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        /**
         * Called when the button is clicked. Without a listener the button just closes the dialog.
         */
        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public ProgressButtonDialog create() {
            ProgressButtonDialog dialog = new ProgressButtonDialog(context);
            // Fields are set directly because the views do not exist yet; onCreate's updateViews
            // shows them.
            dialog.mTitle = title;
            dialog.mMessage = message;
            dialog.mOnClickListener = onClickListener;
            dialog.setCancelable(cancelable);
            // Touch-outside cancelling needs both flags, so setCancelable(false) with
            // setCancelOutside(true) still keeps the dialog open on an outside touch.
            dialog.setCanceledOnTouchOutside(cancelable && cancelOutside);
            return dialog;
        }
    }
}
