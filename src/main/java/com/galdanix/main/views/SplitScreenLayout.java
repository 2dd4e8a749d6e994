/*
 * A frame layout that always measures itself as a square, a quarter of the shorter screen side on
 * each edge. It ignores what its parent requests.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SplitScreenLayout extends FrameLayout {
    int width=0;

    public SplitScreenLayout(@NonNull Context context) {
        this(context, null);
    }

    public SplitScreenLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitScreenLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }


    private void initAttributes(AttributeSet attrs) {
        // Uses the shorter display side so the size is the same in either orientation. On 1080 by
        // 2340 pixels this gives 270.
        width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)/4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to EXACTLY the computed size, replacing the parent's width
        // and height specs.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }
}
