package com.galdanix.main.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;

/**
 * A piece of a screen with its own layout, held by a BaseActivity and swapped in and out of a
 * container (for example the search history and search result views). The view is built on the
 * first getView() call: it is inflated from getLayoutId(), then onInitView, onInitListener and
 * onInitData run in that order. Until then the subclass's views are null.
 */
public abstract class IBaseViewHolder {

    private final BaseActivity mActivity;
    private View mRootView;

    public IBaseViewHolder(BaseActivity context) {
        this.mActivity = context;
    }

    public abstract int getLayoutId();

    public abstract void onInitView(View root);

    public abstract void onInitListener();

    public abstract void onInitData();

    /**
     * The root view, built on the first call.
     */
    public View getView() {
        if (mRootView == null) {
            mRootView = LayoutInflater.from(mActivity).inflate(getLayoutId(), null, false);
            onInitView(mRootView);
            onInitListener();
            onInitData();
        }
        return mRootView;
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Finds a view in this holder's layout, building it first if needed.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        return getView().findViewById(id);
    }

    public void showLoading() {
        mActivity.showLoading();
    }

    public void hideLoading() {
        mActivity.hideLoading();
    }
}
