/*
 * Base class for full-screen dialogs that place a subclass's view under a subclass's title in a
 * shared layout. onCreate sets the style and onCreateDialog stretches the window. onCreateView
 * inflates the shell, adds getCustomView() to the content frame, sets the title from getTitle(),
 * and wires dismissal.
 */
package com.galdanix.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdanix.main.R;

public abstract class CommonCustomViewDialog extends BaseGameDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    protected abstract View getCustomView();

    protected abstract String getTitle();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_common_custom, null, false);
        FrameLayout lyContent = rootView.findViewById(R.id.lyContent);
        // getCustomView runs on each onCreateView; ViewGroup.addView throws if the view still has
        // a parent.
        lyContent.addView(getCustomView());
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(getTitle());
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        rootView.findViewById(R.id.btnClose).setOnClickListener((v) -> dismiss());
        // Both the close button and taps on the root dismiss the dialog; a tap handled by a
        // clickable child does not reach the root.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
