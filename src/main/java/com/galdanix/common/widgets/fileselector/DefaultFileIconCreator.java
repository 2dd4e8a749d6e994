/*
 * getIcon chooses the kind and label for each file and returns a new IconDrawable for every call.
 * The drawable paints shapes on a 24-unit grid, sized to the shorter side of its bounds and
 * centred in them. Density is read once and used only for the outline stroke of the page icon.
 * Alpha is kept in a field and multiplied into each colour as it is set, because setting a colour
 * on the paint replaces its alpha.
 */
package com.galdanix.common.widgets.fileselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Locale;

/**
 * The icons FileSelectorView shows unless another creator is set: a back arrow for the "..." entry
 * (null file), a folder for directories, and a page labelled with the file's extension otherwise.
 * The icons are drawn in code, so they scale to any icon size.
 */
public class DefaultFileIconCreator implements FileSelectorView.FileIconCreator {

    private final float density;

    public DefaultFileIconCreator(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Drawable getIcon(File file) {
        if (file == null) {
            return new IconDrawable(IconDrawable.BACK, null, density);
        }
        // isDirectory is false for a path that does not exist, so such a path gets the page icon.
        if (file.isDirectory()) {
            return new IconDrawable(IconDrawable.FOLDER, null, density);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 gives names like ".nomedia" no label, and the upper bound does the same for a
        // trailing dot such as "a."; "game.nds" gives "nds".
        String extension = dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
        if (extension != null && extension.length() > 4) {
            // Long extensions keep four characters, for example "backup" becomes "back" and then
            // "BACK".
            extension = extension.substring(0, 4);
        }
        // Locale.ROOT keeps the uppercase label the same whatever the device language is.
        return new IconDrawable(IconDrawable.FILE, extension == null ? null : extension.toUpperCase(Locale.ROOT), density);
    }

    private static class IconDrawable extends Drawable {
        static final int BACK = 0;
        static final int FOLDER = 1;
        static final int FILE = 2;

        private final int kind;
        private final String label;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        /**
         * The alpha set by setAlpha is kept here rather than on the paint, since setPaintColor
         * would overwrite it.
         */
        private int alpha = 255;

        IconDrawable(int kind, String label, float density) {
            this.kind = kind;
            this.label = label;
            this.density = density;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Example: bounds 48x40 give size 40, unit 40 / 24 ≈ 1.67 and left 24 - 20 = 4, so the
            // icon is a centred 40px square; empty bounds draw nothing.
            float size = Math.min(b.width(), b.height());
            if (size <= 0) {
                return;
            }
            float left = b.exactCenterX() - size / 2f;
            float top = b.exactCenterY() - size / 2f;
            float unit = size / 24f;
            switch (kind) {
                case FOLDER:
                    drawFolder(canvas, left, top, unit);
                    break;
                case FILE:
                    drawFile(canvas, left, top, unit);
                    break;
                // BACK and any unknown kind draw the back arrow.
                default:
                    drawBack(canvas, left, top, unit);
                    break;
            }
        }

        private void drawFolder(Canvas canvas, float left, float top, float unit) {
            paint.setStyle(Paint.Style.FILL);
            // The darker tab is drawn first; the body drawn next covers its lower part from 6.5 to
            // 9 units, leaving only the tab's top visible.
            setPaintColor(0xFFFFA000);
            rect.set(left + 2 * unit, top + 4 * unit, left + 11 * unit, top + 9 * unit);
            canvas.drawRoundRect(rect, unit, unit, paint);
            setPaintColor(0xFFFFC107);
            rect.set(left + 2 * unit, top + 6.5f * unit, left + 22 * unit, top + 20 * unit);
            canvas.drawRoundRect(rect, 1.5f * unit, 1.5f * unit, paint);
        }

        private void drawFile(Canvas canvas, float left, float top, float unit) {
            float l = left + 4 * unit;
            float t = top + 2 * unit;
            float r = left + 20 * unit;
            float bt = top + 22 * unit;
            // Size of the cut top-right corner, 5 of the 24 units.
            float fold = 5 * unit;
            path.reset();
            path.moveTo(l, t);
            path.lineTo(r - fold, t);
            path.lineTo(r, t + fold);
            path.lineTo(r, bt);
            path.lineTo(l, bt);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            setPaintColor(0xFFECEFF1);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            // At least 1px, so the outline stays visible on low-density screens.
            paint.setStrokeWidth(Math.max(1f, density));
            setPaintColor(0xFF90A4AE);
            canvas.drawPath(path, paint);
            // The path is reused for the two crease lines of the folded corner.
            path.reset();
            path.moveTo(r - fold, t);
            path.lineTo(r - fold, t + fold);
            path.lineTo(r, t + fold);
            canvas.drawPath(path, paint);
            if (label != null) {
                // Switches back to FILL because the outline left the paint in STROKE style.
                paint.setStyle(Paint.Style.FILL);
                setPaintColor(0xFF546E7A);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(4.5f * unit);
                float width = paint.measureText(label);
                float maxWidth = (r - l) - 2 * unit;
                if (width > maxWidth) {
                    // Shrinks the text in proportion: the page is 16 units wide, so maxWidth is 14
                    // units, and a label measuring 18 units at 4.5 units gets 4.5 × 14 / 18 = 3.5
                    // units.
                    paint.setTextSize(4.5f * unit * maxWidth / width);
                    width = paint.measureText(label);
                }
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Ascent is negative, so subtracting half of ascent plus descent centres the glyph
                // box on the 13-unit line.
                float baseline = t + 13 * unit - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(label, (l + r) / 2f - width / 2f, baseline, paint);
            }
        }

        private void drawBack(Canvas canvas, float left, float top, float unit) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2.2f * unit);
            setPaintColor(0xFF78909C);
            path.reset();
            path.moveTo(left + 11 * unit, top + 5 * unit);
            path.lineTo(left + 4 * unit, top + 12 * unit);
            path.lineTo(left + 11 * unit, top + 19 * unit);
            // A new moveTo starts the shaft as a separate stroke from the arrow tip.
            path.moveTo(left + 4 * unit, top + 12 * unit);
            path.lineTo(left + 20 * unit, top + 12 * unit);
            canvas.drawPath(path, paint);
        }

        private void setPaintColor(int color) {
            paint.setColor(color);
            // Scales the colour's own alpha by the drawable's, for example 255 with setAlpha(128)
            // gives 128.
            paint.setAlpha(Color.alpha(color) * alpha / 255);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter lives on the shared paint, so it applies to every shape and the label.
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
