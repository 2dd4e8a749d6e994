// Stand-in for AkDanmaku's DanmakuConfig (com.kuaishou.akdanmaku, not served): display settings read by the stand-in DanmakuPlayer on every frame.
package com.kuaishou.akdanmaku;

/**
 * How danmaku are shown: whether at all, how long a scrolling item takes to cross the view,
 * how long a fixed (top / bottom) item stays, how large text is relative to an item's size,
 * and which part of the view height holds lanes.
 */
public class DanmakuConfig {
    private boolean visibility = true;
    private long scrollDurationMs = 8000L;
    private long fixedDurationMs = 4000L;
    private float textSizeScale = 0.7f;
    private float screenPart = 1f;

    public boolean getVisibility() {
        return visibility;
    }

    /**
     * When false nothing is drawn, and items that come due meanwhile are dropped.
     */
    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public long getScrollDurationMs() {
        return scrollDurationMs;
    }

    public void setScrollDurationMs(long scrollDurationMs) {
        this.scrollDurationMs = Math.max(1000L, scrollDurationMs);
    }

    public long getFixedDurationMs() {
        return fixedDurationMs;
    }

    public void setFixedDurationMs(long fixedDurationMs) {
        this.fixedDurationMs = Math.max(500L, fixedDurationMs);
    }

    /**
     * Text is drawn at an item's text size times this scale, in sp.
     */
    public float getTextSizeScale() {
        return textSizeScale;
    }

    public void setTextSizeScale(float textSizeScale) {
        this.textSizeScale = textSizeScale > 0f ? textSizeScale : 1f;
    }

    /**
     * The fraction (0..1] of the view height, from the top, that scrolling lanes may use.
     */
    public float getScreenPart() {
        return screenPart;
    }

    public void setScreenPart(float screenPart) {
        this.screenPart = Math.max(0.1f, Math.min(1f, screenPart));
    }
}
