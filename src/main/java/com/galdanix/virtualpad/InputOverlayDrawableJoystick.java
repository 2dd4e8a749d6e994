/*
 * Models an on-screen joystick that turns touch positions into a two-axis value in the range -1 to
 * 1 and draws an outer ring with an inner knob that follows the finger. Touch callbacks feed
 * processTouch, which first checks the dead zone, then either snaps to one of eight directions
 * (arcade mode) or computes clamped analog axes; every path ends by moving the knob via
 * setInnerBounds and sending the axes to gamePadListener. Two rectangle pairs are kept: the fixed
 * layout bounds and dead zone, and "virtual" copies that relative-center mode moves under the
 * finger and onTouchUp resets. setBounds seeds all of these rectangles, and onDisplayInfoUpdate
 * scales the bitmaps to the sizes they hold.
 */
package com.galdanix.virtualpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.math.MathUtils;

import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.utils.MathHelper;

// Represents Joystick input (8-way or 360-degree analog)
public class InputOverlayDrawableJoystick extends InputOverlayButtonBase {
    /**
     * Indices into the array returned by getRenderBitmaps(); the inner knob and the outer ring
     * each have a normal and a pressed image.
     */
    private static final int INNER_NORMAL_STATUS_INDEX = 0;
    private static final int INNER_PRESSED_STATUS_INDEX = 1;
    private static final int OUTER_NORMAL_STATUS_INDEX = 2;
    private static final int OUTER_PRESSED_STATUS_INDEX = 3;

    /**
     * One entry per 45-degree step, starting at +x and turning toward +y (downward on an Android
     * canvas); diagonals are (±1, ±1), not unit length.
     */
    private static final float[][] DIRECTION_AXES = {{1.0F, 0.0F}, {1.0F, 1.0F}, {0.0F, 1.0F}, {-1.0F, 1.0F}, {-1.0F, 0.0F}, {-1.0F, -1.0F}, {0.0F, -1.0F}, {1.0F, -1.0F}}; // {x, y}

    private Bitmap mDefaultStateInnerBitmap;
    private Bitmap mPressedStateInnerBitmap;
    private Bitmap mOuterBitmap;
    private Bitmap mOuterBitmapPressed;

    /**
     * Last axis values sent or set, [x, y], each in -1..1; the same array instance is handed out
     * by getAxisValues().
     */
    private final float[] axises = {0.0F, 0.0F};

    /**
     * All three flags are overwritten from the display info on every onDisplayInfoUpdate call.
     */
    private boolean isRelativeStickCenter = false;
    private boolean resetStatusOnDeadZone = false;
    private boolean arcadeMode = false;

    /**
     * The bounds within which the stick can move
     */
    private final RectF mVirtBounds = new RectF();

    /**
     * The bounds within which the deadzone can move (for dynamic mode)
     */
    private final RectF mVirtDeadZoneBounds = new RectF();

    /**
     * Divisor of the bounds size giving how far the inner bitmap can move off the center
     */
    private float offset = 2.0f;

    /**
     * The bounds for the inner bitmap of the joystick
     */
    private final RectF mStateInner = new RectF();

    /**
     * Fixed dead zone centered on the layout bounds; mVirtDeadZoneBounds is the copy that moves
     * with the touch and is reset from this one.
     */
    private final RectF deadZoneRect = new RectF();

    /**
     * Public constructor.
     *
     * @param emuKeyProperties     The joystick control this class is modelling
     * @param inputOverlay The inputOverlay this object is a part of
     */
    public InputOverlayDrawableJoystick(EmuKeyProperties emuKeyProperties, IInputOverlay inputOverlay) {
        super(emuKeyProperties,inputOverlay);
    }

    /**
     * Returns the bounds of the button's inner bitmap
     * @return The bounds of the button's inner bitmap
     */
    public RectF getStateInner() {
        return mStateInner;
    }

    /**
     * Sets the bounds of the button's inner bitmap
     * @param rect The bounds of the button's inner bitmap
     */
    public void setStateInner(RectF rect) {
        // Copies the four edges so the caller's rectangle is not retained and later changes to it
        // do not move the knob.
        mStateInner.left = rect.left;
        mStateInner.top = rect.top;
        mStateInner.right = rect.right;
        mStateInner.bottom = rect.bottom;
    }

