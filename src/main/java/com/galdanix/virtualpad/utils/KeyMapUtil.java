/*
 * Turns a mapped input event into a readable name: a mouse button for ids 1, 2 and 4, an Android
 * key code name, or a motion axis name with a direction sign. Unknown types or mouse ids give an
 * empty string.
 */
package com.galdanix.virtualpad.utils;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class KeyMapUtil {
    // type: 0 = axis, 1 = key, 2 = mouse button
    public static String getKeyName(int type, int id, final float value) {
        String keyString;
        switch (type) {
            case 2:
                switch (id) {
                    case 1:
                        return "MOUSE_BUTTON_PRIMARY";
                    case 2:
                        return "MOUSE_BUTTON_SECONDARY";
                    case 4:
                        return "MOUSE_BUTTON_TERTIARY";
                    default:
                        return "";
                }
            case 1:
                return KeyEvent.keyCodeToString(id);
            case 0:
                keyString = MotionEvent.axisToString(id);
                // A positive value gives the "+" suffix; zero or a negative value gives "-".
                return keyString + ((value > 0) ? "+" : "-");
            default:
                return "";
        }
    }
}
