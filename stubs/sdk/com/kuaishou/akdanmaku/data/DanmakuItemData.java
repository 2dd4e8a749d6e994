// Stand-in for AkDanmaku's DanmakuItemData (com.kuaishou.akdanmaku, not served): the content and timing of one danmaku.
package com.kuaishou.akdanmaku.data;

/**
 * What one danmaku says and when and how it shows. position is on the player's clock
 * (DanmakuPlayer.getCurrentTimeMs), textColor is an ARGB int, mode is one of the MODE_
 * constants. score, danmakuStyle, rank, userId and mergedType are carried for the caller and
 * do not change how the item is drawn.
 */
public class DanmakuItemData {
    public static final int MODE_SCROLL_R2L = 1;
    public static final int MODE_BOTTOM = 4;
    public static final int MODE_TOP = 5;

    private final long danmakuId;
    private final long position;
    private final String content;
    private final int mode;
    private final int textSize;
    private final int textColor;
    private final int score;
    private final int danmakuStyle;
    private final int rank;
    private final long userId;
    private final int mergedType;

    public DanmakuItemData(long danmakuId, long position, String content, int mode, int textSize,
                           int textColor, int score, int danmakuStyle, int rank, long userId,
                           int mergedType) {
        this.danmakuId = danmakuId;
        this.position = position;
        this.content = content != null ? content : "";
        this.mode = mode;
        this.textSize = textSize;
        this.textColor = textColor;
        this.score = score;
        this.danmakuStyle = danmakuStyle;
        this.rank = rank;
        this.userId = userId;
        this.mergedType = mergedType;
    }

    public long getDanmakuId() {
        return danmakuId;
    }

    public long getPosition() {
        return position;
    }

    public String getContent() {
        return content;
    }

    public int getMode() {
        return mode;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getScore() {
        return score;
    }

    public int getDanmakuStyle() {
        return danmakuStyle;
    }

    public int getRank() {
        return rank;
    }

    public long getUserId() {
        return userId;
    }

    public int getMergedType() {
        return mergedType;
    }

    @Override
    public String toString() {
        return "DanmakuItemData{id=" + danmakuId + ", position=" + position + ", content=" + content + "}";
    }
}
