/*
 * Pairs each keyboard and mouse code with a short label (name) and a longer label (display) for
 * showing to the user. Entries built with two arguments use one label for both fields.
 * Three-argument entries give a separate display text; these are the keypad, arrow, Delete and
 * left/right modifier keys. Codes match PonyKeyBoardButtonConstant, plus one extra entry,
 * KEYBOARD_MOUSE_JOYSTICK at 713.
 */
package com.galdanix.core.doskey;

public enum PonyKeyBoardButtonType {
    //定义键盘按键
    KEYBOARD_BACKSPACE("Backspace", 8),
    KEYBOARD_TAB("Tab", 9),
    KEYBOARD_CLEAR("Clear", 12),
    KEYBOARD_RETURN("Enter", 13),
    KEYBOARD_PAUSE("Pause", 19),
    KEYBOARD_ESCAPE("Esc", 27),
    KEYBOARD_SPACE("Space", 32),
    /**
     * Labels are display text and need not be the code's character. QUOTE (39) shows ‘ and
     * BACKQUOTE (96) shows ~, and SEMICOLON and the brackets carry padding spaces.
     */
    KEYBOARD_QUOTE("‘", 39),
    KEYBOARD_COMMA(",", 44),
    KEYBOARD_MINUS("-", 45),
    KEYBOARD_PERIOD(".", 46),
    KEYBOARD_SLASH("/", 47),
    KEYBOARD_0("0", 48),
    KEYBOARD_1("1", 49),
    KEYBOARD_2("2", 50),
    KEYBOARD_3("3", 51),
    KEYBOARD_4("4", 52),
    KEYBOARD_5("5", 53),
    KEYBOARD_6("6", 54),
    KEYBOARD_7("7", 55),
    KEYBOARD_8("8", 56),
    KEYBOARD_9("9", 57),
    KEYBOARD_SEMICOLON("; ", 59),
    KEYBOARD_EQUALS("=", 61),
    KEYBOARD_LEFTBRACKET(" [ ", 91),
    KEYBOARD_BACKSLASH("\\", 92),
    KEYBOARD_RIGHTBRACKET(" ] ", 93),
    KEYBOARD_BACKQUOTE("~", 96),
    //26个字母
    KEYBOARD_a("A", 97),
    /**
     * Letter labels are upper case even though the codes are the lower-case values 97 to 122.
     */
    KEYBOARD_b("B", 98),
    KEYBOARD_c("C", 99),
    KEYBOARD_d("D", 100),
    KEYBOARD_e("E", 101),
    KEYBOARD_f("F", 102),
    KEYBOARD_g("G", 103),
    KEYBOARD_h("H", 104),
    KEYBOARD_i("I", 105),
    KEYBOARD_j("J", 106),
    KEYBOARD_k("K", 107),
    KEYBOARD_l("L", 108),
    KEYBOARD_m("M", 109),
    KEYBOARD_n("N", 110),
    KEYBOARD_o("O", 111),
    KEYBOARD_p("P", 112),
    KEYBOARD_q("Q", 113),
    KEYBOARD_r("R", 114),
    KEYBOARD_s("S", 115),
    KEYBOARD_t("T", 116),
    KEYBOARD_u("U", 117),
    KEYBOARD_v("V", 118),
    KEYBOARD_w("W", 119),
    KEYBOARD_x("X", 120),
    KEYBOARD_y("Y", 121),
    KEYBOARD_z("Z", 122),
    //定义小键盘按键
    KEYBOARD_KP0("'0'", "Number 0", 256),
    KEYBOARD_KP1("'1'", "Number 1", 257),
    KEYBOARD_KP2("'2'", "Number 2", 258),
    KEYBOARD_KP3("'3'", "Number 3", 259),
    KEYBOARD_KP4("'4'", "Number 4", 260),
    KEYBOARD_KP5("'5'", "Number 5", 261),
    KEYBOARD_KP6("'6'", "Number 6", 262),
    KEYBOARD_KP7("'7'", "Number 7", 263),
    KEYBOARD_KP8("'8'", "Number 8", 264),
    KEYBOARD_KP9("'9'", "Number 9", 265),
    KEYBOARD_KP_PERIOD("'.'", "Number .", 266),
    KEYBOARD_KP_DIVIDE("'/'", "Number /", 267),
    KEYBOARD_KP_MULTIPLY("'*'", "Number *", 268),
    KEYBOARD_KP_MINUS("'-'", "Number -", 269),
    KEYBOARD_KP_PLUS("'+'", "Number +", 270),
    KEYBOARD_KP_ENTER("'Enter'", "Number Enter", 271),
    KEYBOARD_KP_EQUALS("'='", "Number =", 272),
    //定义方向键
    KEYBOARD_UP("▲", "Up", 273),
    KEYBOARD_DOWN("▼", "Down", 274),
    KEYBOARD_RIGHT("▶", "Right", 275),
    KEYBOARD_LEFT("◀", "Left", 276),
    //编辑键
    KEYBOARD_DELETE("Del", "Delete", 127),
    KEYBOARD_INSERT("Insert", 277),
    KEYBOARD_HOME("Home", 278),
    KEYBOARD_END("End", 279),
    KEYBOARD_PAGEUP("Page Up", 280),
    KEYBOARD_PAGEDOWN("Page Down", 281),
    KEYBOARD_PRINT("Print", 316),
    //定义F1-F12
    KEYBOARD_F1("F1", 282),
    KEYBOARD_F2("F2", 283),
    KEYBOARD_F3("F3", 284),
    KEYBOARD_F4("F4", 285),
    KEYBOARD_F5("F5", 286),
    KEYBOARD_F6("F6", 287),
    KEYBOARD_F7("F7", 288),
    KEYBOARD_F8("F8", 289),
    KEYBOARD_F9("F9", 290),
    KEYBOARD_F10("F10", 291),
    KEYBOARD_F11("F11", 292),
    KEYBOARD_F12("F12", 293),
    //定义其余的理论就是可以作为普通按键输入的
    KEYBOARD_NUMLOCK("Number Lock", 300),
    KEYBOARD_CAPSLOCK("Capslock", 301),
    KEYBOARD_SCROLLOCK("ScrLk", 302),
    /**
     * Modifier names put the side after the key (ShiftR), while display puts it first (Right
     * Shift).
     */
    KEYBOARD_RSHIFT("ShiftR", "Right Shift", 303),
    KEYBOARD_LSHIFT("ShiftL", "Left Shift", 304),
    KEYBOARD_RCTRL("CtrlR", "Right Ctrl", 305),
    KEYBOARD_LCTRL("CtrlL", "Left Ctrl", 306),
    KEYBOARD_RALT("AltR", "Right Alt", 307),
    KEYBOARD_LALT("AltL", "Left Alt", 308),

    KEYBOARD_MOUSE_LEFT("鼠标左键", 2),
    KEYBOARD_MOUSE_RIGHT("鼠标右键", 3),
    KEYBOARD_MOUSE_MIDDLE("鼠标中键", 6),

    /**
     * 713 has no counterpart in PonyKeyBoardButtonConstant; the label means joystick.
     */
    KEYBOARD_MOUSE_JOYSTICK("摇杆", 713);

    /**
     * This field is separate from Enum.name(), which still returns the identifier such as
     * KEYBOARD_a rather than "A". Because name and display are not final and each constant is a
     * single shared instance, reassigning them changes the label everywhere.
     */
    public String name;
    public String display;
    public final int code;
    /**
     * The two-argument form copies name into display, so both labels hold the same string.
     */
    PonyKeyBoardButtonType(String name, int code) {
        this.name = name;
        this.display = name;
        this.code = code;
    }
    PonyKeyBoardButtonType(String name, String display, int code) {
        this.display = display;
        this.name = name;
        this.code = code;
    }
}
