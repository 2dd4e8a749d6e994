// Stand-in for XBanner's OnDoubleClickListener (com.stx.xhb.androidx, not served): a click listener that drops repeated clicks.
package com.stx.xhb.androidx;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes a click on to onNoDoubleClick only when the previous accepted
 * click was at least MIN_CLICK_INTERVAL_MS ago, so a quick second tap does nothing.
 */
public abstract class OnDoubleClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_INTERVAL_MS = 1000L;

    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL_MS) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
