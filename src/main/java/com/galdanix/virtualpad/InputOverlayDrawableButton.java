/*
 * Image-based overlay button that rescales a normal and a pressed bitmap to the button bounds on
 * each display-info update, re-reads the macro settings, and draws whichever bitmap matches the
 * pressed state. A touch down inside the padded touch area presses the button, and a touch up that
 * reaches it releases it. Each change vibrates and then sends either a plain key event carrying
 * the first key code or, for macro keys, a macro event whose direction can flip with the touch
 * side. Action code 0 marks a press and 1 a release. setGamePadListener must be called before the
 * first press.
 */
package com.galdanix.virtualpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;

public class InputOverlayDrawableButton extends InputOverlayButtonBase {
    private static final String TAG="InputOverlayDrawableButton";
    private static final int DEFAULT_STATUS_INDEX = 0;
    private static final int PRESSED_STATUS_INDEX = 1; 
    /**
     * First key code of the properties, or 0 when there is none; getId reports it, and plain key
     * events send it.
     */
    private int mButtonType=0;
    private Bitmap mDefaultStateBitmap;
    private Bitmap mPressedStateBitmap;

    // -- Parsed from Advanced Setting --
    private boolean allowAutoReverseDirection = false; // false=固定, true=自动
    /**
     * Read from the second advanced-setting character, with 1 as the default.
     */
    private int interruptMode = 1;
    private final boolean isMacrosKey;


    public InputOverlayDrawableButton(EmuKeyProperties emuKeyProperties, IInputOverlay overlay) {
        super(emuKeyProperties,overlay);
        isMacrosKey= emuKeyProperties instanceof GameMacrosKeyProperties;
        // A null or empty key-code array leaves the type at 0.
        if(emuKeyProperties.getKeyCode()!=null&&emuKeyProperties.getKeyCode().length>0){
            mButtonType=emuKeyProperties.getKeyCode()[0];
        }
    }

    /**
     * 解析宏按键 value 中 '$' 之后的扩展设置
     * 第1位：为 1 时按触点位置自动反向
     * 第2位：打断模式
     */
    private void parseExtraProperties() {
        // Defaults are restored first, so a value that has lost its advanced part does not keep
        // the previous settings.
        allowAutoReverseDirection = false;
        interruptMode = 1; // 默认 1

        if (isMacrosKey) {
            String value = ((GameMacrosKeyProperties) mEmuKeyProperties).getValue();
            if (!TextUtils.isEmpty(value)) {
                // 分割 value 和 advanced
                String[] parts = value.split("\\$");
                // split drops trailing empty strings, so a value ending in '$' yields one part and
                // keeps the defaults; the advanced part also needs at least two characters.
                // Example: "abc$12" turns auto reverse on and sets interrupt mode 2.
                if (parts.length >= 2) {
                    String advancedSetting = parts[1];
                    // 解析第一位：是否自动反向
                    if (advancedSetting.length() >= 2) {
                        char flag = advancedSetting.charAt(0);
                        allowAutoReverseDirection = (flag == '1');

                        // 解析第二位：打断模式
                        char modeChar = advancedSetting.charAt(1);
                        // getNumericValue returns -1 for a character with no numeric value.
                        interruptMode = Character.getNumericValue(modeChar);

                        PLogger.debug(TAG, "parseExtraProperties: allowAutoReverseDirection={}, interruptMode={}",allowAutoReverseDirection,interruptMode);
                    }
                }
            }
        }
    }

