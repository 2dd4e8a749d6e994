/*
 * Computes the screen rectangles where one or two emulator frame buffers are drawn, separately for
 * portrait and landscape. Callers set the aspect ratio, resize mode and view size, may supply
 * custom rectangles, and then call getCurrentRect. getCurrentRect recomputes the layout for the
 * current orientation on every call and returns it, with the two views exchanged if swapping is
 * on. Rectangles are kept in two-row arrays, row 0 for portrait and row 1 for landscape, where
 * portrait means height greater than width. A custom rectangle set for the current orientation
 * takes precedence over the computed layout.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.graphics.Rect;

import com.galdanix.runtime.utils.PLogger;

/**
 * 定义游戏显示时布局的工具类
 */
public class RetroFrameLayoutUtil {
    private static final String TAG = "RetroFrameLayoutUtil";
    /**
     * Layout values used only when two views are shown: createTwoScreenFrameLayout compares
     * resizeMode against these, so the same int field acts as a RESIZE_MODE value with one view
     * and as one of these with two.
     */
    public static final int FRAME_BUFFER_LAYOUT_DEFAULT = 0;
    public static final int FRAME_BUFFER_LAYOUT_SINGLE = 1;
    public static final int FRAME_BUFFER_LAYOUT_LARGE = 2;
    public static final int FRAME_BUFFER_LAYOUT_SPLIT = 3;

    private Context context;

    /**
     * 缩放比例fill代指拉伸铺满填充
     */
    public static int RESIZE_MODE_16_9;
    /**
     * Assigned in the static block at the end: FIT is 0, 4_3 is 1, 16_9 is 2 and FILL is 3. They
     * share the numbers 0 to 3 with the FRAME_BUFFER_LAYOUT values, and the default resizeMode of
     * 0 means FIT.
     */
    public static int RESIZE_MODE_4_3;
    public static int RESIZE_MODE_FIT;
    public static int RESIZE_MODE_FILL;

    /**
     * 宽高比
     */
    private float videoAspectRatio = 0.0f;
    private int resizeMode;

    /**
     * Both start at 0, so updateViewRect computes nothing until updateViewSize passes a positive
     * size.
     */
    private int width;
    private int height;

    /**
     * 显示的画面数量(1或2)
     */
    private int viewCount = 1;
    /**
     * When true, getCurrentRect returns views 0 and 1 in exchanged order.
     */
    private boolean swapView = false;


    /**
     * 0.竖屏 1.横屏
     */
    private Rect[][] currentRect;


    /**
     * 0.竖屏 1.横屏
     */
    private Rect[][] customRect;


    public RetroFrameLayoutUtil(Context context, int viewCount) {
        // Clamps the count to 1 or 2, so 0 or a negative value becomes 1 and 3 becomes 2; every
        // inner rect array sized from it has that length.
        this.viewCount = Math.max(1, Math.min(viewCount, 2));
        // customRect stays null until a rect is set or the resize mode changes.
        currentRect = new Rect[2][this.viewCount];
        this.context = context;
    }

    /**
     * set video aspect ratio
     *
     * @param videoAspectRatio video aspect ratio
     */
    public void setVideoAspectRatio(float videoAspectRatio) {
        PLogger.info(TAG, "setVideoAspectRatio: " + videoAspectRatio);
        this.videoAspectRatio = videoAspectRatio;
    }


    /**
     * set resize mode
     */
    public void setResizeMode(int resizeMode) {
        PLogger.info(TAG, "setResizeMode: " + resizeMode);
        this.resizeMode = resizeMode;
        // Changing the mode discards custom rectangles for both orientations, so they must be set
        // again after this call.
        customRect = new Rect[2][viewCount];
    }

    private boolean isPortrait() {
        // A square view counts as landscape.
        return this.height > this.width;
    }

