/*
 * Receiver for touch, gamepad key, movement and macro key events, each passed as ids, coordinates
 * and flags.
 */
package com.galdanix.virtualpad;

import android.view.MotionEvent;

public interface IGamePadEventListener {
    void onTouchEvent(MotionEvent event, int pid, int actionId, float x, float y);

    boolean onGamePadEvent(int gid1, int pid1, int gid2, int pid2, int type);

    boolean onGamePadMoveEvent(int pid, float fullX, float fullY);

    void onMacroKeyEvent(int gid, boolean pressed, int keycode, String area, String text, boolean isTurbo);
}
