/*
 * Keeps a stack of game-center content views and shows only the last one in the main container,
 * plus one extra view in the right-hand drawer. Views flagged as top-layer stay above normal
 * views: a normal view pushed while a top-layer view is showing is slotted underneath instead of
 * being shown. Each visible change attaches the view to this controller, calls its lifecycle hooks
 * and notifies the listener, which the title bar uses to redraw.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter;

import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import org.zalrorio.zalrorio.utils.Action1;

public class GameCenterViewController {
    /**
     * The bottom view sits at index 0 and the visible view is last.
     */
    private final List<IGameCenterContentView> mContentViews = new ArrayList<>();
    private final FrameLayout mContentViewContainer;
    private final FrameLayout mRightContentViewContainer;
    private final DrawerLayout mDrawerLayout;
    private OnViewChangeListener mOnViewChangeListener;
    private Action1<IGameCenterContentView> titleBarRefreshRunnable;

    public GameCenterViewController(
            @NonNull FrameLayout contentViewContainer,
            @NonNull DrawerLayout drawerLayout,
            @NonNull FrameLayout rightContentViewContainer
    ) {
        mContentViewContainer = contentViewContainer;
        mDrawerLayout = drawerLayout;
        // Locked closed, the drawer cannot be opened by a swipe; only showRightContentView and
        // closeRightContentView move it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.mRightContentViewContainer = rightContentViewContainer;
    }

    public void setOnViewChangeListener(@Nullable OnViewChangeListener onViewChangeListener) {
        mOnViewChangeListener = onViewChangeListener;
    }

    public void setTitleBarRefreshHandler(Action1<IGameCenterContentView> runnable) {
        titleBarRefreshRunnable = runnable;
    }

    /**
     * Does nothing until setTitleBarRefreshHandler has been called.
     */
    public void refreshTitleBar(IGameCenterContentView contentView) {
        if (titleBarRefreshRunnable == null) {
            return;
        }
        titleBarRefreshRunnable.call(contentView);
    }

    /**
     * Also matches subclasses, because it uses isInstance.
     */
    public boolean hasContentView(@NonNull Class<?> clz) {
        for (IGameCenterContentView view : mContentViews) {
            if (clz.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    public void pushContentView(@NonNull IGameCenterContentView contentView) {
        final IGameCenterContentView topContentView = mContentViews.isEmpty() ? null : mContentViews.get(mContentViews.size() - 1);
        // A normal view pushed while a top-layer view is showing is inserted below it and gets no
        // show or pause calls; in every other case the current top is paused and the new view is
        // shown.
        if (topContentView != null && topContentView.isTopContentView() && !contentView.isTopContentView()) {
            onInsertContentView(contentView);
        } else {
            if (topContentView != null) {
                topContentView.onPause();
            }
            addContentView(contentView);
        }
    }

    /**
     * All given views are stacked in order, but only the last is attached, shown and reported; the
     * earlier ones get no lifecycle calls here.
     */
    public void addContentView(IGameCenterContentView... contentViews) {
        if (contentViews == null || contentViews.length == 0) {
            return;
        }
        for (IGameCenterContentView contentView : contentViews) {
            mContentViews.add(contentView);
        }
        // The container is cleared under a 300 ms fade, then the new view is added under a 600 ms
        // fade.
        final Fade fadeOut = new Fade();
        fadeOut.setDuration(300);
        TransitionManager.beginDelayedTransition(mContentViewContainer, fadeOut);
        mContentViewContainer.removeAllViews();

        final Fade fadeIn = new Fade();
        fadeIn.setDuration(600);
        TransitionManager.beginDelayedTransition(mContentViewContainer, fadeIn);

        final IGameCenterContentView contentView =
                contentViews[contentViews.length - 1];
        mContentViewContainer.addView(contentView.getView());
        contentView.attachToGameCenterViewController(this);
        contentView.onShow();
        if (mOnViewChangeListener != null) {
            mOnViewChangeListener.onViewChange(contentView);
        }
    }

    /**
     * Inserts the view directly below the run of top-layer views at the end of the stack.
     */
    private void onInsertContentView(IGameCenterContentView contentView) {
        // Worked example: for [A, B, C] with B and C top-layer, the scan stops at A (index 0) and
        // steps up one, so the view goes in at index 1, giving [A, new, B, C]. If every view is
        // top-layer, the scan ends at -1 and the view goes to the bottom.
        int showLayerIndex = mContentViews.size() - 1;
        for (; showLayerIndex >= 0; showLayerIndex--) {
            final IGameCenterContentView topContentView =
                    mContentViews.get(showLayerIndex);
            if (!topContentView.isTopContentView()) {
                showLayerIndex++;
                break;
            }
        }
        if (showLayerIndex < 0) {
            showLayerIndex = 0;
        }
        mContentViews.add(showLayerIndex, contentView);
    }

    /**
     * Precondition: the stack holds at least one view.
     */
    @NonNull
    public View getTopContentView() {
        return mContentViews.get(mContentViews.size() - 1).getView();
    }

    public boolean popContentView() {
        // The bottom view is never popped; false tells the caller that nothing was removed.
        if (mContentViews.size() <= 1) {
            return false;
        }
        IGameCenterContentView contentView =
                mContentViews.get(mContentViews.size() - 1);
        mContentViews.remove(contentView);
        contentView.onDestroy();
        final Fade fadeOut = new Fade();
        fadeOut.setDuration(300);
        TransitionManager.beginDelayedTransition(mContentViewContainer, fadeOut);
        mContentViewContainer.removeAllViews();

        final Fade fadeIn = new Fade();
        fadeIn.setDuration(600);
        TransitionManager.beginDelayedTransition(mContentViewContainer, fadeIn);

        // The view below is attached again and gets onShow then onResume, matching the onPause
        // that pushContentView gives a view when it is covered.
        contentView = mContentViews.get(mContentViews.size() - 1);
        contentView.attachToGameCenterViewController(this);
        mContentViewContainer.addView(contentView.getView());
        contentView.onShow();
        contentView.onResume();
        if (mOnViewChangeListener != null) {
            mOnViewChangeListener.onViewChange(contentView);
        }
        return true;
    }

    public void destroy() {
        // Walks from the top down to index 1, destroying and removing each view; the bottom view
        // stays in the stack and is not destroyed.
        for (int i = mContentViews.size() - 1; i > 0; i--) {
            final IGameCenterContentView contentView = mContentViews.get(i);
            contentView.onDestroy();
            mContentViews.remove(i);
        }
    }

    public void showRightContentView(View contentView) {
        // If this exact view is already in the drawer, the drawer is only reopened, so the view is
        // not removed and added again.
        if (mRightContentViewContainer.getChildCount() > 0 &&
                mRightContentViewContainer.getChildAt(0) == contentView
        ) {
            mDrawerLayout.openDrawer(GravityCompat.END);
            return;
        }

        mRightContentViewContainer.removeAllViews();
        mRightContentViewContainer.addView(contentView);
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    public boolean isRightContentViewShowing() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.END);
    }

    public void closeRightContentView() {
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }

    public interface OnViewChangeListener {
        void onViewChange(
                @NonNull IGameCenterContentView contentView
        );
    }
}
