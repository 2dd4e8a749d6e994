/*
 * Builds a draggable in-game floating menu: a handle that toggles a grid of items chosen from
 * FloatMenuUtils.menuTable by the bits set in the system's game options. In netplay a fixed set of
 * those bits is cleared first. Dragging the handle moves the whole view by translation, clamped to
 * the parent. Each drag step is saved to an MMKV store named per screen orientation, and
 * updateDisplayLocation reads that store back after the first layout. Status changes from
 * updateAutoReversal or updateByValue redraw the grid and are passed on to an attached
 * GameDragViewGroup. Taps go to the GameItemMenuClickListener, and long presses start a drag that
 * carries the item id.
 */
package com.galdanix.main.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.FloatMenuItem;
import com.galdanix.main.utils.FloatMenuUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.FloatMenuEntity;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 浮动菜单，也可拖动
 */
public class GameFloatMenu extends LinearLayout {
    private static final String TAG = "GameFloatMenu";

    /**
     * Items shown in the grid, in menuTable iteration order. The adapter is built over this list,
     * so a status change here is what the grid shows after a refresh.
     */
    private final List<FloatMenuItem> floatMenuItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private EmuSystem emuSystem;
    /**
     * Whether the grid is expanded. A handle tap flips it, and close() forces it to false.
     */
    private boolean isMenuShowing = false;
    private boolean isNetplay;
    /**
     * Optional view kept in step with status changes and told to drop an entity on long press.
     * Every use checks it for null.
     */
    private GameDragViewGroup gameDragViewGroup;

    /**
     * Arrow on the handle; it points left while the grid is expanded and right while it is
     * collapsed.
     */
    ImageView icon;


    public void attachGameDragViewGroup(GameDragViewGroup gameDragViewGroup) {
        this.gameDragViewGroup = gameDragViewGroup;
    }

    public interface GameItemMenuDragEvent {
        void remove(FloatMenuEntity floatMenuEntity);
    }

    public interface GameItemMenuClickListener {
        void onItemClick(FloatMenuItem floatMenuItem);
    }

    public GameItemMenuClickListener listener;

    /**
     * Flips the status of the first item whose id equals cmd between 0 and 1; any non-zero status
     * becomes 0. Returns true only when the new status is 1. If no id matches, nothing is
     * refreshed and it returns false. Example: status 0 becomes 1 and returns true; status 3
     * becomes 0 and returns false.
     */
    public boolean updateAutoReversal(int cmd) {
        FloatMenuItem item = null;
        int value = 0;
        for (FloatMenuItem menuItem : floatMenuItems) {
            if (menuItem.id == cmd) {
                menuItem.status = menuItem.status == 0 ? 1 : 0;
                item = menuItem;
                value = item.status;
                break;
            }
        }
        if (null != item) {
            notifyDataSetChange();
            if (gameDragViewGroup != null) {
                gameDragViewGroup.notifyDataSetChange(item);
            }
        }
        return value == 1;
    }

    /**
     * Stores value as given, with no range check, on the first item with id cmd, then redraws the
     * grid and the drag group. If no id matches, nothing happens.
     */
    public void updateByValue(int cmd, int value) {
        FloatMenuItem item = null;
        for (FloatMenuItem menuItem : floatMenuItems) {
            if (menuItem.id == cmd) {
                menuItem.status = value;
                item = menuItem;
                break;
            }
        }
        if (null != item) {
            notifyDataSetChange();
            if (gameDragViewGroup != null) {
                gameDragViewGroup.notifyDataSetChange(item);
            }
        }
    }

    /**
     * Returns -1 when no item has the id cmd.
     */
    public int getMenuItemStatus(int cmd) {
        for (FloatMenuItem menuItem : floatMenuItems) {
            if (menuItem.id == cmd) {
                return menuItem.status;
            }
        }
        return -1;
    }

