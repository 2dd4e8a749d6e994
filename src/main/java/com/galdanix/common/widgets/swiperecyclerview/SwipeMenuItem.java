/*
 * Holds one menu button's look and size as plain mutable fields. A SwipeMenuCreator fills it, and
 * SwipeRecyclerView reads it back both to draw the button and to work out which button a tap hit.
 * The Context is used only to resolve image resources.
 */
package com.galdanix.common.widgets.swiperecyclerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One swipe menu button: a background, an optional image above an optional text.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable background;
    private Drawable image;
    private String title;
    /**
     * Defaults to opaque white, as an ARGB int.
     */
    private int titleColor = 0xFFFFFFFF;
    private int titleSize = 14;
    /**
     * Defaults to 0. SwipeMenu sums these widths, so an item whose width is never set adds nothing
     * to how far the row can slide and cannot be hit by a tap.
     */
    private int width;
    /**
     * -1 is the value of MATCH_PARENT. The view treats any height of 0 or less as the row height,
     * and caps larger heights at the row height.
     */
    private int height = -1;

    public SwipeMenuItem(Context context) {
        this.mContext = context;
    }

    public void setBackgroundColor(int color) {
        this.background = new ColorDrawable(color);
    }

    public Drawable getBackground() {
        return background;
    }

    public void setImage(int resId) {
        // A resId of 0 clears the image instead of looking up resource 0.
        this.image = resId == 0 ? null : ContextCompat.getDrawable(mContext, resId);
    }

    public Drawable getImage() {
        return image;
    }

    public void setText(String title) {
        this.title = title;
    }

    public String getText() {
        return title;
    }

    public void setTextColor(int color) {
        this.titleColor = color;
    }

    public int getTextColor() {
        return titleColor;
    }

    /**
     * Text size in sp.
     */
    public void setTextSize(int sp) {
        this.titleSize = sp;
    }

    public int getTextSize() {
        return titleSize;
    }

    /**
     * Width in pixels.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Height in pixels, or ViewGroup.LayoutParams.MATCH_PARENT (the default) for the row height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
