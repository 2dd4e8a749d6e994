/*
 * Content view that GameCenterViewController stacks and GameCenterTitleBar reads: it supplies
 * title text, an optional menu and buttons, says whether it belongs above normal views, and takes
 * lifecycle calls.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

public interface IGameCenterContentView extends IContentView {
    String getTitle();

    @Nullable
    String getSubTitle();

    @Nullable
    PopupMenu getTitleBarMenu();

    void setupTitleBarBtnItem(
            @NonNull ViewGroup viewContainer
    );

    boolean isTopContentView();

    void attachToGameCenterViewController(
            @NonNull GameCenterViewController viewController
    );

    void onShow();

    void onResume();

    void onPause();
}