    @Override
    public void onDisplayInfoUpdate(EmuKeyPropertyDisplayInfo dc) {
        super.onDisplayInfoUpdate(dc);

        isRelativeStickCenter = getDisplayInfo().isRelativeStickCenter();
        resetStatusOnDeadZone = getDisplayInfo().resetStatusOnDeadZone();
        arcadeMode = getDisplayInfo().isArcadeJoystick();

        // Larger divisor means shorter knob travel: for 200-pixel bounds the knob moves at most
        // 100 pixels off center with 2, or 50 with 4.
        if (getDisplayInfo().isJoystickBound()) {
            offset = 4.0f;
        } else {
            offset = 2.0f;
        }

        // Outer images are scaled to the layout bounds and inner images to the current knob
        // rectangle, so both sizes must already be set by setBounds.
        final Bitmap[] textures = getDisplayInfo().getRenderBitmaps();
        mOuterBitmap = scaleBitmap(textures[OUTER_NORMAL_STATUS_INDEX], (int) getBounds().width(), (int) getBounds().height());
        mOuterBitmapPressed = scaleBitmap(textures[OUTER_PRESSED_STATUS_INDEX], (int) getBounds().width(), (int) getBounds().height());
        mDefaultStateInnerBitmap = scaleBitmap(textures[INNER_NORMAL_STATUS_INDEX], (int) getStateInner().width(), (int) getStateInner().height());
        mPressedStateInnerBitmap = scaleBitmap(textures[INNER_PRESSED_STATUS_INDEX], (int) getStateInner().width(), (int) getStateInner().height());
    }

