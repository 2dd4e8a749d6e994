/*
 * Hosts draggable floating menu buttons over a game screen. Each button is an ImageView tagged
 * with a FloatMenuItem whose extra holds the FloatMenuEntity stored for the current system and
 * screen orientation. initWithGameSystem must run before any refresh or drop, because both read
 * the system id, and refreshButton rebuilds every button from the database. One drag listener on
 * the group moves a long-pressed button with the finger and shows a delete target at the bottom
 * right. On release it either deletes the button and its row or saves the new position. Dropping
 * an Integer command creates and stores a new button, and tapping a button sends its command id to
 * the operation callback.
 */
package com.galdanix.main.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.utils.FloatMenuItem;
import com.galdanix.main.utils.FloatMenuUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.EmuFloatMenuDao;
import com.galdanix.virtualpad.db.FloatMenuEntity;

import java.util.ArrayList;
import java.util.List;

public class GameDragViewGroup extends FrameLayout {
    private static final long ANIMATION_TIME = 300 ;
    public interface IOnGameMenuOperation{
        void doGameOperation(int cmd);
    }

    private EmuSystem emuSystem;
    /**
     * 缩放图标的大小
     */
    private int defaultSize = 60;
    /**
     * 缩放图标大小的一半
     */
    private int halfSize = 30;

    private EmuFloatMenuDao mEmuFloatMenuDao;
    /**
     * The delete target exists only around a drag. While it is non-null, onStartDrag adds no new
     * one, and it is reset to null when its slide-out animation ends or is cancelled.
     */
    private View mDeleteView;
    /**
     * True while the last drag location was over the delete target. It lets the vibration and
     * nudge run only on entering and the reset run only on leaving.
     */
    private boolean isActionDelete = false;
    private View flCircle;
    private boolean isRemoving = false;
    private IOnGameMenuOperation mIOnGameMenuOperation;
    private boolean isNetplay = false;
    /**
     * The items currently shown as buttons. refreshButton rebuilds this list, and it loses an
     * entry when its button is deleted by dragging.
     */
    private final List<FloatMenuItem<FloatMenuEntity>> floatMenuItems = new ArrayList<>();


    public GameDragViewGroup(Context context) {
        super(context);
        init();
    }

    public GameDragViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameDragViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GameDragViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setIOnGameMenuOperation(IOnGameMenuOperation iOnGameMenuOperation) {
        mIOnGameMenuOperation = iOnGameMenuOperation;
    }

