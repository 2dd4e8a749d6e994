/*
 * Receiver for gamepad output: key events, wheel movement, macro key events, and vibrate up and
 * down notifications.
 */
package com.galdanix.virtualpad;

public interface IGamePadListener {
    /**
     * 手柄按键输出
     */
    void onGamePadKeyEvent(int gid1, int pid1, int gid2, int pid2, int type);


    /**
     * 轮盘信息
     */
    void onGamePadMoveEvent(int gid, float fullX, float fullY);


    void onVibrateUp();

    void onVibrateDown();

    //宏按键事件输出
    void onGamePadMacroKeyEvent(int gid, boolean down, String area, String text, int keycode,boolean isTurbo);
}