    public void setGameItemMenuClickListener(GameItemMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * init() reads emuSystem and isNetplay, so both are assigned before it is called.
     */
    public GameFloatMenu(Context context, EmuSystem emuSystem, boolean isNetplay) {
        super(context);
        this.emuSystem = emuSystem;
        this.isNetplay = isNetplay;
        init();
    }

    private void init() {
        setFocusable(false);
        setSelected(false);
        setFocusableInTouchMode(false);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // An item is kept when its menuTable key shares at least one bit with these options.
        int gameSetOps = emuSystem.getGameOps();
        // After the mask below, any key whose bits all fall inside it fails the test, so that item
        // is left out.
        if (isNetplay) {
            //联机模式下,相关操作需要屏蔽掉
            gameSetOps = gameSetOps & ~0x1a230;
        }
        // Example: with options 0b0110, a key 0b0100 is kept and a key 0b1000 is dropped.
        Iterator<Map.Entry<Integer, FloatMenuItem>> iterator = FloatMenuUtils.menuTable.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, FloatMenuItem> entry = iterator.next();
            if ((entry.getKey() & gameSetOps) != 0) {
                floatMenuItems.add(entry.getValue());
            }
        }
        // Inflates into this view. The recycler starts hidden, so the menu first appears
        // collapsed.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_float_menu, this, true);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setVisibility(View.GONE);
        mAdapter = new Adapter(floatMenuItems);
        mAdapter.bindToRecyclerView(mRecyclerView);

        // Must run after inflation, because it looks up the lydefault handle and its icon.
        initDefaultMenu();

        // Placement needs the parent's size and this view's own width and height, which are only
        // known after layout. The listener removes itself first so the placement runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateDisplayLocation();
            }
        });
    }

    /**
     * Hiding with GONE also collapses the grid, so the menu reappears collapsed; other visibility
     * values leave the grid as it is.
     */
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            close();
        }
    }

    private void notifyDataSetChange() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Per-orientation position store. updateDisplayLocation assigns it, and every drag step in
     * moveMethod2 writes to it.
     */
    private MMKV mmkv;

    /**
     * Restores the saved top-left corner for the current orientation, seeding x 36 and a default y
     * on first use, then clamps it inside the parent. Portrait takes the shorter parent side as
     * width; landscape takes the longer. Example in landscape with a 2000x1000 parent: defaultY is
     * 200, and a menu 300 wide saved at x 1900 is clamped to 1700. It returns early while the
     * parent has no size.
     */
    public void updateDisplayLocation() {
        int orientation = getResources().getConfiguration().orientation;
        String mmkvName = orientation + "_common_flot_menu13";
        mmkv = MMKVUtils.MMKVWithName(mmkvName);
        ViewGroup parentView = (ViewGroup) getParent();
        int rawWidth = parentView.getWidth();
        int rawHeight = parentView.getHeight();
        if (rawWidth == 0 || rawHeight == 0) {
            PLogger.info("GameFloatMenu", "updateDisplayLocation return for rawWidth==0 || rawHeight==0");
            return;
        }
        int parentWidth;
        int parentHeight;
        int defaultY;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            parentWidth = Math.min(rawWidth, rawHeight);
            parentHeight = Math.max(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.6f);
            PLogger.info("GameFloatMenu", "ORIENTATION_PORTRAIT parentWidth=" + parentWidth + " parentHeight=" + parentHeight + " defaultY=" + defaultY);
        } else {
            //横屏
            parentWidth = Math.max(rawWidth, rawHeight);
            parentHeight = Math.min(rawWidth, rawHeight);
            defaultY = (int) (parentHeight * 0.2f);
            PLogger.info("GameFloatMenu", "ORIENTATION_LANDSCAPE parentWidth=" + parentWidth + " parentHeight=" + parentHeight + " defaultY=" + defaultY);
        }
        if (!mmkv.containsKey("menu_x") && !mmkv.containsKey("menu_y")) {
            mmkv.putFloat("menu_x", 36);
            mmkv.putFloat("menu_y", defaultY);
        }
        float x = mmkv.getFloat("menu_x", 36);
        float y = mmkv.getFloat("menu_y", defaultY);
        // Upper bounds are clamped before lower bounds, so a menu larger than the parent ends at 0
        // rather than a negative offset.
        if (x > parentWidth - getWidth()) {
            x = parentWidth - getWidth();
        }
        if (y > parentHeight - getHeight()) {
            y = parentHeight - getHeight();
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        setTranslationX(x);
        setTranslationY(y);
        // Reapplies the expanded or collapsed state; when expanded, this also re-clamps after the
        // next layout.
        if (mRecyclerView != null) {
            changeMenuStatus();
        }
    }

    /**
     * The handle both toggles the grid and drags the menu. Its touch listener consumes every
     * event, so a tap has to be raised by hand on ACTION_UP.
     */
    private void initDefaultMenu() {
        View view = findViewById(R.id.lydefault);
        view.setFocusable(false);
        view.setSelected(false);
        view.setFocusableInTouchMode(false);
        icon = view.findViewById(R.id.icon);
        view.setOnClickListener(v -> {
            isMenuShowing = !isMenuShowing;
            changeMenuStatus();
        });
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double x = event.getRawX();
                double y = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = x;
                        lastX = x;
                        downY = y;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the change since the previous event, not since the press, so
                        // the clamped position follows the finger step by step.
                        double dx = x - lastX;
                        double dy = y - lastY;
                        moveMethod2(dx, dy);
                        lastX = x;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        double startOffsetX = x - downX;
                        double startOffsetY = y - downY;
                        // A release within the system touch slop of the press point counts as a
                        // tap. Example: a press at (100,100) released at (103,104) has moved 5 px,
                        // and with a slop of 8 px it toggles the menu.
                        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        double d = Math.hypot(startOffsetX, startOffsetY);
                        if (d < touchSlop) {
                            view.performClick();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true keeps MOVE and UP events coming for this gesture and bypasses the
                // view's own click handling, which is why performClick is called by hand.
                return true;
            }
        });
    }

    /**
     * Collapses the grid; setVisibility(GONE) also reaches this.
     */
    public void close() {
        isMenuShowing = false;
        changeMenuStatus();
    }

    /**
     * Applies isMenuShowing to the handle icon, grid visibility, background and column layout.
     */
    private void changeMenuStatus() {
        if (isMenuShowing) {
            icon.setImageResource(R.mipmap.game_arrow_left_icon);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Expanding makes the view larger, so after the next layout a zero move re-clamps it
            // inside the parent and saves the result.
            post(() -> {
                moveMethod2(0, 0);
            });
            setBackgroundResource(R.drawable.shap_game_menu_bg);
            int orient = getResources().getConfiguration().orientation;
            if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape puts all items on one row; portrait wraps at five columns. Both use at
                // least one column, because GridLayoutManager rejects a span count below 1.
                // Example: 7 items give 7 columns in landscape, and 5 columns over two rows in
                // portrait.
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), Math.max(floatMenuItems.size(), 1)));
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), Math.max(Math.min(floatMenuItems.size(), 5), 1)));
            }
            try {
                // Shows a guide page highlighting this menu on the current activity.
                // alwaysShow(false) with setShowCounts(1) limits it to one showing for this label.
                // Any exception is only printed, so the grid still opens.
                Activity currentActivity = BaseApplication.getInstance().getCurrentActivity();
                NewbieGuide.with(currentActivity)
                        .setLabel("game_menu_guide")
                        .alwaysShow(false)
                        .setShowCounts(1)
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(this)
                                .setLayoutRes(R.layout.view_game_menu_guide)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {

                                    }
                                })
                        )
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mRecyclerView.setVisibility(View.GONE);
            try {
                // Resource 0 clears the expanded background; a color of 0 is the fallback.
                setBackgroundResource(0);
            } catch (Exception e) {
                setBackgroundColor(0);
            }
            icon.setImageResource(R.mipmap.game_arrow_right_icon);
        }
    }

    /**
     * Raw screen coordinates of the press (down) and of the previous event (last); they feed the
     * tap test and the per-move deltas.
     */
    double downX;
    double downY;
    double lastX;
    double lastY;

    @SuppressLint("SetTextI18n")
    private class Adapter extends BaseQuickAdapter<FloatMenuItem, BaseViewHolder> {

        public Adapter(List<FloatMenuItem> data) {
            super(R.layout.item_game_flot_menu, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, FloatMenuItem item) {
            View itemView = helper.itemView;
            itemView.setFocusable(false);
            itemView.setSelected(false);
            itemView.setFocusableInTouchMode(false);
            ImageView icon = helper.getView(R.id.icon);
            TextView name = helper.getView(R.id.name);
            name.setVisibility(View.VISIBLE);
            // Status 0 uses the first icon; any other status uses the second.
            icon.setImageResource(item.status == 0 ? item.res[0] : item.res[1]);
            switch (item.type) {
                case NORMAL:
                    name.setText(item.name);
                    break;
                case RANGE:
                    // RANGE shows the off label at 0. Otherwise it shows the name, the optional
                    // prefix, the number and the optional suffix. Example: name N, empty stuff_f,
                    // stuff_b x and status 3 give N3x.
                    name.setText(item.status == 0 ? item.name + "关" : item.name + (TextUtils.isEmpty(item.stuff_f) ? "" : item.stuff_f) + item.status + (TextUtils.isEmpty(item.stuff_b) ? "" : item.stuff_b));
                    break;
                case ON_OFF:
                    name.setText(item.name + (item.status == 0 ? "关" : "开"));
                    break;
            }
            // The position is captured at bind time and indexes floatMenuItems, the list the
            // adapter was built over.
            int pos = helper.getBindingAdapterPosition();
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(floatMenuItems.get(pos));
                }
            });
            // Vibrates for 70 ms, asks the drag group to drop the item's entity when extra is set,
            // and starts a system drag with the item id as local state. Returning true consumes
            // the long press, so no click follows it.
            itemView.setOnLongClickListener(v -> {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70L);
                if (item.extra != null && gameDragViewGroup != null) {
                    gameDragViewGroup.removeMenuEntity((FloatMenuEntity) item.extra);
                }
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(null, shadowBuilder, item.id, 0);
                return true;
            });
        }
    }

    /**
     * 以手指滑动到位置作为『关键位置记录』
     */
    private void moveMethod2(double dx, double dy) {
        // Adds the delta to the current translation, clamps the top-left corner into the parent,
        // applies it and saves it, so every drag step is kept. Example: in a 1000-wide parent, a
        // 300-wide menu at x 650 moved by dx 100 reaches 750 and is clamped to 700.
        ViewGroup parentView = (ViewGroup) getParent();
        int parentViewWidth = parentView.getWidth();
        int parentViewHeight = parentView.getHeight();
        double moveX = getTranslationX();
        double moveY = getTranslationY();
        moveX = moveX + dx;
        moveY = moveY + dy;
        if (moveX < 0) { // 到最左边了
            moveX = 0;
        }
        if (moveY < 0) { // 到最上边了
            moveY = 0;
        }
        if (moveX + getWidth() > parentViewWidth) { // 到最右边了
            moveX = parentViewWidth - getWidth();
        }
        if (moveY + getHeight() > parentViewHeight) { // 到最下边了
            moveY = parentViewHeight - getHeight();
        }
        setTranslationX((float) moveX);
        setTranslationY((float) moveY);
        //配置文件保存左上角坐标
        mmkv.putFloat("menu_x", (float) moveX);
        mmkv.putFloat("menu_y", (float) moveY);
    }

}
