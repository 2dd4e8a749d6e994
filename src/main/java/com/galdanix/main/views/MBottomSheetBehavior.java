package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * BottomSheetBehavior that follows whichever scrolling list is under the finger.
 * <p>
 * The stock behavior remembers only the first nested-scrolling child found at layout, so a sheet
 * holding pages (ViewPager2) drags the wrong way when the list of another page scrolls. Here, on
 * every touch down, the nested-scrolling view under the finger becomes the tracked child, and a
 * nested scroll started by any other list takes over the tracking too.
 */
public class MBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private static Field sNestedScrollingChildRef;

    public MBottomSheetBehavior() {
        super();
    }

    public MBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the MBottomSheetBehavior of a direct child of a CoordinatorLayout. A child whose
     * layout params carry another behavior (or none) gets a new MBottomSheetBehavior.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <V extends View> MBottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        CoordinatorLayout.Behavior<?> behavior = lp.getBehavior();
        if (behavior instanceof MBottomSheetBehavior) {
            return (MBottomSheetBehavior<V>) behavior;
        }
        MBottomSheetBehavior<V> sheetBehavior = new MBottomSheetBehavior<>();
        lp.setBehavior(sheetBehavior);
        view.requestLayout();
        return sheetBehavior;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && child.isShown()) {
            // Points are relative to the sheet's parent, which is the CoordinatorLayout.
            View scrolling = findScrollingChildAt(child, event.getX() - child.getLeft(), event.getY() - child.getTop());
            if (scrolling != null) {
                setNestedScrollingChild(scrolling);
            }
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        if ((axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0) {
            setNestedScrollingChild(target);
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    /**
     * The deepest visible view with nested scrolling enabled that contains (x, y), given in
     * view's own coordinates; null if there is none.
     */
    private static View findScrollingChildAt(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + view.getScrollX() - child.getLeft() - child.getTranslationX();
                float childY = y + view.getScrollY() - child.getTop() - child.getTranslationY();
                View found = findScrollingChildAt(child, childX, childY);
                if (found != null) {
                    return found;
                }
            }
        }
        if (ViewCompat.isNestedScrollingEnabled(view)) {
            return view;
        }
        return null;
    }

    private void setNestedScrollingChild(View view) {
        try {
            if (sNestedScrollingChildRef == null) {
                Field field = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                field.setAccessible(true);
                sNestedScrollingChildRef = field;
            }
            sNestedScrollingChildRef.set(this, new WeakReference<>(view));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Without the field the stock tracking stays in place.
            e.printStackTrace();
        }
    }
}
