/*
 * Contract for a Canvas layer: it reports whether it needs redrawing, adapts to surface size,
 * draws itself and receives touches.
 */
package com.galdanix.core.views;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface IScreenOverlay {
    boolean needUpdate();

    void surfaceChanged(int surfaceWidth, int surfaceHeight);

    void render(Canvas canvas);

    boolean isEnable();

    boolean updateHigSpeed();

    void onTouchEvent(MotionEvent event);
}
