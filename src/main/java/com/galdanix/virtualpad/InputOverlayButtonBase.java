/*
 * Base for on-screen overlay buttons that turns a display-info record into two rectangles: the
 * scaled key bounds and a padding-expanded draw and touch area. Both rectangles are kept in step
 * whenever the display info changes or the button is moved. Touch events enter through the
 * dispatch methods, which let one pointer own the button from an accepted down until that pointer
 * lifts, and pass on to the abstract onTouch hooks that subclasses implement. Edit-mode drawing
 * outlines the touch area as a rectangle or circle and hatches it when the button is hidden.
 * onDisplayInfoUpdate must run before any method that reads the display info.
 */
package com.galdanix.virtualpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;

public abstract class InputOverlayButtonBase {
    private static final String TAG="InputOverlayButtonBase";
    /**
     * Masks for the upper and lower 16 bits of an int; the settings from SIZE to DEAD_ZONE sit in
     * the lower half, and the bounds, position and visibility flags sit in the upper half.
     */
    public static final int CATEGORY_FEATURE = 0xFFFF0000;
    public static final int CATEGORY_OPERATION = 0x0000FFFF;

    /**
     * Each setting is a distinct single bit, so options can be OR-ed into a mask and tested with
     * &. SIZE through DEAD_ZONE are 1, 2, 4, 8, 16 and 32, RELATIVE_POSITION through ARCADE_MODE
     * are bits 17 to 20, and TOUCH_BOUNDS_TYPE, DEAD_ZONE_BOUNDS_TYPE, VISIBLE and
     * RESET_ON_DEAD_ZONE take bits 16, 21, 22 and 23.
     */
    public static final int SETTING_BUTTON_SIZE = 1;
    public static final int SETTING_BUTTON_RANGE=SETTING_BUTTON_SIZE<<1;
    public static final int SETTING_BUTTON_ALPHA=SETTING_BUTTON_RANGE<<1;//透明度
    public static final int SETTING_BUTTON_ANIMATION_SCALE=SETTING_BUTTON_ALPHA<<1;//按键动画
    public static final int SETTING_BUTTON_SPACE=SETTING_BUTTON_ANIMATION_SCALE<<1;//间隔
    public static final int SETTING_BUTTON_DEAD_ZONE=SETTING_BUTTON_SPACE<<1;//死区大小
    public static final int SETTING_BUTTON_TOUCH_BOUNDS_TYPE = 1 << 16;//按键区域类型
    public static final int SETTING_BUTTON_DEAD_ZONE_BOUNDS_TYPE = 1 << 21;//死区类型
    public static final int SETTING_BUTTON_RELATIVE_POSITION = 1 << 17;//相对位置
    public static final int SETTING_BUTTON_DPAD_DIRECTION = SETTING_BUTTON_RELATIVE_POSITION<<1;//十字键方向
    public static final int SETTING_BUTTON_JOYSTICK_BOUND = SETTING_BUTTON_DPAD_DIRECTION<<1;//摇杆边界处理
    public static final int SETTING_BUTTON_JOYSTICK_ARCADE_MODE = SETTING_BUTTON_JOYSTICK_BOUND<<1;//街机模式
    public static final int SETTING_BUTTON_VISIBLE = 1 << 22;//可见性
    public static final int SETTING_RESET_ON_DEAD_ZONE = SETTING_BUTTON_VISIBLE<<1;

    //可用的控制设置
    public static final int SETTING_BUTTON_OPERATION_BASE=SETTING_BUTTON_SIZE|
            SETTING_BUTTON_RANGE|
            SETTING_BUTTON_ALPHA|
            SETTING_BUTTON_ANIMATION_SCALE|
            SETTING_BUTTON_TOUCH_BOUNDS_TYPE|
            SETTING_BUTTON_VISIBLE;

    /**
     * Returns the mask of settings an editor may offer for this button; the base value works out
     * to 0x41000F (size, range, alpha, animation scale, touch bounds type and visibility), and
     * subclasses override it to strip or add bits.
     */
    public int getSettingOptions(){
        return SETTING_BUTTON_OPERATION_BASE;
    }

