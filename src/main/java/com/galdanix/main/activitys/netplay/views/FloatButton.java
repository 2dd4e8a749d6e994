/*
 * A draggable floating button over its parent that forwards taps to a listener kept by its own
 * setOnClickListener. Touches on the inner root are consumed: moves drag the view by translation,
 * clamped inside the parent, and save the position to an MMKV store named by orientation, while a
 * release within the touch slop of the down point becomes a click. On the first global layout of
 * this frame, updateDisplayLocation loads the saved position, seeding a default near the left
 * edge, and clamps it into the parent; that call also assigns the store that moveMethod2 writes
 * to.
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

import com.galdanix.main.R;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.tencent.mmkv.MMKV;

public class FloatButton extends FrameLayout {

    private static final String TAG = "FloatButton";
    double downX;
    double downY;
    private MMKV mmkv;
    double lastX;
    double lastY;

    /**
     * Caller's tap listener; null means taps do nothing.
     */
    private View.OnClickListener listener;

    /**
     * Overridden so the listener is stored in a field instead of attached to this frame; it is
     * reached only through the inner root's click handler.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.listener = l;
    }

    public FloatButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_float_menu, this, true);
        setFocusable(false);
        setSelected(false);
        setFocusableInTouchMode(false);

        // Like the frame, the inner root never takes focus.
        final View menu = findViewById(R.id.mRoot);
        menu.setFocusable(false);
        menu.setSelected(false);
        menu.setFocusableInTouchMode(false);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        // Returning true for every action consumes the gesture, so the root's click listener fires
        // only through performClick on ACTION_UP.
        menu.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
                        // Delta from the previous event; e.g. y events at 300, 290 and 285 move
                        // the view up by 10 and then by 5.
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
            }
        });

        // Registered on this frame's observer and removed on first call, so the position is
        // restored once after the parent has a size.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateDisplayLocation();
            }
        });
    }

    /**
     * 根据保存的位置更新显示位置
     */
    public void updateDisplayLocation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        // The orientation value is part of the store name, giving portrait and landscape separate
        // saved positions.
        mmkv = MMKVUtils.MMKVWithName(currentOrientation + "_netplay_flot_menu14");
        ViewGroup coverView = (ViewGroup) getParent();
        int rawWidth = coverView.getWidth();
        int rawHeight = coverView.getHeight();
        // The view keeps its current place until the parent is measured; mmkv is already set.
        if (rawWidth == 0 || rawHeight == 0) {
            PLogger.info(TAG, "updateDisplayLocation return for rawWidth==0 || rawHeight==0");
            return;
        }
        int parentWidth = 0, defaultY = 0, parentHeight = 0;
        // Sides are ordered to fit the orientation; e.g. a 2340x1080 landscape parent gives
        // parentHeight 1080 and defaultY=(int)(1080*0.3)=324.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) { //竖屏屏幕
            parentWidth = Math.min(rawWidth, rawHeight);
            parentHeight = Math.max(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.5f);
            PLogger.info(TAG, "ORIENTATION_PORTRAIT parentWidth=" + parentWidth + " parentHeight=" + parentHeight+ " defaultY=" + defaultY);
        } else {//横屏屏幕
            parentHeight = Math.min(rawWidth, rawHeight);
            parentWidth = Math.max(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.3f);
            PLogger.info(TAG, "ORIENTATION_LANDSCAPE parentWidth=" + parentWidth + " parentHeight=" + parentHeight+ " defaultY=" + defaultY);
        }
        // Default X is a fixed 36 px, not scaled to the parent; defaults are written only when
        // neither key exists, so the first placement persists before any drag.
        int defaultX = 36;
        if (!mmkv.containsKey("menu_x") && !mmkv.containsKey("menu_y")) {
            mmkv.putFloat("menu_x", 36);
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
     * Adds the drag delta to the translation, clamps to the parent's reported size and saves the
     * result.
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
        // Checked after the zero clamps, so a view larger than its parent ends at a negative
        // offset.
        if (finalX + getWidth() > parentWidth) {
            finalX = parentWidth - getWidth();
        }
        if (finalY + getHeight() > parentHeight) {
            finalY = parentHeight - getHeight();
        }

        setTranslationX((float) finalX);
        setTranslationY((float) finalY);

        // Written on every move, into the store chosen at the last updateDisplayLocation call.
        mmkv.putFloat("menu_x", (float) finalX);
        mmkv.putFloat("menu_y", (float) finalY);
    }
}
