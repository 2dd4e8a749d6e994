/*
 * Slides a row sideways under the finger and paints that row's menu buttons in the strip it
 * uncovers. onInterceptTouchEvent and onTouchEvent run a small state machine in mTouchMode. A down
 * records a candidate row and asks the creator for its menus. A mostly horizontal move past the
 * touch slop, toward a side that has buttons, starts a swipe; after that the finger sets the row's
 * translationX, clamped to the menu widths. On release, settle chooses open or closed, and
 * animateMenuTo slides the row there, forgetting it once it is fully closed. dispatchDraw and
 * performMenuClick share the geometry in getMenuStart, so what is drawn and what a tap hits agree.
 */
package com.galdanix.common.widgets.swiperecyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * A RecyclerView whose rows slide sideways to reveal menu buttons.
 * <p>
 * The SwipeMenuCreator fills a row's left menu (revealed by swiping right) and right menu
 * (revealed by swiping left). The row itself is translated; the buttons are drawn by this view in
 * the space the row leaves, so adapters need no change. A tap on a button goes to the
 * OnItemMenuClickListener; while a menu is open, any other touch only closes it. Header, empty and
 * load-more rows of a BaseQuickAdapter never swipe.
 */
public class SwipeRecyclerView extends RecyclerView {

    /**
     * The sign of each constant matches the row's translationX while that menu shows: a positive
     * offset uncovers the left menu, a negative one the right menu.
     */
    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    /**
     * NONE: nothing is handled yet. SWIPE: the finger drags the slid row. MENU: the down landed on
     * an open menu and may become a click or a drag. BLOCK: the rest of the gesture is swallowed.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_MENU = 2;
    private static final int TOUCH_BLOCK = 3;

    private SwipeMenuCreator mSwipeMenuCreator;
    private OnItemMenuClickListener mOnItemMenuClickListener;
    private boolean mSwipeItemMenuEnabled = true;

    private final int mTouchSlop;
    /**
     * Holds four times the system minimum fling velocity, in pixels per second, compared in
     * settle.
     */
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;

    /**
     * The row that is slid (open, opening or closing) with its menus; null when all are closed.
     */
    private View mMenuView;
    private SwipeMenu mMenuLeft;
    private SwipeMenu mMenuRight;
    private ValueAnimator mAnimator;

    /**
     * The row under the finger since the last down, with freshly created menus.
     */
    private View mTouchView;
    private SwipeMenu mTouchLeft;
    private SwipeMenu mTouchRight;
    private int mTouchMode = TOUCH_NONE;
    private float mDownX;
    private float mDownY;
    private float mLastX;

    /**
     * Both objects are reused on every draw, so drawing creates no new objects per frame.
     */
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mItemRect = new Rect();

