package com.galdanix.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A round button that opens a column of menu items above it. The items are the children declared
 * in the layout; the button is added after them when the layout is inflated. The menu starts
 * closed; tapping the button opens or closes it, and an owner closes it with close().
 */
public class FloatingActionMenu extends LinearLayout {
    private static final long ANIMATION_DURATION = 150L;

    private ImageView menuButton;
    private boolean opened = false;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int size = dp(56);
        int padding = dp(16);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF2196F3);

        menuButton = new ImageView(getContext());
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setBackground(background);
        menuButton.setPadding(padding, padding, padding, padding);
        menuButton.setElevation(dp(6));
        menuButton.setContentDescription("menu");
        menuButton.setOnClickListener(v -> {
            if (opened) {
                close(true);
            } else {
                open(true);
            }
        });
        LayoutParams params = new LayoutParams(size, size);
        params.topMargin = dp(8);
        params.gravity = Gravity.END;
        addView(menuButton, params);

        // Items stay hidden until the menu is opened.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                child.setVisibility(GONE);
            }
        }
    }

    private void open(boolean animate) {
        if (opened) {
            return;
        }
        opened = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == menuButton) {
                continue;
            }
            child.setVisibility(VISIBLE);
            if (animate) {
                child.setAlpha(0f);
                child.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
            } else {
                child.setAlpha(1f);
            }
        }
        rotateButton(45f, animate);
    }

    /**
     * Hides the items; animate fades them out instead of hiding them at once.
     */
    public void close(boolean animate) {
        if (!opened) {
            return;
        }
        opened = false;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child == menuButton) {
                continue;
            }
            child.animate().cancel();
            if (animate) {
                child.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
                    // A reopen during the fade leaves the item visible.
                    if (!opened) {
                        child.setVisibility(GONE);
                    }
                }).start();
            } else {
                child.setAlpha(1f);
                child.setVisibility(GONE);
            }
        }
        rotateButton(0f, animate);
    }

    private void rotateButton(float degrees, boolean animate) {
        if (menuButton == null) {
            return;
        }
        menuButton.animate().cancel();
        if (animate) {
            menuButton.animate().rotation(degrees).setDuration(ANIMATION_DURATION).start();
        } else {
            menuButton.setRotation(degrees);
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