    /**
     * set video position should use rect array(size 2) when two frame buffer is used, if only one frame buffer is used, use rect[0]
     * 设置指定view的位置
     *
     * @param viewIndex view 索引
     * @param rect      view 位置和大小
     */
    public void setViewRect(int viewIndex, Rect rect) {
        // Writes into the row for the current orientation, so updateViewSize must already hold
        // that orientation's size. viewIndex must be below viewCount, or the store throws
        // ArrayIndexOutOfBoundsException.
        int index = 0;
        if (!isPortrait()) {
            index = 1;
        }

        if (customRect == null) {
            customRect = new Rect[2][viewCount];
        }
        customRect[index][viewIndex] = rect;
    }

    /**
     * set video position should use rect array(size 2) when two frame buffer is used, if only one frame buffer is used, use rect[0]
     * 设置横竖屏view的位置
     *
     * @param rects view 位置和大小(竖屏在前,横屏在后)
     */
    public void setCustomRect(Rect[][] rects) {
        // The array is kept as given, row 0 portrait and row 1 landscape. Later setViewRect calls
        // write into it, and updateViewRect hands its rows to getCurrentRect as they are.
        customRect = rects;
    }


    public void swapView(boolean swapView) {
        this.swapView = swapView;
    }

    /**
     * @param width  view width should > 0
     * @param height view height should > 0
     */
    public void updateViewSize(int width, int height) {
        // An unchanged size keeps the cached layouts; any change clears the cached rectangles for
        // both orientations.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        currentRect = new Rect[2][viewCount];
        PLogger.info(TAG, "updateViewSize: " + this.width + "x" + this.height);
    }

    private void updateViewRect() {
        // A size or ratio that is zero or negative leaves currentRect as it was, so getCurrentRect
        // may return an old row or null.
        if (this.width <= 0 || this.height <= 0 || this.videoAspectRatio <= 0.0f) {
            PLogger.info(TAG, "updateViewRect: invalid width or height or aspect ratio");
            return;
        }

        boolean isPortrait = isPortrait();
        int index = isPortrait ? 0 : 1;

        Rect[] customRect = null;
        if (this.customRect != null) {
            customRect = this.customRect[index];
        }

        // The orientation already comes from width and height, so these picks equal width and
        // height; for example, 1080x1920 is portrait with screenWidth 1080 and screenHeight 1920.
        int screenWidth = isPortrait ? Math.min(this.height, this.width) : Math.max(this.height, this.width);
        int screenHeight = isPortrait ? Math.max(this.height, this.width) : Math.min(this.height, this.width);

        // With one view, a non-null first custom rect wins. With two views, either entry being
        // non-null wins, and the whole custom row is used even if the other entry is null.
        if (viewCount < 2) {
            if (customRect != null && customRect.length >= 1 && customRect[0] != null) {
                currentRect[index] = this.customRect[index];
            } else {
                currentRect[index] = new Rect[1];
                currentRect[index][0] = createOneScreenFrameLayout(isPortrait, screenWidth, screenHeight);
            }
        } else {
            if (customRect != null && customRect.length >= 2 && (customRect[0] != null || customRect[1] != null)) {
                currentRect[index] = this.customRect[index];
            } else {
                // This stores null when the mode matches no two-view layout; getCurrentRect then
                // logs that and returns null.
                currentRect[index] = createTwoScreenFrameLayout(isPortrait, screenWidth, screenHeight);
            }
        }
    }

