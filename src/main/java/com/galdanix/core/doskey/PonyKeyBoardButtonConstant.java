/*
 * Integer codes for keyboard keys and three mouse buttons, grouped as plain keys, letters, keypad,
 * arrows, editing keys, function keys, and lock and modifier keys. Keys with a character, and
 * control keys such as Tab or Escape, use that character's ASCII code; letters use the lower-case
 * code. Keypad, arrow, navigation, function, lock and modifier keys take 256 and above, except
 * Delete at 127. Each constant has a PonyKeyBoardButtonType entry with the same name and code, and
 * that enum adds display labels.
 */
package com.galdanix.core.doskey;

/**
 * 键盘配置值
 * 0-9、A-Z、符号键、功能键以及鼠标按键
 */

public class PonyKeyBoardButtonConstant {
    //键盘定义作为普通键陈列
    public final static int KEYBOARD_BACKSPACE = 8;
    /**
     * Values up to 96 follow ASCII. TAB is 9, RETURN is 13 (carriage return), ESCAPE is 27 and
     * SPACE is 32, and each symbol key holds its character's code, such as SLASH 47 for '/'.
     */
    public final static int KEYBOARD_TAB = 9;
    public final static int KEYBOARD_CLEAR = 12;
    public final static int KEYBOARD_RETURN = 13;
    public final static int KEYBOARD_PAUSE = 19;
    public final static int KEYBOARD_ESCAPE = 27;
    public final static int KEYBOARD_SPACE = 32;
    public final static int KEYBOARD_QUOTE = 39;
    public final static int KEYBOARD_COMMA = 44;
    public final static int KEYBOARD_MINUS = 45;
    public final static int KEYBOARD_PERIOD = 46;
    public final static int KEYBOARD_SLASH = 47;
    /**
     * Digits are ASCII 48 to 57, so KEYBOARD_0 + n gives digit n for n from 0 to 9.
     */
    public final static int KEYBOARD_0 = 48;
    public final static int KEYBOARD_1 = 49;
    public final static int KEYBOARD_2 = 50;
    public final static int KEYBOARD_3 = 51;
    public final static int KEYBOARD_4 = 52;
    public final static int KEYBOARD_5 = 53;
    public final static int KEYBOARD_6 = 54;
    public final static int KEYBOARD_7 = 55;
    public final static int KEYBOARD_8 = 56;
    public final static int KEYBOARD_9 = 57;
    public final static int KEYBOARD_SEMICOLON = 59;
    public final static int KEYBOARD_EQUALS = 61;
    public final static int KEYBOARD_LEFTBRACKET = 91;
    public final static int KEYBOARD_BACKSLASH = 92;
    public final static int KEYBOARD_RIGHTBRACKET = 93;
    public final static int KEYBOARD_BACKQUOTE = 96;
    //26个字母
    public final static int KEYBOARD_a = 97;
    /**
     * Letters are lower-case ASCII 97 to 122, so a letter's code is KEYBOARD_a plus its alphabet
     * index. For example, 'c' is 97 + 2 = 99. There are no constants for the upper-case range 65
     * to 90.
     */
    public final static int KEYBOARD_b = 98;
    public final static int KEYBOARD_c = 99;
    public final static int KEYBOARD_d = 100;
    public final static int KEYBOARD_e = 101;
    public final static int KEYBOARD_f = 102;
    public final static int KEYBOARD_g = 103;
    public final static int KEYBOARD_h = 104;
    public final static int KEYBOARD_i = 105;
    public final static int KEYBOARD_j = 106;
    public final static int KEYBOARD_k = 107;
    public final static int KEYBOARD_l = 108;
    public final static int KEYBOARD_m = 109;
    public final static int KEYBOARD_n = 110;
    public final static int KEYBOARD_o = 111;
    public final static int KEYBOARD_p = 112;
    public final static int KEYBOARD_q = 113;
    public final static int KEYBOARD_r = 114;
    public final static int KEYBOARD_s = 115;
    public final static int KEYBOARD_t = 116;
    public final static int KEYBOARD_u = 117;
    public final static int KEYBOARD_v = 118;
    public final static int KEYBOARD_w = 119;
    public final static int KEYBOARD_x = 120;
    public final static int KEYBOARD_y = 121;
    public final static int KEYBOARD_z = 122;
    //定义小键盘按键
    public final static int KEYBOARD_KP0 = 256;        /* 数字键盘数字 */
    /**
     * Keypad digits 256 to 265 follow the top-row order, so keypad n is KEYBOARD_KP0 + n. Their
     * codes never equal the top-row 48 to 57, so the two rows stay distinguishable.
     */
    public final static int KEYBOARD_KP1 = 257;
    public final static int KEYBOARD_KP2 = 258;
    public final static int KEYBOARD_KP3 = 259;
    public final static int KEYBOARD_KP4 = 260;
    public final static int KEYBOARD_KP5 = 261;
    public final static int KEYBOARD_KP6 = 262;
    public final static int KEYBOARD_KP7 = 263;
    public final static int KEYBOARD_KP8 = 264;
    public final static int KEYBOARD_KP9 = 265;
    /**
     * Keypad symbols continue without a gap from 266 to 272.
     */
    public final static int KEYBOARD_KP_PERIOD = 266;
    public final static int KEYBOARD_KP_DIVIDE = 267;
    public final static int KEYBOARD_KP_MULTIPLY = 268;
    public final static int KEYBOARD_KP_MINUS = 269;
    public final static int KEYBOARD_KP_PLUS = 270;
    public final static int KEYBOARD_KP_ENTER = 271;
    public final static int KEYBOARD_KP_EQUALS = 272;
    //定义方向键
    public final static int KEYBOARD_UP = 273;
    /**
     * Arrows run up, down, right, left (273 to 276), which puts right before left, unlike
     * ButtonType's d-pad order.
     */
    public final static int KEYBOARD_DOWN = 274;
    public final static int KEYBOARD_RIGHT = 275;
    public final static int KEYBOARD_LEFT = 276;
    //编辑键
    public final static int KEYBOARD_DELETE = 127;
    /**
     * Delete keeps ASCII DEL (127) apart from the other editing keys at 277 to 281. PRINT sits at
     * 316, past the modifiers.
     */
    public final static int KEYBOARD_INSERT = 277;
    public final static int KEYBOARD_HOME = 278;
    public final static int KEYBOARD_END = 279;
    public final static int KEYBOARD_PAGEUP = 280;
    public final static int KEYBOARD_PAGEDOWN = 281;
    public final static int KEYBOARD_PRINT = 316;
    //定义F1-F12
    public final static int KEYBOARD_F1 = 282;
    /**
     * F-keys are consecutive, so Fn is KEYBOARD_F1 + n - 1. For example, F10 is 282 + 9 = 291.
     */
    public final static int KEYBOARD_F2 = 283;
    public final static int KEYBOARD_F3 = 284;
    public final static int KEYBOARD_F4 = 285;
    public final static int KEYBOARD_F5 = 286;
    public final static int KEYBOARD_F6 = 287;
    public final static int KEYBOARD_F7 = 288;
    public final static int KEYBOARD_F8 = 289;
    public final static int KEYBOARD_F9 = 290;
    public final static int KEYBOARD_F10 = 291;
    public final static int KEYBOARD_F11 = 292;
    public final static int KEYBOARD_F12 = 293;
    //定义其余的理论就是可以作为普通按键输入的
    public final static int KEYBOARD_NUMLOCK = 300;
    public final static int KEYBOARD_CAPSLOCK = 301;
    public final static int KEYBOARD_SCROLLOCK = 302;
    /**
     * Lock keys take 300 to 302. In the modifiers that follow, each right-hand key is one below
     * its left-hand partner, such as RSHIFT 303 and LSHIFT 304.
     */
    public final static int KEYBOARD_RSHIFT = 303;
    public final static int KEYBOARD_LSHIFT = 304;
    public final static int KEYBOARD_RCTRL = 305;
    public final static int KEYBOARD_LCTRL = 306;
    public final static int KEYBOARD_RALT = 307;
    public final static int KEYBOARD_LALT = 308;
    //鼠标按键
    public final static int KEYBOARD_MOUSE_LEFT = 2;
    /**
     * Mouse buttons are 2, 3 and 6. No key code in this class is below 8, so a value here
     * identifies either a key or a mouse button, never both.
     */
    public final static int KEYBOARD_MOUSE_RIGHT = 3;
    public final static int KEYBOARD_MOUSE_MIDDLE = 6;

}
