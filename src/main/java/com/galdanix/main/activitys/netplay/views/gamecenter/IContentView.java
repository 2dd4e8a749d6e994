/*
 * Minimal contract for a content view: it supplies its root view and a teardown hook.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter;

import android.view.View;

import androidx.annotation.NonNull;

public interface IContentView {
    @NonNull
    View getView();

    /**
     * 销毁
     */
    void onDestroy();
}
