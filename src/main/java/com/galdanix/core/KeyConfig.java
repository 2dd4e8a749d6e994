/*
 * Bit-flag values for gamepad buttons. Each one is a distinct power of two, so several held
 * buttons can be added or ORed into one int and tested with a mask. Bit 0 (value 1) is never used
 * because BUTTON_MASK starts at 2.
 */
package com.galdanix.core;

public class KeyConfig {
    //按钮位基准值
    final public static int BUTTON_MASK = 0x0002;
    //十字键
    final public static int DPAD_UP = 8 * 1024;
    /**
     * The four directions take 8192, 16384, 32768 and 65536, the next bits above R3 at 4096.
     */
    final public static int DPAD_DOWN = DPAD_UP * 2;
    final public static int DPAD_LEFT = DPAD_UP * 4;
    final public static int DPAD_RIGHT = DPAD_UP * 8;
    //复合十字键组合
    final public static int DPAD_UP_LEFT = DPAD_UP + DPAD_LEFT;
    /**
     * Each diagonal adds two distinct bits. For example, DPAD_UP_RIGHT is 8192 + 65536 = 73728, so
     * a mask test against it needs both bits set.
     */
    final public static int DPAD_UP_RIGHT = DPAD_UP + DPAD_RIGHT;
    final public static int DPAD_DOWN_LEFT = DPAD_DOWN + DPAD_LEFT;
    final public static int DPAD_DOWN_RIGHT = DPAD_DOWN + DPAD_RIGHT;
    //选择 start
    final public static int BUTTON_SELECT = BUTTON_MASK * 32;
    final public static int BUTTON_START = BUTTON_MASK * 16;
    //扳机 L R
    final public static int TRIGGER_L = BUTTON_MASK * 64;
    final public static int TRIGGER_R = BUTTON_MASK * 128;
    //ABXY
    final public static int BUTTON_A = BUTTON_MASK;
    final public static int BUTTON_B = BUTTON_A * 2;
    final public static int BUTTON_X = BUTTON_A * 4;
    final public static int BUTTON_Y = BUTTON_A * 8;
    //ZL ZR
    final public static int BUTTON_ZL = BUTTON_A * 256;
    final public static int BUTTON_ZR = BUTTON_A * 512;
    //摇杆按下 L3 R3
    final public static int BUTTON_L3 = BUTTON_A * 1024;
    final public static int BUTTON_R3 = BUTTON_A * 2048;
}
