package com.galdanix.virtualpad.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * System bar sizes, read from the framework's dimension resources and the display.
 */
public class ScreenUtils {

    private static final ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Height of the status bar in px, 0 when the framework has no such dimension.
     */
    public int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the navigation bar in px, 0 when the framework has no such dimension.
     */
    public int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * True when the display's real size is larger than the size apps are given, which is the
     * space the navigation bar takes.
     */
    public boolean checkDeviceHasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return false;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics appMetrics = new DisplayMetrics();
        display.getMetrics(appMetrics);
        return realMetrics.widthPixels > appMetrics.widthPixels
                || realMetrics.heightPixels > appMetrics.heightPixels;
    }

    private int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