    private static final float MOVE_TOLERANCE=2.0f;
    private EmuKeyPropertyDisplayInfo mDisplayInfo;
    protected EmuKeyProperties mEmuKeyProperties;
    protected IInputOverlay mInputOverlay;
    private boolean mPressedState=false;
    /**
     * Id of the pointer that owns this button, or -1 when none does; a successful touch down sets
     * it, and only an up from that same pointer clears it.
     */
    private int capturedPointerId = -1;
    protected boolean isSelected=false;
    /**
     * Derived from the display info in onDisplayInfoUpdate; it selects the shape for the touch
     * test, the edit outline and the hidden-state clip.
     */
    protected boolean mCurrentRectType=true;//true矩形,false圆形
    protected boolean mCurrentDeadZoneRectType=true;//true矩形,false圆形
    protected IGamePadListener gamePadListener;
    protected boolean isEditMode=false;//属于编辑模式
    /**
     * 默认的按键绘制边界
     */
    protected final RectF defaultBounds=new RectF();
    /**
     * 实际的绘制边界，会根据放大倍数进行适应处理
     */
    private final RectF drawRectBounds=new RectF();
    /**
     * Becomes true after the first onDisplayInfoUpdate; until then both bound rectangles hold
     * zeros.
     */
    protected boolean isInit=false;
    /**
     * Scratch rectangles shared by every instance; their contents are only meaningful within a
     * single draw call.
     */
    protected static final Rect drawSrcRectCache = new Rect();
    protected static final Rect drawDstRectCache = new Rect();
    /**
     * Paints are created lazily once and shared by all buttons, and callers overwrite their color
     * or alpha, so each use must set the state it needs before drawing.
     */
    static Paint dashLinePaint;
    static Paint drawRectPaint;
    static Paint deadZonePaint;
    static Paint bitmapPaint;
    static Paint getDrawRectPaint(){
        if(drawRectPaint!=null){
            return drawRectPaint;
        }
        drawRectPaint = new Paint();
        drawRectPaint.setAntiAlias(true);
        drawRectPaint.setStyle(Paint.Style.STROKE);
        drawRectPaint.setStrokeWidth(4);
        return drawRectPaint;
    }
    static Paint getDeadZonePaint(){
        if(deadZonePaint!=null){
            return deadZonePaint;
        }
        deadZonePaint = new Paint();
        deadZonePaint.setColor(Color.parseColor("#88FF0000"));
        deadZonePaint.setStyle(Paint.Style.STROKE);//描边
        deadZonePaint.setAntiAlias(true);
        deadZonePaint.setStrokeWidth(3);
        return deadZonePaint;
    }
    static Paint getBitmapPaint(){
        if(bitmapPaint!=null){
            return bitmapPaint;
        }
        bitmapPaint=new Paint();
        bitmapPaint.setAntiAlias(true);
        return bitmapPaint;
    }
    static Paint getDashLinePaint(){
        if(dashLinePaint!=null){
            return dashLinePaint;
        }
        dashLinePaint = new Paint();
        dashLinePaint.setStyle(Paint.Style.STROKE);
        dashLinePaint.setStrokeWidth(1f);//设置画笔的笔触的宽度
        dashLinePaint.setColor(Color.WHITE);//设置线条颜色
        dashLinePaint.setAntiAlias(true);//是否抗锯齿
        // Dash pattern of 10 px drawn and 10 px skipped, starting at phase 0.
        float[] float2 = new float[]{10, 10};
        DashPathEffect dashPathEffect = new DashPathEffect(float2, 0);
        dashLinePaint.setPathEffect(dashPathEffect);//设置虚线的间隔和点的长度
        return dashLinePaint;
    }
    protected EmuKeyPropertyDisplayInfo getDisplayInfo() {
        return mDisplayInfo;
    }

