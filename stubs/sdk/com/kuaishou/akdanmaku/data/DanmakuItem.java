// Stand-in for AkDanmaku's DanmakuItem (com.kuaishou.akdanmaku, not served): one danmaku on its way through the stand-in player.
package com.kuaishou.akdanmaku.data;

/**
 * A danmaku handed to DanmakuPlayer.send: its data plus the size the renderer measured and the
 * place and time the player gave it on screen.
 */
public class DanmakuItem {
    private final DanmakuItemData data;
    private float width = -1f;
    private float height = -1f;
    private int lane = -1;
    private long showTime = -1L;
    private float x;
    private float y;

    public DanmakuItem(DanmakuItemData data) {
        this.data = data;
    }

    public DanmakuItemData getData() {
        return data;
    }

    public boolean isMeasured() {
        return width >= 0f && height >= 0f;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public int getLane() {
        return lane;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    /**
     * The player time at which the item came on screen, or -1 while it waits.
     */
    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
