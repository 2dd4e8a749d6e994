/*
 * Base for the cheat screen's tabs: the constructor inflates the subclass layout with no parent
 * and then runs onInitView, onInitListener and onInitData in that order. These hooks run before
 * any subclass constructor body or field initializer, so they must not depend on state that a
 * subclass constructor sets.
 */
package com.galdanix.main.fragments.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;

public abstract class GameCheatInfoBaseHolder {
    private Bundle args;
    protected Context mContext;
    protected GameCheatFragment parent;

    public GameCheatInfoBaseHolder(Context context, Bundle args, GameCheatFragment parent) {
        this.args = args;
        mContext = context;
        this.parent = parent;
        int layoutId = getLayoutResId();
        rootView = LayoutInflater.from(context).inflate(layoutId, null, false);
        onInitView(rootView);
        onInitListener();
        onInitData();
    }

    protected Bundle getArguments() {
        return args;
    }

    private final View rootView;

    protected abstract int getLayoutResId();

    protected abstract void onInitData();

    protected abstract void onInitListener();

    public abstract String getTitle();

    protected abstract void onInitView(View rootView);

    protected void onDestroy() {

    }

    public View getView() {
        return rootView;
    }

    /**
     * Searches only within this holder's inflated root view.
     */
    public <V extends View> V findViewById(@IdRes int id) {
        return rootView.findViewById(id);
    }

}
