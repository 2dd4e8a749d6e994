// Stand-in for AkDanmaku's SimpleRenderer (com.kuaishou.akdanmaku, not served): measures and draws a danmaku as outlined text.
package com.kuaishou.akdanmaku.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.kuaishou.akdanmaku.DanmakuConfig;
import com.kuaishou.akdanmaku.data.DanmakuItem;
import com.kuaishou.akdanmaku.data.DanmakuItemData;

/**
 * Draws an item's content in its color with a dark outline so it reads on any background.
 * The text size is the item's text size times the config's scale, in sp.
 */
public class SimpleRenderer {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public SimpleRenderer() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(0xCC000000);
    }

    /**
     * Measures the item and stores its size on it.
     */
    public void measure(DanmakuItem item, DanmakuConfig config, DisplayMetrics metrics) {
        setUp(item.getData(), config, metrics);
        fillPaint.getFontMetrics(fontMetrics);
        float stroke = strokePaint.getStrokeWidth();
        float width = fillPaint.measureText(item.getData().getContent()) + stroke * 2f;
        float height = fontMetrics.descent - fontMetrics.ascent + stroke * 2f;
        item.setSize(width, height);
    }

    /**
     * Draws the item with its top-left corner at (x, y).
     */
    public void draw(Canvas canvas, DanmakuItem item, float x, float y, DanmakuConfig config, DisplayMetrics metrics) {
        setUp(item.getData(), config, metrics);
        fillPaint.getFontMetrics(fontMetrics);
        float stroke = strokePaint.getStrokeWidth();
        float baseline = y + stroke - fontMetrics.ascent;
        String text = item.getData().getContent();
        canvas.drawText(text, x + stroke, baseline, strokePaint);
        canvas.drawText(text, x + stroke, baseline, fillPaint);
    }

    private void setUp(DanmakuItemData data, DanmakuConfig config, DisplayMetrics metrics) {
        float scale = config != null ? config.getTextSizeScale() : 1f;
        int size = data.getTextSize() > 0 ? data.getTextSize() : 25;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size * scale, metrics);
        fillPaint.setTextSize(px);
        strokePaint.setTextSize(px);
        strokePaint.setStrokeWidth(Math.max(1f, px / 12f));
        int color = data.getTextColor();
        fillPaint.setColor(Color.alpha(color) == 0 ? (color | 0xFF000000) : color);
    }
}
