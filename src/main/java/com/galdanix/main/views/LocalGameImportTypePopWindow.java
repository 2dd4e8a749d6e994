/*
 * A full-width, focusable popup with two buttons: one calls the subclass's onNet and the other
 * onLocal, and each then dismisses the popup. A touch outside also closes it without calling
 * either.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galdanix.main.R;

public abstract class LocalGameImportTypePopWindow extends PopupWindow {

    private Context mContext;

    public LocalGameImportTypePopWindow(Context context) {
        super(context);
        this.mContext = context;
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_local_import_type, null, false);
        setContentView(contentView);
        //初始化
        contentView.findViewById(R.id.btnNet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so one choice closes the popup.
                onNet();
                dismiss();
            }
        });
        contentView.findViewById(R.id.btnLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocal();
                dismiss();
            }
        });
    }

    /**
     * Subclass hooks; each is called from its button's click listener on the main thread.
     */
    public abstract void onNet();

    public abstract void onLocal();

}
