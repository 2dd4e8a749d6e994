/*
 * Merges analog axis values and four digital direction keys into one X/Y position per joystick id.
 * The result goes to a MotionSink only when it differs from the last one sent. On each axis, a
 * non-zero digital value overrides analog, and of two opposite keys held together the later press
 * wins. Callers update inputs first, then call dispatchIfChanged.
 */
package com.galdanix.main.utils;

import com.galdanix.virtualpad.db.EmuKeyProperties;

import java.util.HashMap;
import java.util.Map;

final class LogicalStickAggregator {
    static final int INDEX_LEFT = 0;
    static final int INDEX_UP = 1;
    static final int INDEX_RIGHT = 2;
    static final int INDEX_DOWN = 3;

    private final Map<String, StickState> sticks = new HashMap<>();

    /**
     * Creates and keeps a state object the first time an id is seen, so later calls with that id
     * share it.
     */
    StickState stateFor(String joystickId) {
        StickState state = sticks.get(joystickId);
        if (state == null) {
            state = new StickState();
            sticks.put(joystickId, state);
        }
        return state;
    }

    void updateAnalogAxis(String joystickId, int axis, float value) {
        StickState state = stateFor(joystickId);
        // Axis 0 is X; every other axis value is written to Y.
        if (axis == 0) {
            state.analogX = value;
        } else {
            state.analogY = value;
        }
    }

    void updateDigitalDirection(String joystickId, int keyIndex, boolean pressed) {
        StickState state = stateFor(joystickId);
        if (pressed) {
            // keyIndex must be one of the INDEX_ constants (0 to 3), or the array access throws.
            state.keyStates[keyIndex] = true;
            state.keyPressTimes[keyIndex] = System.currentTimeMillis();
        } else {
            state.keyStates[keyIndex] = false;
            state.keyPressTimes[keyIndex] = 0;
        }
        calculateDigitalAxes(state);
    }

    void updateDigitalAxisFromAnalogLikeValue(String joystickId, int keyIndex, float value) {
        // Any non-zero value, positive or negative, counts as pressed. For example, -0.2 presses
        // and 0.0 releases.
        updateDigitalDirection(joystickId, keyIndex, Math.abs(value) > 0);
    }

    void dispatchIfChanged(String joystickId, EmuKeyProperties joystick, int player, MotionSink sink) {
        StickState state = stateFor(joystickId);
        float mergedX = mergeAxis(state.digitalX, state.analogX);
        float mergedY = mergeAxis(state.digitalY, state.analogY);
        // sentX and sentY start at 0, so a stick that stays centred never dispatches. A change is
        // decided by exact float equality.
        if (mergedX == state.sentX && mergedY == state.sentY) {
            return;
        }
        state.sentX = mergedX;
        state.sentY = mergedY;
        sink.onStickChanged(joystick, mergedX, mergedY, player);
    }

    private void calculateDigitalAxes(StickState state) {
        state.digitalX = 0;
        state.digitalY = 0;

        int lastPressedAxis = getLatestPressedKey(
                state.keyPressTimes, state.keyStates, INDEX_LEFT, INDEX_RIGHT);
        if (lastPressedAxis != -1) {
            state.digitalX = lastPressedAxis == INDEX_LEFT ? -1 : 1;
        }

        lastPressedAxis = getLatestPressedKey(state.keyPressTimes, state.keyStates, INDEX_UP, INDEX_DOWN);
        if (lastPressedAxis != -1) {
            state.digitalY = lastPressedAxis == INDEX_UP ? -1 : 1;
        }
    }

    private static int getLatestPressedKey(long[] downTimes, boolean[] keyStates, int... indexes) {
        int outIndex = -1;
        long outTime = 0;
        for (int index : indexes) {
            // A key needs a time above 0 to count. The strict comparison means the first listed
            // index wins a tie.
            if (keyStates[index] && downTimes[index] > outTime) {
                outTime = downTimes[index];
                outIndex = index;
            }
        }
        return outIndex;
    }

    private static float mergeAxis(float digitalValue, float analogValue) {
        // Example: digital 0 with analog 0.4 gives 0.4, while digital -1 with analog 0.4 gives -1.
        return digitalValue == 0 ? analogValue : digitalValue;
    }

    interface MotionSink {
        void onStickChanged(EmuKeyProperties joystick, float xvalue, float yvalue, int player);
    }

    private static final class StickState {
        final boolean[] keyStates = new boolean[4];
        final long[] keyPressTimes = new long[4];
        float analogX;
        float analogY;
        float digitalX;
        float digitalY;
        float sentX;
        float sentY;
    }
}
