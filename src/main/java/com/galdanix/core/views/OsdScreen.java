/*
 * Draws four layers onto a Canvas: an optional stretched background bitmap, a stack of timed
 * messages, a right-aligned three-row stats block and a short-lived top-left status line.
 * addOsdMessage puts messages into a pending queue, and each render moves them into the active
 * queue, merging repeats of the same text, then draws them top to bottom with a fade and drops
 * expired ones. Both queues are only touched while holding the activeMessageQueue monitor. The
 * layout sizes are static and each constructor call overwrites them in pixels, so all instances
 * use the values from the latest construction.
 */
package com.galdanix.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.galdanix.core.utils.OsdFontUtils;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

public class OsdScreen implements IScreenOverlay {
    /**
     * When the active queue grows past this size, the oldest message at its head is dropped.
     */
    final static int MAX_ACTIVE_OSD_MESSAGES = 512;
    /**
     * Fully visible alpha for message text, fill and border, so they are never fully opaque.
     */
    private final static int BACKGROUND_ALPHA = 220;
    /**
     * Filled by addOsdMessage and drained under the lock in acquirePendingOSDMessages.
     */
    private final Queue<OsdMessage> osdMessageQueue = new ArrayDeque<>();
    /**
     * Messages on screen, in order of arrival; also the lock object guarding both queues.
     */
    private final Queue<OsdMessage> activeMessageQueue = new ArrayDeque<>();
    private final IOverlayScreenHost overlayScreenHost;
    /**
     * Three right-aligned rows indexed by position 0 to 2; null or empty rows are skipped when
     * drawing.
     */
    private final String[] statsOverlayMessage = new String[3];
    /**
     * Suffix appended to the stats row with the same index.
     */
    private final String[] statsOverlayMessageAppend = new String[3];
    private final Paint bgRectPaint;
    private final Paint bgFillRectPaint;
    private final TextPaint textPaint;
    private final TextPaint statusTextPaint;
    /**
     * Source rectangle covering the whole bitmap, set in loadBackgroundImage.
     */
    private final Rect backgroundImageRect = new Rect();
    /**
     * Destination rectangle, zero-sized until surfaceChanged first sets it to the surface size.
     */
    private final Rect canvasRect = new Rect();
    private Bitmap backgroundImage;
    /**
     * Raw pixel defaults; the constructor replaces them with dp-converted values.
     */
    private static float SPACING = 9;
    private static float MARGIN_Y = 12;
    private static float MARGIN_X = 21;
    private static float PADDING = 12;
    private static float ROUNDING = 9;
    private static float TEXT_SIZE = 27;
    private static float STATUS_TEXT_SIZE = 26;

    private String statusText = "";
    /**
     * Start of the 3-second window during which statusText is shown.
     */
    private long statusTextStartTime = 0;
    /**
     * Prefix counter for position -1 status messages, reset to 0 when the status line expires.
     */
    int count=0;

    /**
     * Sizes are converted before the paints are created, because TEXT_SIZE and STATUS_TEXT_SIZE
     * are read into them below.
     */
    public OsdScreen(Context context, IOverlayScreenHost overlayScreenHost) {
        SPACING = dip2px(context, 3);
        MARGIN_Y = dip2px(context, 4);
        MARGIN_X = dip2px(context, 7);
        PADDING = dip2px(context, 4);
        ROUNDING = dip2px(context, 3);
        TEXT_SIZE = dip2px(context, 10);
        STATUS_TEXT_SIZE = dip2px(context, 9);

        this.overlayScreenHost = overlayScreenHost;
        bgRectPaint = new Paint();
        bgRectPaint.setStyle(Paint.Style.STROKE);
        bgRectPaint.setStrokeWidth(1.5f);
        bgRectPaint.setColor(Color.rgb(72, 72, 72));
        bgFillRectPaint = new Paint();
        bgFillRectPaint.setStyle(Paint.Style.FILL);
        bgFillRectPaint.setColor(Color.rgb(33, 33, 33));
        Typeface typefaceMono = OsdFontUtils.loadOsdTypeface(context);
        textPaint = new TextPaint();
        textPaint.setTypeface(typefaceMono);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setColor(Color.WHITE);

        statusTextPaint = new TextPaint();
        statusTextPaint.setTypeface(typefaceMono);
        statusTextPaint.setTextSize(STATUS_TEXT_SIZE);
        statusTextPaint.setColor(Color.WHITE);
        statusTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        statusTextPaint.setStrokeWidth(1.5f);
    }

