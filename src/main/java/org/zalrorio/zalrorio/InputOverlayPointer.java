package org.zalrorio.zalrorio;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.ViewConfiguration;

/**
 * Touch-driven Wii IR pointer. The touched point inside the game's draw area is sent to the IR
 * axes of port 0 as -1..1 on each axis; a double tap holds the given button until the finger
 * lifts.
 */
public class InputOverlayPointer {

    // IR up, down, left and right axis ids; each pair gets the same signed value.
    private static final int IR_UP = 112;
    private static final int IR_DOWN = 113;
    private static final int IR_LEFT = 114;
    private static final int IR_RIGHT = 115;

    private static final int PORT = 0;

    // Actions as sent by the overlay: 0 down, 1 up, 2 move.
    private static final int ACTION_DOWN = 0;
    private static final int ACTION_UP = 1;
    private static final int ACTION_MOVE = 2;

    private final int doubleTapButton;
    private boolean reCenter;

    // The pointer id being followed, -1 when no finger is down.
    private int trackedId = -1;
    private Rect drawRect;
    private long lastUpTime;
    private boolean buttonPressed;

    /**
     * @param doubleTapButton The core button id pressed by a double tap.
     */
    public InputOverlayPointer(int doubleTapButton) {
        this.doubleTapButton = doubleTapButton;
    }

    /**
     * When on, the pointer goes back to the centre each time the finger lifts; when off, it stays
     * at the last touched point.
     */
    public void setReCenter(boolean reCenter) {
        this.reCenter = reCenter;
    }

    public void onTouch(int action, int id, float x, float y) {
        switch (action) {
            case ACTION_DOWN:
                if (trackedId != -1) {
                    return;
                }
                trackedId = id;
                // The draw area is read once per touch, so the layout editor's changes apply from
                // the next touch.
                drawRect = NativeLibrary.GetCurrentScreenRect();
                if (SystemClock.uptimeMillis() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout()) {
                    NativeLibrary.onGamePadEvent(PORT, doubleTapButton, 1);
                    buttonPressed = true;
                }
                updatePosition(x, y);
                break;
            case ACTION_MOVE:
                if (id == trackedId) {
                    updatePosition(x, y);
                }
                break;
            case ACTION_UP:
                if (id != trackedId) {
                    return;
                }
                // Up events may carry (0, 0) on cancel, so the position is not updated here.
                trackedId = -1;
                lastUpTime = SystemClock.uptimeMillis();
                if (buttonPressed) {
                    NativeLibrary.onGamePadEvent(PORT, doubleTapButton, 0);
                    buttonPressed = false;
                    // A third tap right after a double tap starts a new pair.
                    lastUpTime = 0;
                }
                if (reCenter) {
                    sendAxes(0f, 0f);
                }
                break;
        }
    }

    private void updatePosition(float x, float y) {
        if (drawRect == null || drawRect.width() <= 0 || drawRect.height() <= 0) {
            return;
        }
        float nx = clamp((x - drawRect.left) / drawRect.width() * 2f - 1f);
        float ny = clamp((y - drawRect.top) / drawRect.height() * 2f - 1f);
        sendAxes(nx, ny);
    }

    private static void sendAxes(float nx, float ny) {
        NativeLibrary.onGamePadMoveEvent(PORT, IR_UP, ny);
        NativeLibrary.onGamePadMoveEvent(PORT, IR_DOWN, ny);
        NativeLibrary.onGamePadMoveEvent(PORT, IR_LEFT, nx);
        NativeLibrary.onGamePadMoveEvent(PORT, IR_RIGHT, nx);
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
