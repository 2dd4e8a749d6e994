package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galdanix.main.R;

/**
 * Full-width popup under the save-state title with two choices: back up the save list, or import
 * it from the backup. Each button calls its callback and then dismisses the popup.
 */
public abstract class StateImportPopWindow extends PopupWindow {

    public StateImportPopWindow(Context context) {
        super(context);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // An outside touch or back closes it.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_state_import, null, false);
        setContentView(contentView);
        contentView.findViewById(R.id.btnBackupState).setOnClickListener(v -> {
            onSave();
            dismiss();
        });
        contentView.findViewById(R.id.btnImportState).setOnClickListener(v -> {
            onImport();
            dismiss();
        });
    }

    /**
     * Writes the backup of the save list.
     */
    public abstract void onSave();

    /**
     * Restores the save list from the backup.
     */
    public abstract void onImport();
}
