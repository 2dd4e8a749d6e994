/*
 * A rounded button that also shows download progress. Each draw paints the full track, then
 * repaints the same rounded shape in the accent colour, clipped to the filled width. The label is
 * drawn twice under complementary clips, so each part of it takes the colour that contrasts with
 * what lies beneath. setCurrentText re-measures because the width follows the label, while
 * setProgress only clamps and redraws.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galdanix.main.impls.IDownloadProgressButton;

/**
 * A rounded button that doubles as a download progress bar. The filled part grows with the
 * progress (0–100); the label is drawn in the accent colour over the empty part and in white over
 * the filled part, so a full bar reads as a solid button ("启动", "安装"…).
 */
public class DownloadProgressButton extends View implements IDownloadProgressButton {

    /**
     * The accent colour fills the progress part and colours the label over the empty part; the
     * background colour fills the whole track.
     */
    private static final int COLOR_ACCENT = 0xFF01C27F;
    private static final int COLOR_BACKGROUND = 0xFFE6F8F1;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * Percent from 0 to 100, kept in range by setProgress; onDraw turns it into a fraction of the
     * inner width.
     */
    private float mProgress;
    /**
     * Never null, because setCurrentText replaces null with "", so onMeasure and onDraw call
     * toString without a check.
     */
    private CharSequence mCurrentText = "";

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackgroundPaint.setColor(COLOR_BACKGROUND);
        mProgressPaint.setColor(COLOR_ACCENT);
        // The default label is 13sp in fake bold, so no separate typeface is needed; a positive
        // android:textSize from the layout replaces it below.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        mTextPaint.setFakeBoldText(true);
        if (attrs != null) {
            // android:textSize and android:text from the layout (attribute ids in ascending order).
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.text});
            // Index 0 and 1 follow the order of the attribute array; getDimension gives 0 when the
            // attribute is absent, which keeps the default size.
            float textSize = a.getDimension(0, 0);
            if (textSize > 0) {
                mTextPaint.setTextSize(textSize);
            }
            CharSequence text = a.getText(1);
            if (text != null) {
                mCurrentText = text;
            }
            a.recycle();
        }
        setClickable(true);
    }

    @Override
    public void setCurrentText(CharSequence text) {
        mCurrentText = text == null ? "" : text;
        // The width follows the label (onMeasure), so a new label is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * extra (the game name) is only used for the accessibility description.
     */
    @Override
    public void setCurrentText(CharSequence text, String extra) {
        setCurrentText(text);
        // With extra "X" and text "Y" the description reads "X Y"; with a null extra it is only
        // the label.
        setContentDescription(extra == null ? text : extra + " " + text);
    }

    @Override
    public void setProgress(float progress) {
        // For example, 120 becomes 100 and -5 becomes 0; only a redraw is needed because the
        // measured size does not depend on progress.
        mProgress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half alpha shows the disabled state; super.setEnabled is what stops the view from taking
        // clicks.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // 12dp of margin on each side of the label, also added once to the text height for the
        // vertical size.
        int padH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        // At density 3, a 40px label with padH 36 gives 40 + 72 = 112, below the 192px minimum, so
        // 192 plus padding is requested; resolveSize then applies the parent's limits.
        int width = Math.max(minWidth, (int) mTextPaint.measureText(mCurrentText.toString()) + 2 * padH)
                + getPaddingLeft() + getPaddingRight();
        int height = Math.max(minHeight, (int) (fm.descent - fm.ascent) + padH)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height as the corner radius gives semicircular ends.
        float radius = (bottom - top) / 2f;
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mBackgroundPaint);

        // With an inner width of 200 and progress 25, the fill ends 50px right of left.
        float progressRight = left + (right - left) * mProgress / 100f;
        if (mProgress > 0) {
            canvas.save();
            // Clipping the full rounded shape, rather than drawing a shorter one, keeps the left
            // end round and leaves the moving edge straight.
            canvas.clipRect(left, top, progressRight, bottom);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
            canvas.restore();
        }

        String text = mCurrentText.toString();
        if (text.isEmpty()) {
            return;
        }
        float textWidth = mTextPaint.measureText(text);
        float x = left + ((right - left) - textWidth) / 2f;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;

        // Accent text over the empty part, white text over the filled part.
        canvas.save();
        // The two clips meet at progressRight, so each part of the label is drawn in only one
        // colour; at 100 this clip is empty and the whole label is white.
        canvas.clipRect(progressRight, top, right, bottom);
        mTextPaint.setColor(COLOR_ACCENT);
        canvas.drawText(text, x, baseline, mTextPaint);
        canvas.restore();
        if (mProgress > 0) {
            canvas.save();
            canvas.clipRect(left, top, progressRight, bottom);
            mTextPaint.setColor(0xFFFFFFFF);
            canvas.drawText(text, x, baseline, mTextPaint);
            canvas.restore();
        }
    }
}
