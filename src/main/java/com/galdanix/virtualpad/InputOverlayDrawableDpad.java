/*
 * Implements an on-screen directional pad that turns touches into direction presses, encoded as a
 * bitmask of up, right, down and left bits, and reports them to the gamepad listener. In key mode
 * it reports them as per-direction key down/up events; in motion mode it reports them as an axis
 * move. onDisplayInfoUpdate pre-renders one bitmap per reachable mask into statesBitmaps, so it
 * must run before draw or drawEdit; setBounds recomputes the dead zone that processTouch checks
 * first. Touch handling keeps currentDownKeyCode as the mask last reported to the listener, while
 * mPressState is the mask drawn, which the public setPadState overloads can also change without
 * reporting anything.
 */
package com.galdanix.virtualpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.utils.MathHelper;

import java.util.HashMap;
import java.util.Map;

public class InputOverlayDrawableDpad extends InputOverlayButtonBase {
    private static final String TAG = InputOverlayDrawableDpad.class.getSimpleName();

    /**
     * Single-bit flags so that diagonals are the OR of two of them; a mask such as CTRL_RIGHT |
     * CTRL_DOWN is also a key into statesBitmaps.
     */
    static final int CTRL_UP = 0x10;
    static final int CTRL_RIGHT = 0x20;
    static final int CTRL_DOWN = 0x40;
    static final int CTRL_LEFT = 0x80;

    /**
     * Index i here pairs with getId(i), so the key code array must hold at least four entries in
     * the order left, up, right, down; releaseAllKeys reads all four.
     */
    static final int[] DIRECTIONS = {CTRL_LEFT, CTRL_UP, CTRL_RIGHT, CTRL_DOWN};
    /**
     * Ordered by angle from the positive x axis in steps of 2π/n, and with screen y growing
     * downward, each step turns clockwise on screen; processTouch uses the sector number as the
     * index.
     */
    static final int[] FOUR_WAY_DIRECTIONS = {CTRL_RIGHT, CTRL_DOWN, CTRL_LEFT, CTRL_UP};
    static final int[] EIGHT_WAY_DIRECTIONS = {CTRL_RIGHT, CTRL_RIGHT | CTRL_DOWN, CTRL_DOWN, CTRL_LEFT | CTRL_DOWN, CTRL_LEFT, CTRL_LEFT | CTRL_UP, CTRL_UP, CTRL_RIGHT | CTRL_UP};
    /**
     * Parallel to EIGHT_WAY_DIRECTIONS, giving the axis values for the same index, with +1 on y
     * meaning down.
     */
    private static final float[][] EIGHT_WAY_DIRECTION_AXES = {{+1, 0}, {+1, +1}, {0, +1}, {-1, +1}, {-1, 0}, {-1, -1}, {0, -1}, {+1, -1}};
    private static final float[][] FOUR_WAY_DIRECTION_AXES = {{+1, 0}, {0, +1}, {-1, 0}, {0, -1}};

    private final int[] mButtonType;

    /**
     * Mask currently drawn by draw; if no pre-rendered bitmap exists for it, draw falls back to
     * the idle bitmap.
     */
    private int mPressState = 0;
    private boolean fourWayInput = false;
    private boolean dispatchMotionEvent = false;
    private boolean resetStatusOnDeadZone = false;
    private final Map<Integer, Bitmap> statesBitmaps = new HashMap<>(9);
    /**
     * Mask last reported as pressed; processTouch XORs the new mask with it to find which
     * directions changed.
     */
    int currentDownKeyCode = 0;
    /**
     * X and y axis values sent in motion mode; touch sets each to -1, 0 or +1, while
     * setPadState(float, float) stores any value.
     */
    private final float[] axises = {0.f, 0.f};
    private final RectF deadZoneRect = new RectF();

    public InputOverlayDrawableDpad(EmuKeyProperties emuKeyProperties, IInputOverlay inputOverlay) {
        super(emuKeyProperties, inputOverlay);
        mButtonType = emuKeyProperties.getKeyCode();
        // Key code 300003 makes the pad report axis motion instead of key events
        dispatchMotionEvent = mButtonType[0] == 300003;
    }

