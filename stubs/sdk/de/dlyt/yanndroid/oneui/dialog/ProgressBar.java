// Stand-in for the OneUI ProgressBar (de.dlyt.yanndroid.oneui, not served): an android ProgressBar that can switch to a determinate ring drawn in code.
package de.dlyt.yanndroid.oneui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A progress bar for layouts. By default it is whatever its style makes it (a spinner for the
 * default style). setMode(MODE_CIRCLE) turns it into a determinate ring whose arc follows
 * setProgress against getMax, even when the style only allows indeterminate drawing (the ring
 * is then installed as the indeterminate drawable too); setMode(MODE_STANDARD) goes back to the
 * style's look.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public static final int MODE_STANDARD = 0;
    public static final int MODE_CIRCLE = 7;

    // No initializers: the super constructor may already call setProgress / setMax.
    private int mode;
    private int trackedProgress;
    private RingDrawable ring;
    private Drawable styleProgressDrawable;
    private Drawable styleIndeterminateDrawable;
    private boolean styleIndeterminate;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        if (this.mode == MODE_STANDARD) {
            styleProgressDrawable = getProgressDrawable();
            styleIndeterminateDrawable = getIndeterminateDrawable();
            styleIndeterminate = isIndeterminate();
        }
        this.mode = mode;
        if (mode == MODE_CIRCLE) {
            float density = getResources().getDisplayMetrics().density;
            int accent = resolveColor(android.R.attr.colorAccent, 0xFF3E91FF);
            ring = new RingDrawable(accent, (accent & 0x00FFFFFF) | 0x33000000, 3f * density);
            updateRing();
            setProgressDrawable(ring);
            setIndeterminateDrawable(ring);
            setIndeterminate(false);
        } else {
            ring = null;
            setProgressDrawable(styleProgressDrawable);
            setIndeterminateDrawable(styleIndeterminateDrawable);
            setIndeterminate(styleIndeterminate);
        }
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public synchronized void setProgress(int progress) {
        trackedProgress = Math.max(getMin(), Math.min(progress, getMax()));
        super.setProgress(progress);
        updateRing();
    }

    @Override
    public synchronized int getProgress() {
        return mode == MODE_CIRCLE ? trackedProgress : super.getProgress();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        if (trackedProgress > getMax()) {
            trackedProgress = getMax();
        }
        updateRing();
    }

    @Override
    public synchronized void setMin(int min) {
        super.setMin(min);
        if (trackedProgress < getMin()) {
            trackedProgress = getMin();
        }
        updateRing();
    }

    private void updateRing() {
        if (ring == null) {
            return;
        }
        int range = getMax() - getMin();
        ring.setFraction(range > 0 ? (float) (trackedProgress - getMin()) / range : 0f);
    }

    private int resolveColor(int attr, int fallback) {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            a.recycle();
        }
    }

    /**
     * A ring: a faint full circle with an arc from 12 o'clock sweeping the given fraction of the
     * circle. It ignores drawable levels (ProgressBar's indeterminate animation drives those)
     * and is an Animatable that does nothing, so an indeterminate-only bar does not keep
     * redrawing it.
     */
    private static class RingDrawable extends Drawable implements Animatable {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final float stroke;
        private float fraction;

        RingDrawable(int color, int trackColor, float stroke) {
            this.stroke = stroke;
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(stroke);
            trackPaint.setColor(trackColor);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(stroke);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height()) - stroke;
            if (size <= 0) {
                return;
            }
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            oval.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
            canvas.drawOval(oval, trackPaint);
            float sweep = 360f * fraction;
            if (sweep > 0f) {
                canvas.drawArc(oval, -90f, sweep, false, arcPaint);
            }
        }

        void setFraction(float fraction) {
            float clamped = Math.max(0f, Math.min(1f, fraction));
            if (clamped != this.fraction) {
                this.fraction = clamped;
                invalidateSelf();
            }
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void setAlpha(int alpha) {
            trackPaint.setAlpha(alpha);
            arcPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            trackPaint.setColorFilter(colorFilter);
            arcPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
