/*
 * Integer codes for input sources (gamepad buttons, each analog stick, keyboard, mouse, mouse
 * buttons, a mouse emulator) and for virtual mappings of gamepad buttons, stick directions and
 * gravity-sensor axes. These are plain identifiers rather than bit flags. BUTTON_A is 0x60 and
 * BUTTON_B is 0x61, and they share bits, so values must be compared for equality, not masked.
 */
package com.galdanix.core;

public class ButtonType {
    //------------------------------------------------------
    // 源：手柄按钮、摇杆、键盘、鼠标
    //------------------------------------------------------
    //手柄按钮
    final public static int SOURCE_GAME_PAD_KEY = 0x0000;
    //左摇杆
    final public static int SOURCE_ANALOG_LEFT = 0x0001;
    //右摇杆
    final public static int SOURCE_ANALOG_RIGHT = 0x0002;
    //键盘
    final public static int SOURCE_KEYBOARD = 0x0006;
    //鼠标
    final public static int SOURCE_MOUSE = 0x0007;
    //鼠标按钮
    final public static int SOURCE_MOUSE_KEY = 0x0008;
    //鼠标模拟器
    final public static int SOURCE_MOUSE_EMULATOR = 0x0009;
    //------------------------------------------------------
    // 虚拟按钮映射值
    //------------------------------------------------------
    //手柄（十字键）
    final public static int DPAD_UP = 19;
    /**
     * D-pad codes run 19 to 22 in the order up, down, left, right.
     */
    final public static int DPAD_DOWN = 20;
    final public static int DPAD_LEFT = 21;
    final public static int DPAD_RIGHT = 22;
    //手柄 select、start、摇杆按下
    final public static int BUTTON_SELECT = 0x006d;
    /**
     * Face, trigger and stick-press buttons fill 0x60 to 0x6d, with 0x62 and 0x65 not assigned.
     */
    final public static int BUTTON_START = 0x006c;
    final public static int BUTTON_L3 = 0x006a;
    final public static int BUTTON_R3 = 0x006b;
    //手机HOME按钮
    final public static int BUTTON_HOME = 0x0003;
    //手柄按钮、扳机
    final public static int BUTTON_A = 0x0060;
    final public static int BUTTON_B = 0x0061;
    final public static int BUTTON_X = 0x0063;
    final public static int BUTTON_Y = 0x0064;
    final public static int TRIGGER_L = 0x0066;
    final public static int TRIGGER_R = 0x0067;
    final public static int BUTTON_ZL = 0x0068;
    final public static int BUTTON_ZR = 0x0069;
    //左右摇杆方向
    final public static int DIRECTION_UP = 300001;
    /**
     * Directions start at 300001, far above every button code in this class, and have no separate
     * left-stick or right-stick values.
     */
    final public static int DIRECTION_DOWN = 300002;
    final public static int DIRECTION_LEFT = 300003;
    final public static int DIRECTION_RIGHT = 300004;
    //重力感应器
    final public static int SHAKE_X = 32400;
    /**
     * Sensor axes step by 100.
     */
    final public static int SHAKE_Y = 32500;
    final public static int SHAKE_Z = 32600;

}
