/*
 * Menu overlay used while a game runs; it fades in and out over 600 ms and reports each real
 * visibility change to an optional listener. Every constructor runs init, which hides the layout
 * 100 ms later.
 */
package com.galdanix.views;

import android.content.Context;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 游戏运行时，用于显示的菜单栏Layout
 */
public class GameOperationMenuLayout extends FrameLayout {

    private ViewVisibleListerner mViewVisibleListerner;

    public void setViewVisibleListerner(ViewVisibleListerner visibleListerner) {
        mViewVisibleListerner = visibleListerner;
    }

    public GameOperationMenuLayout(Context context) {
        super(context);
        init();
    }

    public GameOperationMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameOperationMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GameOperationMenuLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        postDelayed(() -> {
            // Because the hide is posted, the layout stays visible for about 100 ms after
            // creation. It sets GONE directly, so the listener is not notified.
            setVisibility(GONE);
        }, 100);
    }

    public void show() {
        // A call while already visible does nothing, so onShow fires once per actual change.
        if (!isShow()) {
            Fade fade = new Fade(Fade.IN);
            fade.setDuration(600L);
            // The transition is begun before setVisibility so that the change is captured for the
            // fade.
            TransitionManager.beginDelayedTransition(GameOperationMenuLayout.this, fade);
            setVisibility(VISIBLE);
            if (mViewVisibleListerner != null) {
                mViewVisibleListerner.onShow();
            }
        }
    }

    public void hide() {
        // INVISIBLE also counts as hidden, so an INVISIBLE layout is left unchanged and onHide is
        // not sent.
        if (!isHide()) {
            Fade fade = new Fade(Fade.OUT);
            fade.setDuration(600L);
            TransitionManager.beginDelayedTransition(GameOperationMenuLayout.this, fade);
            setVisibility(GONE);
            if (mViewVisibleListerner != null) {
                mViewVisibleListerner.onHide();
            }
        }
    }

    public boolean isShow() {
        return getVisibility() == VISIBLE;
    }

    public boolean isHide() {
        return getVisibility() == GONE || getVisibility() == INVISIBLE;
    }


    public interface ViewVisibleListerner {
        void onHide();

        void onShow();
    }
}
