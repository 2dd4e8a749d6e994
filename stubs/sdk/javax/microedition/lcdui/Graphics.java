// Stand-in for the J2ME engine (javax.microedition, not available here): draws simple shapes in one colour on an android.graphics.Canvas.
package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * What a Canvas paints with. Colours are 0xRRGGBB and always drawn opaque; rectangles are given
 * as x, y, width, height in pixels. The Paint is made on the first drawing call.
 */
public class Graphics {

    private final android.graphics.Canvas canvas;
    private Paint paint;
    private int color;

    public Graphics(android.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    public android.graphics.Canvas getCanvas() {
        return canvas;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setColor(int red, int green, int blue) {
        setColor(((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
    }

    public int getColor() {
        return color;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint(Paint.Style.STROKE));
    }

    public void drawRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, paint(Paint.Style.STROKE));
    }

    public void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, paint(Paint.Style.FILL));
    }

    private Paint paint(Paint.Style style) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.setColor(0xFF000000 | color);
        paint.setStyle(style);
        return paint;
    }
}
