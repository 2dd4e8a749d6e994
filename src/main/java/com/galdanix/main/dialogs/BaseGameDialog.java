/*
 * Extends BaseDialogFragment with a full-screen display that hides the status and navigation bars,
 * a show that swallows exceptions, and an optional callback run after each dismissal.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class BaseGameDialog extends BaseDialogFragment {
    /**
     * Holds a single callback; setting it again replaces the previous one.
     */
    private Runnable onDismissListener;

    public void setOnDismissListener(Runnable onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImmersionBar.with(this)
                .fullScreen(true)      //有导航栏的情况下，activity全屏显示，也就是activity最下面被导航栏覆盖，不写默认非全屏
                .hideBar(BarHide.FLAG_HIDE_BAR)  //隐藏状态栏和导航栏
                .init();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Any exception from showing is printed, and the dialog is simply not shown.
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass has handled the dismissal.
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }
}