    public Rect[] getCurrentRect() {
        // Because the layout is rebuilt here, a new ratio, mode or custom rect takes effect on the
        // next call without a separate refresh.
        updateViewRect();

        int index = isPortrait() ? 0 : 1;

        Rect[] rects = currentRect[index];

        if (rects == null) {
            PLogger.info(TAG, "getCurrentRect: currentRect is null");
            return null;
        }

        // The swap needs two entries and works on a copy, leaving the stored array as it is.
        if (swapView && rects.length >= 2) {
            rects = rects.clone();
            Rect tmpRect = rects[0];
            rects[0] = rects[1];
            rects[1] = tmpRect;
        }

        // Null entries are logged and left in the returned array.
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] == null) {
                PLogger.info(TAG, "getCurrentRect: view " + i + " is null");
                continue;
            }
            PLogger.info(TAG, "getCurrentRect: view  : letf:{} top:{} right:{} down {}", rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
        }

        return rects;
    }

    public Rect createOneScreenFrameLayout(boolean portrait, int screenWidth, int screenHeight) {
        if (videoAspectRatio <= 0.0f) {
            return null;
        }

        // Portrait places a single view at the top of the screen; landscape centres it
        // horizontally.
        if (portrait) {  // 竖屏退化为上下
            return createPortraitOneScreenFrameLayout(screenWidth, screenHeight);
        } else {
            return createLandscapeOneScreenFrameLayout(screenWidth, screenHeight);
        }
    }

    /**
     * Uses the full width, pinned to the top-left, with height from the mode. Division happens
     * first: 1080 wide in 4_3 gives 1080/4*3 = 810, while 16_9 gives 67*9 = 603 because 1080/16
     * truncates to 67. FIT and FILL both use width divided by the ratio.
     */
    private Rect createPortraitOneScreenFrameLayout(int screenWidth, int screenHeight) {
        int viewHeight;

        if (resizeMode == RESIZE_MODE_4_3) {
            viewHeight = ((screenWidth / 4) * 3);
        } else if (resizeMode == RESIZE_MODE_16_9) {
            viewHeight = ((screenWidth / 16) * 9);
        } else {
            viewHeight = (int) (screenWidth / videoAspectRatio);
        }

        return new Rect(0, 0, screenWidth, viewHeight);
    }

    /**
     * Fits the view inside the screen at top 0. For 4_3 on 2400x1080, 1080/3*4 = 1440 fits, so the
     * view is 1440x1080 with left (2400-1440)/2 = 480. FILL takes the whole screen. FIT scales the
     * height by the ratio and falls back to full width when that is too wide.
     */
    private Rect createLandscapeOneScreenFrameLayout(int screenWidth, int screenHeight) {
        int viewWidth = screenWidth;
        int viewHeight = screenHeight;

        if (resizeMode == RESIZE_MODE_4_3) {  // 强制4:3
            int tmpW = (viewHeight / 3) * 4;
            if (tmpW > screenWidth) {   // 宽度超出，按宽度显示
                viewHeight = (screenWidth / 4) * 3;
            } else {
                viewWidth = tmpW;
            }
        } else if (resizeMode == RESIZE_MODE_16_9) {  // 强制16:9
            int tmpW = (viewHeight / 9) * 16;
            if (tmpW > screenWidth) {   // 宽度超出，按宽度显示
                viewHeight = (screenWidth / 16) * 9;
            } else {
                viewWidth = tmpW;
            }
        } else if (resizeMode == RESIZE_MODE_FILL) {  // 铺满全屏
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        } else {  // 其他比例
            viewWidth = (int) (viewHeight * videoAspectRatio);
            if (viewWidth > screenWidth) {
                viewWidth = screenWidth;
                viewHeight = (int) (screenWidth / videoAspectRatio);
            }
        }

        // Left is half the spare width and is never negative.
        int left = screenWidth - viewWidth;
        if (left > 0) {
            left /= 2;
        } else {
            left = 0;
        }

        return new Rect(left, 0, viewWidth + left, viewHeight);
    }

    public Rect[] createTwoScreenFrameLayout(boolean portrait, int screenWidth, int screenHeight) {
        if (videoAspectRatio <= 0.0f) {
            return null;
        }

        if (screenWidth <= 0 || screenHeight <= 0) {
            return null;
        }

        // Portrait uses the stacked layout for every mode except SINGLE; a mode outside 0 to 3
        // falls through to null.
        if (portrait) {
            switch (resizeMode) {
                case FRAME_BUFFER_LAYOUT_DEFAULT:
                case FRAME_BUFFER_LAYOUT_LARGE:
                case FRAME_BUFFER_LAYOUT_SPLIT:
                    return createTwoScreenDefaultFrameLayout(screenWidth, screenHeight);
                case FRAME_BUFFER_LAYOUT_SINGLE:
                    return createTwoScreenSingleFrameLayout(screenWidth, screenHeight);
            }
        } else {
            switch (resizeMode) {
                case FRAME_BUFFER_LAYOUT_DEFAULT:
                    return createTwoScreenDefaultFrameLayoutL(screenWidth, screenHeight);
                case FRAME_BUFFER_LAYOUT_SINGLE:
                    return createTwoScreenSingleFrameLayoutL(screenWidth, screenHeight);
                case FRAME_BUFFER_LAYOUT_LARGE:
                    return createTwoScreenLargeFrameLayoutL(screenWidth, screenHeight);
                case FRAME_BUFFER_LAYOUT_SPLIT:
                    return createTwoScreenSplitFrameLayoutL(screenWidth, screenHeight);
            }
        }

        return null;
    }

    /**
     * Two views stacked vertically, each half the screen height, with width from the ratio and
     * centred horizontally. For 2400x1080 at ratio 4/3, each view is 540 high and 720 wide, with
     * left 840.
     */
    private Rect[] createTwoScreenDefaultFrameLayoutL(int screenWidth, int screenHeight) {
        int view0Height = screenHeight / 2;
        int view0Width = (int) (view0Height * videoAspectRatio);
        int view1Height = view0Height;

        Rect[] rects = new Rect[2];
        rects[0] = new Rect();
        rects[0].left = (screenWidth - view0Width) / 2;
        rects[0].top = 0;
        rects[0].right = rects[0].left + view0Width;
        rects[0].bottom = view0Height;

        rects[1] = new Rect();
        rects[1].left = rects[0].left;
        rects[1].top = rects[0].bottom;
        rects[1].right = rects[0].right;
        rects[1].bottom = rects[1].top + view1Height;

        return rects;
    }

    /**
     * Two full-width views stacked from the top, each as tall as the width divided by the ratio.
     * For 1080 wide at ratio 1.5, each view is 720 high, and the second spans 720 to 1440.
     */
    private Rect[] createTwoScreenDefaultFrameLayout(int screenWidth, int screenHeight) {
        int view0Width = screenWidth;
        int view0Height = (int) (view0Width / videoAspectRatio);
        int view1Width = screenWidth;
        int view1Height = (int) (view1Width / videoAspectRatio);

        Rect[] rects = new Rect[2];
        rects[0] = new Rect();
        rects[0].left = 0;
        rects[0].top = 0;
        rects[0].right = view0Width;
        rects[0].bottom = view0Height;

        rects[1] = new Rect();
        rects[1].left = 0;
        rects[1].top = rects[0].bottom;
        rects[1].right = view1Width;
        rects[1].bottom = rects[1].top + view1Height;

        return rects;
    }


    /**
     * Only view 0 is shown at full width. View 1 gets a 1x1 rect at the origin, so the result
     * still has two entries.
     */
    private Rect[] createTwoScreenSingleFrameLayout(int screenWidth, int screenHeight) {
        Rect[] rects = new Rect[2];
        int view0Width = screenWidth;
        int view0Height = (int) (view0Width / videoAspectRatio);
        int view1Width = 1;
        int view1Height = 1;

        rects[0] = new Rect();
        rects[0].left = 0;
        rects[0].top = 0;
        rects[0].right = view0Width;
        rects[0].bottom = view0Height;

        rects[1] = new Rect();
        rects[1].left = 0;
        rects[1].top = 0;
        rects[1].right = view1Width;
        rects[1].bottom = view1Height;

        return rects;
    }

    /**
     * View 0 takes three quarters of the width, shrunk to the screen height if it is too tall.
     * View 1 fills the remaining width to its right, aligned to the top. For 2400x1080 at ratio
     * 2.0, view 0 is 1800x900 and view 1 is 600x300.
     */
    private Rect[] createTwoScreenLargeFrameLayoutL(int screenWidth, int screenHeight) {
        int view0Width = screenWidth / 4 * 3;
        int view0Height = (int) (view0Width / videoAspectRatio);

        if (view0Height > screenHeight) {
            view0Width = (int) (screenHeight * videoAspectRatio);
            view0Height = screenHeight;
        }

        int view1Width = screenWidth - view0Width;
        int view1Height = (int) (view1Width / videoAspectRatio);

        Rect[] rects = new Rect[2];
        rects[0] = new Rect();
        rects[0].left = 0;
        rects[0].top = 0;
        rects[0].right = view0Width;
        rects[0].bottom = view0Height;

        rects[1] = new Rect();
        rects[1].left = rects[0].right;
        rects[1].top = 0;
        rects[1].right = screenWidth;
        rects[1].bottom = view1Height;

        return rects;
    }

    /**
     * View 0 is fitted inside the screen and centred both ways; view 1 is the 1x1 placeholder at
     * the origin.
     */
    private Rect[] createTwoScreenSingleFrameLayoutL(int screenWidth, int screenHeight) {
        Rect[] rects = new Rect[2];
        int view0Width = screenWidth;
        int view0Height = (int) (view0Width / videoAspectRatio);

        if (view0Height > screenHeight) {
            view0Width = (int) (screenHeight * videoAspectRatio);
            view0Height = screenHeight;
        }

        int view1Width = 1;
        int view1Height = 1;

        rects[0] = new Rect();
        rects[0].left = (screenWidth - view0Width) / 2;
        rects[0].top = (screenHeight - view0Height) / 2;
        rects[0].right = rects[0].left + view0Width;
        rects[0].bottom = rects[0].top + view0Height;

        rects[1] = new Rect();
        rects[1].left = 0;
        rects[1].top = 0;
        rects[1].right = view1Width;
        rects[1].bottom = view1Height;

        return rects;
    }

    /**
     * Two equal views side by side, each at most half the width and fitted to the height, with the
     * pair centred. For 2400x1080 at ratio 1.5, each view is 1200x800 and the pair starts at left
     * 0, top 140.
     */
    private Rect[] createTwoScreenSplitFrameLayoutL(int screenWidth, int screenHeight) {
        int view0Width = screenWidth / 2;
        int view0Height = (int) (view0Width / videoAspectRatio);

        if (view0Height > screenHeight) {
            view0Width = (int) (screenHeight * videoAspectRatio);
            view0Height = screenHeight;
        }

        int view1Width = view0Width;
        int view1Height = view0Height;

        Rect[] rects = new Rect[2];
        rects[0] = new Rect();
        rects[0].left = (screenWidth - view0Width * 2) / 2;
        rects[0].top = (screenHeight - view0Height) / 2;
        rects[0].right = rects[0].left + view0Width;
        rects[0].bottom = rects[0].top + view0Height;

        rects[1] = new Rect();
        rects[1].left = rects[0].right;
        rects[1].top = rects[0].top;
        rects[1].right = rects[0].right + view1Width;
        rects[1].bottom = rects[0].bottom;

        return rects;
    }

    /**
     * Drops the custom and cached rectangles; ratio, mode, size and swap flag are kept.
     */
    public void reset() {
        customRect = null;
        currentRect = new Rect[2][viewCount];
    }

    static {
        RESIZE_MODE_16_9 = 2;

        RESIZE_MODE_4_3 = 1;

        RESIZE_MODE_FIT = 0;

        RESIZE_MODE_FILL = 3;
    }

}
