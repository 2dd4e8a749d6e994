/*
 * A view that draws download progress as a dark overlay shrinking from left to right. It can also
 * show a status text centred on top while progress is below 100. Each setter stores its value and
 * calls invalidate, so onDraw repaints from the stored fields.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galdanix.main.impls.IDownloadProgressButton;

public class ProgressView extends View implements IDownloadProgressButton {
    private Paint mTextPaint;
    private Paint mPaint;
    private RectF mRectF;
    /**
     * Progress as a percentage, where 0 is fully covered and 100 is fully uncovered.
     */
    private float mProgress=0f;
    private CharSequence mCurrentText;
    Rect textBound=new Rect();

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {
        mRectF = new RectF();
        mPaint = new Paint();
        // Translucent dark fill for the part of the view that is not yet downloaded.
        mPaint.setColor(0xB2212121);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setTextSize(20);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);

    }

    public void setRadius(float Radius) {

    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    @Override
    public void setCurrentText(CharSequence text) {
        mCurrentText = text;
        invalidate();
    }

    @Override
    public void setCurrentText(CharSequence text, String gameName) {
        mCurrentText = text;
        invalidate();
    }

    @Override
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Converts the percentage to pixels. On a 200 px wide view, 40 gives 80, so the overlay
        // covers x 80 to 200.
        float progress = mProgress / 100 * getWidth();
        mRectF.left = progress;
        mRectF.top = 0;
        mRectF.right = getWidth();
        mRectF.bottom = getHeight();
        canvas.drawRect(mRectF, mPaint);
        // Once progress reaches 100 the text is hidden, leaving the view uncovered.
        if (mProgress<100 && mCurrentText!=null){
            String msg = mCurrentText.toString();
            mTextPaint.getTextBounds(msg, 0, msg.length(), textBound);
            //获取文本宽度
            float textWidth = mTextPaint.measureText(msg);

            // The x position centres the measured width horizontally. The y baseline is half the
            // view height plus half the text bound height, which centres the glyphs vertically.
            canvas.drawText(msg,(getWidth()-textWidth)/2,(getHeight()+textBound.height())/2 , mTextPaint);
        }
    }

}
