/*
 * A draggable floating toggle over its parent that swaps between a keyboard icon and a mouse icon.
 * A tap flips a boolean state, changes the icon and reports the new state to the listener given to
 * the constructor, while updateStatus sets the state from outside without notifying anyone. A drag
 * moves the view by translation, clamped inside the parent, and each move writes the position to
 * an MMKV store whose name depends on the screen orientation. After the first layout,
 * updateLocation picks that store, seeds a right-edge default and places the view; it must run
 * before any drag, since it is what assigns the store moveMethod2 writes to.
 */
package com.galdanix.main.activitys.netplay.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdanix.main.R;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.tencent.mmkv.MMKV;

public class DosKeyboardMouseChangeFloatButton extends FrameLayout {

    private static final String TAG = "DosKeyboardMouseChangeFloatButton";
    /**
     * Screen coordinates where the current gesture began; ACTION_UP compares against them to tell
     * a tap from a drag.
     */
    double downX;
    double downY;
    /**
     * Per-orientation position store, assigned only in updateLocation and written on every move.
     */
    private MMKV mmkv;
    /**
     * Screen coordinates of the previous touch event, so each ACTION_MOVE applies only the change
     * since the last event.
     */
    double lastX;
    double lastY;

    /**
     * true shows the keyboard icon, false the mouse icon.
     */
    private boolean status = false;

    private OnStatusChangeListener listener;
    private ImageView icon;

    /**
     * Sets the state without calling the listener: only groupType 4 selects the keyboard, any
     * other value the mouse.
     */
    public void updateStatus(int groupType) {
        if(groupType==4){
            status = true;
        }else{
            status = false;
        }
        if(status){
            icon.setImageResource(R.drawable.ic_s_keyboard);
        }else{
            icon.setImageResource(R.mipmap.icon_dos_mouse);
        }
    }

    public interface OnStatusChangeListener {
        void onStatusChange(boolean status);
    }

    public DosKeyboardMouseChangeFloatButton(Context context,  OnStatusChangeListener listener) {
        super(context);
        this.listener = listener;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_float_mouse_menu, this, true);
        setFocusable(false);
        setSelected(false);
        setFocusableInTouchMode(false);