    @Override
    public void drawEdit(Canvas canvas) {
        // Draw the outer bitmap
        final Paint paint = getBitmapPaint();
        // Display alpha is a 0..1 fraction; multiplying by 255 gives the Paint alpha, e.g. 0.5
        // becomes 127.
        paint.setAlpha((int)(getDisplayInfo().getAlpha()*255));
        drawSrcRectCache.set(0, 0, mOuterBitmap.getWidth(), mOuterBitmap.getHeight());
        final RectF bounds = getBounds();
        // Edit mode draws at the fixed layout bounds rather than the virtual bounds, so the ring
        // stays where it is laid out.
        canvas.drawBitmap(mOuterBitmap, drawSrcRectCache, bounds, paint);

        final Bitmap drawable = getCurrentStateBitmapDrawable();
        drawSrcRectCache.set(0, 0, drawable.getWidth(), drawable.getHeight());
        final RectF innerRect = getStateInner();
        canvas.drawBitmap(drawable, drawSrcRectCache, innerRect, paint);

        final Paint deadPaint = getDeadZonePaint();
        // True draws the dead zone as a square, false as a circle whose radius is half the
        // square's width.
        if(mCurrentDeadZoneRectType) {
            canvas.drawRect(getDeadZoneRect(), deadPaint);
        }else{
            canvas.drawCircle(getDeadZoneRect().centerX(),
                    getDeadZoneRect().centerY(),
                    getDeadZoneRect().width()/2,
                    deadPaint);
        }

        super.drawEdit(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        float opacity = getDisplayInfo().getAlpha();
        // At zero opacity nothing is drawn at all, though touches are still processed.
        if (opacity > 0.0f) {
            final Paint paint = getBitmapPaint();
            paint.setAlpha((int)(opacity*255));
            drawSrcRectCache.set(0, 0, mOuterBitmap.getWidth(), mOuterBitmap.getHeight());
            // Normal drawing uses the virtual bounds, so in relative-center mode the ring appears
            // under the finger.
            final RectF bounds = getVirtBounds();
            canvas.drawBitmap(mOuterBitmap, drawSrcRectCache, bounds, paint);

            // The pressed ring is layered over the normal one at full alpha while pressed and at
            // about half alpha (127 of 255) otherwise.
            if (mOuterBitmapPressed != null) {
                if (getPressedState()) {
                    paint.setAlpha((int)(opacity*255));
                } else {
                    paint.setAlpha((int)(opacity*127));
                }
                canvas.drawBitmap(mOuterBitmapPressed, drawSrcRectCache, bounds, paint);
            }

            // The knob is drawn with whatever alpha the paint was last given, which is the
            // pressed-ring alpha when that image exists.
            final Bitmap drawable = getCurrentStateBitmapDrawable();
            drawSrcRectCache.set(0, 0, drawable.getWidth(), drawable.getHeight());
            final RectF innerRect = getStateInner();
            canvas.drawBitmap(drawable, drawSrcRectCache, innerRect, paint);
        }
    }

    /**
     * Handles motion event dispatched
     * to this joystick button.
     * @param id ID of the event's source pointer
     * @param x Touch coordinate x
     * @param y Touch coordinate y
     * @return True if the touch was handled by this joystick. False otherwise.
     */
    @Override
    protected boolean onTouchDown(int id, float x, float y) {
        // Touches outside the control are declined so other controls can receive them.
        if (!pointerTouchContains(x, y)) {
            return false;
        }

        if (isRelativeStickCenter) {
            // Move the stick and dead zone so they are centered on the touch point
            getVirtBounds().offset(x - getVirtBounds().centerX(), y - getVirtBounds().centerY());
            // The offset is measured from the fixed dead zone's center, which matches the virtual
            // dead zone's position because onTouchUp and setBounds reset it to that rectangle.
            getVirtDeadZoneBounds().offset(x - getDeadZoneRect().centerX(), y - getDeadZoneRect().centerY());

            // Re-centers the knob on the moved ring before processTouch positions it.
            setInnerBounds(0, 0);
        }
        setPressedState(true);

        gamePadListener.onVibrateDown();

        // Running the touch logic on press means the first contact already produces an axis event,
        // not just the later moves.
        processTouch(x, y);

        return true;
    }

    @Override
    protected boolean onTouchUp(int id, float x, float y) {
        // Fresh copies restore the virtual ring and dead zone to their laid-out positions after a
        // relative-center drag.
        setVirtBounds(new RectF(getBounds()));
        setVirtDeadZoneBounds(new RectF(getDeadZoneRect()));
        setPressedState(false);

        // Always reports a zero position on release, regardless of resetStatusOnDeadZone.
        axises[0] = axises[1] = 0.0F;
        setInnerBounds(0, 0);
        gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), axises[0], axises[1]);
        gamePadListener.onVibrateUp();
        return true;
    }

    @Override
    protected boolean onTouchMove(int id, float x, float y) {
        // When the base class filters a move it is still reported as handled, so the pointer stays
        // with this joystick.
        if(shouldIgnoreMoveTouch(x,y)){
            return true;
        }

        processTouch(x, y);

        return true;
    }

    private RectF getDeadZoneRect() {
        return deadZoneRect;
    }

    /**
     * Only acts when resetStatusOnDeadZone is set; otherwise a touch entering the dead zone leaves
     * the last axis values and knob position unchanged.
     */
    private void resetState() {
        if (!resetStatusOnDeadZone) {
            return;
        }

        setInnerBounds(0, 0);

        axises[0] = axises[1] = 0.0F;
        gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), axises[0], axises[1]);
    }

    private void updateDeadZoneRect() {
        final float width = getBounds().width();
        // Half-width of the dead zone square: with 200-pixel bounds and a dead zone setting of 2,
        // r = 2 * 0.05 * 200 = 20, giving a 40 x 40 square at the center.
        final float r = getDisplayInfo().getDeadZone() * 0.05F * width;
        deadZoneRect.left = getBounds().centerX() - r;
        deadZoneRect.top = getBounds().centerY() - r;
        deadZoneRect.right = getBounds().centerX() + r;
        deadZoneRect.bottom = getBounds().centerY() + r;
    }

    private void processTouch(float x, float y) {
        // The dead zone test comes first, so neither analog nor arcade processing runs while the
        // finger is inside it.
        if (pointerContains(x,y,getVirtDeadZoneBounds(),mCurrentDeadZoneRectType)) {
            resetState();
            return;
        }

        if (arcadeMode) {
            processTouchOnArcadeMode(x, y);
            return;
        }

        final RectF bounds = getVirtBounds();
        final float cx = bounds.centerX();
        final float cy = bounds.centerY();
        final float rx = bounds.width() / 2;
        final float ry = bounds.height() / 2;

        // Each axis is the offset from the center divided by the half-size, e.g. center 100,
        // half-width 100, x = 150 gives 0.5 and x = 250 gives 1.5 clamped to 1.
        float ax = MathUtils.clamp((x - cx) / rx, -1.0F, 1.0F);
        float ay = MathUtils.clamp((y - cy) / ry, -1.0F, 1.0F);
        axises[0] = ax;
        axises[1] = ay;
        setInnerBounds(ax, ay);

        gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), ax, ay);
    }

    // for arcade mode
    private void processTouchOnArcadeMode(float x, float y) {
        final RectF bounds = getVirtBounds();
        final float mRadius = 1.0f / bounds.width();
        // Both deltas use the same scale factor, so only their ratio, and therefore the angle,
        // matters here.
        float dx = (x - bounds.centerX()) * mRadius;
        float dy = (y - bounds.centerY()) * mRadius;
        float angle = (float) MathHelper.fastAtan2(dy,dx);
        // Snap the angle to one of 8 directions
        int direction = (int) Math.floor(((angle / 6.2831855F) * 8.0f) + 0.5f) & 7;

        // The angle divided by a full turn, times 8 and rounded, picks a 45-degree sector; & 7
        // wraps negatives, e.g. an angle of -π/4 gives floor(-1 + 0.5) = -1, which becomes 7 and
        // selects (1, -1).
        final float[] d = DIRECTION_AXES[direction];
        axises[0] = d[0];
        axises[1] = d[1];
        setInnerBounds(axises[0], axises[1]);

        gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), axises[0], axises[1]);
    }

    /**
     * Reposition the inner button to (x, y).
     * x and y should be given in axis notation (-1 to 1)
     * @param ax New position of X axis, in axis notation (-1 to 1)
     * @param ay New position of Y axis, in axis notation (-1 to 1)
     */
    private void setInnerBounds(float ax, float ay) {
        final RectF virtualBounds = getVirtBounds();
        final float cx = virtualBounds.centerX();
        final float cy = virtualBounds.centerY();
        // Maximum knob travel in pixels: the smaller side of the virtual bounds divided by the
        // offset field.
        final float offset = Math.min(virtualBounds.width(), virtualBounds.height()) / this.offset;

        // Keep the inner button within a circular boundary, including on diagonals.
        float length = MathHelper.fastSqrt(ax * ax + ay * ay);
        // Longer vectors are scaled onto the unit circle for drawing only, e.g. (1, 1) becomes
        // about (0.707, 0.707); the reported axes stay (1, 1).
        if (length>1.0f) {
            ax /=length;
            ay /=length;
        }

        final float dx = cx + (ax * offset);
        final float dy = cy + (ay * offset);
        final float w = getStateInner().width() / 2.0f;
        final float h = getStateInner().height() / 2.0f;

        // Keeps the knob's current width and height and only re-centers it at the computed point.
        mStateInner.set(dx - w, dy - h, dx + w, dy + h);
    }

    public void setPadState(float x, float y) {
        // Sets the state from outside without notifying gamePadListener; stored axes are clamped
        // per axis.
        axises[0] = MathUtils.clamp(x, -1.0f, 1.0f);
        axises[1] = MathUtils.clamp(y, -1.0f, 1.0f);

        // The unclamped values are passed here, but the length normalization keeps the knob within
        // its travel circle.
        setInnerBounds(x, y);

        // Any non-zero axis counts as pressed, so (0, 0) releases the pressed look.
        boolean hit = (axises[0]!=0.0f || axises[1]!=0.0f);
        setPressedState(hit);
    }

    public float[] getAxisValues() {
        // Returns the live array, which later touches overwrite in place.
        return axises;
    }

    private Bitmap getCurrentStateBitmapDrawable() {
        if (getPressedState()) {
            // Falls back to the normal knob image when no pressed image is supplied.
            return mPressedStateInnerBitmap == null ? mDefaultStateInnerBitmap : mPressedStateInnerBitmap;
        } else {
            return mDefaultStateInnerBitmap;
        }
    }

    private RectF getVirtBounds() {
        return mVirtBounds;
    }

    private void setVirtBounds(RectF b) {
        mVirtBounds.left = b.left;
        mVirtBounds.top = b.top;
        mVirtBounds.right = b.right;
        mVirtBounds.bottom = b.bottom;
    }

    private RectF getVirtDeadZoneBounds() {
        return mVirtDeadZoneBounds;
    }

    private void setVirtDeadZoneBounds(RectF b) {
        mVirtDeadZoneBounds.left = b.left;
        mVirtDeadZoneBounds.top = b.top;
        mVirtDeadZoneBounds.right = b.right;
        mVirtDeadZoneBounds.bottom = b.bottom;
    }

    @Override
    protected void setBounds(float x0,float y0,float x1,float y1) {
        super.setBounds(x0,y0,x1,y1);

        // Order matters: the knob rectangle starts as a copy of the bounds and the virtual bounds
        // must exist before setInnerBounds centers the knob on them.
        setStateInner(getBounds());
        setVirtBounds(getBounds());
        setInnerBounds(0.0f,0.0f);

        // The dead zone is rebuilt from the new bounds before its virtual copy is taken from it.
        updateDeadZoneRect();
        setVirtDeadZoneBounds(getDeadZoneRect());
    }

    @Override
    public int getSettingOptions() {
        return (super.getSettingOptions() | 0xba0020) & ~8;
    }

    @Override
    protected boolean isExclusiveControl() {
        return true;
    }
}
