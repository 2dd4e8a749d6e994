/*
 * Translates Android controller key codes into the integer button ids of an emulated controller,
 * choosing the table by the KeyButtonType given. getConvertKey sends each key code to one of three
 * private switch tables, while getJoystickId and getSourceFromButtonType give per-type stick ids
 * and source lists. The class keeps no fields, so its methods can be called in any order and from
 * any instance. An unmapped key or an unhandled type yields 0, or null for sources, so callers
 * must check for those before using the value.
 */
package org.zalrorio.zalrorio;

import android.view.KeyEvent;

public class DolphinKeyCodeMapping
{
    public int getConvertKey (int keyCode, KeyButtonType keyButtonType)
    {
        // All five enum values are listed, so the default branch is not reached for a non-null
        // type. A null keyButtonType makes the enum switch throw NullPointerException.
        switch (keyButtonType)
        {
            case NGC:
                return getNGCKeyCode(keyCode);
            case CLASSIC:
                return getClassicKeyCode(keyCode);
            case Nunchuk:
            // WII_SIDEWAYS, WII and Nunchuk share one table. For example, KEYCODE_BUTTON_A gives
            // 100 for any of them, but 300 under CLASSIC and 0 under NGC, which has no case for A.
            case WII_SIDEWAYS:
            case WII:
                return getNunchukKeyCode(keyCode);
            default:
                return 0;
        }
    }

    public int getJoystickId (int joystickID, KeyButtonType keyButtonType)
    {
        // Only a joystickID of exactly 0 selects the first id. Any other value, including 1 or a
        // negative number, selects the second: NGC with 0 gives 10, with 1 gives 15.
        switch (keyButtonType)
        {
            case NGC:
                return joystickID == 0 ? 10 : 15;
            case CLASSIC:
                return joystickID == 0 ? 313 : 318;
            // Nunchuk and WII ignore joystickID and always return 202. WII_SIDEWAYS has no case
            // here, so it falls to default and returns 0, unlike in getConvertKey.
            case Nunchuk:
            case WII:
                return 202;
            default:
                return 0;
        }
    }

    public int[] getSourceFromButtonType (KeyButtonType keyButtonType)
    {
        int[] sources;
        // Each call allocates a new array, so a caller can change the returned array without
        // affecting later calls. WII_SIDEWAYS is not listed and returns null.
        switch (keyButtonType)
        {
            case NGC:
                sources = new int[]{0, 2};
                return sources;
            case CLASSIC:
                sources = new int[]{0, 2};
                return sources;
            case WII:
            case Nunchuk:
                sources = new int[]{0};
                return sources;
            default:
                return null;
        }
    }

    // Maps an Android key code to the emulator's Classic Controller button id.
    @SuppressWarnings("all")
    private int getClassicKeyCode (int keyCode)
    {
        int result;
        // Classic ids lie in 300–312 plus 323–324, so they never overlap the NGC or Wii ids. An
        // unlisted key, such as KEYCODE_BUTTON_THUMBL, gives 0.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BUTTON_A:
                result = 300;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                result = 301;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                result = 302;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                result = 303;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                result = 304;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                result = 305;
                break;
            case KeyEvent.KEYCODE_HOME:
                result = 306;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                result = 307;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                result = 308;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                result = 309;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                result = 310;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                result = 311;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                result = 312;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                result = 323;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                result = 324;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    // Maps an Android key code to the emulator's GameCube controller button id.
    @SuppressWarnings("all")
    private int getNGCKeyCode (int keyCode)
    {
        int result;
        // NGC ids start at 1, so 0 stays free to mean "no mapping". This table has no case for
        // KEYCODE_BUTTON_A, SELECT or HOME, and it is the only table that maps
        // KEYCODE_BUTTON_THUMBL.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BUTTON_B:
                result = 1;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                result = 2;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                result = 3;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                result = 4;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                result = 5;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                result = 6;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                result = 7;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                result = 8;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                result = 9;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                result = 20;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                result = 21;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                result = 22;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                result = 23;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    // Maps an Android key code to the emulator's Wii Remote / Nunchuk button id.
    @SuppressWarnings("all")
    private int getNunchukKeyCode (int keyCode)
    {
        int result;
        // Face, d-pad and menu keys map into 100–110, while the shoulder keys R1 and L1 map to 200
        // and 201. These sit in the same 200 range as the 202 that getJoystickId returns for WII
        // and Nunchuk.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                result = 107;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                result = 108;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                result = 109;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                result = 110;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                result = 200;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                result = 201;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                result = 102;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                result = 103;
                break;
            case KeyEvent.KEYCODE_HOME:
                result = 104;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                result = 105;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                result = 106;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                result = 100;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                result = 101;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }
}