    protected float lastMoveX=0;
    protected float lastMoveY=0;
    public InputOverlayButtonBase(EmuKeyProperties emuKeyProperties, IInputOverlay overlay) {
        mInputOverlay=overlay;
        mEmuKeyProperties=emuKeyProperties;
        // Edit mode is fixed at construction from the overlay's concrete type: true only for an
        // InputOverlaySettingView.
        isEditMode= overlay instanceof InputOverlaySettingView;
    }
    /**
     * Stores the info first, because setBounds reads its padding through getDisplayInfo, then
     * scales the info's draw rect about its own center. Example: draw rect (100,100,200,160) with
     * scale 1.5 has center (150,130) and half sizes 75 and 45, giving bounds (75,85,225,175).
     */
    public void onDisplayInfoUpdate(EmuKeyPropertyDisplayInfo mkPropertyDisplayInfo){
        mDisplayInfo=mkPropertyDisplayInfo;
        // The shape flags are the inverse of the circle settings, so false means circle.
        mCurrentRectType=!getDisplayInfo().useCircleBoundType();
        mCurrentDeadZoneRectType=!getDisplayInfo().useCircleDeadZoneBoundType();
        RectF rectF=getDisplayInfo().getDrawRect();
        float scale=getDisplayInfo().getScale();
        // 计算矩形的中心点坐标
        float centerX = rectF.centerX();
        float centerY = rectF.centerY();
        // 计算矩形的新宽度和高度
        float newWidth = rectF.width() / 2 * scale;
        float newHeight = rectF.height() / 2 * scale;
        // 根据新宽度和高度计算矩形的新左上角和右下角坐标
        float left = centerX - newWidth;
        float top = centerY - newHeight;
        float right = centerX + newWidth;
        float bottom = centerY + newHeight;
        // 设置调整后的矩形边界
        setBounds(left, top, right, bottom);
        isInit=true;
    }

    public void setPressedState(boolean isPressed) {
        mPressedState=isPressed;
    }

    protected boolean getPressedState() {
        return mPressedState;
    }

    /**
     * 是否可见
     * @return
     */
    public boolean isVisible() {
        // Fails with a NullPointerException if called before onDisplayInfoUpdate, since the info
        // is still null.
        return getDisplayInfo().isVisible();
    }

    public void setGamePadListener(IGamePadListener gamePadListener) {
        this.gamePadListener = gamePadListener;
    }

    private boolean isCapturedByOther(int pointerId){
        // A pointer is refused only when a different pointer already owns the button; with no
        // owner (-1) every pointer passes.
        return capturedPointerId != -1 && capturedPointerId != pointerId;
    }
    /**
     * @param pointerId
     * @param x 相对于控件左上角的位置
     * @param y
     * @return
     */
    public boolean dispatchTouchDown(int pointerId, float x, float y) {
        // 如果已被其他手指占用（非-1 且不等于当前手指），直接拒绝本次事件
        if (isCapturedByOther(pointerId)) return false;
        // Ownership and the last position are recorded only when the subclass accepts the down; a
        // refused down leaves the button free for another pointer.
        boolean result=onTouchDown(pointerId,x,y);
        if(result){
            capturedPointerId=pointerId;
            lastMoveX=x;
            lastMoveY=y;
        }
        return result;
    }

    public boolean dispatchTouchUp(int pointerId, float x, float y){
        // 如果已被其他手指占用（非-1 且不等于当前手指），直接拒绝本次事件
        if (isCapturedByOther(pointerId)) return false;
        // onTouchUp also runs when no pointer owns the button, so an up from any finger reaches
        // the subclass.
        boolean result=onTouchUp(pointerId,x,y);
        if(result){
            lastMoveX=0;
            lastMoveY=0;
        }
        // 只有抬起的手指是当前占用者，才释放占用权
        if (capturedPointerId == pointerId) {
            // Cleared whatever onTouchUp returned, so an owner that lifts always frees the button.
            capturedPointerId = -1;
        }
        return result;
    }

    public boolean dispatchTouchMove(int pointerId, float x,float y){
        // 如果已被其他手指占用（非-1 且不等于当前手指），直接拒绝本次事件
        if (isCapturedByOther(pointerId)) return false;
        // Moves never take ownership; a move the subclass refuses keeps the previous lastMove
        // position.
        boolean result=onTouchMove(pointerId,x,y);
        if(result){
            lastMoveX=x;
            lastMoveY=y;
        }
        return result;
    }

    public abstract void draw(Canvas canvas);
    protected abstract boolean onTouchDown(int pointerId,float x, float y);
    protected abstract boolean onTouchUp(int pointerId,float x, float y);
    protected abstract boolean onTouchMove(int pointerId,float x, float y);