    @Override
    public boolean updateHigSpeed() {
        return !osdMessageQueue.isEmpty() || !activeMessageQueue.isEmpty();
    }

    /**
     * Checks only the three base rows; appended suffixes are not considered.
     */
    private boolean isStatusMessageEmpty() {
        for (String msg : statsOverlayMessage) {
            if (!TextUtils.isEmpty(msg)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean needUpdate() {
        // True if there is a background bitmap, any message pending or active, or any non-empty
        // base stats row.
        return backgroundImage != null || !osdMessageQueue.isEmpty() || !activeMessageQueue.isEmpty() || !isStatusMessageEmpty();
    }

    /**
     * The bitmap must be non-null, since its width and height are read at once.
     */
    public void loadBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
        backgroundImageRect.set(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
    }

    public void unLoadBackgroundImage() {
        this.backgroundImage = null;
    }


    /**
     * Multiplies by screen density and adds 0.5; the result stays a float, e.g. 10 dp at density
     * 2.0 gives 20.5.
     */
    public static float dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }


    /**
     * Position -1 sets a counted status line (two calls with "x" give "2 x"), -2 sets it as given,
     * and 0 to 2 set a stats row; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void updateStatsOverlay(String overlay, int position) {
        if(position==-1){
            count++;
            statusText=count+" "+overlay;
            statusTextStartTime = System.currentTimeMillis();
            return;
        }
        if(position ==-2 ){
            statusText=overlay;
            statusTextStartTime = System.currentTimeMillis();
            return;
        }
        // Emptiness is captured before the change so the host is told to reset only when the whole
        // block flips between empty and non-empty.
        final boolean isEmpty = isStatusMessageEmpty();
        statsOverlayMessage[position] = TextUtils.isEmpty(overlay) ? null : overlay.trim();
        if (isEmpty != isStatusMessageEmpty()) {
            overlayScreenHost.update(true);
        }
    }

    /**
     * Out-of-range positions are ignored; a valid one always notifies the host with reset true.
     */
    public void appendStatsOverlay(String append, int position) {
        if (position >= 0 && position < statsOverlayMessageAppend.length) {
            statsOverlayMessageAppend[position] = append;
            overlayScreenHost.update(true);
        }
    }

    public void clearOsdMessages() {
        synchronized (activeMessageQueue) {
            osdMessageQueue.clear();
            activeMessageQueue.clear();
        }
        overlayScreenHost.update(false);
    }

    /**
     * Duration is in seconds and stored in milliseconds, e.g. 2.5 becomes 2500; a null msg throws
     * on trim.
     */
    public void addOsdMessage(String msg, float duration) {
        synchronized (activeMessageQueue) {
            OsdMessage osdMessage=new OsdMessage();
            osdMessage.duration = duration * 1000;
            osdMessage.time = System.currentTimeMillis();
            osdMessage.text = msg.trim();
            osdMessage.expired = false;
            osdMessageQueue.offer(osdMessage);
        }
        overlayScreenHost.update(false);
    }

    /**
     * Drains pending messages in order. Equality is by text, so a repeat of a shown text restarts
     * that message's timer and duration instead of stacking a duplicate, and the incoming object
     * is discarded.
     */
    private void acquirePendingOSDMessages() {
        synchronized (activeMessageQueue) {
            while (!osdMessageQueue.isEmpty()) {
                final OsdMessage msg = osdMessageQueue.peek();
                // Messages with empty text are never merged and are always appended.
                if (msg != null && !TextUtils.isEmpty(msg.text) && activeMessageQueue.contains(msg)) {
                    // refresh the already shown message with the same text
                    for (OsdMessage m : activeMessageQueue) {
                        // The cached layout is kept because the text is unchanged.
                        if (m.equals(msg)) {
                            m.time = msg.time;
                            m.text = msg.text;
                            m.expired = false;
                            m.duration = msg.duration;
                        }
                    }
                } else {
                    activeMessageQueue.offer(msg);
                }
                // Removed only after handling, because peek leaves the head in place.
                osdMessageQueue.poll();
                // Checked after each insertion, so the queue never holds more than
                // MAX_ACTIVE_OSD_MESSAGES after this call.
                if (activeMessageQueue.size() > MAX_ACTIVE_OSD_MESSAGES) {
                    activeMessageQueue.poll();
                }
            }
        }
    }

    /**
     * Stacks message boxes from the top-left margin, each placed SPACING/2 below the previous. The
     * nested lock in acquirePendingOSDMessages is the same monitor, which Java allows re-entering.
     */
    private void drawOSDMessages(Canvas canvas) {
        synchronized (activeMessageQueue) {
            acquirePendingOSDMessages();
            float x = MARGIN_X;
            float y = MARGIN_Y;
            for (OsdMessage msg : activeMessageQueue) {
                long now = System.currentTimeMillis();
                float timeElapsed = (float) (now - msg.time);
                // Seconds left; e.g. duration 2000 ms with 1500 ms elapsed gives 0.5, so alpha is
                // 0.5 * 220 = 110, while more than one second left gives full 220.
                float currentElapsed = (msg.duration - timeElapsed) / 1000;
                if (currentElapsed <= 0) {
                    msg.expired = true;
                } else {
                    // fade out during the last second
                    int alpha = (int) (Math.min(currentElapsed, 1) * BACKGROUND_ALPHA);
                    // Once the stack passes the bottom edge, the remaining messages are neither
                    // drawn nor checked for expiry this frame.
                    if (y < canvas.getHeight()) {
                        msg.draw(canvas, x, y, alpha, textPaint, bgFillRectPaint, bgRectPaint);
                        y = msg.rect.bottom + SPACING / 2;
                    } else {
                        break;
                    }
                }
            }
            // Expired messages are removed by a separate iterator pass, since removing inside the
            // for-each above would throw ConcurrentModificationException.
            Iterator<OsdMessage> iter = activeMessageQueue.iterator();
            while (iter.hasNext()) {
                if (iter.next().expired) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Right-aligns each non-empty row MARGIN_X from the right edge; rows start one text height
     * plus PADDING below MARGIN_Y and advance by text size + SPACING + 4, so empty rows take no
     * space.
     */
    private void drawStatsOverlay(Canvas canvas) {
        {
            float y = MARGIN_Y + statusTextPaint.getTextSize();
            y += PADDING;
            for (int i = 0; i < statsOverlayMessage.length; i++) {
                String text = "";
                if (!TextUtils.isEmpty(statsOverlayMessage[i])) {
                    text += statsOverlayMessage[i];
                }
                if (!TextUtils.isEmpty(statsOverlayMessageAppend[i])) {
                    text += statsOverlayMessageAppend[i];
                }
                if (!TextUtils.isEmpty(text)) {
                    int width = (int) this.statusTextPaint.measureText(text);
                    // A black stroke pass followed by a white fill pass at the same spot gives the
                    // text a dark outline; the paint is left white and filled afterwards.
                    statusTextPaint.setColor(Color.BLACK);
                    statusTextPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawText(text, canvas.getWidth() - width - MARGIN_X, y, this.statusTextPaint);
                    statusTextPaint.setColor(Color.WHITE);
                    statusTextPaint.setStyle(Paint.Style.FILL);
                    canvas.drawText(text, canvas.getWidth() - width - MARGIN_X, y, this.statusTextPaint);
                    y += statusTextPaint.getTextSize() + SPACING + 4;
                }
            }
        }
    }

    /**
     * Draws at the same baseline as the first stats row but at the left margin.
     */
    private void DrawStatusMessage(Canvas canvas){
        { //左上角的文本
            float y = MARGIN_Y + statusTextPaint.getTextSize();
            y += PADDING;
            float timeElapsed = (float) (System.currentTimeMillis() - statusTextStartTime);
            // Seconds left of a 3000 ms window; once it runs out the text is cleared and the
            // counter reset, so the next position -1 message starts at 1.
            float currentElapsed = (3000 - timeElapsed) / 1000;
            if (currentElapsed <= 0) {
                statusText = "";
                count=0;
                return;
            }
            if (!TextUtils.isEmpty(statusText)) {
                statusTextPaint.setColor(Color.BLACK);
                statusTextPaint.setStyle(Paint.Style.STROKE);
                canvas.drawText(statusText, MARGIN_X, y, this.statusTextPaint);
                statusTextPaint.setColor(Color.WHITE);
                statusTextPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(statusText, MARGIN_X, y, this.statusTextPaint);
            }
        }
    }

    @Override
    public void render(Canvas canvas) {
        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, backgroundImageRect, canvasRect, null);
        }
        drawOSDMessages(canvas);
        drawStatsOverlay(canvas);
        DrawStatusMessage(canvas);
    }

    @Override
    public void surfaceChanged(int width, int height) {
        // Sets the background's destination to the new surface size.
        canvasRect.set(0, 0, width, height);
        synchronized (activeMessageQueue) {
            for (OsdMessage msg : activeMessageQueue) {
                // Cached layouts were wrapped to the old width; clearing them makes draw rebuild
                // the layout and first-line width on the next frame.
                if (msg.staticLayout != null) {
                    msg.staticLayout = null;
                }
            }
        }
        overlayScreenHost.update(false);
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Identity is its text alone: equals and hashCode both use it, which lets
     * acquirePendingOSDMessages find an on-screen message with the same text.
     */
    public final static class OsdMessage {
        public float duration;
        public String text;
        public long time;
        /**
         * Built lazily in draw and cleared by surfaceChanged.
         */
        private StaticLayout staticLayout;
        private RectF rect;
        private boolean expired;
        /**
         * Pixel width of the first wrapped line only, used for the box width.
         */
        private int width;

        /**
         * Wraps text to the canvas width minus both margins. The box right edge is width +
         * MARGIN_X + 2*PADDING; with x at MARGIN_X, e.g. 21, PADDING 12 and width 100, the box
         * spans 21 to 145, i.e. the line plus padding on both sides. The shared paints' alpha is
         * set on every call.
         */
        private void draw(Canvas canvas, float x, float y, int alpha, TextPaint textPaint, Paint fillPaint, Paint strokePaint) {
            textPaint.setAlpha(alpha);
            if (staticLayout == null) {
                staticLayout = new StaticLayout(text, textPaint, canvas.getWidth() - (int) (MARGIN_X * 2),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                width = (int) textPaint.measureText(text.substring(staticLayout.getLineStart(0), staticLayout.getLineEnd(0)));
            }
            // The RectF is allocated once and then reused on later frames.
            if (rect == null) {
                rect = new RectF(x, y, width + MARGIN_X + PADDING * 2, staticLayout.getHeight() + y + PADDING * 2);
            } else {
                rect.set(x, y, width + MARGIN_X + PADDING * 2, staticLayout.getHeight() + y + PADDING * 2);
            }

            fillPaint.setAlpha(alpha);
            strokePaint.setAlpha(alpha);
            canvas.drawRoundRect(rect, ROUNDING, ROUNDING, fillPaint);
            canvas.drawRoundRect(rect, ROUNDING, ROUNDING, strokePaint);

            // Save and restore keep the translation from affecting later drawing on the canvas.
            canvas.save();
            canvas.translate(rect.left + PADDING, rect.top + (rect.height() - staticLayout.getHeight()) / 2);
            staticLayout.draw(canvas);
            canvas.restore();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OsdMessage) {
                return ((OsdMessage) obj).text.equals(text);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Null text hashes to 0.
            return text == null ? 0 : text.hashCode();
        }
    }


}