    /**
     * 按新的显示信息缩放默认与按下状态的位图
     *
     * @param mkPropertyDisplayInfo 显示信息
     */
    @Override
    public void onDisplayInfoUpdate(EmuKeyPropertyDisplayInfo mkPropertyDisplayInfo) {
        super.onDisplayInfoUpdate(mkPropertyDisplayInfo);
        // The render array needs at least two entries, normal at index 0 and pressed at index 1.
        // Sizes are truncated to int, so a dimension under one pixel becomes 0 and scaleBitmap
        // then returns null.
        Bitmap[] bitmapArr=getDisplayInfo().getRenderBitmaps();
        mDefaultStateBitmap=scaleBitmap(bitmapArr[DEFAULT_STATUS_INDEX],(int)getBounds().width(),(int)getBounds().height());
        float animScale=getDisplayInfo().getAnimScale();
        // The pressed image is scaled by the animation factor; for example, 100x60 bounds with
        // factor 1.2 give 120x72.
        mPressedStateBitmap=scaleBitmap(bitmapArr[PRESSED_STATUS_INDEX],(int)(getBounds().width()*animScale),(int)(getBounds().height()*animScale));
        // 每次更新显示信息时重新解析扩展参数
        parseExtraProperties();
    }

    @Override
    protected boolean onTouchDown(int pointerId,float x, float y) {
        // A down outside the padded touch area is refused, so the base class gives this pointer no
        // ownership; x is truncated to int for the left-or-right side test.
        if(!pointerTouchContains(x,y)){
            return false;
        }
        onPress(pointerId, (int) x);
        return true;
    }

    @Override
    protected boolean onTouchUp(int pointerId,float x, float y) {
        // Always accepted, and releases the button wherever the finger lifts.
        onUnPress();
        return true;
    }

    @Override
    protected boolean onTouchMove(int pointerId,float x, float y) {
        // A move that leaves the area only returns false; the button stays pressed until the up
        // arrives.
        if(!pointerTouchContains(x,y)){
            return false;
        }
        return true;
    }

    private void onPress(int pointerId,int x){
        // A repeated down while already pressed sends no second vibration or event.
        if(!getPressedState()){
            setPressedState(true);
            gamePadListener.onVibrateDown();
            //手柄事件触发
            if(isMacrosKey){
                GameMacrosKeyProperties mGameMacrosKeyProperties=(GameMacrosKeyProperties) mEmuKeyProperties;
                // 允许自动反向时，按在按键左半边则反向
                boolean keepDirection=!allowAutoReverseDirection||x>=(defaultBounds.left+defaultBounds.right)/2f;
                gamePadListener.onGamePadMacroKeyEvent(mGameMacrosKeyProperties.getId(),mGameMacrosKeyProperties.isConsecutiveKey(),
                        mGameMacrosKeyProperties.getValue(),mGameMacrosKeyProperties.getKeyText(),0,!keepDirection);
                return;
            }
            gamePadListener.onGamePadKeyEvent(getEmuKeyProperties().getId(),getEmuKeyProperties().getSource(),
                    getEmuKeyProperties().getButtonType(),getId(),0);
        }
    }