    @Override
    public void onDisplayInfoUpdate(EmuKeyPropertyDisplayInfo displayInfo) {
        super.onDisplayInfoUpdate(displayInfo);
        fourWayInput = getDisplayInfo().isFourWayInput();
        resetStatusOnDeadZone = getDisplayInfo().resetStatusOnDeadZone();

        final int width = (int) getBounds().width();
        final int height = (int) getBounds().height();
        // Index 0 composes the states from two source bitmaps, index 1 takes a ready-made bitmap
        // per state, and any other index throws.
        switch (getDisplayInfo().getDrawableIndex()) {
            case 0 -> generateEightDirectionBitmaps(width, height);
            case 1 -> generateDefaultDirectionBitmaps(width, height);
            default ->
                    throw new IllegalArgumentException("Invalid drawable index: " + getDisplayInfo().getDrawableIndex());
        }
    }

    private Bitmap createSpacingBitmap(Bitmap srcBitmap, float spacing) {
        if (spacing == 1.f) {
            return srcBitmap;
        }
        // Clamps 2 - spacing to [0.1, 1]; for example spacing 1.2 gives 0.8, so the image is drawn
        // at 80% size, vertically centred and kept against the left edge of a canvas that keeps
        // the full size, while spacing at or below 1 keeps the full size.
        final float size = Math.max(0.1f, Math.min(1.f, 1.f - (spacing - 1.f)));
        final int newWidth = (int) (srcBitmap.getWidth() * size);
        final int newHeight = (int) (srcBitmap.getHeight() * size);
        final Bitmap newBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(newBitmap);
        final int top = (newBitmap.getHeight() - newHeight) / 2;
        canvas.drawBitmap(srcBitmap,
                new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                new Rect(0, top, newWidth, top + newHeight), getBitmapPaint());
        return newBitmap;
    }

    private Bitmap createAnimScaleBitmap(Bitmap srcBitmap, float animScale) {
        if (animScale == 1.f) {
            return srcBitmap;
        }
        // Unlike createSpacingBitmap, the factor is not clamped, and the shrunk image is again
        // left-aligned and vertically centred.
        final int newWidth = (int) (srcBitmap.getWidth() * animScale);
        final int newHeight = (int) (srcBitmap.getHeight() * animScale);
        final Bitmap newBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(newBitmap);
        final int top = (newBitmap.getHeight() - newHeight) / 2;
        canvas.drawBitmap(srcBitmap,
                new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                new Rect(0, top, newWidth, top + newHeight), getBitmapPaint());
        return newBitmap;
    }

    Bitmap rotateBitmap(Bitmap source, float angle, int dstWidth, int dstHeight) {
        // For 90 or 270 degrees the rotated bitmap has its width and height swapped, and
        // createScaledBitmap forces it back to dstWidth by dstHeight.
        if (angle % 360 == 0) {
            return Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
        } else {
            final Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            final Bitmap rotateBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            return Bitmap.createScaledBitmap(rotateBitmap, dstWidth, dstHeight, true);
        }
    }

    private void generateEightDirectionBitmaps(int width, int height) {
        statesBitmaps.clear();

        final int[] allGamePadStates;
        // Edit mode only ever draws the idle state, so only mask 0 is rendered.
        if (isEditMode) {
            allGamePadStates = new int[]{0};
        } else {
            allGamePadStates = new int[]{0, CTRL_LEFT, CTRL_UP, CTRL_RIGHT, CTRL_DOWN,
                    CTRL_RIGHT | CTRL_DOWN, CTRL_LEFT | CTRL_DOWN, CTRL_LEFT | CTRL_UP, CTRL_RIGHT | CTRL_UP};
        }
        // Index idx is drawn rotated by 90 * idx degrees clockwise, so the source arm is the left
        // one: left at 0, up at 90, right at 180 and down at 270.
        final int[] directionActions = new int[]{CTRL_LEFT, CTRL_UP, CTRL_RIGHT, CTRL_DOWN, CTRL_RIGHT};

        final float spacing = getDisplayInfo().getSpacing();
        final float animScale = getDisplayInfo().getAnimScale();
        final Bitmap[] bitmaps = getDisplayInfo().getRenderBitmaps();
        // Spacing is applied to both images, and the pressed image is additionally shrunk by the
        // anim scale.
        final Bitmap mainBitmap = createSpacingBitmap(scaleBitmap(bitmaps[0], width, height), spacing);
        final Bitmap animBitmap = createAnimScaleBitmap(createSpacingBitmap(scaleBitmap(bitmaps[1], width, height), spacing), animScale);

        final Rect dst = new Rect(0, 0, width, height);
        final Paint paint = getBitmapPaint();
        // For example, state CTRL_RIGHT | CTRL_DOWN draws the left and up arms from mainBitmap and
        // the right and down arms from animBitmap.
        for (int state : allGamePadStates) {
            final Bitmap statesBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(statesBitmap);

            // Released directions use the main bitmap
            for (int idx = 0; idx < 4; idx++) {
                if ((state & directionActions[idx]) == 0) {
                    final Bitmap rotateMainBitmap = rotateBitmap(mainBitmap, 90 * idx, width, height);
                    canvas.drawBitmap(rotateMainBitmap, new Rect(0, 0,
                            rotateMainBitmap.getWidth(), rotateMainBitmap.getHeight()), dst, paint);
                }
            }

            // Pressed directions use the scaled bitmap
            for (int idx = 0; idx < 4; idx++) {
                if ((directionActions[idx] & state) != 0) {
                    final Bitmap rotateAnimBitmap = rotateBitmap(animBitmap, 90 * idx, width, height);
                    canvas.drawBitmap(rotateAnimBitmap, new Rect(0, 0,
                            rotateAnimBitmap.getWidth(), rotateAnimBitmap.getHeight()), dst, paint);
                }
            }
            statesBitmaps.put(state, statesBitmap);
        }
    }

