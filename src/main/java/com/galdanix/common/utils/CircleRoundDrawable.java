/*
 * Loads a drawable resource once as a bitmap and paints it through a BitmapShader, so drawing a
 * circle or a rounded rectangle with that paint fills just that shape with the image.
 * onBoundsChange stores the bounds in rectF and resets the shader matrix to centre-crop the bitmap
 * into them; draw then uses rectF with the current type and radius. When the resource gives no
 * drawable, nothing is drawn and the intrinsic size is -1.
 */
package com.galdanix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Draws an image resource clipped to a circle (TYPE_CIRCLE, the default) or to a rectangle with
 * round corners (TYPE_ROUND, radius set by setRoundAngle). Used as Glide placeholder so the
 * placeholder has the same shape as the loaded image.
 */
public class CircleRoundDrawable extends Drawable {
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap;
    private final RectF rectF = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private int type = TYPE_CIRCLE;
    /**
     * The default of 1 px means TYPE_ROUND without setRoundAngle gives nearly square corners.
     */
    private int roundAngle = 1;

    public CircleRoundDrawable(Context context, int resId) {
        this.bitmap = toBitmap(ContextCompat.getDrawable(context, resId));
        if (bitmap != null) {
            // The shader is only set when a bitmap exists, which is why onBoundsChange and draw
            // both check the bitmap before using it.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable whose bitmap is null falls through and is rasterised like any other
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so such a drawable is rasterised at 1x1 or at its one known side.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * TYPE_CIRCLE or TYPE_ROUND.
     */
    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            invalidateSelf();
        }
    }

    /**
     * Corner radius in px for TYPE_ROUND.
     */
    public void setRoundAngle(int roundAngle) {
        if (this.roundAngle != roundAngle) {
            this.roundAngle = roundAngle;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rectF.set(bounds);
        // Example: a 100x50 bitmap in 0,0,80,80 bounds gives scale max(0.8, 1.6) = 1.6, a 160x80
        // image, dx = (80 - 160) / 2 = -40 and dy = 0, so the middle 50x50 of the bitmap shows.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Scales the image to cover the bounds, centred, like centerCrop.
            float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            float dx = bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f;
            float dy = bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f;
            shaderMatrix.setScale(scale, scale);
            // postTranslate applies after the scale, so dx and dy are in bounds pixels, not bitmap
            // pixels.
            shaderMatrix.postTranslate(dx, dy);
            paint.getShader().setLocalMatrix(shaderMatrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        if (type == TYPE_CIRCLE) {
            // The circle is inscribed in the shorter side; on non-square bounds the leftover
            // strips stay empty.
            float radius = Math.min(rectF.width(), rectF.height()) / 2f;
            canvas.drawCircle(rectF.centerX(), rectF.centerY(), radius, paint);
        } else {
            canvas.drawRoundRect(rectF, roundAngle, roundAngle, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells layouts that there is no intrinsic size.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle or round rectangle is left
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
