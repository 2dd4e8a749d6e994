/*
 * Base for one page whose layout is inflated once in the constructor, after which onInitView and
 * onInitListener run on the root. loadData calls onInitData at most once per instance. Subclasses
 * supply the layout id, the title and the data loading.
 */
package com.galdanix.main.fragments.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class GameBaseHolder {

    protected Context mContext;

    private boolean isInit = false;

    private final View rootView;

    public GameBaseHolder(Context mContext) {
        this.mContext = mContext;
        int mLayout = getLayoutResId();
        // These abstract hooks are called from the base constructor, so subclass field
        // initializers have not run yet when they execute.
        rootView = LayoutInflater.from(mContext).inflate(mLayout, null, false);
        onInitView(rootView);
        onInitListener();
    }

    public Context getContext() {
        return mContext;
    }

    public View getView() {
        return rootView;
    }

    public void onDestroy(){

    }

    public void loadData() {
        if (isInit) {
            return;
        }
        onInitData();
        // The flag is set only after onInitData returns, so if it throws, a later loadData call
        // tries again.
        isInit = true;
    }

    protected abstract int getLayoutResId();

    protected abstract void onInitData();

    protected abstract void onInitView(View root);

    protected abstract void onInitListener();

    public <V extends View> V findViewById(int id) {
        return rootView.findViewById(id);
    }

    public abstract String getTitle();
}
