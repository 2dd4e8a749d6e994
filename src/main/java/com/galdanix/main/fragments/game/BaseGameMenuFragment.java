/*
 * Base class for pages hosted inside a GameMenuFragment. It computes padding that keeps content
 * clear of the status and navigation bars, and applies it when the view is created and again on
 * every configuration change. Back, close and page switching are passed up to the parent fragment.
 * Subclasses that return true from fullScreen get no padding.
 */
package com.galdanix.main.fragments.game;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galdanix.main.base.BaseFragment;
import com.galdanix.virtualpad.utils.ScreenUtils;

public abstract class BaseGameMenuFragment extends BaseFragment {
    /**
     * Hold the padding last applied by updateConfig; they stay 0 for full-screen pages.
     */
    protected int mSafeInsetLeft = 0;
    protected int mSafeInsetTop = 0;
    protected int mSafeInsetRight = 0;
    protected int mSafeInsetBottom = 0;
    /**
     * 更新布局边距，避开状态栏和导航栏
     */
    public void updateConfig() {
        int statusBottom = ScreenUtils.getInstance().getStatusBarHeight(requireContext());
        // bottom is the larger of the status bar height and the navigation bar height (0 without a
        // navigation bar); for example, status 60 and navigation 120 give 120.
        int bottom = Math.max(ScreenUtils.getInstance().getStatusBarHeight(requireContext()),
                (ScreenUtils.getInstance().checkDeviceHasNavigationBar(requireContext()) ?
                        ScreenUtils.getInstance().getNavigationBarHeight(requireContext()) : 0));
        if (!fullScreen()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait: the top takes the status bar height, the bottom takes the navigation
                // bar height or 0, and the sides stay 0.
                mSafeInsetTop = statusBottom == 0 ? ScreenUtils.getInstance().getStatusBarHeight(requireContext()) : statusBottom;
                mSafeInsetBottom = ((ScreenUtils.getInstance().checkDeviceHasNavigationBar(requireContext()) ?
                        ScreenUtils.getInstance().getNavigationBarHeight(requireContext()) : 0));
                mSafeInsetLeft = 0;
                mSafeInsetRight = 0;
            } else {
                mSafeInsetTop = 0;
                mSafeInsetBottom = 0;
                // Landscape: both sides get the same value, the larger bar height, so the content
                // stays clear whichever edge the bars sit on; with 60 and 120 both sides become
                // 120 while top and bottom are 0.
                mSafeInsetLeft = Math.max(bottom, (statusBottom == 0 ?
                        ScreenUtils.getInstance().getStatusBarHeight(requireContext()) : statusBottom));
                mSafeInsetRight = Math.max(bottom, (statusBottom == 0 ?
                        ScreenUtils.getInstance().getStatusBarHeight(requireContext()) : statusBottom));
            }
            setPadding(mSafeInsetLeft, mSafeInsetTop, mSafeInsetRight, mSafeInsetBottom);
        }
    }

    @Override
    protected void onCreatedView() {
        super.onCreatedView();
        updateConfig();
    }


    /**
     * Returns null when the page is not nested in another fragment; a parent of another type makes
     * the cast throw ClassCastException.
     */
    public GameMenuFragment getParent() {
        return (GameMenuFragment) getParentFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateConfig();
    }

    /**
     * super is not called, so the default state saving is skipped as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void doBack() {
        if (getParent() != null) {
            getParent().doBack();
        }
    }

    /**
     * Unlike doBack and close, there is no null check here, so calling it when the page has no
     * parent throws NullPointerException.
     */
    protected void showFragment(BaseGameMenuFragment fragment) {
        getParent().showFragment(fragment);
    }

    protected void close() {
        if(getParent() != null) {
            getParent().close();
        }
    }

    protected boolean fullScreen(){
        return false;
    }
}
