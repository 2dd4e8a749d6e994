/*
 * A toggle switch drawn as a rounded track and a round white thumb, both driven by mFraction. The
 * track colour is blended between the off and on colours, and the thumb centre slides along the
 * track. A tap goes through performClick to toggle, which flips mOpened at once, animates
 * mFraction over 150 ms and notifies the listener. setOpened cancels any animation and jumps
 * mFraction to the end value. mOpened is the logical state; mFraction is only what is shown.
 */
package com.galdanix.main.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A toggle switch. A tap flips it and reports the new state to the OnStateListener; setOpened
 * changes the state silently, so binding a value never fires the listener.
 */
public class SwitchView extends View {

    public interface OnStateListener {
        void onState(boolean isOpened);
    }

    /**
     * The two ends of the track colour blend: COLOR_OFF at fraction 0 and COLOR_ON at 1.
     */
    private static final int COLOR_ON = 0xFF01C27F;
    private static final int COLOR_OFF = 0xFFE0E0E0;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrackRect = new RectF();

    /**
     * Logical state; it changes before the animation ends, so isOpened already reports the target
     * during the slide.
     */
    private boolean mOpened;
    /**
     * Thumb position, 0 at the left (closed) to 1 at the right (opened).
     */
    private float mFraction;
    /**
     * At most one animator writes mFraction: animateTo and setOpened cancel the previous one
     * first.
     */
    private ValueAnimator mAnimator;
    private OnStateListener mOnStateListener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setShadowLayer(dp(1.5f), 0, dp(0.5f), 0x33000000);
        // Clickable and focusable, so taps and key presses reach performClick.
        setClickable(true);
        setFocusable(true);
    }

    public void setOnStateListener(OnStateListener listener) {
        this.mOnStateListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Sets the state without animation and without calling the listener.
     */
    public void setOpened(boolean opened) {
        // If a tap's animation is already heading to the requested state, it is left to finish
        // rather than jumping; in every other case the thumb snaps.
        if (opened == mOpened && mAnimator != null && mAnimator.isRunning()) {
            // Already moving to that state.
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mOpened = opened;
        mFraction = opened ? 1f : 0f;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // A disabled switch does not flip, but super.performClick still runs either way, so any
        // OnClickListener fires after the toggle.
        if (isEnabled()) {
            toggle();
        }
        return super.performClick();
    }

    private void toggle() {
        // The state flips before the animation starts, so the listener and isOpened see the new
        // value at once.
        mOpened = !mOpened;
        animateTo(mOpened ? 1f : 0f);
        if (mOnStateListener != null) {
            mOnStateListener.onState(mOpened);
        }
    }

    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from the current mFraction, not 0 or 1, lets a tap in mid-slide reverse from
        // where the thumb is.
        mAnimator = ValueAnimator.ofFloat(mFraction, target);
        mAnimator.setDuration(150);
        mAnimator.addUpdateListener(animation -> {
            mFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 44 by 26 dp plus padding; an exact size from the parent wins, and onDraw keeps
        // the track's ratio inside it.
        int width = resolveSize(dp(44) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(dp(26) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track keeps a 44:26 shape centred in the view.
        float trackHeight = Math.min(height, width * 26f / 44f);
        // For a 100 by 26 content area: trackHeight = min(26, 59.1) = 26 and trackWidth = min(100,
        // 44) = 44, and the track is shifted 28 right to centre it.
        float trackWidth = Math.min(width, trackHeight * 44f / 26f);
        left += (width - trackWidth) / 2f;
        top += (height - trackHeight) / 2f;
        mTrackRect.set(left, top, left + trackWidth, top + trackHeight);

        // A fraction of 0.5 gives each colour channel halfway between off and on.
        mTrackPaint.setColor(blend(COLOR_OFF, COLOR_ON, mFraction));
        float radius = trackHeight / 2f;
        canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);

        float inset = dp(2);
        // The thumb sits 2dp inside the track edge.
        float thumbRadius = radius - inset;
        // The centre travels from left + radius to right - radius; for a 44 by 26 track the radius
        // is 13 and the travel 18, so fraction 0.5 puts it at left + 22.
        float cx = left + radius + (trackWidth - 2 * radius) * mFraction;
        canvas.drawCircle(cx, top + radius, thumbRadius, mThumbPaint);
    }

    private static int blend(int from, int to, float fraction) {
        // Linear per channel, truncated to int; fraction 0 returns from exactly and 1 returns to
        // exactly.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }

    /**
     * Converts dp to pixels, dropping the fraction; 44dp at density 2.75 gives 121.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