    private void generateDefaultDirectionBitmaps(int width, int height) {
        final Bitmap[] bitmaps = getDisplayInfo().getRenderBitmaps();
        statesBitmaps.clear();

        final int[] allGamePadStates;
        if (isEditMode) {
            allGamePadStates = new int[]{0};
        } else {
            allGamePadStates = new int[]{0, CTRL_LEFT, CTRL_UP, CTRL_RIGHT, CTRL_DOWN,
                    CTRL_RIGHT | CTRL_DOWN, CTRL_LEFT | CTRL_DOWN, CTRL_LEFT | CTRL_UP, CTRL_RIGHT | CTRL_UP};
        }
        // Render bitmap i is used for state i, so in play mode at least nine bitmaps are needed,
        // ordered idle, left, up, right, down, right-down, left-down, left-up, right-up.
        for (int i = 0; i < allGamePadStates.length; i++) {
            statesBitmaps.put(allGamePadStates[i], scaleBitmap(bitmaps[i], width, height));
        }
    }

    @Override
    public void drawEdit(Canvas canvas) {
        // Requires onDisplayInfoUpdate to have filled the map, since mask 0 is read without a null
        // check.
        final Bitmap bitmap = statesBitmaps.get(0);
        final Paint bitmapPaint = getBitmapPaint();
        bitmapPaint.setAlpha((int) (getDisplayInfo().getAlpha() * 255.0f));
        drawSrcRectCache.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, drawSrcRectCache, defaultBounds, bitmapPaint);

