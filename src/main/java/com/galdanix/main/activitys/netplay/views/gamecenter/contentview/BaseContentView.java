/*
 * Base for the game-center content pages: it inflates the subclass layout into itself and defers
 * onInitView and onInitData with post. Because of that deferral, subclass constructors finish
 * setting their own fields before either hook runs. A controller attached through
 * attachToGameCenterViewController lets subclasses push further pages. onPause hides the view and
 * onShow shows it again.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.galdanix.main.activitys.netplay.views.gamecenter.GameCenterViewController;
import com.galdanix.main.activitys.netplay.views.gamecenter.IGameCenterContentView;

import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

public abstract class BaseContentView extends FrameLayout implements IGameCenterContentView {
    protected GameCenterViewController mGameCenterViewController;

    public BaseContentView(Context context) {
        super(context);
        // getLayoutId is called here, during the super constructor, so it must not depend on
        // subclass fields.
        inflate(getContext(), getLayoutId(), this);
        // Posting delays the hooks until after the whole constructor chain has completed;
        // onInitView always runs before onInitData.
        post(() -> {
            onInitView();
            onInitData();
        });
    }

    protected abstract int getLayoutId();
    protected abstract void onInitView();
    protected abstract void onInitData();

    protected void showView(IGameCenterContentView contentView) {
        // Does nothing until a controller has been attached.
        if(mGameCenterViewController == null) return;
        mGameCenterViewController.pushContentView(contentView);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public PopupMenu getTitleBarMenu() {
        return null;
    }

    @Override
    public boolean isTopContentView() {
        return false;
    }

    @Override
    public void attachToGameCenterViewController(GameCenterViewController viewController) {
        mGameCenterViewController = viewController;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        setVisibility(GONE);
    }

    @Override
    public void onShow() {
        setVisibility(VISIBLE);
    }
}
