package com.galdanix.common.utils;

import android.content.Context;

/**
 * Converts between dp and px with the display density of the given context.
 */
public class DpPxConvertUtil {

    private DpPxConvertUtil() {
    }

    /**
     * Rounds to the nearest pixel, for example 8dp at density 2.75 gives 22px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