    protected boolean isExclusiveControl() {
        return false;
    }

    protected boolean shouldIgnoreMoveTouch(float x, float y){
        return false;
    }
    /**
     * Hatches a hidden button first and draws the outline over it. The outline is green while
     * selected and white otherwise, and the circle form uses only the draw-bounds width as its
     * diameter.
     */
    public void drawEdit(Canvas canvas){
        if(!isVisible()){//未启用的绘制状态
            drawHideStatus(canvas);
        }
        Paint paint=getDrawRectPaint();
        if(isSelected){
            paint.setColor(Color.GREEN);
        }else{
            paint.setColor(Color.WHITE);
        }
        if(mCurrentRectType){
            canvas.drawRect(getDrawRectBounds(),paint);
        }else{
            canvas.drawCircle(getDrawRectBounds().centerX(),getDrawRectBounds().centerY(),getDrawRectBounds().width()/2,paint);
        }
    }
    /**
     * Returns null when either target size is 0 or the source is null. It returns the source
     * itself when that already has the requested size, so the result may be the caller's own
     * bitmap; otherwise it builds a filtered scaled copy.
     */
    public Bitmap scaleBitmap(Bitmap  originalBitmap, int newWidth, int newHeight) {
        if(newWidth==0||newHeight==0){
            return null;
        }
        if(originalBitmap==null){
            return null;
        }
        if(originalBitmap.getWidth() == newWidth&&originalBitmap.getHeight() == newHeight){
            return originalBitmap;
        }
        return Bitmap.createScaledBitmap(originalBitmap  ,newWidth,newHeight,true);
    }
    public void onSelected(){
        isSelected=true;
    }
    public void onUnSelected(){
        isSelected=false;
    }
    public EmuKeyProperties getEmuKeyProperties(){
        return mEmuKeyProperties;
    }

    /**
     * Writes the position back to the display info as a top-left corner: the bounds center minus
     * half the info's default size. Example: bounds centered at (150,130) with a default size of
     * 100x60 store position (100,100).
     */
    public void updatePosition() {
        EmuKeyPropertyDisplayInfo emuKeyPropertyDisplayInfo=getDisplayInfo();
        float newCenterX=defaultBounds.centerX();
        float newCenterY=defaultBounds.centerY();
        float newLeft=newCenterX-emuKeyPropertyDisplayInfo.getDefaultWidth()/2;
        float newTop=newCenterY-emuKeyPropertyDisplayInfo.getDefaultHeight()/2;
        emuKeyPropertyDisplayInfo.setPosition(newLeft,newTop);
    }
    /**
     * Shifts the scaled bounds and then rebuilds the padded draw rectangle from them, so the touch
     * area and the drawing stay aligned.
     */
    public void offset(float offsetX,float offsetY){
        defaultBounds.offset(offsetX,offsetY);
        setBounds(defaultBounds.left,defaultBounds.top,defaultBounds.right,defaultBounds.bottom);
    }
    protected void setBounds(float left,float top,float right,float bottom) {
        // 设置新的边界
        defaultBounds.set(left, top, right, bottom);
        updateDrawRectBounds();
    }

    private void updateDrawRectBounds() {
        float width=defaultBounds.width();
        float height=defaultBounds.height();
        // Padding is a multiplier: each side grows by the size times (padding - 1), so the total
        // width becomes width * (2 * padding - 1). Example: width 100 with padding 1.2 adds 20 per
        // side, giving 140; padding 1 leaves the rectangle unchanged, and values below 1 shrink
        // it.
        float expandedWidth0 = width * ( getDisplayInfo().getPadding()-1);
        float expandedHeight0 = height * (getDisplayInfo().getPadding()-1);
        drawRectBounds.set(defaultBounds.left-expandedWidth0,
                defaultBounds.top-expandedHeight0,
                defaultBounds.right+expandedWidth0,
                defaultBounds.bottom+expandedHeight0);
    }

    public RectF getBounds() {
        // Returns the live field, so a caller that edits it moves the button without updating the
        // draw bounds.
        return defaultBounds;
    }
    public RectF getDrawRectBounds(){
        return drawRectBounds;
    }

