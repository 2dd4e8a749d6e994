package com.galdanix.virtualpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Editable frame for one game screen in the layout editor. It covers the whole game area, so its
 * own coordinates are the screen coordinates the cores draw with. Dragging inside the frame moves
 * it; dragging a corner resizes it against the opposite corner, keeping the desired aspect ratio
 * when one is set. The frame always stays inside the view. The listener is told once per drag,
 * when the finger lifts.
 */
public class ResizeOverlay extends View {

    public interface OnResizeListener {
        /**
         * @param overlay the ResizeOverlay whose frame changed; read it with getRect()
         */
        void onResize(View overlay);
    }

    private static final int DRAG_NONE = -1;
    private static final int DRAG_MOVE = 4;
    // Corners 0..3: top-left, top-right, bottom-right, bottom-left.

    private final RectF mFrame = new RectF();
    private final RectF mStartFrame = new RectF();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDesiredRatio = 0f;
    private float mHandleRadius;
    private float mMinSize;
    private int mDragMode = DRAG_NONE;
    private float mDownX;
    private float mDownY;
    private boolean mHasRect = false;
    private OnResizeListener mListener;

    public ResizeOverlay(Context context) {
        super(context);
        init();
    }

    public ResizeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizeOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mHandleRadius = 14 * density;
        mMinSize = 48 * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0x3300C27C);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mBorderPaint.setColor(0xFF00C27C);
        mHandlePaint.setStyle(Paint.Style.FILL);
        mHandlePaint.setColor(Color.WHITE);
    }

    /**
     * Width divided by height to keep while resizing; 0 or less (or NaN) resizes freely.
     */
    public void setDesiredRatio(float ratio) {
        mDesiredRatio = (Float.isNaN(ratio) || Float.isInfinite(ratio)) ? 0f : ratio;
    }

    /**
     * A null or empty rect is replaced by the largest centred frame of the desired ratio.
     */
    public void setRect(Rect rect) {
        if (rect == null || rect.isEmpty()) {
            mHasRect = false;
            fitDefaultFrame();
        } else {
            mHasRect = true;
            mFrame.set(rect);
            clampMove(mFrame);
        }
        invalidate();
    }

    public Rect getRect() {
        return new Rect(Math.round(mFrame.left), Math.round(mFrame.top), Math.round(mFrame.right), Math.round(mFrame.bottom));
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mHasRect) {
            fitDefaultFrame();
        } else {
            clampMove(mFrame);
        }
    }

    private void fitDefaultFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            mFrame.setEmpty();
            return;
        }
        float frameWidth = width;
        float frameHeight = height;
        if (mDesiredRatio > 0) {
            if (width / (float) height > mDesiredRatio) {
                frameWidth = height * mDesiredRatio;
            } else {
                frameHeight = width / mDesiredRatio;
            }
        }
        float left = (width - frameWidth) / 2f;
        float top = (height - frameHeight) / 2f;
        mFrame.set(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrame.isEmpty()) {
            return;
        }
        canvas.drawRect(mFrame, mFillPaint);
        canvas.drawRect(mFrame, mBorderPaint);
        for (int corner = 0; corner < 4; corner++) {
            canvas.drawCircle(cornerX(mFrame, corner), cornerY(mFrame, corner), mHandleRadius, mHandlePaint);
            canvas.drawCircle(cornerX(mFrame, corner), cornerY(mFrame, corner), mHandleRadius, mBorderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragMode = hitTest(x, y);
                if (mDragMode == DRAG_NONE) {
                    return false;
                }
                mDownX = x;
                mDownY = y;
                mStartFrame.set(mFrame);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragMode == DRAG_MOVE) {
                    mFrame.set(mStartFrame);
                    mFrame.offset(x - mDownX, y - mDownY);
                    clampMove(mFrame);
                } else if (mDragMode != DRAG_NONE) {
                    resizeTo(mDragMode, x, y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean changed = mDragMode != DRAG_NONE && !mFrame.equals(mStartFrame);
                mDragMode = DRAG_NONE;
                if (changed) {
                    mHasRect = true;
                    if (mListener != null) {
                        mListener.onResize(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Corners take precedence over the inside, so a corner can be grabbed from inside the frame.
     */
    private int hitTest(float x, float y) {
        float slop = mHandleRadius * 2;
        for (int corner = 0; corner < 4; corner++) {
            if (Math.abs(x - cornerX(mFrame, corner)) <= slop && Math.abs(y - cornerY(mFrame, corner)) <= slop) {
                return corner;
            }
        }
        return mFrame.contains(x, y) ? DRAG_MOVE : DRAG_NONE;
    }

    /**
     * The corner opposite the dragged one stays put. With a ratio the width follows the finger
     * and the height is derived from it, then both shrink together if they would leave the view.
     */
    private void resizeTo(int corner, float x, float y) {
        int opposite = (corner + 2) % 4;
        float anchorX = cornerX(mStartFrame, opposite);
        float anchorY = cornerY(mStartFrame, opposite);
        // Signs of the dragged corner relative to the anchor: +1 right/down, -1 left/up.
        float signX = (corner == 1 || corner == 2) ? 1f : -1f;
        float signY = (corner == 2 || corner == 3) ? 1f : -1f;
        float maxWidth = signX > 0 ? getWidth() - anchorX : anchorX;
        float maxHeight = signY > 0 ? getHeight() - anchorY : anchorY;

        float width = Math.max(mMinSize, Math.min(maxWidth, (x - anchorX) * signX));
        float height = Math.max(mMinSize, Math.min(maxHeight, (y - anchorY) * signY));
        if (mDesiredRatio > 0) {
            height = width / mDesiredRatio;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * mDesiredRatio;
            }
        }
        float left = signX > 0 ? anchorX : anchorX - width;
        float top = signY > 0 ? anchorY : anchorY - height;
        mFrame.set(left, top, left + width, top + height);
    }

    /**
     * Moves the frame back inside the view without changing its size (a frame larger than the
     * view is aligned to the top left).
     */
    private void clampMove(RectF frame) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float dx = 0;
        float dy = 0;
        if (frame.right > width) {
            dx = width - frame.right;
        }
        if (frame.left + dx < 0) {
            dx = -frame.left;
        }
        if (frame.bottom > height) {
            dy = height - frame.bottom;
        }
        if (frame.top + dy < 0) {
            dy = -frame.top;
        }
        frame.offset(dx, dy);
    }

    private static float cornerX(RectF frame, int corner) {
        return (corner == 1 || corner == 2) ? frame.right : frame.left;
    }

    private static float cornerY(RectF frame, int corner) {
        return (corner == 2 || corner == 3) ? frame.bottom : frame.top;
    }
}
