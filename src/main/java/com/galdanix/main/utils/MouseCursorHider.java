/*
 * Controls the mouse pointer shown over a view by assigning it a PointerIcon. A transparent 1×1
 * bitmap icon hides the pointer, the system arrow restores it, and any system icon type can be set
 * for a custom look. Each method ignores a null view, and logs exceptions instead of throwing.
 * Only the hide methods report success to the caller. The Activity variant applies the hidden icon
 * to the window's decor view.
 */
package com.galdanix.main.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PointerIcon;
import android.view.View;

import com.galdanix.runtime.utils.PLogger;

/**
 * 鼠标/指针隐藏工具类
 *
 */
public class MouseCursorHider {

    private static final String TAG = "MouseCursorHider";

    // Android 官方预定义的光标类型
    public static class CursorType {
        /**
         * These values equal the PointerIcon TYPE_ constants (for example TYPE_NULL is 0 and
         * TYPE_ARROW is 1000), so they can be passed directly to setCustomCursor.
         */
        public static final int NULL = 0;                   // 无光标
        public static final int DEFAULT = 1000;             // 默认箭头
        public static final int HAND = 1002;                // 手型
        public static final int CROSSHAIR = 1007;           // 十字准星
        public static final int TEXT = 1008;                // 文本输入
    }

    /**
     * 隐藏鼠标光标
     * 使用透明 PointerIcon 来隐藏光标
     *
     * @param view 要设置光标的View
     * @return 是否隐藏成功
     */
    public static boolean hideCursor(View view) {
        if (view == null) {
            PLogger.warn(TAG, "View 为 null，无法隐藏光标");
            return false;
        }

        // A freshly created ARGB_8888 bitmap has every pixel transparent, so an icon made from it
        // with hotspot 0,0 draws nothing.
        try {
            // 创建透明 PointerIcon
            Bitmap transparentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            // 设置透明图标并指定热点位置 (0,0)
            PointerIcon transparentIcon = PointerIcon.create(transparentBitmap, 0, 0);
            view.setPointerIcon(transparentIcon);
            PLogger.info(TAG, "✅ 已隐藏鼠标光标（透明 PointerIcon）");
            return true;
        } catch (Exception e) {
            // 捕获所有异常，防止崩溃
            PLogger.error(TAG, "隐藏光标失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 恢复显示鼠标光标
     * 使用系统默认的 PointerIcon
     *
     * @param view 要设置光标的View
     */
    public static void showCursor(View view) {
        if (view == null) {
            return;
        }

        try {
            // 获取系统默认箭头图标
            PointerIcon defaultIcon = PointerIcon.getSystemIcon(
                    view.getContext(),
                    PointerIcon.TYPE_ARROW
            );
            // Restores the arrow by setting it explicitly, not by clearing the view's icon.
            view.setPointerIcon(defaultIcon);
            PLogger.info(TAG, "已恢复默认鼠标光标");
        } catch (Exception e) {
            PLogger.error(TAG, "恢复光标失败: " + e.getMessage());
        }
    }

    /**
     * 便捷方法：直接隐藏 Activity 的光标
     *
     * @param activity 目标 Activity
     * @return 是否隐藏成功
     */
    public static boolean hideCursorForActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Targets the window's root decor view, then reuses hideCursor with its null check and
        // error handling.
        View decorView = activity.getWindow().getDecorView();
        return hideCursor(decorView);
    }

    /**
     * 设置自定义光标类型
     *
     * @param view 目标View
     * @param cursorType 光标类型（参考 CursorType 常量）
     */
    public static void setCustomCursor(View view, int cursorType) {
        if (view == null) {
            return;
        }

        try {
            // The int is forwarded as given; the CursorType constants are the values this class
            // names for it.
            PointerIcon icon = PointerIcon.getSystemIcon(
                    view.getContext(),
                    cursorType
            );
            view.setPointerIcon(icon);
            PLogger.info(TAG, "已设置自定义光标: type=" + cursorType);
        } catch (Exception e) {
            // 捕获所有异常，防止崩溃
            PLogger.error(TAG, "设置自定义光标失败: " + e.getMessage());
        }
    }
}
