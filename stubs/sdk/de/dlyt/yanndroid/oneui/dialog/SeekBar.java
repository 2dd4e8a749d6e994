// Stand-in for the OneUI SeekBar (de.dlyt.yanndroid.oneui, not served): an AppCompatSeekBar with its own listener type and a second color past an overlap point.
package de.dlyt.yanndroid.oneui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar for layouts. Its listener receives this class, and setOverlapPointForDualColor
 * marks a value past which the filled part of the track is drawn in a warning color.
 */
public class SeekBar extends AppCompatSeekBar {

    private static final int OVERLAP_COLOR = 0xFFFF6E40;

    // No initializers: the super constructor may already draw or set values.
    private OnSeekBarChangeListener listener;
    private int overlapPoint;
    private boolean hasOverlapPoint;
    private Paint overlapPaint;

    public SeekBar(Context context) {
        super(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        if (l == null) {
            super.setOnSeekBarChangeListener((android.widget.SeekBar.OnSeekBarChangeListener) null);
            return;
        }
        super.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(SeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(SeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(SeekBar.this);
                }
            }
        });
    }

    /**
     * Values above the given one are drawn in a second color. A negative value turns it off.
     */
    public void setOverlapPointForDualColor(int value) {
        hasOverlapPoint = value >= 0;
        overlapPoint = value;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasOverlapPoint) {
            return;
        }
        int min = getMin();
        int max = getMax();
        int progress = getProgress();
        int range = max - min;
        if (range <= 0 || progress <= overlapPoint || overlapPoint >= max) {
            return;
        }
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        if (overlapPaint == null) {
            overlapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlapPaint.setColor(OVERLAP_COLOR);
            overlapPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        float density = getResources().getDisplayMetrics().density;
        overlapPaint.setStrokeWidth(3f * density);

        float from = (float) (Math.max(overlapPoint, min) - min) / range;
        float to = (float) (progress - min) / range;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (rtl) {
            from = 1f - from;
            to = 1f - to;
        }
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(getPaddingLeft() + available * from, y, getPaddingLeft() + available * to, y, overlapPaint);

        // The thumb was drawn by super before the overlay; draw it again on top.
        Drawable thumb = getThumb();
        if (thumb != null) {
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            thumb.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
