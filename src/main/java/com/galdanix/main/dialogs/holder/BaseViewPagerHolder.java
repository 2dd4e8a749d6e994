/*
 * A generic GameBaseHolder that keeps one data object of type T for its subclasses; the
 * context-only constructor leaves that data null.
 */
package com.galdanix.main.dialogs.holder;

import android.content.Context;

import com.galdanix.main.fragments.game.GameBaseHolder;

public abstract class BaseViewPagerHolder<T> extends GameBaseHolder {
    protected T data;

    public BaseViewPagerHolder(Context context) {
        this(null, context);
    }

    public BaseViewPagerHolder(T data, Context context) {
        super(context);
        this.data = data;
    }

}
