/*
 * Reports whether move touches are enabled and the currently displayed rectangle.
 */
package com.galdanix.virtualpad;

import android.graphics.RectF;

public interface IInputOverlay {
    boolean enableMoveTouch();
    /**
     * 获取当前正在显示的区域
     */
    RectF getCurrentScreenRect();
}