    /**
     * The radius comes from the width alone, so the height is ignored; squared distances are
     * compared to avoid a square root, and points exactly on the circle count as inside.
     */
    protected boolean isPointWithinCircle(RectF circleRect, float x, float y) {
        // 获取圆心与半径
        float left = circleRect.centerX();
        float top = circleRect.centerY();
        float radius = circleRect.width()/2;

        // 计算点到圆心的距离
        float distanceSquared = (x - left) * (x - left) + (y - top) * (y - top);

        // 判断点是否在圆内
        return distanceSquared <= radius * radius;
    }
    /**
     * 判断是否在按键区域
     * @param x 相对于控件左上角的位置
     * @param y
     * @return
     */
    public boolean pointerTouchContains(float x, float y) {
        // Tests against the padded draw bounds, so the touchable area includes the padding and not
        // just the scaled key bounds.
        return pointerContains(x,y,getDrawRectBounds(),mCurrentRectType);
    }
    /**
     * 判断是否在按键区域
     * @param x 相对于控件左上角的位置
     * @param y
     * @return
     */
    public boolean pointerContains(float x, float y, RectF bounds, boolean isRect) {
        // RectF.contains includes the left and top edges, excludes the right and bottom ones, and
        // is false for an empty rectangle.
        return isRect?bounds.contains(x,y):isPointWithinCircle(bounds,x,y);
    }


    /**
     * 绘制未启用的状态
     * @param canvas
     */
    protected void drawHideStatus(Canvas canvas){
        // 设置范围
        float left = getDrawRectBounds().left;
        float top = getDrawRectBounds().top;
        float right = getDrawRectBounds().right;
        float bottom = getDrawRectBounds().bottom;
        float x=getDrawRectBounds().centerX();
        float y=getDrawRectBounds().centerY();
        // 创建画笔
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1); // 设置线条宽度
        paint.setAntiAlias(true);
        // 设置裁剪区域
        if (!mCurrentRectType) {
            // For circle buttons the canvas is clipped to the circle so the rectangular hatch
            // shows only inside it; the matching restore runs after the loop.
            Path path = new Path();
            path.addCircle(x, y,getDrawRectBounds().width()/2, Path.Direction.CW);
            canvas.save(); // 保存画布状态
            canvas.clipPath(path); // 设置裁剪路径
        }
        // 计算线条的间隔
        int lineSpacing = 10;
        // 绘制斜线
        float size = bottom - top; // 假设矩形是正方形
        // Each line runs at 45 degrees from (i + size, bottom) up to (i, top), with size taken
        // from the height; starting size to the left of the rectangle covers lines that enter
        // through the left edge. Example: rect (0,0,100,100) with i = -50 gives (50,100) to
        // (-50,0), and the left-edge clip moves the top end to (0,50).
        for (float i = left - size; i < right + size; i += lineSpacing) {
            float startX = i + size; // 斜线的起始点X坐标
            float startY = bottom; // 斜线的起始点Y坐标为矩形的底部
            float endX = i; // 斜线的结束点X坐标
            float endY = top; // 斜线的结束点Y坐标为矩形的顶部

            // 调整斜线起点
            if (startX > right) {
                // Slides the lower end back along the line to the right edge, keeping the
                // 45-degree slope.
                float diff = startX - right;
                startX = right;
                startY = bottom - diff;
            }
            if (endX < left) {
                // Slides the upper end along the line to the left edge in the same way.
                float diff = left - endX;
                endX = left;
                endY = top + diff;
            }
            if (endY < top) {
                float diff = top - endY;
                endY = top;
                startX -= diff;
                startY = bottom;
            }
            if (startY > bottom) {
                float diff = startY - bottom;
                startY = bottom;
                startX -= diff;
            }
            // 绘制斜线
            if (endX < startX&& endY < startY) {
                // Only segments that still run from upper left to lower right after clipping are
                // drawn, which drops lines lying wholly outside the rectangle.
                canvas.drawLine(endX, endY, startX, startY, paint);
            }
        }
        if (!mCurrentRectType) {
            canvas.restore();
        }
    }
}
