/*
 * A vertical picker wheel that draws adapter items on a drum or as a flat fading list around a
 * centre slot. A drag changes totalScrollY directly. On release, a fling hands its velocity to a
 * timer task; otherwise a tap scrolls the tapped item into the centre, or a drag settles on the
 * nearest item. The settled item becomes the new initPosition with totalScrollY reset to 0, and is
 * reported to the listener. The executor running the timer tasks is created on demand and shut
 * down on detach.
 */
package com.galdanix.main.views.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.galdanix.core.entitys.CoreValue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 滚轮选择控件。
 * <p>
 * The scroll position is totalScrollY pixels away from the item initPosition, so the centred item
 * is initPosition + round(totalScrollY / itemHeight). Flings run InertiaTimerTask and settling runs
 * SmoothScrollTimerTask on a background timer; both post to handler: 1000 redraws, 2000 (fling
 * over) settles on the nearest item, 3000 (settled) reports the selection.
 */
public class WheelView extends View {

    /**
     * The timer tasks run on the executor thread and post these codes, so the state changes and
     * redraws they cause happen on the main thread.
     */
    static final int MSG_INVALIDATE = 1000;
    static final int MSG_FLING_FINISHED = 2000;
    static final int MSG_ITEM_SELECTED = 3000;

    private enum Action {
        CLICK, FLING, DRAG
    }

    /**
     * Bound to the main looper, so smoothScroll and onItemSelected run on the UI thread even when
     * a background task triggers them.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INVALIDATE:
                    invalidate();
                    break;
                case MSG_FLING_FINISHED:
                    smoothScroll(Action.FLING, 0);
                    break;
                case MSG_ITEM_SELECTED:
                    onItemSelected();
                    break;
            }
        }
    };

    /**
     * Single-thread scheduler, created lazily by getExecutor and recreated after
     * onDetachedFromWindow shuts it down.
     */
    private ScheduledExecutorService mExecutor;
    /**
     * The running timer task; scrollBy and smoothScroll call cancelFuture before scheduling, so at
     * most one task moves the wheel.
     */
    private volatile ScheduledFuture<?> mFuture;
    private final GestureDetector gestureDetector;
    private OnItemSelectedListener onItemSelectedListener;

    private WheelAdapter adapter;

    private final Paint paintOuterText;
    private final Paint paintCenterText;
    private final Paint paintIndicator;

    /**
     * true keeps every label at textSize; false shrinks labels wider than the wheel so they fit.
     * The dialogs clear it through reflection, so the name must not change.
     */
    private boolean customTextSize = true;
    /**
     * Fixed at 18sp; onDraw and onMeasure reset the paints to it, because shrinking long labels
     * changes their size.
     */
    private final float textSize;
    /**
     * An item is 1.8 times the line height of the centre text.
     */
    private final float lineSpacingMultiplier = 1.8F;
    /**
     * The number of item rows the view sizes itself for.
     */
    private final int itemsVisible = 5;

    // read by the timer tasks
    boolean isLoop = true;
    /**
     * Item height in pixels, recomputed in onMeasure; the methods that divide by it return early
     * when it is not positive.
     */
    float itemHeight;
    /**
     * Shared with the timer tasks on the executor thread. A positive value moves towards later
     * items: with itemHeight 60, initPosition 3 and totalScrollY 95, the centre is item 3 +
     * round(1.58) = 5.
     */
    volatile float totalScrollY;
    /**
     * The origin item; setAdapter, setCurrentItem and onItemSelected rebase it and zero
     * totalScrollY.
     */
    int initPosition;

    private boolean showLine = true;
    private boolean isWheelView = true;

    private int measuredWidth;
    private int measuredHeight;
    /**
     * The drum radius is half the content height, and centerY is the middle of the content; onDraw
     * and the tap mapping use both.
     */
    private float radius;
    private float centerY;

    /**
     * previousY is the raw y of the last event for move deltas; downY and startTime feed the tap
     * test on release.
     */
    private float previousY;
    private float downY;
    private long startTime;
    private final int touchSlop;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuterText.setColor(0xFFA8A8A8);
        paintOuterText.setTextSize(textSize);

        paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCenterText.setColor(0xFF2A2A2A);
        paintCenterText.setTextSize(textSize);
        paintCenterText.setTypeface(Typeface.DEFAULT_BOLD);

        paintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintIndicator.setColor(0xFFE0E0E0);
        // A stroke of one density pixel, never thinner than one pixel.
        paintIndicator.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returning true makes gestureDetector report the release as consumed, so
                // onTouchEvent skips its own settle or tap handling and leaves the motion to the
                // inertia task.
                scrollBy(velocityY);
                return true;
            }
        });
        // Without long-press detection, a long hold before moving does not stop the detector from
        // reporting a fling.
        gestureDetector.setIsLongpressEnabled(false);

        Paint.FontMetrics fm = paintCenterText.getFontMetrics();
        // Set here too, so getCurrentItem and touch handling work before the first measure.
        itemHeight = lineSpacingMultiplier * (fm.descent - fm.ascent);
    }

    /**
     * true lets the wheel wrap around from the last item to the first.
     */
    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
        invalidate();
    }

    /**
     * Whether the two divider lines around the centred item are drawn.
     */
    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
        invalidate();
    }

    /**
     * true draws the items on a turning drum; false draws a flat list that fades towards the edges.
     */
    public void setWheelView(boolean wheelView) {
        this.isWheelView = wheelView;
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * Stops any running scroll so it cannot move over the new data, then restarts from the origin
     * item.
     */
    public void setAdapter(WheelAdapter adapter) {
        cancelFuture();
        this.adapter = adapter;
        totalScrollY = 0;
        // For example, an origin of 30 with a new 12-item adapter becomes 11.
        initPosition = clampIndex(initPosition);
        requestLayout();
        invalidate();
    }

    /**
     * Centres the item at index, clamped to the adapter's range.
     */
    public void setCurrentItem(int currentItem) {
        cancelFuture();
        // Jumps without animation and without calling the listener.
        initPosition = clampIndex(currentItem);
        totalScrollY = 0;
        invalidate();
    }

    /**
     * The index of the item now in the centre.
     */
    public int getCurrentItem() {
        int count = getItemsCount();
        if (count <= 0) {
            return 0;
        }
        // With itemHeight 60, initPosition 3 and totalScrollY -130, change = round(-2.17) = -2,
        // giving index 1; in loop mode with 5 items, index 7 wraps to 2.
        int change = itemHeight > 0 ? Math.round(totalScrollY / itemHeight) : 0;
        int index = initPosition + change;
        if (isLoop) {
            return wrapIndex(index, count);
        }
        // Without looping, overscroll past either end maps to the first or last item.
        return Math.max(0, Math.min(count - 1, index));
    }

    int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * cancel(true) also interrupts the task; clearing the field lets the next scroll start from
     * nothing.
     */
    void cancelFuture() {
        ScheduledFuture<?> future = mFuture;
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
        }
        mFuture = null;
    }

    private int clampIndex(int index) {
        int count = getItemsCount();
        if (count <= 0) {
            // With no items, only a negative index is raised to 0, so an origin set before the
            // adapter arrives is kept until setAdapter clamps it.
            return Math.max(0, index);
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private ScheduledExecutorService getExecutor() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        return mExecutor;
    }

    private static int wrapIndex(int index, int count) {
        // Java's % keeps the sign, so -1 % 5 is -1, which is turned into 4.
        int i = index % count;
        return i < 0 ? i + count : i;
    }

    private void scrollBy(float velocityY) {
        cancelFuture();
        // Runs the inertia task at once and then every 5 ms until it is cancelled.
        mFuture = getExecutor().scheduleWithFixedDelay(new InertiaTimerTask(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Scrolls by offset pixels for a click; a fling or a drag settles on the nearest item.
     */
    private void smoothScroll(Action action, int offset) {
        cancelFuture();
        if (itemHeight <= 0) {
            return;
        }
        if (action == Action.FLING || action == Action.DRAG) {
            // The distance past the lower item boundary, always in [0, itemHeight): with
            // itemHeight 60 and totalScrollY -70, -70 % 60 = -10, then +60 and %60 give 50; that
            // is more than 30, so the offset is +10 and the wheel lands on -60.
            float extra = ((totalScrollY % itemHeight) + itemHeight) % itemHeight;
            if (extra > itemHeight / 2.0F) {
                offset = (int) (itemHeight - extra);
            } else {
                // Otherwise it moves back to the lower boundary; a scroll of 70 has extra 10 and
                // an offset of -10, landing on 60.
                offset = (int) -extra;
            }
        }
        // Scheduled every 10 ms; a click passes its own offset, which skips the rounding above.
        mFuture = getExecutor().scheduleWithFixedDelay(new SmoothScrollTimerTask(this, offset), 0, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * Snaps to the item in the centre, makes it the new origin and reports it.
     */
    private void onItemSelected() {
        int count = getItemsCount();
        if (count <= 0) {
            return;
        }
        // Read before totalScrollY is reset, since getCurrentItem depends on it.
        int current = getCurrentItem();
        // Rebasing keeps totalScrollY small, and the listener gets the wrapped or clamped index.
        initPosition = current;
        totalScrollY = 0;
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(current);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onDraw may have shrunk paintCenterText for a long label, so the size is restored before
        // measuring.
        paintCenterText.setTextSize(textSize);
        Paint.FontMetrics fm = paintCenterText.getFontMetrics();
        itemHeight = lineSpacingMultiplier * (fm.descent - fm.ascent);

        int desiredHeight;
        // With itemHeight 60, the drum asks for 2 × 60 × 4 / π ≈ 152 px and the flat list for 300
        // px.
        if (isWheelView) {
            // The visible half of the drum holds itemsVisible - 1 item heights.
            desiredHeight = (int) (2 * (itemHeight * (itemsVisible - 1) / Math.PI));
        } else {
            desiredHeight = (int) (itemHeight * itemsVisible);
        }
        desiredHeight += getPaddingTop() + getPaddingBottom();

        // At least two item heights wide, and wide enough for the widest label plus one item
        // height; every item is measured on each pass.
        int desiredWidth = getPaddingLeft() + getPaddingRight() + (int) (itemHeight * 2);
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            String text = getContentText(adapter.getItem(i));
            desiredWidth = Math.max(desiredWidth, (int) paintCenterText.measureText(text)
                    + getPaddingLeft() + getPaddingRight() + (int) itemHeight);
        }

        measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        int contentHeight = measuredHeight - getPaddingTop() - getPaddingBottom();
        // These derive from the measured size, so a layout change moves the centre slot and the
        // drum.
        centerY = getPaddingTop() + contentHeight / 2.0F;
        radius = contentHeight / 2.0F;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count <= 0 || itemHeight <= 0) {
            return;
        }
        float firstLineY = centerY - itemHeight / 2.0F;
        float secondLineY = centerY + itemHeight / 2.0F;
        if (showLine) {
            canvas.drawLine(getPaddingLeft(), firstLineY, measuredWidth - getPaddingRight(), firstLineY, paintIndicator);
            canvas.drawLine(getPaddingLeft(), secondLineY, measuredWidth - getPaddingRight(), secondLineY, paintIndicator);
        }

        // Copied once, so a timer task changing the field mid-frame cannot make rows disagree.
        float scrollY = totalScrollY;
        int change = Math.round(scrollY / itemHeight);
        // The leftover lies between -h/2 and h/2: with h 60 and a scroll of 95, change is 2 and
        // the offset -25, so the centre item is drawn 25 px below centre.
        float offset = scrollY - change * itemHeight;
        int centerIndex = initPosition + change;
        // Enough rows to cover half the height, plus one spare, so the edges stay filled while
        // scrolling.
        int half = (int) Math.ceil(measuredHeight / 2.0F / itemHeight) + 1;
        float availableWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        for (int i = -half; i <= half; i++) {
            int index = centerIndex + i;
            if (isLoop) {
                index = wrapIndex(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            float itemCenter = centerY + i * itemHeight - offset;
            float distance = itemCenter - centerY;
            float drawCenter = itemCenter;
            float scaleY = 1.0F;
            if (isWheelView) {
                // The distance is taken as an arc on the drum. Rows beyond a quarter turn are on
                // the back and skipped; sin projects the position and cos squashes the row. With
                // radius 76 and distance 60 the angle is 0.79 rad, drawn 54 px from centre at a
                // scale of 0.70.
                double angle = distance / radius;
                if (Math.abs(angle) >= Math.PI / 2) {
                    continue;
                }
                drawCenter = (float) (centerY + radius * Math.sin(angle));
                scaleY = (float) Math.cos(angle);
            } else if (itemCenter + itemHeight / 2 < 0 || itemCenter - itemHeight / 2 > measuredHeight) {
                continue;
            }

            String text = getContentText(adapter.getItem(index));
            // Only a row within half an item of the centre uses the bold centre paint.
            boolean isCenter = Math.abs(distance) < itemHeight / 2.0F;
            Paint paint = isCenter ? paintCenterText : paintOuterText;
            paint.setTextSize(textSize);
            if (!customTextSize) {
                float width = paint.measureText(text);
                if (width > availableWidth && width > 0) {
                    // For example, a 300 px label in 200 px of space is drawn at two thirds of
                    // textSize.
                    paint.setTextSize(textSize * availableWidth / width);
                }
            }
            if (!isCenter) {
                // Farther items fade out, but stay readable.
                float fraction = Math.min(1.0F, Math.abs(distance) / Math.max(1.0F, measuredHeight / 2.0F));
                paint.setAlpha((int) (255 * Math.max(0.3F, 1.0F - fraction)));
            } else {
                paint.setAlpha(255);
            }

            float textWidth = paint.measureText(text);
            float x = getPaddingLeft() + (availableWidth - textWidth) / 2.0F;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The baseline is relative to the translated centre, putting the glyphs' vertical
            // middle at drawCenter, which is also the point the scale shrinks around.
            float baseline = -(fm.ascent + fm.descent) / 2.0F;

            canvas.save();
            canvas.translate(0, drawCenter);
            canvas.scale(1.0F, scaleY);
            canvas.drawText(text, x, baseline, paint);
            canvas.restore();
        }
        // Leaves both shared paints opaque after the frame.
        paintOuterText.setAlpha(255);
        paintCenterText.setAlpha(255);
    }

    /**
     * The label for one adapter item.
     */
    private String getContentText(Object item) {
        if (item == null) {
            return "";
        }
        if (item instanceof DatePickerBean) {
            return ((DatePickerBean) item).getPickerViewText();
        }
        if (item instanceof CoreValue) {
            String text = ((CoreValue) item).getPickerViewText();
            // A null label from CoreValue is shown as an empty row.
            return text == null ? "" : text;
        }
        return item.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemsCount();
        // With no items or no item height, the event goes to the normal View handling.
        if (!isEnabled() || count <= 0 || itemHeight <= 0) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first; on release its result says whether a fling was
        // taken.
        boolean eventConsumed = gestureDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();
                // A new touch stops a running fling or settle where it is.
                cancelFuture();
                previousY = event.getRawY();
                downY = previousY;
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the vertical drag while the finger
                    // is down.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses raw screen coordinates; moving the finger up gives a positive dy, which
                // scrolls towards later items.
                float dy = previousY - event.getRawY();
                previousY = event.getRawY();
                float scrollY = totalScrollY + dy;
                if (!isLoop) {
                    // A quarter item of overscroll at either end; settling brings it back.
                    float top = -initPosition * itemHeight - itemHeight * 0.25F;
                    // With initPosition 2, 5 items and itemHeight 60, the drag is held between
                    // -135 and 135.
                    float bottom = (count - 1 - initPosition) * itemHeight + itemHeight * 0.25F;
                    scrollY = Math.max(top, Math.min(bottom, scrollY));
                }
                totalScrollY = scrollY;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                if (!eventConsumed) {
                    // A tap is a release that moved less than the touch slop and came before the
                    // long-press timeout.
                    boolean isClick = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(event.getRawY() - downY) < touchSlop
                            && System.currentTimeMillis() - startTime < ViewConfiguration.getLongPressTimeout();
                    if (isClick) {
                        // A tap scrolls the tapped item into the centre.
                        float distance = event.getY() - centerY;
                        if (isWheelView) {
                            double sin = Math.max(-1.0, Math.min(1.0, distance / radius));
                            // Reverses the drum projection: a tap 54 px below centre with radius
                            // 76 gives asin(0.71) × 76 ≈ 60 px, one item down.
                            distance = (float) (Math.asin(sin) * radius);
                        }
                        int steps = Math.round(distance / itemHeight);
                        // Subtracts the leftover past the nearest boundary so the wheel lands
                        // exactly on an item: with 1 step, h 60 and totalScrollY 10, it scrolls by
                        // 50.
                        float extra = totalScrollY - Math.round(totalScrollY / itemHeight) * itemHeight;
                        smoothScroll(Action.CLICK, (int) (steps * itemHeight - extra));
                    } else {
                        // A drag, a cancel or a long press settles on the nearest item.
                        smoothScroll(Action.DRAG, 0);
                    }
                }
                break;
        }
        // While enabled and holding items, the wheel consumes every event of the gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the running task and the executor thread; getExecutor builds a new executor if the
        // view is attached again and scrolled.
        cancelFuture();
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        super.onDetachedFromWindow();
    }
}
