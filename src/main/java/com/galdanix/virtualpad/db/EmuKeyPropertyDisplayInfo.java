/*
 * Describes where and how one control is drawn: scale, opacity, padding, dead zone, a bit field of
 * boolean options, and layout values stored relative to the screen. initWindowSize must run for
 * the current window size and orientation before getDrawRect or the default sizes mean anything;
 * it turns the relative values into a pixel rect. setPosition does the reverse after a move,
 * storing the new place as relative startX/startY. Static helpers convert the nested
 * group/orientation maps, int arrays and drawable lists to and from strings with Gson, which skips
 * the transient runtime fields.
 */
package com.galdanix.virtualpad.db;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.virtualpad.utils.BitFlags;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class EmuKeyPropertyDisplayInfo {

    /**
     * Margin in pixels kept between the window edge and the layout area; portrait drops it on the
     * left and right.
     */
    private static final int PADDING_BASE = 36;
    private static final Gson gson = new Gson();

    private float scale = 1.0f;
    private float alpha = 1.0f;
    private float animScale = 1.1f;

    private float padding = 1.0f;
    private float deadZone = 1.0f;
    private float spacing = 1.0f;

    private long flags;
    private final RectF position = new RectF();

    private transient Bitmap[] renderBitmaps;
    private transient int drawableIndex = 0;

    private int alignmentX = 0;
    private int alignmentY = 0;
    private float widthScale = 0f;
    private float heightScale = 0f;
    private float startX = 0f;
    private float startY = 0f;

    private float baseSize = 0f; // 基础的尺寸 宽高 = baseSize * widthScale, heightScale

    // 如果为false表示则使用 rect的 width, 否者为 min(rect.width, rect.height)
    private boolean useMinWidth = false;

    /**
     * Padded layout area from the last initWindowSize call; it is empty until then.
     */
    private final transient RectF screenRect = new RectF();

    private transient float defaultWidth;
    private transient float defaultHeight;

    public RectF getDrawRect() {
        return position;
    }

    /**
     * Example in landscape at 1920x1080: screenRect is 36,36,1884,1044, which gives a width of
     * 1848. With useMinWidth false and baseSize 0.1, the base width is 184.8, so widthScale 1 and
     * heightScale 0.5 give a 184.8 by 92.4 rect. With startX 0.5 the offset is 92.4, and
     * alignmentX 0 adds the left edge of 36, so the rect's left is 128.4.
     */
    public void initWindowSize(final int width,
                               final int height,
                               final int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            screenRect.set(0f, PADDING_BASE, width, height - PADDING_BASE);
        } else {
            screenRect.set(PADDING_BASE, PADDING_BASE, width - PADDING_BASE, height - PADDING_BASE);
        }

        var actualWidth = useMinWidth ? Math.min(screenRect.width(), screenRect.height()) : screenRect.width();
        var actualBaseWidth = actualWidth * baseSize;
        defaultWidth = actualBaseWidth * widthScale;
        defaultHeight = actualBaseWidth * heightScale;

        var startX_ = startX * actualBaseWidth;
        var startY_ = startY * actualBaseWidth;

        // alignmentX 0 anchors to the padded left edge, 1 to its centre and 2 to its right edge.
        // Any other value, such as the -1 set by setPosition, adds nothing, so startX is then
        // measured from x 0.
        switch (alignmentX) {
            case 0: {
                startX_ += screenRect.left;
            }
            break;
            case 1: {
                startX_ += screenRect.centerX();
            }
            break;
            case 2: {
                startX_ += screenRect.right;
            }
            break;
        }

        // alignmentY has only two anchors: 0 is the padded top and 1 the padded bottom, with no
        // centre case. Other values measure from y 0. With bottom anchoring, a negative startY
        // places the control above that edge.
        switch (alignmentY) {
            case 0: {
                startY_ += screenRect.top;
            }
            break;
            case 1: {
                startY_ += screenRect.bottom;
            }
            break;
        }

        position.set(startX_, startY_, startX_ + defaultWidth, startY_ + defaultHeight);
    }


    /**
     * Inverse of initWindowSize: both alignments become -1 so the next layout adds no anchor, and
     * left/top are divided by the base width. With a base width of 184.8, left 369.6 stores startX
     * 2.0, which initWindowSize turns back into 369.6. The size comes from the last
     * initWindowSize, and screenRect must already be set, because a zero base width makes startX
     * infinite or NaN.
     */
    public void setPosition(float left, float top) {
        position.set(left, top, left + defaultWidth, top + defaultHeight);
        alignmentX = -1;
        alignmentY = -1;

        var actualWidth = useMinWidth ? Math.min(screenRect.width(), screenRect.height()) : screenRect.width();
        var actualBaseWidth = actualWidth * baseSize;

        startX = left / actualBaseWidth;
        startY = top / actualBaseWidth;
    }


    public int getDefaultWidth() {
        return (int) (defaultWidth);
    }

    /**
     * The 10000 factors cancel, so the result is widthScale / heightScale: 1.5 and 1.0 give 1.5,
     * and a zero heightScale gives infinity or NaN.
     */
    public float getAspectRatioValue() {
        return (widthScale * 10000) / (heightScale * 10000);
    }

    public int getDefaultHeight() {
        return (int) (defaultHeight);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAnimScale(float animScale) {
        this.animScale = animScale;
    }

    public float getAnimScale() {
        return animScale;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public float getPadding() {
        return padding;
    }

    public void setDeadZone(float deadZone) {
        this.deadZone = deadZone;
    }

    public float getDeadZone() {
        return deadZone;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public float getSpacing() {
        return spacing;
    }

    public int getDrawableIndex() {
        return drawableIndex;
    }

    public void setDrawableIndex(int drawableIndex) {
        this.drawableIndex = drawableIndex;
    }

    public Bitmap[] getRenderBitmaps() {
        return renderBitmaps;
    }

    public void setRenderBitmaps(Bitmap[] renderBitmaps) {
        this.renderBitmaps = renderBitmaps;
    }

    public float getAlignmentX() {
        return alignmentX;
    }

    public void setAlignmentX(int alignmentX) {
        this.alignmentX = alignmentX;
    }

    public float getAlignmentY() {
        return alignmentY;
    }

    public void setAlignmentY(int alignmentY) {
        this.alignmentY = alignmentY;
    }

    public float getWidthScale() {
        return widthScale;
    }

    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }

    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    public float getBaseSize() {
        return baseSize;
    }

    public void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
    }

    public boolean isUseMinWidth() {
        return useMinWidth;
    }

    public void setUseMinWidth(boolean useMinWidth) {
        this.useMinWidth = useMinWidth;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartY() {
        return startY;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    /**
     * Builds the key from the ratio at two decimals and the drawable index, so ratio 1.5 with
     * index 2 gives "_1.50_2". Controls with the same shape and image index share a key, and the
     * number follows the default locale's format.
     */
    public String obtainDrawableCacheKey() {
        return String.format("_%.2f_%d", getAspectRatioValue(), getDrawableIndex());
    }

    /**
     * Each boolean option below owns one fixed bit, 0 to 7, of the long flags value.
     */
    public void setFlags(final int bit, final boolean flag) {
        flags = BitFlags.setFlag(flags, bit, flag);
    }

    public boolean isFourWayInput() {
        return BitFlags.getFlag(flags, 0);
    }

    public void setFourWayInput(boolean fourWayInput) {
        setFlags(0, fourWayInput);
    }

    public boolean isRelativeStickCenter() {
        return BitFlags.getFlag(flags, 1);
    }

    public void setRelativeStickCenter(boolean relativeStickCenter) {
        setFlags(1, relativeStickCenter);
    }

    public boolean isJoystickBound() {
        return BitFlags.getFlag(flags, 2);
    }

    public void setJoystickBound(boolean joystickBound) {
        setFlags(2, joystickBound);
    }

    public boolean useCircleBoundType() {
        return BitFlags.getFlag(flags, 3);
    }

    public void setCircleBoundType(boolean boundRectType) {
        setFlags(3, boundRectType);
    }

    public boolean useCircleDeadZoneBoundType() {
        return BitFlags.getFlag(flags, 4);
    }

    public void setCircleDeadZoneBoundType(boolean circleDeadZoneBoundType) {
        setFlags(4, circleDeadZoneBoundType);
    }

    public boolean isVisible() {
        return BitFlags.getFlag(flags, 5);
    }

    public void setVisible(boolean visible) {
        setFlags(5, visible);
    }

    public boolean isArcadeJoystick() {
        return BitFlags.getFlag(flags, 6);
    }

    public void setArcadeJoystick(boolean isArcadeJoystick) {
        setFlags(6, isArcadeJoystick);
    }

    public boolean resetStatusOnDeadZone() {
        return BitFlags.getFlag(flags, 7);
    }

    public void setResetStatusOnDeadZone(boolean resetStatusOnDeadZone) {
        setFlags(7, resetStatusOnDeadZone);
    }


    /**
     * The TypeToken keeps the nested generic types, so Gson builds Integer keys and display info
     * objects instead of generic maps; transient fields come back with their defaults.
     */
    public static TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> fromString(@NonNull String value) {
        return gson.fromJson(value, new TypeToken<TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>>>() {
        }.getType());
    }

    public static String toString(TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> o) {
        return gson.toJson(o);
    }

    /**
     * Joins the values with commas, so {3, 5} becomes "3,5"; an empty array gives "", which
     * toIntArray maps back to an empty array.
     */
    public static String fromIntArray(int[] data) {
        var strArray = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            strArray[i] = String.valueOf(data[i]);
        }
        return TextUtils.join(",", Arrays.asList(strArray));
    }

    /**
     * The empty case returns early because splitting "" yields one empty piece that parseInt would
     * reject; any non-numeric piece throws NumberFormatException.
     */
    public static int[] toIntArray(@NonNull String data) {
        if (data.isEmpty()) {
            return new int[0];
        }
        var strArray = data.split(",");
        var array = new int[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            array[i] = Integer.parseInt(strArray[i]);
        }
        return array;
    }

    public static List<List<String>> fromStringList(@NonNull String value) {
        return gson.fromJson(value, new TypeToken<List<List<String>>>() {
        }.getType());
    }

    public static String toStringList(@NonNull List<List<String>> list) {
        return gson.toJson(list);
    }
}
