package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin rounded progress bar of the Citra loading screen (shader preparation), 0 to 100.
 */
public class CitraProgressView extends View {
    private static final int MAX = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;

    public CitraProgressView(Context context) {
        super(context);
        init();
    }

    public CitraProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CitraProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTrackPaint.setStyle(Paint.Style.FILL);
        mTrackPaint.setColor(0x33FFFFFF);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setColor(0xFF00C27C);
    }

    /**
     * Values outside 0 to 100 are clamped, so the results of a division by a zero total (0 or
     * Integer.MAX_VALUE after the cast) show an empty or a full bar.
     */
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(MAX, progress));
        if (clamped == mProgress) {
            return;
        }
        mProgress = clamped;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float radius = (bottom - top) / 2f;
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mProgress > 0) {
            mRect.right = left + (right - left) * mProgress / MAX;
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