    /**
     * Updates the icon of every button whose tag has the same id as the given item. It reads
     * status from the button's own tag, not from the argument, and picks res[0] for status 0 and
     * res[1] otherwise.
     */
    public void notifyDataSetChange(FloatMenuItem floatMenuItem){
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                if (child.getTag()!=null&&child.getTag() instanceof FloatMenuItem) {
                    FloatMenuItem<FloatMenuEntity> tag = (FloatMenuItem<FloatMenuEntity>)child.getTag();
                    if (tag.id==floatMenuItem.id) {
                        ((ImageView)child).setImageResource(tag.status==0?tag.res[0]:tag.res[1]);
                    }
                }
            }
        }
    }

    public void initWithGameSystem(EmuSystem gameSystem, boolean isNetplay) {
        this.isNetplay = isNetplay;
        emuSystem = gameSystem;
        refreshButton();
    }

    /**
     * Deletes the row and then rebuilds all buttons so the removed entry disappears from the view.
     */
    public void removeMenuEntity(FloatMenuEntity menuEntity) {
        mEmuFloatMenuDao.delete(menuEntity);
        refreshButton();
    }

    private void init() {
        mEmuFloatMenuDao = EmuControllerDatabase.getInstance(getContext()).getEmuFloatMenuDao();
        // Buttons are 44dp square. halfSize lets drag and drop positions centre a button on the
        // finger.
        defaultSize = DpPxConvertUtil.dip2px(getContext(),44);
        halfSize = defaultSize / 2;
        // Each case checks the local-state type. A View means an existing button is being moved,
        // and an Integer means a new command is being dropped in.
        setOnDragListener((v, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    //抬手后会清理当前的拖拽的View，所以为了不出现View消失的现象，隐藏起来。
                    if (event.getLocalState()!=null&&event.getLocalState() instanceof View) {
                        ((View)event.getLocalState()).setVisibility(GONE);
                        onStartDrag();
                    }

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (event.getLocalState()!=null&&event.getLocalState() instanceof View) {
                        View dragView = (View)event.getLocalState();
                        // On release the decision uses only overlap with the delete target, not
                        // the finger position as during moves.
                        if (isDelete(dragView)) {
                            Object tag = dragView.getTag();
                            if (tag!=null&&((FloatMenuItem) tag).extra!=null&&((FloatMenuItem) tag).extra instanceof FloatMenuEntity) {
                                mEmuFloatMenuDao.delete(((FloatMenuEntity)((FloatMenuItem) tag).extra));
                                ((FloatMenuItem) tag).extra = null;
                            }
                            //抬手时是删除状态，那么就删除该View
                            removeView(dragView);
                            // Keeps the shown-item list in step with the remaining children.
                            floatMenuItems.remove((FloatMenuItem<FloatMenuEntity>)dragView.getTag());
                        } else {
                            // Stores the x and y that ACTION_DRAG_LOCATION last set. The button is
                            // then shown again because ACTION_DRAG_STARTED hid it.
                            saveItem2Db(dragView);
                            if (dragView.getVisibility() == View.GONE) {
                                dragView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The delete target slides away whether or not the button was deleted.
                        onStopDrag();
                    }
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Positions the hidden button so its centre follows the finger. With halfSize
                    // 44 and the finger at (300, 500), the button goes to (256, 456).
                    if (event.getLocalState()!=null&&event.getLocalState() instanceof View) {
                        ((View)event.getLocalState()).setX(event.getX()-halfSize);
                        ((View)event.getLocalState()).setY(event.getY()-halfSize);

                        // The button counts as over the target only when it overlaps the target
                        // and the finger itself is inside. Vibration and the 15px nudge of
                        // flCircle happen once on entering, and the nudge is undone once on
                        // leaving.
                        if (isDelete((View)event.getLocalState(),event)){
                            if (!isActionDelete) {
                                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(70);
                                if (flCircle != null) {
                                    flCircle.animate().translationX(-15).translationY(-15).setDuration(100).start();
                                }
                            }

                            isActionDelete = true;
                        }else {
                            if (isActionDelete) {
                                if (flCircle != null) {
                                    flCircle.animate().translationX(0).translationY(0).setDuration(100).start();
                                }
                            }
                            isActionDelete = false;
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // A dropped Integer is a command id. A new entity is stored at the drop point,
                    // centred on the finger, for this system and the current orientation.
                    if (event.getLocalState() != null && event.getLocalState() instanceof Integer) {
                        FloatMenuItem floatMenuByCmd = FloatMenuUtils.getFloatMenuByCmd((Integer) event.getLocalState());
                        int orientation = getResources().getConfiguration().orientation;

                        FloatMenuEntity menuEntity = new FloatMenuEntity();
                        menuEntity.setX(event.getX()-halfSize);
                        menuEntity.setY(event.getY()-halfSize);
                        menuEntity.setCmd(floatMenuByCmd.id);
                        menuEntity.setEmuType(emuSystem.getSystemId().name());
                        menuEntity.setOrientation(orientation);
                        mEmuFloatMenuDao.add(menuEntity);
                        // Reads the stored row back by system, orientation and command and keeps
                        // it as extra, which later position saves and deletes use.
                        floatMenuByCmd.extra = mEmuFloatMenuDao.query(emuSystem.getSystemId().name(),
                                orientation,
                                floatMenuByCmd.id);
                        addViewWithCmd(floatMenuByCmd);
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * 刷新按钮的位置。
     */
    public void refreshButton() {
        // Clears all children and the shown-item list first, so calling this twice still shows
        // each button once.
        removeAllViews();
        FloatMenuUtils.clearExtra();
        floatMenuItems.clear();
        int gameOps = emuSystem.getGameOps();
        if (isNetplay) {
            // Operations not available during netplay
            gameOps = gameOps & ~0x1a230;
        }
        int Orientation = getResources().getConfiguration().orientation;
        // Only rows stored for this system and the current orientation are loaded, so each
        // orientation keeps its own layout.
        List<FloatMenuEntity> floatMenuEntities = mEmuFloatMenuDao.getAll(emuSystem.getSystemId().name(), Orientation);
        for (FloatMenuEntity floatMenuEntity : floatMenuEntities) {
            // A row gets a button only if its command shares at least one bit with the allowed
            // operations. Other rows stay in the database but are not shown.
            boolean haveFunc = (floatMenuEntity.getCmd()&gameOps)!=0;
            if (!haveFunc) {
                continue;
            }
            FloatMenuItem floatMenuByCmd = FloatMenuUtils.getFloatMenuByCmd(floatMenuEntity.getCmd());
            // The loaded row becomes extra, so later drags update that row and deletes remove it.
            floatMenuByCmd.extra = floatMenuEntity;
            floatMenuItems.add(floatMenuByCmd);
        }
        for (int i = 0; i < floatMenuItems.size(); i++) {
            addViewWithCmd(floatMenuItems.get(i));
        }
    }

    /**
     * Writes the view's current x and y into the entity held in the tag's extra and updates it. It
     * does nothing when there is no tag or no entity in extra.
     */
    private void saveItem2Db(View view) {
        FloatMenuItem tag = (FloatMenuItem)view.getTag();
        if (tag!=null&&tag.extra!=null&&tag.extra instanceof FloatMenuEntity){
            FloatMenuEntity menuEntity = (FloatMenuEntity)tag.extra;
            menuEntity.setX(view.getX());
            menuEntity.setY(view.getY());
            mEmuFloatMenuDao.update(menuEntity);
        }
    }

    /**
     * Requires extra to be non-null because the start position is read from it. A long press
     * starts a platform drag with the button itself as local state, which the group's listener
     * uses to move, save or delete it. A tap sends the item id to the callback if one is set.
     */
    private void addViewWithCmd(FloatMenuItem<FloatMenuEntity> floatMenuItem) {
        ImageView iv = new ImageView(getContext());

        iv.setImageResource(floatMenuItem.status==0?floatMenuItem.res[0]:floatMenuItem.res[1]);
        iv.setX(floatMenuItem.extra.getX());
        iv.setY(floatMenuItem.extra.getY());
        iv.setTag(floatMenuItem);
        addView(iv, new FrameLayout.LayoutParams(defaultSize, defaultSize));
        iv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70);
                // Create a DragShadowBuilder.
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
                v.startDrag(null, myShadow, v, 0);
                return true;
            }
        });
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnGameMenuOperation!=null) {
                    mIOnGameMenuOperation.doGameOperation(floatMenuItem.id);
                }
            }
        });
    }

    private void onStartDrag() {
        // Returns early while a delete target still exists, including during its slide-out.
        if (mDeleteView != null)
            return;
        mDeleteView = LayoutInflater.from(getContext()).inflate(R.layout.layout_drag_touch_delete, this, false);
        addView(mDeleteView);
        isRemoving = false;
        flCircle = mDeleteView.findViewById(R.id.flCircle);
        int[] position = new int[2];
        getLocationInWindow(position);
        // The target starts at the group's bottom-right corner. Its translation then animates to
        // 160dp less than the width and height, sliding it up and left into view.
        mDeleteView.setX(getWidth());
        mDeleteView.setY(getHeight());
        mDeleteView.animate()
                .translationX(getWidth() - DpPxConvertUtil.dip2px(getContext(), 160))
                .translationY(getHeight() - DpPxConvertUtil.dip2px(getContext(), 160))
                .setDuration(ANIMATION_TIME)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }


    /**
     * The overlap test used on release. It is false when there is no visible delete target;
     * otherwise it is whether the button's rectangle overlaps the target's.
     */
    private boolean isDelete(View dragView) {
        if (mDeleteView == null) {
            return false;
        }
        if (!mDeleteView.isShown()) {
            return false;
        }
        RectF dragRect = new RectF(
                dragView.getX(),
                dragView.getY(),
                dragView.getX() + dragView.getWidth(),
                dragView.getY() + dragView.getHeight());
        RectF deleteRect = new RectF(
                mDeleteView.getX(),
                mDeleteView.getY(),
                mDeleteView.getX() + mDeleteView.getWidth(),
                mDeleteView.getY() + mDeleteView.getWidth());
        return crossLine(dragRect, deleteRect);
    }

    /**
     * The stricter test used during moves. The finger position must also lie strictly inside the
     * target rectangle.
     */
    private boolean isDelete(View dragView, DragEvent event) {
        if (mDeleteView == null) {
            return false;
        }
        if (!mDeleteView.isShown()) {
            return false;
        }
        RectF dragRect = new RectF(
                dragView.getX(),
                dragView.getY(),
                dragView.getX() + dragView.getWidth(),
                dragView.getY() + dragView.getHeight());
        RectF deleteRect = new RectF(
                mDeleteView.getX(),
                mDeleteView.getY(),
                mDeleteView.getX() + mDeleteView.getWidth(),
                mDeleteView.getY() + mDeleteView.getWidth());
        return crossLine(dragRect, deleteRect)
                && event.getX() > deleteRect.left
                && event.getX() < deleteRect.right
                && event.getY() > deleteRect.top
                && event.getY() < deleteRect.bottom ;
    }

    /**
     * Two rectangles overlap when, on each axis, the distance between their centres is less than
     * half the sum of their sizes. Example: x ranges 0–44 and 30–190 have centres 22 and 110, a
     * distance of 88 and a half-sum of (44+160)/2 = 102, so they overlap on x. Edges that only
     * touch count as no overlap.
     */
    boolean crossLine(RectF rect1, RectF rect2) {
        float x_distance = (rect1.left + rect1.right)/2 - (rect2.left + rect2.right)/2;
        if (Math.abs(x_distance) >= (rect1.right +rect2.right- rect1.left - rect2.left)/2){
            return false;
        }
        float y_distance = (rect1.top + rect1.bottom)/2 - (rect2.top + rect2.bottom)/2;
        return Math.abs(y_distance) < (rect1.bottom + rect2.bottom - rect1.top - rect2.top) / 2;
    }

    /**
     * Slides the delete target back to the corner. When the animation ends or is cancelled, the
     * target is removed and mDeleteView is cleared, which lets the next drag add a fresh one.
     */
    private void onStopDrag() {
        if (mDeleteView != null) {
            if (isRemoving == false) {
                mDeleteView.animate()
                        .translationX(getWidth())
                        .translationY(getHeight())
                        .setDuration(ANIMATION_TIME)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(mDeleteView);
                        mDeleteView = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        removeView(mDeleteView);
                        mDeleteView = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                // Marks the slide-out as started, so further calls before it finishes do not start
                // another.
                isRemoving = true;
            }
        }
    }
}