    private void onUnPress(){
        // Acts only when pressed, so an up after a refused down sends nothing.
        if(getPressedState()){
            setPressedState(false);
            gamePadListener.onVibrateUp();
            if(isMacrosKey){
                GameMacrosKeyProperties mGameMacrosKeyProperties=(GameMacrosKeyProperties) mEmuKeyProperties;
                // A release always sends reverse = false, whatever the press used.
                gamePadListener.onGamePadMacroKeyEvent(mGameMacrosKeyProperties.getId(),mGameMacrosKeyProperties.isConsecutiveKey(),
                        mGameMacrosKeyProperties.getValue(),mGameMacrosKeyProperties.getKeyText(),1,false);
                return;
            }
            gamePadListener.onGamePadKeyEvent(getEmuKeyProperties().getId(),getEmuKeyProperties().getSource(),
                    getEmuKeyProperties().getButtonType(),getId(),1);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float currentInfoAlpha=getDisplayInfo().getAlpha();
        // Alpha is a 0 to 1 fraction; at 0 or below nothing is drawn, otherwise it maps to 0 to
        // 255, so 0.5 becomes 127.
        if(currentInfoAlpha<=0){
            return ;//前景为隐藏状态,不进行绘制
        }
        Paint bitmapPaint=getBitmapPaint();
        int targetAlpha=(int)(currentInfoAlpha * 255);
        bitmapPaint.setAlpha(targetAlpha);
        Bitmap currentStateBitmapDrawable=getCurrentStateBitmapDrawable();
        drawSrcRectCache.set(0,0,currentStateBitmapDrawable.getWidth(),currentStateBitmapDrawable.getHeight());
        // The current bitmap is centered on the normal one, so a larger pressed image spills out
        // evenly on every side. For example, normal width 100 and pressed width 120 give offset
        // -10, which places it 10 px left of the unpadded bounds.
        int offsetX = (mDefaultStateBitmap.getWidth() - getCurrentStateBitmapDrawable().getWidth()) / 2;
        int offsetY = (mDefaultStateBitmap.getHeight() - getCurrentStateBitmapDrawable().getHeight()) / 2;
        int left = (int) (defaultBounds.left + offsetX);
        int top = (int) (defaultBounds.top + offsetY);
        int right =  currentStateBitmapDrawable.getWidth() + left;
        int bottom = currentStateBitmapDrawable.getHeight() + top;
        drawDstRectCache.set(left,top,right,bottom);

        //绘制背景
        canvas.drawBitmap(currentStateBitmapDrawable, drawSrcRectCache, drawDstRectCache, bitmapPaint);
    }

    @Override
    public void drawEdit(Canvas canvas) {
        Paint bitmapPaint=getBitmapPaint();
        bitmapPaint.setAlpha((int)(getDisplayInfo().getAlpha()*255));
        Bitmap currentStateBitmapDrawable=getCurrentStateBitmapDrawable();
        drawSrcRectCache.set(0,0,currentStateBitmapDrawable.getWidth(),currentStateBitmapDrawable.getHeight());
        //绘制背景
        canvas.drawBitmap(currentStateBitmapDrawable, drawSrcRectCache, defaultBounds, bitmapPaint);
        drawAnimScale(canvas);
        super.drawEdit(canvas);
    }
    /**
     * 绘制动画区域
     * @param canvas
     */
    private void drawAnimScale(Canvas canvas) {
        // Skipped when the setting mask lacks the animation-scale bit.
        if((getSettingOptions() &SETTING_BUTTON_ANIMATION_SCALE) ==0){
            return;
        }
        float x=defaultBounds.centerX();
        float y=defaultBounds.centerY();
        float scale= getDisplayInfo().getAnimScale();
        float newWidth=mDefaultStateBitmap.getWidth()*scale;
        float newHeight=mDefaultStateBitmap.getHeight()*scale;
        // 计算新的圆角半径为新矩形的最短边的一半
        float radio = Math.min(newWidth,newHeight) / 2f;
        // 计算新的矩形外边界的左上角和右下角坐标
        float left0 = x - newWidth/2f;
        float top0 = y -newHeight/2f;
        float right0 = x + newWidth/2f;
        float bottom0 = y + newHeight/2f;

        // The corner radius is half the shorter side, which makes the dashed outline a pill or
        // circle; for example, 120x72 gives radius 36.
        canvas.drawRoundRect(left0, top0, right0, bottom0,radio,radio,getDashLinePaint());
    }

    /**
     * Gets the current InputButton bitmap based on whether the button is touched.
     *
     * @return the resulting bitmap
     */
    private Bitmap getCurrentStateBitmapDrawable() {
        if (getPressedState()) {
            return mPressedStateBitmap;
        } else {
            return mDefaultStateBitmap;
        }
    }
    /**
     * Drops the touch-bounds-type option unless the aspect ratio is exactly 1, so that choice is
     * offered only for square buttons; the base 0x41000F then becomes 0x40000F. It reads the
     * display info, so onDisplayInfoUpdate must have run first.
     */
    @Override
    public int getSettingOptions() {
        //过滤不可用的配置
        int options=super.getSettingOptions();
        float aspectRatio= getDisplayInfo().getAspectRatioValue();
        if(aspectRatio!=1f){
            options&=~(InputOverlayButtonBase.SETTING_BUTTON_TOUCH_BOUNDS_TYPE);
        }
        return options;
    }

    /**
     * Returns the first key code, not the id of the properties.
     */
    public int getId() {
        return mButtonType;
    }
}
