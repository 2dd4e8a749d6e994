/*
 * Reports through one optional listener whether the app bar has scrolled off by at least half its
 * height, as status 0 or 1. It also ignores elevation changes that would not change the current
 * value.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class ElevationAppbarLayout extends AppBarLayout {
    public interface OnStatusChangeListener {
        void onStatusChange(int status);
    }

    final private float lastScale = 100;
    /**
     * 0 while less than half the bar is scrolled off and 1 once at least half is. It starts at 0,
     * so no callback fires until the first crossing.
     */
    private int status = 0;
    private OnStatusChangeListener mOnStatusChangeListener;

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        mOnStatusChangeListener = onStatusChangeListener;
    }

    public ElevationAppbarLayout(Context context) {
        super(context);
        init();
    }

    public ElevationAppbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElevationAppbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public int getStatus() {
        return status;
    }

    private void init() {
        this.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            int newStatus = 0;
            // The threshold is the integer half of the height. For a height of 201 the threshold
            // is 100, so an offset of -100 already gives status 1.
            if (Math.abs(verticalOffset) >= appBarLayout.getHeight() / 2) {
                newStatus = 1;
            }
            // The stored status always follows the offset, and the callback fires only
            // on a real transition, not on every offset tick.
            if (newStatus!=status){
                status = newStatus;
                if (mOnStatusChangeListener!=null) {
                    mOnStatusChangeListener.onStatusChange(status);
                }
            }
        });
    }

    @Override
    public void setElevation(float elevation) {
        // Only a real change reaches the superclass, so repeated calls with the current elevation
        // do nothing.
        if (getElevation()!=elevation) {
            super.setElevation(elevation);
        }
    }
}
