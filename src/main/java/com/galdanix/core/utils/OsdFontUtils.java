/*
 * Loads a monospace font from the app assets once and keeps it in static fields. The OSD typeface
 * is the same object as the default one, so the asset is read at most once per process while the
 * fields stay set.
 */
package com.galdanix.core.utils;

import android.content.Context;
import android.graphics.Typeface;

public class OsdFontUtils {
    private static Typeface defaultTypeface;
    private static Typeface defaultOsdTypeface;

    /**
     * The first call goes through loadDefaultTypeface, so both fields end up pointing to the same
     * Typeface.
     */
    public static Typeface loadOsdTypeface(Context context) {
        if (null == defaultOsdTypeface) {
            defaultOsdTypeface = loadDefaultTypeface(context);
        }
        return defaultOsdTypeface;
    }

    public static Typeface loadDefaultTypeface(Context context) {
        if (null == defaultTypeface) {
            defaultTypeface= Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Medium.ttf");
        }
        return defaultTypeface;
    }
}
