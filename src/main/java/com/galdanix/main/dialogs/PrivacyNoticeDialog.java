/*
 * Shows a notice dialog with Cancel and OK buttons and three links that open terms pages in
 * WebActivity. Both buttons dismiss the dialog and then report the choice to the optional
 * IPrivacyNoticeDialog callback as onExit or onCommit. With no callback set, the buttons only
 * dismiss.
 */
package com.galdanix.main.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdanix.main.R;
import com.galdanix.main.activitys.WebActivity;
import com.galdanix.main.utils.ResourcesManager;

public class PrivacyNoticeDialog extends BaseDialogFragment {
    @Nullable
    private IPrivacyNoticeDialog mIPrivacyNoticeDialog;

    public void setIPrivacyNoticeDialog(@Nullable IPrivacyNoticeDialog iPrivacyNoticeDialog) {
        this.mIPrivacyNoticeDialog = iPrivacyNoticeDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.CustomDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_notice, null, false);
        onInitView(view);
        // Outside taps and back presses are both disabled, so only the two buttons can close the
        // dialog.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        return view;
    }

    private void onInitView(View view) {
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            // Dismissing with state loss allowed lets the button close the dialog even after the
            // host has saved its state.
            dismissAllowingStateLoss();
            if (mIPrivacyNoticeDialog != null) mIPrivacyNoticeDialog.onExit();
        });

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (mIPrivacyNoticeDialog != null) mIPrivacyNoticeDialog.onCommit();
        });

        view.findViewById(R.id.privacy_tv1).setOnClickListener(v -> {
            WebActivity.start(ResourcesManager.getString(getContext(), R.string.str_userservice), "http://app.example/html/userservice.html");
        });

        view.findViewById(R.id.privacy_tv2).setOnClickListener(v -> {
            WebActivity.start(ResourcesManager.getString(getContext(), R.string.str_privacyagreements), "http://app.example/html/privacyagreements.html");
        });

        view.findViewById(R.id.privacy_tv3).setOnClickListener(v -> {
            WebActivity.start(ResourcesManager.getString(getContext(), R.string.str_disclaimer), "http://app.example/html/disclaimer.html");
        });
    }

    /**
     * Receives the user's answer after the dialog has been dismissed: onCommit follows OK and
     * onExit follows Cancel.
     */
    public interface IPrivacyNoticeDialog {
        void onCommit();

        void onExit();
    }
}