        final Paint deadZonePaint = getDeadZonePaint();
        if (mCurrentDeadZoneRectType) {
            canvas.drawRect(getDeadZoneRect(), deadZonePaint);
        } else {
            // For the round dead zone, the radius is half the square's width, which equals the
            // offset computed in updateDeadZoneRect.
            canvas.drawCircle(getDeadZoneRect().centerX(),
                    getDeadZoneRect().centerY(),
                    getDeadZoneRect().width() / 2,
                    deadZonePaint);
        }
        drawAnimScale(canvas);
        super.drawEdit(canvas);
    }

    private void drawAnimScale(Canvas canvas) {
        // getSettingOptions clears bit 0x8 for every drawable other than index 0, so these guides
        // appear only for the composed pad.
        if ((getSettingOptions() & 8) != 0) {
            final PointF[] anchorPoints = new PointF[4];
            final float centerX = defaultBounds.centerX();
            final float centerY = defaultBounds.centerY();
            final Bitmap mainBitmap = statesBitmaps.get(0);
            final float animScale = getDisplayInfo().getAnimScale();
            // Example: a 200 by 200 idle bitmap with anim scale 0.8 gives radius 200 / 4 * 0.8 =
            // 40, and a dashed circle of that radius is drawn around each of four points 40 px
            // left, right, above and below the centre.
            final float radius = Math.max(mainBitmap.getWidth(), mainBitmap.getHeight()) / 4.0f * animScale;

            anchorPoints[0] = new PointF(centerX - radius, centerY);
            anchorPoints[1] = new PointF(centerX + radius, centerY);
            anchorPoints[2] = new PointF(centerX, centerY - radius);
            anchorPoints[3] = new PointF(centerX, centerY + radius);

            for (PointF anchorPoint : anchorPoints) {
                canvas.drawCircle(anchorPoint.x, anchorPoint.y, radius, getDashLinePaint());
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float alpha = getDisplayInfo().getAlpha();
        // A zero alpha skips drawing entirely rather than painting a transparent bitmap.
        if (alpha > 0) {
            final Paint bitmapPaint = getBitmapPaint();
            bitmapPaint.setAlpha((int) (alpha * 255.0f));

            final Bitmap bitmap = statesBitmaps.get(mPressState);
            Bitmap renderBitmap;
            // Masks without a bitmap, such as any non-zero mask in edit mode or left together with
            // right from setPadState, show the idle image.
            if (bitmap == null) {
                renderBitmap = statesBitmaps.get(0);
            } else {
                renderBitmap = bitmap;
            }
            if (renderBitmap != null) {
                drawSrcRectCache.set(0, 0, renderBitmap.getWidth(), renderBitmap.getHeight());
                canvas.drawBitmap(renderBitmap, drawSrcRectCache, defaultBounds, bitmapPaint);
            }
        }
    }

    public int getId(int index) {
        return mButtonType[index];
    }

    public void setState(int state) {
        mPressState = state;
    }

    @Override
    protected boolean onTouchDown(int pointerId, float x, float y) {
        // A touch that starts outside the pad returns false and presses nothing.
        if (!pointerTouchContains(x, y)) {
            return false;
        }
        setPressedState(true);
        processTouch(x, y, true);
        return true;
    }

    @Override
    protected boolean onTouchUp(int pointerId, float x, float y) {
        // Lifting the pointer releases every direction, whatever was pressed.
        releaseAllKeys();
        setPressedState(false);
        gamePadListener.onVibrateUp();
        return true;
    }

    @Override
    protected boolean onTouchMove(int pointerId, float x, float y) {
        if (shouldIgnoreMoveTouch(x, y)) return true;
        processTouch(x, y, true);
        return true;
    }

    private RectF getDeadZoneRect() {
        return deadZoneRect;
    }

    private void updateDeadZoneRect() {
        final float width = getBounds().width();
        // The half side is deadZone * 0.05 * width, taken from the width for both axes; for
        // example width 200 and dead zone 2 give a 40 by 40 square around the centre.
        final float deadZoneOffset = getDisplayInfo().getDeadZone() * 0.05f * width;
        deadZoneRect.left = getBounds().centerX() - deadZoneOffset;
        deadZoneRect.top = getBounds().centerY() - deadZoneOffset;
        deadZoneRect.right = getBounds().centerX() + deadZoneOffset;
        deadZoneRect.bottom = getBounds().centerY() + deadZoneOffset;
    }

    private void releaseAllKeys() {
        axises[0] = 0.f;
        axises[1] = 0.f;
        currentDownKeyCode = 0;
        // Sends key up for all four directions, not only the pressed ones, and does so even in
        // motion mode, where processTouch sends no key events.
        for (int i = 0; i < DIRECTIONS.length; i++) {
            gamePadListener.onGamePadKeyEvent(getEmuKeyProperties().getId(),
                    getEmuKeyProperties().getSource(), getEmuKeyProperties().getButtonType(), getId(i), 1);
        }
        setState(0);
        if (dispatchMotionEvent) {
            gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), 0f, 0f);
        }
    }

    private void resetState() {
        // By default a touch in the dead zone leaves the last direction held, and only this option
        // releases it.
        if (!resetStatusOnDeadZone) {
            return;
        }
        releaseAllKeys();
    }

    private void processTouch(float touchX, float touchY, final boolean gesture) {
        if (pointerContains(touchX, touchY, getDeadZoneRect(), mCurrentDeadZoneRectType)) {
            resetState();
            return;
        }
        // Both offsets are divided by the width, so only their ratio, and hence the angle, matters
        // below.
        final float scale = 1.f / getBounds().width();
        float x = scale * (touchX - getBounds().centerX());
        float y = scale * (touchY - getBounds().centerY());

        final int[] buttons;
        final float[][] axisMap;
        final int buttonState;
        final int sensitivity;
        int state = 0;

        axises[1] = 0.f;
        axises[0] = 0.f;

        if (gesture) {
            if (fourWayInput) {
                buttons = FOUR_WAY_DIRECTIONS;
                axisMap = FOUR_WAY_DIRECTION_AXES;
                sensitivity = 4;
            } else {
                buttons = EIGHT_WAY_DIRECTIONS;
                axisMap = EIGHT_WAY_DIRECTION_AXES;
                sensitivity = 8;
            }
            // Map the touch angle onto the nearest direction sector
            final float theta = MathHelper.fastAtan2(y, x);
            // Adding 0.5 before floor centres each sector on its direction, and & (n - 1) wraps
            // the result because n is 4 or 8. For example, a touch straight up gives theta -π/2,
            // so 8-way yields -2 + 0.5 = -1.5, floor -2, and -2 & 7 = 6, which is CTRL_UP. A touch
            // down-right gives π/4, so 1 + 0.5 floors to 1, which is right plus down.
            final int dir = (int) Math.floor(theta / (float) (2 * Math.PI) * sensitivity + 0.5f) & (sensitivity - 1);
            axises[0] = axisMap[dir][0];
            axises[1] = axisMap[dir][1];
            buttonState = buttons[dir];
        } else {
            buttonState = 0;
        }
        state = buttonState;

        // Check what the state was before this event and xor to get
        // the changed bits.
        final int changedState = state ^ currentDownKeyCode;
        currentDownKeyCode = state;

        if (changedState != 0) {
            // Dispatch up events.
            for (int i = 0; i < DIRECTIONS.length; i++) {
                // Up is sent only for bits that changed and are no longer down, and the motion
                // mode check stops key events there.
                if ((changedState & DIRECTIONS[i]) != 0
                        && (DIRECTIONS[i] & currentDownKeyCode) == 0 && !dispatchMotionEvent) {
                    gamePadListener.onGamePadKeyEvent(getEmuKeyProperties().getId(), getEmuKeyProperties().getSource(), getEmuKeyProperties().getButtonType(), getId(i), 1);
                }
            }

            // Dispatch down events.
            for (int i = 0; i < DIRECTIONS.length; i++) {
                // Whenever anything changed, key down is re-sent for every held direction, not
                // just new ones. For example, going from right to right-down sends down for both
                // right and down but vibrates once.
                if ((currentDownKeyCode & DIRECTIONS[i]) != 0 && !dispatchMotionEvent) {
                    gamePadListener.onGamePadKeyEvent(getEmuKeyProperties().getId(), getEmuKeyProperties().getSource(), getEmuKeyProperties().getButtonType(), getId(i), 0);
                    // Vibrate only for a newly pressed direction.
                    if ((DIRECTIONS[i] & changedState) != 0) {
                        gamePadListener.onVibrateDown();
                    }
                }
            }
        }

        setState(currentDownKeyCode);
        // In motion mode an axis event goes out on every processed touch, even when the mask did
        // not change.
        if (dispatchMotionEvent) {
            gamePadListener.onGamePadMoveEvent(getEmuKeyProperties().getSource(), axises[0], axises[1]);
        }
    }

    /**
     * Only changes the drawn mask, where index follows DIRECTIONS order; nothing is sent to the
     * listener and currentDownKeyCode stays unchanged.
     */
    public void setPadState(int index, boolean pressed) {
        final int padState = DIRECTIONS[index];
        if (pressed) {
            mPressState |= padState;
        } else {
            mPressState &= (~padState);
        }
        setState(mPressState);
    }

    /**
     * Only the sign of each axis matters for the drawn mask; for example (-0.3, 0.7) gives
     * CTRL_LEFT | CTRL_DOWN, and a zero axis adds no bit.
     */
    public void setPadState(float x, float y) {
        axises[0] = x;
        axises[1] = y;
        int state = 0;

        if (x < 0.0f) {
            state = CTRL_LEFT;
        } else if (x > 0.0f) {
            state = CTRL_RIGHT;
        }

        if (y < 0.0f) {
            state |= CTRL_UP;
        } else if (y > 0.0f) {
            state |= CTRL_DOWN;
        }
        setState(state);
    }

    @Override
    protected void setBounds(float left, float top, float right, float bottom) {
        super.setBounds(left, top, right, bottom);
        // The dead zone is centred on the bounds, so it must be recomputed whenever they move or
        // resize.
        updateDeadZoneRect();
    }

    @Override
    public int getSettingOptions() {
        int initOptions = super.getSettingOptions();
        initOptions |= 0x20;
        // Bit 0x40000 is set only in key mode, not when the pad sends motion events.
        if (!dispatchMotionEvent) {
            initOptions |= 0x40000;
        }
        // Only the eight-direction drawable supports anim scale (0x8) and spacing (0x10)
        initOptions = (getDisplayInfo().getDrawableIndex() != 0) ? (initOptions & ~0x8) : (initOptions | 0x10);
        initOptions |= 0xa00000;
        return initOptions;
    }

    @Override
    protected boolean isExclusiveControl() {
        return true;
    }
}