        icon = findViewById(R.id.icon);
        final View menu = findViewById(R.id.mRoot);
        menu.setFocusable(false);
        menu.setSelected(false);
        menu.setFocusableInTouchMode(false);
        // Because the touch listener consumes every event, this runs only when ACTION_UP calls
        // performClick.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status = !status;
                if(status){
                    icon.setImageResource(R.drawable.ic_s_keyboard);
                }else{
                    icon.setImageResource(R.mipmap.icon_dos_mouse);
                }
                // The constructor's listener must be non-null, since it is called here without a
                // check.
                listener.onStatusChange(status);
            }
        });
        menu.setOnTouchListener((v, event) -> {
            // 获取手指的屏幕坐标
            double rawX = event.getRawX();
            double rawY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = rawX;
                    lastX = rawX;
                    downY = rawY;
                    lastY = rawY;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The delta is taken from the previous event, not the down point; e.g. x
                    // events at 100, 104 and 110 move the view by 4 and then by 6.
                    double moveX = rawX - lastX;
                    double moveY = rawY - lastY;
                    moveMethod2(moveX, moveY);
                    lastX = rawX;
                    lastY = rawY;
                }
                break;
                case MotionEvent.ACTION_UP:
                    //移动距离小于触摸阈值时视为点击
                    double pX = downX - rawX;
                    double pY = downY - rawY;
                    double distance = Math.hypot(pX, pY);
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (distance < touchSlop) {
                        menu.performClick();
                    }
                    break;
            }
            return true;
        });

        // Runs once, on the first global layout, when the parent has a size; it removes itself so
        // later layouts do not reset a dragged position.
        menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateDisplayLocation();
            }
        });
    }

    /**
     * 根据保存的位置更新显示位置
     */
    public void updateDisplayLocation() {
        updateLocation();
    }

    /**
     * The orientation value is part of the store name, so portrait and landscape keep separate
     * positions.
     */
    private void updateLocation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        mmkv = MMKVUtils.MMKVWithName(currentOrientation + "_dos_flot_menu12");
        ViewGroup coverView = (ViewGroup) getParent();
        int rawWidth = coverView.getWidth();
        int rawHeight = coverView.getHeight();
        // Before the parent is measured there is nothing to clamp against, so the view stays put;
        // mmkv is already assigned by this point.
        if (rawWidth == 0 || rawHeight == 0) {
            PLogger.info(TAG, "updateDisplayLocation return for rawWidth==0 || rawHeight==0");
            return;
        }
        int parentWidth = 0, defaultY = 0, parentHeight = 0;
        // The shorter and longer sides are assigned to match the orientation even if the parent
        // reports them swapped; e.g. a 1080x2340 parent in portrait gives
        // defaultY=(int)(2340*0.6)=1404.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) { //竖屏屏幕
            parentWidth = Math.min(rawWidth, rawHeight);
            parentHeight = Math.max(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.6f);
            PLogger.info(TAG, "ORIENTATION_PORTRAIT parentWidth=" + parentWidth + " parentHeight=" + parentHeight+ " defaultY=" + defaultY);
        } else {//横屏屏幕
            parentHeight = Math.min(rawWidth, rawHeight);
            parentWidth = Math.max(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.2f);
            PLogger.info(TAG, "ORIENTATION_LANDSCAPE parentWidth=" + parentWidth + " parentHeight=" + parentHeight+ " defaultY=" + defaultY);
        }
        // The default puts the view flush with the right edge; it is saved only if neither key
        // exists and both defaults are nonzero, otherwise the reads below just fall back to the
        // defaults.
        int defaultX = parentWidth - getWidth();
        if (!mmkv.containsKey("menu_x") && !mmkv.containsKey("menu_y") && defaultX != 0 && defaultY != 0) {
            mmkv.putFloat("menu_x", defaultX);
            mmkv.putFloat("menu_y", defaultY);
        }

        float currentX = mmkv.getFloat("menu_x", defaultX);
        float currentY = mmkv.getFloat("menu_y", defaultY);
        //将保存的位置限制在父容器内
        float maxLeft = parentWidth - getWidth();
        if (currentX > maxLeft) {
            currentX = maxLeft;
        }
        float maxTop = parentHeight - getHeight();
        if (currentY > maxTop) {
            currentY = maxTop;
        }
        if (currentX < 0) {
            currentX = 0;
        }
        if (currentY < 0) {
            currentY = 0;
        }
        setTranslationX(currentX);
        setTranslationY(currentY);
    }


    /**
     * Adds the drag delta to the current translation, clamps it to the parent and saves it; it
     * uses the parent's width and height as reported, with no orientation swap.
     */
    private void moveMethod2(double moveX, double moveY) {
        ViewGroup mView = (ViewGroup) getParent(); // 获取父容器高宽
        int parentWidth = mView.getWidth();
        int parentHeight = mView.getHeight();
        double finalX = getTranslationX() + moveX;
        double finalY = getTranslationY() + moveY;

        // 做边界处理
        if (finalX < 0) {
            finalX = 0;
        }
        if (finalY < 0) {
            finalY = 0;
        }
        // These run after the zero clamps, so a view wider or taller than its parent ends at a
        // negative offset.
        if (finalX + getWidth() > parentWidth) {
            finalX = parentWidth - getWidth();
        }
        if (finalY + getHeight() > parentHeight) {
            finalY = parentHeight - getHeight();
        }

        setTranslationX((float) finalX);
        setTranslationY((float) finalY);

        // Saved on every move, into the store chosen by the orientation at the last updateLocation
        // call.
        mmkv.putFloat("menu_x", (float) finalX);
        mmkv.putFloat("menu_y", (float) finalY);
    }
}
