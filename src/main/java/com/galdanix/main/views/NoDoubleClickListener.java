/*
 * A click listener that forwards a click only if more than the delay, 500 ms by default, has
 * passed since the last forwarded click.
 */
package com.galdanix.main.views;

import android.view.View;

public abstract class NoDoubleClickListener implements View.OnClickListener {
    private  int MIN_CLICK_DELAY_TIME =500;
    private long lastClickTime = 0;
    public NoDoubleClickListener() {
    }

    public NoDoubleClickListener(int delay) {
        this.MIN_CLICK_DELAY_TIME = delay;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Only forwarded clicks reset the timer. With 500 ms, clicks at 1000, 1400 and 1600 ms
        // forward the first and third.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