    public SwipeRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;

        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Only the row currently held as slid keeps its offset when it is attached.
                if (view != mMenuView) {
                    // A recycled row may come back still slid.
                    view.setTranslationX(0);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // The animation is cancelled and the row forgotten, so later draws and taps do not
                // act on a view that may be rebound to other data. Because the animation is
                // cancelled, its end callback leaves mMenuView untouched.
                if (view == mMenuView) {
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    mMenuView = null;
                }
                // Every detached row is reset to flat, so it comes back flat when it is reused.
                view.setTranslationX(0);
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The buttons are painted by this view at the row's current position, so a scroll
                // needs a redraw for them to follow the row.
                if (mMenuView != null) {
                    invalidate();
                }
            }
        });
    }

    public void setSwipeMenuCreator(SwipeMenuCreator swipeMenuCreator) {
        this.mSwipeMenuCreator = swipeMenuCreator;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        this.mOnItemMenuClickListener = listener;
    }

    /**
     * false stops rows from swiping and closes an open menu at once.
     */
    public void setSwipeItemMenuEnabled(boolean enabled) {
        this.mSwipeItemMenuEnabled = enabled;
        // The row snaps shut without animation.
        if (!enabled && mMenuView != null) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mMenuView.setTranslationX(0);
            mMenuView = null;
            invalidate();
        }
    }

    /**
     * Slides the open row back over its menu.
     */
    public void smoothCloseMenu() {
        if (mMenuView != null) {
            animateMenuTo(0);
        }
    }

    /**
     * Both a creator and the enabled flag are needed, because prepareTouchRow calls the creator
     * unchecked.
     */
    private boolean canSwipe() {
        return mSwipeItemMenuEnabled && mSwipeMenuCreator != null;
    }

    private boolean isMenuShown() {
        // mMenuView can be set while its offset is still 0, for example right after a swipe
        // starts; that does not count as shown.
        return mMenuView != null && mMenuView.getTranslationX() != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(e);
        }
        float x = e.getX();
        float y = e.getY();
        // The tracker is created lazily here and recycled in onDetachedFromWindow.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Clearing on each down makes the velocity reflect only the current gesture.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastX = x;
                mTouchMode = TOUCH_NONE;
                mTouchView = null;
                // With a menu open, the down is intercepted, so no child sees any of this gesture.
                // The following events arrive in onTouchEvent in MENU or BLOCK mode.
                if (isMenuShown()) {
                    if (isInMenuArea(x, y)) {
                        mTouchMode = TOUCH_MENU;
                    } else {
                        // Any other touch closes the menu and is swallowed.
                        smoothCloseMenu();
                        mTouchMode = TOUCH_BLOCK;
                    }
                    return true;
                }
                // With no menu open, the down only records a candidate row, and the children still
                // receive it.
                prepareTouchRow(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A swipe can start only while the mode is undecided and the list is not already
                // being dragged, so a scroll that has begun never turns into a swipe.
                if (mTouchView != null && mTouchMode == TOUCH_NONE && getScrollState() != SCROLL_STATE_DRAGGING) {
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    // For example, with a slop of 8 px, dx = -12 and dy = 5 count as horizontal.
                    // Because dx < 0, the right menu is picked. If that menu is empty, the gesture
                    // stays with the children or the scroll.
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        SwipeMenu menu = dx < 0 ? mTouchRight : mTouchLeft;
                        if (menu.hasMenuItems()) {
                            // Returning true takes the gesture from the child, which receives a
                            // cancel. The later events come to onTouchEvent in TOUCH_SWIPE mode.
                            startSwipe(x);
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The candidate is dropped at the end of each gesture, so a stale row cannot start
                // a swipe later.
                mTouchView = null;
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mTouchMode == TOUCH_NONE) {
            // When no child took the down, later moves come here without onInterceptTouchEvent.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && canSwipe() && mTouchView != null
                    && getScrollState() != SCROLL_STATE_DRAGGING) {
                // These moves bypass the tracking in onInterceptTouchEvent, yet settle later reads
                // the velocity, so they are added here.
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(e);
                }
                float dx = e.getX() - mDownX;
                float dy = e.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    SwipeMenu menu = dx < 0 ? mTouchRight : mTouchLeft;
                    if (menu.hasMenuItems()) {
                        startSwipe(e.getX());
                        return true;
                    }
                }
            }
            return super.onTouchEvent(e);
        }
        int action = e.getActionMasked();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (action != MotionEvent.ACTION_DOWN) {
            // The down was already added when it was intercepted.
            mVelocityTracker.addMovement(e);
        }
        float x = e.getX();
        float y = e.getY();
        switch (mTouchMode) {
            case TOUCH_BLOCK:
                // Every event is consumed until up or cancel, including the up, so no row receives
                // a click from this gesture.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchMode = TOUCH_NONE;
                }
                return true;
            case TOUCH_MENU:
                if (action == MotionEvent.ACTION_MOVE) {
                    // Horizontal travel past the slop turns the tap into a drag of the open row.
                    // mMenuView and its menus are already set, because a menu is open.
                    if (Math.abs(x - mDownX) > mTouchSlop) {
                        // Dragging from the menu moves the open row again.
                        if (mAnimator != null) {
                            mAnimator.cancel();
                        }
                        mTouchMode = TOUCH_SWIPE;
                        mLastX = x;
                        requestParentDisallowIntercept();
                    } else if (Math.abs(y - mDownY) > mTouchSlop) {
                        mTouchMode = TOUCH_BLOCK;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // A tap is an up where neither slop was exceeded. performMenuClick checks
                    // again that the up point still lies over a button.
                    mTouchMode = TOUCH_NONE;
                    performMenuClick(x, y);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    mTouchMode = TOUCH_NONE;
                }
                return true;
            case TOUCH_SWIPE:
                // The detach listener may clear the row in mid-drag, which ends the swipe.
                if (mMenuView == null) {
                    mTouchMode = TOUCH_NONE;
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    // The offset moves by the finger's change since the last event and is clamped
                    // to [-right width, left width]; an empty side contributes 0. For example, two
                    // 180 px right buttons give a minimum of -360; with an empty left menu the
                    // maximum is 0, so tx = -400 becomes -360.
                    float tx = mMenuView.getTranslationX() + (x - mLastX);
                    float min = mMenuRight.hasMenuItems() ? -mMenuRight.getWidth() : 0;
                    float max = mMenuLeft.hasMenuItems() ? mMenuLeft.getWidth() : 0;
                    mMenuView.setTranslationX(Math.max(min, Math.min(max, tx)));
                    mLastX = x;
                    invalidate();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Units of 1000 give pixels per second, the same units as mMinFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getXVelocity());
                    mTouchMode = TOUCH_NONE;
                }
                return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Notes the swipeable row under (x, y) and asks the creator for its menus.
     */
    private void prepareTouchRow(float x, float y) {
        View child = findChildViewUnder(x, y);
        if (child == null) {
            return;
        }
        ViewHolder holder = getChildViewHolder(child);
        if (holder == null) {
            return;
        }
        int viewType = holder.getItemViewType();
        // Header, empty and load-more rows of a BaseQuickAdapter get no menus, and the creator is
        // not even called for them.
        if (viewType == BaseQuickAdapter.HEADER_VIEW || viewType == BaseQuickAdapter.EMPTY_VIEW
                || viewType == BaseQuickAdapter.LOADING_VIEW) {
            return;
        }
        // Fresh menus are built on every down; nothing from an earlier gesture is reused.
        SwipeMenu left = new SwipeMenu(LEFT_DIRECTION);
        SwipeMenu right = new SwipeMenu(RIGHT_DIRECTION);
        mSwipeMenuCreator.onCreateMenu(left, right, viewType);
        // A row whose two menus are both empty does not become a candidate.
        if (!left.hasMenuItems() && !right.hasMenuItems()) {
            return;
        }
        mTouchView = child;
        mTouchLeft = left;
        mTouchRight = right;
    }

    private void startSwipe(float x) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Only one slid row is tracked, so a different row that was open snaps shut without
        // animation.
        if (mMenuView != null && mMenuView != mTouchView) {
            mMenuView.setTranslationX(0);
        }
        mMenuView = mTouchView;
        mMenuLeft = mTouchLeft;
        mMenuRight = mTouchRight;
        mTouchMode = TOUCH_SWIPE;
        mLastX = x;
        // Any fling in progress stops. Disallowing intercept keeps enclosing scrolling parents
        // from taking the horizontal gesture.
        stopScroll();
        requestParentDisallowIntercept();
    }

    private void requestParentDisallowIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Opens the menu when it is more than half shown or flung open, otherwise closes it.
     */
    private void settle(float velocityX) {
        float tx = mMenuView.getTranslationX();
        if (tx < 0) {
            int width = mMenuRight.getWidth();
            // Example with a right menu 300 px wide and mMinFlingVelocity = 400: at tx = -160 with
            // a velocity of -100, the velocity is within ±400 and 160 > 150, so the menu opens to
            // -300. A velocity of +500 closes it however far it was open, and -500 opens it even
            // at tx = -20.
            boolean open = velocityX < -mMinFlingVelocity || (velocityX <= mMinFlingVelocity && -tx > width / 2f);
            animateMenuTo(open ? -width : 0);
        } else if (tx > 0) {
            int width = mMenuLeft.getWidth();
            boolean open = velocityX > mMinFlingVelocity || (velocityX >= -mMinFlingVelocity && tx > width / 2f);
            animateMenuTo(open ? width : 0);
        } else {
            // An offset of exactly 0 means nothing is uncovered, so the row is forgotten at once.
            mMenuView = null;
            invalidate();
        }
    }

    private void animateMenuTo(float target) {
        // The row is captured so the animation keeps driving this view even if mMenuView changes
        // later.
        final View view = mMenuView;
        if (view == null) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from the current offset lets an interrupted slide continue smoothly; each slide
        // lasts 200 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(view.getTranslationX(), target);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            view.setTranslationX((float) animation.getAnimatedValue());
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel as well. This flag stops
            // a cancelled close from clearing a row that a new drag or animation has taken over.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a completed close of the row still being tracked forgets it; after an
                // opening, the row stays tracked.
                if (!canceled && target == 0 && mMenuView == view) {
                    mMenuView = null;
                }
                invalidate();
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /**
     * The uncovered strip lies between the row's unslid edge and its slid edge, within its
     * vertical bounds. For example, with left = 0, right = 1080 and tx = -360, x must lie in [720,
     * 1080].
     */
    private boolean isInMenuArea(float x, float y) {
        View view = mMenuView;
        float tx = view.getTranslationX();
        float top = view.getTop() + view.getTranslationY();
        float bottom = view.getBottom() + view.getTranslationY();
        if (y < top || y > bottom) {
            return false;
        }
        if (tx < 0) {
            return x >= view.getRight() + tx && x <= view.getRight();
        }
        return x >= view.getLeft() && x <= view.getLeft() + tx;
    }

    /**
     * The left edge of the first button of the shown menu.
     */
    private float getMenuStart(View view, SwipeMenu menu) {
        float tx = view.getTranslationX();
        if (tx < 0) {
            return view.getRight() + tx;
        }
        // The left menu's right edge sits at left + tx. For example, with left = 0, tx = 100 and a
        // 300 px menu, the menu starts at -200 and only its last 100 px show.
        return view.getLeft() + tx - menu.getWidth();
    }

    private void performMenuClick(float x, float y) {
        View view = mMenuView;
        if (view == null || !isInMenuArea(x, y)) {
            return;
        }
        // The sign of the offset picks which menu is shown.
        boolean right = view.getTranslationX() < 0;
        SwipeMenu menu = right ? mMenuRight : mMenuLeft;
        float left = getMenuStart(view, menu);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            float itemRight = left + items.get(i).getWidth();
            // The half-open range sends a point on a shared edge to the right-hand button.
            if (x >= left && x < itemRight) {
                if (mOnItemMenuClickListener != null) {
                    int position = getChildAdapterPosition(view);
                    // NO_POSITION is passed on unchanged. Otherwise the header count is
                    // subtracted, because BaseQuickAdapter counts header rows in its positions.
                    if (position != NO_POSITION && getAdapter() instanceof BaseQuickAdapter) {
                        position -= ((BaseQuickAdapter<?, ?>) getAdapter()).getHeaderLayoutCount();
                    }
                    mOnItemMenuClickListener.onItemClick(new SwipeMenuBridge(this, menu.getDirection(), i), position);
                }
                return;
            }
            left = itemRight;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the rows, in the space the slid row leaves.
        drawMenu(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawMenu(Canvas canvas) {
        View view = mMenuView;
        // Nothing is drawn once the row is no longer a child of this list.
        if (view == null || view.getParent() != this) {
            return;
        }
        float tx = view.getTranslationX();
        if (tx == 0) {
            return;
        }
        SwipeMenu menu = tx < 0 ? mMenuRight : mMenuLeft;
        int top = (int) (view.getTop() + view.getTranslationY());
        int bottom = (int) (view.getBottom() + view.getTranslationY());
        // The clip limits painting to the uncovered strip, so buttons that lie past the slid edge
        // of a partly open row stay hidden.
        float clipLeft = tx < 0 ? view.getRight() + tx : view.getLeft();
        float clipRight = tx < 0 ? view.getRight() : view.getLeft() + tx;

        canvas.save();
        canvas.clipRect(clipLeft, top, clipRight, bottom);
        float left = getMenuStart(view, menu);
        for (SwipeMenuItem item : menu.getMenuItems()) {
            int width = item.getWidth();
            // A height of 0 or less fills the row, and larger heights are capped and centred. For
            // example, a 120 px button in a 200 px row starts 40 px below the row's top.
            int height = item.getHeight() <= 0 ? bottom - top : Math.min(item.getHeight(), bottom - top);
            int itemTop = top + (bottom - top - height) / 2;
            mItemRect.set((int) left, itemTop, (int) (left + width), itemTop + height);
            drawMenuItem(canvas, item, mItemRect);
            left += width;
        }
        canvas.restore();
    }

    private void drawMenuItem(Canvas canvas, SwipeMenuItem item, Rect rect) {
        Drawable background = item.getBackground();
        if (background != null) {
            background.setBounds(rect);
            background.draw(canvas);
        }
        Drawable image = item.getImage();
        String text = item.getText();
        boolean hasText = text != null && !text.isEmpty();

        // The text size is converted from sp for each button, because the same paint is shared
        // across all of them.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, item.getTextSize(), getResources().getDisplayMetrics()));
        mTextPaint.setColor(item.getTextColor());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative, so descent - ascent gives the full line height.
        float textHeight = hasText ? fm.descent - fm.ascent : 0;

        int imageSize = 0;
        if (image != null) {
            // The image is drawn as a square whose side is its larger intrinsic dimension, capped
            // at 24 dp. An image with no intrinsic size uses 24 dp. A non-square image is
            // stretched to fill the square.
            int intrinsic = Math.max(image.getIntrinsicWidth(), image.getIntrinsicHeight());
            int max = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            imageSize = intrinsic > 0 ? Math.min(intrinsic, max) : max;
        }
        float gap = image != null && hasText
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) : 0;
        // The image, a 4 dp gap (present only when there are both image and text) and the text are
        // centred together as one block.
        float contentTop = rect.exactCenterY() - (imageSize + gap + textHeight) / 2f;
        if (image != null) {
            int imageLeft = rect.centerX() - imageSize / 2;
            image.setBounds(imageLeft, (int) contentTop, imageLeft + imageSize, (int) contentTop + imageSize);
            image.draw(canvas);
            contentTop += imageSize + gap;
        }
        if (hasText) {
            float textWidth = mTextPaint.measureText(text);
            // A baseline of contentTop - ascent places the top of the text at contentTop.
            canvas.drawText(text, rect.exactCenterX() - textWidth / 2f, contentTop - fm.ascent, mTextPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tracker is set to null after recycling, so onInterceptTouchEvent obtains a new one
        // if the view is attached again.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
}
