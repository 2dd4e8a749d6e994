/*
 * Provides an editing surface for placing virtual gamepad controls. It builds button objects from
 * key properties supplied by a BaseEmuKeysConfigure, filters them by the current group type into a
 * displayed list, and draws them over an optional alignment grid. Touch events go through
 * dispatchTouchEvent to down, pointer-down, move and up handlers, which share the selected list,
 * the rubber-band rectangle, the selected bounding box and the drag flags. Controls with no stored
 * display info are auto-placed by a greedy rectangle packer inside the largest empty grid region.
 * updateKeysConfigure must be called before any method that reads the configure object.
 */
package com.galdanix.virtualpad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Keeps three button lists: every created control, the subset shown for the current group, and the
 * selected subset. Methods that change the selection call onSelectionChanged, which refreshes the
 * dashed bounding box and notifies the listener.
 */
public class InputOverlaySettingView extends View implements IInputOverlay {

    private static final String TAG = "InputOverlaySettingView";
    /**
     * Grid spacing in pixels, used both to draw grid lines and to snap dragged selections. The
     * constructor loads it from MMKV with a default of 8, and it must stay positive because
     * drawing and snapping divide by it.
     */
    private int CELL_SIZE = 8;

    /**
     * Holds every control built from the loaded key properties, including ones hidden for the
     * current group; addOverlayControls clears and rebuilds it.
     */
    protected List<InputOverlayButtonBase> inputOverlays = new ArrayList<>();

    /**
     * The subset that is drawn and hit-tested. List order decides which of several overlapping
     * controls a touch picks, because the first match wins.
     */
    private final List<InputOverlayButtonBase> displayInputOverlays = new ArrayList<>();
    /**
     * Pixel coordinates of the grid lines to highlight. Grid lines sit at non-negative multiples
     * of CELL_SIZE, so (-1, -1) highlights nothing.
     */
    private final Point alignLinePointer = new Point(-1, -1);

    private boolean showGrid = true; // 是否绘制网格
    /**
     * Becomes true once a move passes MOVE_TOLERANCE. dispatchTouchUp reads it to decide whether
     * to snap, so it is cleared only after that handler runs.
     */
    private boolean isDragging = false;
    private final List<InputOverlayButtonBase> selectedInputOverlayButtons = new ArrayList<>();

    // Rect selection
    private boolean isSelecting = false;
    /**
     * The normalized rubber-band rectangle; it is drawn only while isSelecting is set.
     */
    private final RectF selectionRect = new RectF();

    /**
     * Union of the selected controls' bounds; empty means nothing is selected. During a drag it is
     * offset together with the controls instead of being recomputed on every move.
     */
    private final RectF selectedButtonBoundBox = new RectF();
    /**
     * A press becomes a drag only when either axis moves more than this many pixels from the down
     * point; for example, 3 px in x and 5 px in y starts a drag because 5 > 4.
     */
    private static final float MOVE_TOLERANCE = 4f;

    /**
     * 竖屏显示矩形
     */
    private RectF mPortraitKeyPoint;

    /**
     * 横屏显示矩形
     */
    private RectF mLandscapeKeyPoint;


    /**
     * Last drag position. (0, 0) is treated as unset, and dispatchTouchUp resets it to that value.
     */
    private float mPreviousTouchX = 0.f;
    private float mPreviousTouchY = 0.f;

    /**
     * Reads the orientation when the runnable runs, not when it is posted, so a rotation before
     * the post executes is taken into account.
     */
    private final Runnable refreshControlsRunnable = () -> addOverlayControls(getResources().getConfiguration().orientation);
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * Set on every layout pass so the cached portrait and landscape rectangles are rebuilt from
     * the new size on next use.
     */
    private boolean layoutChange = false;
    private BaseEmuKeysConfigure emuKeysConfigure;
    private Runnable loadCompleteRunnable;
    private OnSelectionChangedListener onSelectionChangedListener;
    /**
     * Set when a second finger goes down. Move events are ignored until the gesture ends, so extra
     * fingers only toggle selection.
     */
    private boolean isInMultiSelectMode = false;

    public List<InputOverlayButtonBase> getDisplayInputOverlays() {
        return displayInputOverlays;
    }

    public List<InputOverlayButtonBase> getInputOverlays() {
        return inputOverlays;
    }

    public void update() {
        invalidate();
    }

    public int getCellSize() {
        return CELL_SIZE;
    }

    /**
     * Persists the size under the same MMKV key the constructor reads, so the choice survives
     * recreation of the view.
     */
    public void setCellSize(int cellSize) {
        CELL_SIZE = cellSize;
        MMKVUtils.defaultMMKV().putInt("input_overlay_grid_size", cellSize);
        invalidate();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    public void setLoadCompleteListener(Runnable loadCompleteRunnable) {
        this.loadCompleteRunnable = loadCompleteRunnable;
    }

    public interface OnSelectionChangedListener {
        // 选中改变
        void onSelectionChange(List<InputOverlayButtonBase> selectedButtons);
    }

    /**
     * Receives the rectangle being dragged or rubber-banded. dispatchTouchUp reports all zeros to
     * signal the end of a gesture.
     */
    public interface OnDragListener {
        void onDrag(float left, float top, float right, float bottom);
    }

    private OnDragListener onDragListener;

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    private void callOnDrag(float left, float top, float right, float bottom) {
        if (onDragListener != null) {
            onDragListener.onDrag(left, top, right, bottom);
        }
    }

    public InputOverlaySettingView(Context context) {
        this(context, null);
    }


    /**
     * Enables drawing on the view (setWillNotDraw(false)) so onDraw runs. The saved cell size is
     * loaded before the paints are created.
     */
    public InputOverlaySettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        CELL_SIZE = MMKVUtils.defaultMMKV().getInt("input_overlay_grid_size", 8);
        requestFocus();
        initPaint();
    }


    private Paint gridPaint, gridSelectPaint;
    private Paint selectionPaint, selectionFillPaint;
    private Paint dashLinePaint;

    /**
     * Each paint is created only when its field is still null, so repeated calls leave existing
     * paints unchanged.
     */
    private void initPaint() {
        if (gridPaint == null) {
            gridPaint = new Paint();
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(Color.parseColor("#99918597"));
            gridPaint.setStrokeWidth(1);
        }
        if (gridSelectPaint == null) {
            gridSelectPaint = new Paint();
            gridSelectPaint.setColor(Color.GREEN);
            gridSelectPaint.setStyle(Paint.Style.STROKE);
            gridSelectPaint.setStrokeWidth(1);
        }
        if (selectionFillPaint == null) {
            selectionFillPaint = new Paint();
            selectionFillPaint.setStyle(Paint.Style.FILL);
            selectionFillPaint.setColor(0x33FFFFFF);
            selectionFillPaint.setAntiAlias(true);
        }
        if (selectionPaint == null) {
            selectionPaint = new Paint();
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setColor(0xAAFFFFFF);
            selectionPaint.setStrokeWidth(2);
            selectionPaint.setAntiAlias(true);
        }
        if (dashLinePaint == null) {
            dashLinePaint = new Paint();
            dashLinePaint.setStyle(Paint.Style.STROKE);
            dashLinePaint.setStrokeWidth(1);
            dashLinePaint.setColor(Color.GREEN);
            dashLinePaint.setAntiAlias(true);
            // Dash pattern of 5 px drawn and 5 px skipped, used for the selection bounding box.
            float[] intervals = {5f, 5f};
            DashPathEffect dpe = new DashPathEffect(intervals, 0);
            dashLinePaint.setPathEffect(dpe);
        }
    }


    public void updateKeysConfigure(BaseEmuKeysConfigure emuKeysConfigure) {
        this.emuKeysConfigure = emuKeysConfigure;
    }

    /**
     * Returns the group that follows currentGroupType in the key order of the SparseArray,
     * wrapping to the first. For example, with keys {1, 2, 4} and current 4: index 2 becomes 3,
     * and 3 % 3 = 0 gives key 1. Returns null when the array is null or the current group is not
     * in it.
     */
    public Map.Entry<Integer, String> getNextGroupInfo(int currentGroupType) {
        SparseArray<String> keyTypeArray = emuKeysConfigure.getKeyTypeArray();
        if (keyTypeArray == null) {
            return null;
        }
        Map.Entry<Integer, String> nextGroupInfo = null;
        int currentGroupTypeIndex = keyTypeArray.indexOfKey(currentGroupType);
        if (currentGroupTypeIndex != -1) {
            currentGroupTypeIndex++;
            int groupType = keyTypeArray.keyAt(currentGroupTypeIndex % keyTypeArray.size());
            String groupName = keyTypeArray.get(groupType);
            nextGroupInfo = new AbstractMap.SimpleEntry<>(groupType, groupName);
        }
        return nextGroupInfo;
    }

    /**
     * Uses the active key plan's group type as the current group.
     */
    public Map.Entry<Integer, String> getNextGroupInfo() {
        int currentGroupType = emuKeysConfigure.getKeyPlanItem().getGroupType();
        return getNextGroupInfo(currentGroupType);
    }

    /**
     * 添加宏键
     *
     * @param consecutiveKey 是否是顺序键
     * @return 宏键
     */
    public GameMacrosKeyProperties addMacrosKey(boolean consecutiveKey, String keyText, String keyValue) {
        // Builds a macro key in the active group, with a name derived from the key text (for
        // example "a" becomes "BUTTON_A"). It positions the key with buildDisplayInfos before
        // registering it, then creates the button, loads its drawables and adds it to the
        // selection.
        int groupType = emuKeysConfigure.getKeyPlanItem().getGroupType();
        GameMacrosKeyProperties gameMacrosKeyProperties = new GameMacrosKeyProperties();
        gameMacrosKeyProperties.setConsecutiveKey(consecutiveKey);
        gameMacrosKeyProperties.setName(String.format("BUTTON_%s", keyText.toUpperCase()));
        gameMacrosKeyProperties.setKeyText(keyText);
        gameMacrosKeyProperties.setValue(keyValue);
        gameMacrosKeyProperties.setSystemInnerKey(false);
        gameMacrosKeyProperties.setTurboKey(false);
        gameMacrosKeyProperties.setGroupType(groupType);
        gameMacrosKeyProperties.setButtonType(0);
        gameMacrosKeyProperties.setSource(0);
        gameMacrosKeyProperties.setKeyCode(new int[]{0});
        gameMacrosKeyProperties.setPlanId(emuKeysConfigure.getKeyPlanItem().getId());
        gameMacrosKeyProperties.setEmuType(emuKeysConfigure.getHandlerType());
        int initOrientation = getContext().getResources().getConfiguration().orientation;
        gameMacrosKeyProperties.setCurrentOrientation(initOrientation);
        List<EmuKeyProperties> displayInfoKeys = new ArrayList<>();
        displayInfoKeys.add(gameMacrosKeyProperties);
        // Must run before getDisplayInfo below, because it stores the new info under the group and
        // the current orientation. Passes 0 as the next group type.
        buildDisplayInfos(displayInfoKeys, groupType, 0);
        emuKeysConfigure.addMacrosKeyProperties(gameMacrosKeyProperties);
        InputOverlayButtonBase button = createButton(gameMacrosKeyProperties);
        inputOverlays.add(button);
        EmuKeyPropertyDisplayInfo displayInfo = gameMacrosKeyProperties.getDisplayInfo(groupType);
        displayInfo.setRenderBitmaps(emuKeysConfigure.loadButtonDrawables(gameMacrosKeyProperties, displayInfo));
        button.onDisplayInfoUpdate(displayInfo);
        // Adds the new button to the existing selection without clearing it. onSelectionChanged
        // then recomputes the bounding box to include it.
        button.onSelected();
        displayInputOverlays.add(button);
        selectedInputOverlayButtons.add(button);
        onSelectionChanged();
        update();
        return gameMacrosKeyProperties;
    }


    /**
     * Uses 30×30 px cells for the empty-region search.
     */
    public RectF findMaxEmptyRect() {
        return findMaxEmptyRectGrid(30, 30);
    }


    /**
     * 找出 View 中最大的空闲矩形（按栅格划分）
     *
     * @return 最大空闲区域的矩形
     */
    public RectF findMaxEmptyRectGrid(float cellW, float cellH) {
        // Marks every grid cell covered by a displayed control. Each row then becomes a histogram
        // of free-cell column heights, and a monotonic stack finds the largest free rectangle. For
        // example, a 300×90 screen with 30 px cells gives 10 columns and 3 rows.
        RectF screenRect = getCurrentScreenRect();
        int cols = (int) (screenRect.width() / cellW);
        int rows = (int) (screenRect.height() / cellH);

        // 初始化占位图
        boolean[][] placeMap = new boolean[rows][cols];

        for (InputOverlayButtonBase button : getDisplayInputOverlays()) {
            RectF bounds = button.getDrawRectBounds();

            // Cell indices are clamped to the grid. Because right and bottom are inclusive, a
            // control ending exactly on a cell edge also marks the next cell; for example, right =
            // 60 marks column 2.
            int left = Math.max(0, (int) ((bounds.left - screenRect.left) / cellW));
            int right = Math.min(cols - 1, (int) ((bounds.right - screenRect.left) / cellW));
            int top = Math.max(0, (int) ((bounds.top - screenRect.top) / cellH));
            int bottom = Math.min(rows - 1, (int) ((bounds.bottom - screenRect.top) / cellH));

            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    placeMap[y][x] = true;
                }
            }
        }

        // 寻找最大空闲矩形
        int[] heights = new int[cols];
        RectF maxEmptyRect = null;
        float maxArea = 0;

        for (int y = 0; y < rows; y++) {
            // 更新高度数组
            for (int x = 0; x < cols; x++) {
                // heights[x] counts consecutive free cells ending at row y; an occupied cell
                // resets it to 0.
                heights[x] = placeMap[y][x] ? 0 : heights[x] + 1;
            }

            // 单调栈求最大矩形
            Stack<Integer> stack = new Stack<>();
            // The extra iteration at x == cols uses height 0 as a sentinel, which flushes every
            // remaining bar from the stack.
            for (int x = 0; x <= cols; x++) {
                int h = x < cols ? heights[x] : 0;

                while (!stack.isEmpty() && h < heights[stack.peek()]) {
                    int height = heights[stack.pop()];
                    // A popped bar spans from just after the new stack top up to x - 1, or from
                    // column 0 when the stack is empty. For example, with heights [2, 3, 1], at x
                    // = 2 the bar of height 3 gets width 1 (area 3), then the bar of height 2 gets
                    // width 2 (area 4), giving columns 0–1.
                    int width = stack.isEmpty() ? x : x - stack.peek() - 1;
                    float area = height * width;

                    if (area > maxArea) {
                        maxArea = area;
                        float left = screenRect.left + (stack.isEmpty() ? 0 : stack.peek() + 1) * cellW;
                        // The rectangle covers rows y - height + 1 through y, so its top is
                        // derived from the bar height.
                        float top = screenRect.top + (y - height + 1) * cellH;
                        maxEmptyRect = new RectF(
                                left,
                                top,
                                left + width * cellW,
                                top + height * cellH
                        );
                    }
                }
                stack.push(x);
            }
        }

        // Falls back to the whole screen when every cell is occupied or the grid has no cells.
        return maxEmptyRect != null ? maxEmptyRect : screenRect;
    }


    /**
     * Computes each key's default size, sorts the sizes, and packs them into the largest empty
     * region, or into the full screen if they do not all fit. It then centers the packed group
     * horizontally, places it near the bottom, and writes each key's position into its display
     * info for the current orientation and given group.
     */
    public void buildDisplayInfos(List<EmuKeyProperties> buttonProperties, int groupType, int nextGroupType) {
        int orientation = getContext().getResources().getConfiguration().orientation;
        List<EmuKeyPropertyDisplayInfo> displayInfos = new ArrayList<>();
        for (EmuKeyProperties buttonProperty : buttonProperties) {
            EmuKeyPropertyDisplayInfo buttonDisplayInfo =
                    emuKeysConfigure.getDefaultDisplayInfo(buttonProperty, orientation, groupType, nextGroupType);
            // The window size is set on each default info before its default width and height are
            // read below.
            buttonDisplayInfo.initWindowSize(getWidth(), getHeight(), buttonProperty.getCurrentOrientation());
            displayInfos.add(buttonDisplayInfo);
        }

        RectF maxEmptyRect = findMaxEmptyRect();

        // 尺寸数据
        List<PointF> sizes = displayInfos.stream().map(
                it -> new PointF(it.getDefaultWidth(), it.getDefaultHeight())
        ).collect(Collectors.toList());
        // Keeps the original order, because displayInfos is sorted in place and each key must
        // later find its own default info.
        List<EmuKeyPropertyDisplayInfo> unsortedDisplayInfos = new ArrayList<>(displayInfos);
        displayInfos.sort((a, b) -> {
            // 优先按面积降序
            float areaA = a.getDefaultWidth() * a.getDefaultHeight();
            float areaB = b.getDefaultWidth() * b.getDefaultHeight();
            // Areas within 0.1 of each other count as equal, to absorb floating-point error.
            if (Math.abs(areaA - areaB) > 0.1f) { // 避免浮点误差
                return Float.compare(areaB, areaA);
            } else {
                // 面积相等时，选择更接近正方形的
                float ratioA = Math.max(a.getDefaultWidth() / a.getDefaultHeight(),
                        a.getDefaultHeight() / a.getDefaultWidth());
                float ratioB = Math.max(b.getDefaultWidth() / b.getDefaultHeight(),
                        b.getDefaultHeight() / b.getDefaultWidth());
                // The ratio is at least 1, and a smaller ratio means a squarer shape. For example,
                // 40×40 (ratio 1) comes before 80×20 (ratio 4), although both have area 1600.
                return Float.compare(ratioA, ratioB);
            }
        });
        // Rebuilds sizes in sorted order so that block i passed to the packer matches
        // displayInfos.get(i).
        sizes.clear();
        for (EmuKeyPropertyDisplayInfo displayInfo : displayInfos) {
            sizes.add(new PointF(displayInfo.getDefaultWidth(), displayInfo.getDefaultHeight()));
        }
        // The packer returns one position per block it managed to place, so a shorter result means
        // some block did not fit.
        List<PointF> predicate = layoutMaxRectsSorted(sizes, maxEmptyRect.width(), maxEmptyRect.height());
        if (predicate.size() != displayInfos.size()) {
            maxEmptyRect = getCurrentScreenRect();
            predicate = layoutMaxRectsSorted(sizes, maxEmptyRect.width(), maxEmptyRect.height());
        }
        // If the blocks do not all fit even on the full screen, the method returns and leaves
        // every key's display info unchanged.
        if (predicate.size() != displayInfos.size()) {
            PLogger.error("InputOverlay", "Layout Max Rects Sorted Success");
            return;
        }
        float offsetW = maxEmptyRect.left;
        float offsetH = maxEmptyRect.top;
        List<RectF> childOverlays = new ArrayList<>(displayInfos.size());
        for (PointF pointF : predicate) {
            // Finds the size for this position by the position's index in the layout list, which
            // follows the sorted block order.
            EmuKeyPropertyDisplayInfo displayInfo = displayInfos.get(predicate.indexOf(pointF));
            childOverlays.add(new RectF(
                    pointF.x,
                    pointF.y,
                    pointF.x + displayInfo.getDefaultWidth(),
                    pointF.y + displayInfo.getDefaultHeight()
            ));
        }
        RectF boundingBox = getBoundingBox(childOverlays);
        float offsetWf = (maxEmptyRect.width() - boundingBox.width()) / 2F;
        // Centers the group horizontally and uses 95% of the spare height as the top offset, which
        // places the group near the bottom. For example, a 500 px region with a 100 px group gives
        // an offset of 380, leaving 20 px below.
        float offsetHf = (maxEmptyRect.height() - boundingBox.height()) * 0.95F;
        offsetW += offsetWf;
        offsetH += offsetHf;
        for (RectF childOverlay : childOverlays) {
            childOverlay.offset(offsetW, offsetH);
        }
        for (EmuKeyProperties gameMacrosKeyProperties : buttonProperties) {
            TreeMap<Integer, EmuKeyPropertyDisplayInfo> displayInfosGroup = gameMacrosKeyProperties.getDisplayInfos(groupType);
            // Creates a group map and a display info when the key has none yet, so new keys get
            // entries.
            if (displayInfosGroup == null) {
                displayInfosGroup = new TreeMap<>();
            }
            EmuKeyPropertyDisplayInfo displayInfo = displayInfosGroup.get(orientation);
            if (displayInfo == null) {
                displayInfo = new EmuKeyPropertyDisplayInfo();
            }

            // Maps the key to its own default info through the unsorted copy. indexOfSame then
            // finds that same object in the sorted list, which gives the packed rectangle at the
            // same index.
            final EmuKeyPropertyDisplayInfo buttonDisplay = unsortedDisplayInfos.get(buttonProperties.indexOf(gameMacrosKeyProperties));
            final RectF rectF = childOverlays.get(indexOfSame(displayInfos, buttonDisplay));
            displayInfo.setBaseSize(buttonDisplay.getBaseSize());
            displayInfo.setUseMinWidth(buttonDisplay.isUseMinWidth());
            displayInfo.setWidthScale(buttonDisplay.getWidthScale());
            displayInfo.setHeightScale(buttonDisplay.getHeightScale());
            displayInfo.initWindowSize(getWidth(), getHeight(), gameMacrosKeyProperties.getCurrentOrientation());
            displayInfo.setPosition(rectF.left, rectF.top);
            displayInfo.setVisible(true);
            displayInfo.setCircleDeadZoneBoundType(true);
            // Stores the info only under the current orientation, so the other orientation's entry
            // for this group stays as it was.
            displayInfosGroup.put(orientation, displayInfo);
            gameMacrosKeyProperties.setDisplayInfo(groupType, displayInfosGroup);
        }
    }


    /**
     * Compares by reference, so it finds the exact object even when another element is equal to
     * it; returns -1 when the object is absent.
     */
    private static int indexOfSame(List<?> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }


    // MaxRects 算法（按面积降序 + 评分优化）
    public List<PointF> layoutMaxRectsSorted(List<PointF> blocks, float width, float height) {
        // Greedy guillotine packing. Each block, in input order, goes into the free rectangle with
        // the lowest score: half the leftover area plus half the difference between leftover width
        // and height. The chosen rectangle is split into a right strip as tall as the block and a
        // full-width bottom strip. Blocks that fit nowhere are skipped, so the result can be
        // shorter than the input.
        List<PointF> remainingBlocks = new ArrayList<>(blocks);
        List<PointF> layout = new ArrayList<>();
        List<RectF> freeRects = new ArrayList<>();
        freeRects.add(new RectF(0, 0, width, height));

        for (PointF block : remainingBlocks) {
            RectF bestRect = null;
            float bestScore = Float.MAX_VALUE;

            // 寻找最优空闲矩形（基于面积和形状）
            for (RectF rect : freeRects) {
                // A block fits only if both its width (x) and height (y) are within the free
                // rectangle.
                if (block.x <= rect.width() && block.y <= rect.height()) {
                    float remainingWidth = rect.width() - block.x;
                    float remainingHeight = rect.height() - block.y;
                    float area = remainingWidth * remainingHeight;
                    float shapeDiff = Math.abs(remainingWidth - remainingHeight);
                    // Example: a 30×20 block in a 100×100 free rectangle leaves 70×80, scoring
                    // 0.5·5600 + 0.5·10 = 2805.
                    float score = area * 0.5f + shapeDiff * 0.5f; // 权重可调整
                    if (score < bestScore) {
                        bestScore = score;
                        bestRect = rect;
                    }
                }
            }

            if (bestRect != null) {
                // 放置图形，从 bestRect 的左上角开始
                layout.add(new PointF(bestRect.left, bestRect.top));

                // 移除旧矩形，添加两个新矩形，覆盖整个 bestRect
                freeRects.remove(bestRect);
                // 右上空闲区域
                freeRects.add(new RectF(bestRect.left + block.x, bestRect.top, bestRect.right, bestRect.top + block.y));
                // 下侧空闲区域，从 bestRect.top + block.y 开始，避免与右上区域重叠
                freeRects.add(new RectF(bestRect.left, bestRect.top + block.y, bestRect.right, bestRect.bottom));

                // 合并相邻矩形
                if (layout.size() % 5 == 0) {
                    freeRects = mergeFreeRects(freeRects);
                }
            }
        }

        return layout;
    }


    // 合并相邻的空闲矩形
    private List<RectF> mergeFreeRects(List<RectF> rects) {
        // Repeatedly joins pairs that share a full edge within 0.1 px, rescanning from the start
        // after each join until a full pass joins nothing.
        List<RectF> merged = new ArrayList<>(rects);
        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < merged.size(); i++) {
                RectF r1 = merged.get(i);
                for (int j = i + 1; j < merged.size(); j++) {
                    RectF r2 = merged.get(j);
                    // 横向合并：两矩形高度相同且相邻
                    if (Math.abs(r1.top - r2.top) < 0.1f && Math.abs(r1.bottom - r2.bottom) < 0.1f &&
                            (Math.abs(r1.right - r2.left) < 0.1f || Math.abs(r2.right - r1.left) < 0.1f)) {
                        RectF newRect = new RectF(
                                Math.min(r1.left, r2.left), r1.top,
                                Math.max(r1.right, r2.right), r1.bottom
                        );
                        // Removes index j before i; since j > i, index i still points at the right
                        // element.
                        merged.remove(j);
                        merged.remove(i);
                        merged.add(newRect);
                        changed = true;
                        break;
                    }
                    // 纵向合并：两矩形宽度相同且相邻
                    if (Math.abs(r1.left - r2.left) < 0.1f && Math.abs(r1.right - r2.right) < 0.1f &&
                            (Math.abs(r1.bottom - r2.top) < 0.1f || Math.abs(r2.bottom - r1.top) < 0.1f)) {
                        RectF newRect = new RectF(
                                r1.left, Math.min(r1.top, r2.top),
                                r1.right, Math.max(r1.bottom, r2.bottom)
                        );
                        merged.remove(j);
                        merged.remove(i);
                        merged.add(newRect);
                        changed = true;
                        break;
                    }
                }
                if (changed) break;
            }
        } while (changed);
        return merged;
    }


    /**
     * 获取中心的正方形矩形
     *
     * @param s 正方形边长
     * @return 中心的正方形矩形
     */
    public RectF getCenterRect(int s) {
        // Centers on half the screen rectangle's width and height, truncated to int. For example,
        // on 1080×2340 with s = 100 it returns (490, 1120, 590, 1220).
        RectF maxEmptyRect = getCurrentScreenRect();
        int x = (int) (maxEmptyRect.width() / 2F);
        int y = (int) (maxEmptyRect.height() / 2F);
        return new RectF(
                x - s / 2F,
                y - s / 2F,
                x + s / 2,
                y + s / 2
        );
    }

    /**
     * Returns the union of all rectangles. A null or empty list gives an empty RectF at the
     * origin.
     */
    public RectF getBoundingBox(List<RectF> rects) {
        if (rects == null || rects.isEmpty()) {
            return new RectF();
        }
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MIN_VALUE;
        for (RectF rect : rects) {
            left = Math.min(left, rect.left);
            top = Math.min(top, rect.top);
            right = Math.max(right, rect.right);
            bottom = Math.max(bottom, rect.bottom);
        }
        return new RectF(left, top, right, bottom);
    }


    /**
     * Deletes the keys from the configure object, then removes their buttons from all three lists
     * by comparing each button's key properties with contains.
     */
    public void deleteMacroKeys(List<EmuKeyProperties> buttons) {
        // 调用按键存储对象删除按键
        emuKeysConfigure.deleteMacroKeys(buttons);
        // 删除输入布局存放的按键
        inputOverlays.removeIf(it -> buttons.contains(it.getEmuKeyProperties()));
        displayInputOverlays.removeIf(it -> buttons.contains(it.getEmuKeyProperties()));
        selectedInputOverlayButtons.removeIf(it -> buttons.contains(it.getEmuKeyProperties()));
        onSelectionChanged();
        update();
    }


    /**
     * Pass (-1, -1) to clear the highlight; any other values are compared with exact grid-line
     * pixel positions in onDraw.
     */
    public void onTargetGridLineSelect(int targetX, int targetY) {
        {
            // 选中目标网格的绿色虚线
            alignLinePointer.set(targetX, targetY);
            update();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the grid first, then the controls, the rubber band and the dashed selection box,
        // so outlines stay on top. Lines cover only whole cells; for example, a width of 1085 with
        // 8 px cells draws vertical lines up to 1080.
        super.onDraw(canvas);

        final int width = this.getWidth();
        final int height = this.getHeight();
        if (showGrid) {
            final int gridWidth = width / CELL_SIZE;
            final int gridHeight = height / CELL_SIZE;
            // 可根据需求调整网格颜色、粗细
            for (int i = 0; i <= gridWidth; i += 1) {
                int y = i * CELL_SIZE;
                float x = y;
                // Highlights a line only on an exact pixel match. The move handler passes
                // multiples of CELL_SIZE, which lie on these lines.
                Paint paint = y == alignLinePointer.x ? gridSelectPaint : gridPaint;
                canvas.drawLine(x, 0, x, gridHeight * CELL_SIZE, paint);
            }
            for (int i = 0; i <= gridHeight; ++i) {
                int y = i * CELL_SIZE;
                float h = y;
                Paint paint = y == alignLinePointer.y ? gridSelectPaint : gridPaint;
                canvas.drawLine(0, h, gridWidth * CELL_SIZE, h, paint);
            }
        }
        for (InputOverlayButtonBase button : displayInputOverlays) {
            button.drawEdit(canvas);
        }
        if (isSelecting && !selectionRect.isEmpty()) {
            canvas.drawRect(selectionRect, selectionFillPaint);
            canvas.drawRect(selectionRect, selectionPaint);
        }

        if (!selectedButtonBoundBox.isEmpty()) {
            canvas.drawRect(selectedButtonBoundBox, dashLinePaint);
        }
    }


    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * Toggles the grid rather than only showing it. Hiding the grid also turns off grid
     * highlighting and release snapping, because both check isShowGrid.
     */
    public void showGrid() {
        showGrid = !showGrid;
        update();
    }

    private float downX;
    private float downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Consumes every event and redraws after each one. Down, move and up use the primary
        // pointer's coordinates.
        int action = event.getAction() & MotionEvent.ACTION_MASK; // 兼容多点触控
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN -> {
                downX = x;
                downY = y;
                isDragging = false;
                dispatchTouchDown(x, y);
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                isInMultiSelectMode = true;
                int pointerIndex = event.getActionIndex();
                // Uses the coordinates of the finger that just went down, truncated to int.
                dispatchTouchPointerDown(pointerIndex, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
            }
            case MotionEvent.ACTION_MOVE -> dispatchTouchMove(x, y);
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dispatchTouchUp(x, y);
                // Cleared after dispatchTouchUp because that handler reads isDragging to decide
                // whether to snap.
                isDragging = false;
                isInMultiSelectMode = false;
            }
        }
        update();
        return true;
    }


    /**
     * Returns the first displayed control whose touch area contains the point, or null when the
     * touch hits empty space.
     */
    private InputOverlayButtonBase getSelectedInputOverlayButton(float x, float y) {
        for (InputOverlayButtonBase inputOverlay : displayInputOverlays) {
            if (inputOverlay.pointerTouchContains(x, y)) {
                return inputOverlay;
            }
        }
        return null;
    }

    private float selectStartX, selectStartY, selectEndX, selectEndY;

    /**
     * Min/max ordering keeps the rectangle valid when the finger drags up or left of the start
     * point.
     */
    private void updateSelectionRect(float selectEndX, float selectEndYt) {
        selectionRect.set(
                Math.min(selectStartX, selectEndX),
                Math.min(selectStartY, selectEndYt),
                Math.max(selectStartX, selectEndX),
                Math.max(selectStartY, selectEndYt)
        );
    }

    /**
     * Does not notify the listener; callers follow it with onSelectionChanged when needed.
     */
    private void unSelectAll() {
        // 取消所有选中的对象
        for (InputOverlayButtonBase button : selectedInputOverlayButtons) {
            button.onUnSelected();
        }
        selectedInputOverlayButtons.clear();
    }


    /**
     * Tests intersection against a copy of each control's draw bounds, so a control counts once it
     * partly overlaps the band.
     */
    private List<InputOverlayButtonBase> getButtonsInSelection() {
        List<InputOverlayButtonBase> result = new ArrayList<>();
        for (InputOverlayButtonBase button : displayInputOverlays) {
            RectF buttonRect = new RectF(button.getDrawRectBounds());
            // 判断按钮是否与选择矩形相交
            if (RectF.intersects(selectionRect, buttonRect)) {
                result.add(button);
            }
        }
        return result;
    }

    /**
     * Recomputes the box before calling the listener, which receives the live selected list rather
     * than a copy.
     */
    private void onSelectionChanged() {
        computeSelectButtonBoundBox();
        // 回调外部
        if (onSelectionChangedListener == null) return;
        onSelectionChangedListener.onSelectionChange(selectedInputOverlayButtons);
    }

    public void computeSelectButtonBoundBox() {
        if (selectedInputOverlayButtons.isEmpty()) {
            selectedButtonBoundBox.setEmpty();
            return;
        }
        // Uses getBounds here, while hit tests use pointerTouchContains and rubber-band tests use
        // getDrawRectBounds.
        RectF rectF = getBoundingBox(selectedInputOverlayButtons.stream().map(InputOverlayButtonBase::getBounds).collect(Collectors.toList()));
        selectedButtonBoundBox.set(rectF);
    }

    /**
     * Handles three cases. A press on an unselected control replaces the selection with it, while
     * a press on an already-selected control keeps a multi-selection so the group can be dragged.
     * A press inside the selection box keeps the selection for dragging. Anywhere else clears the
     * selection and starts a rubber band.
     */
    private void dispatchTouchDown(float x, float y) {
        InputOverlayButtonBase inputOverlay = getSelectedInputOverlayButton(x, y);
        // 按身在块上
        if (inputOverlay != null) {
            if (!selectedInputOverlayButtons.contains(inputOverlay)) {
                unSelectAll();
                selectedInputOverlayButtons.add(inputOverlay);
                onSelectionChanged();
            }
            inputOverlay.onSelected();
            return;
        }

        // 按在选择框内
        if (!selectedButtonBoundBox.isEmpty() && selectedButtonBoundBox.contains(x, y)) {
            return;
        }

        // 如果按到了空白处，开始准备框选
        unSelectAll();
        onSelectionChanged();
        isSelecting = true;
        selectStartX = x;
        selectStartY = y;
        selectEndX = x;
        selectEndY = y;
        selectionRect.set(x, y, x, y);
    }

    /**
     * A second finger cancels any rubber band and toggles the control under it in or out of the
     * selection.
     */
    private void dispatchTouchPointerDown(int pointerIndex, float x, float y) {
        if(isSelecting){
            selectStartX = selectStartY = selectEndX = selectEndY = 0;
            selectionRect.set(0.f, 0.f, 0.f, 0.f);
            isSelecting = false;
        }
        InputOverlayButtonBase inputOverlay = getSelectedInputOverlayButton(x, y);
        if (inputOverlay == null) {
            return;
        }
        if (!selectedInputOverlayButtons.contains(inputOverlay)) {
            selectedInputOverlayButtons.add(inputOverlay);
            inputOverlay.onSelected();
        } else {
            inputOverlay.onUnSelected();
            selectedInputOverlayButtons.remove(inputOverlay);
        }
        onSelectionChanged();
    }


    /**
     * Signals the end of the gesture with a zero rectangle and clears the previous drag point. A
     * rubber band simply ends and keeps the controls it selected. After a grid drag, the box's
     * top-left is snapped down to the grid. Then every selected control writes its drawn position
     * back to its data.
     */
    private void dispatchTouchUp(float x, float y) {
        callOnDrag(0f, 0f, 0f, 0f);
        mPreviousTouchX = mPreviousTouchY = 0.f;
        if (isSelecting) {
            // 松开时取消选框
            selectStartX = selectStartY = selectEndX = selectEndY = 0;
            selectionRect.set(0.f, 0.f, 0.f, 0.f);
            isSelecting = false;
            return;
        }

        // 操作块离开
        if (isShowGrid() && !selectedButtonBoundBox.isEmpty() && isDragging) {
            // 当前框左上角坐标
            int selectedBoundLeft = (int) selectedButtonBoundBox.left;
            int selectedBoundTop = (int) selectedButtonBoundBox.top;
            // 对齐到网格位置
            int targetX = (selectedBoundLeft / CELL_SIZE) * CELL_SIZE;
            int targetY = (selectedBoundTop / CELL_SIZE) * CELL_SIZE;
            // 计算偏移量
            float dx = targetX - selectedBoundLeft;
            float dy = targetY - selectedBoundTop;
            // 更新偏移
            for (InputOverlayButtonBase inputOverlayButtonBase : selectedInputOverlayButtons) {
                inputOverlayButtonBase.offset(dx, dy);
            }
            selectedButtonBoundBox.offset(dx, dy);
        }
        for (InputOverlayButtonBase inputOverlayButtonBase : selectedInputOverlayButtons) {
            // 把绘制层的更新同步到数据层
            inputOverlayButtonBase.updatePosition();
        }
        // Clears the grid-line highlight at the end of every touch-up that is not a rubber band.
        onTargetGridLineSelect(-1, -1);
    }

    /**
     * While a rubber band is active, membership is recomputed on each move: newly intersecting
     * controls are selected and controls no longer inside are deselected. Otherwise, once past the
     * tolerance, the whole selection moves by the finger delta, clamped to the screen.
     */
    private void dispatchTouchMove(float x, float y) {
        if (isInMultiSelectMode) {
            return;
        }
        if (isSelecting) {
            // 更新选框
            selectEndX = x;
            selectEndY = y;
            updateSelectionRect(x, y);
            boolean changed = false;
            // 当前框中的控制块
            List<InputOverlayButtonBase> buttonsInSelection = getButtonsInSelection();
            for (InputOverlayButtonBase button : buttonsInSelection) {
                if (!selectedInputOverlayButtons.contains(button)) {
                    button.onSelected();
                    selectedInputOverlayButtons.add(button);
                    changed = true;
                }
            }
            // Any selected control outside the current band is dropped, so shrinking the band
            // deselects controls again.
            List<InputOverlayButtonBase> removeButtons = new ArrayList<>(selectedInputOverlayButtons);
            removeButtons.removeAll(buttonsInSelection);
            for (InputOverlayButtonBase button : removeButtons) {
                button.onUnSelected();
                selectedInputOverlayButtons.remove(button);
                changed = true;
            }
            if (changed) {
                onSelectionChanged();
            }
            callOnDrag(selectionRect.left, selectionRect.top, selectionRect.right, selectionRect.bottom);
            return;
        }

        if (!isDragging) {
            boolean canDrag = Math.abs(x - downX) > MOVE_TOLERANCE || Math.abs(y - downY) > MOVE_TOLERANCE;
            if (!canDrag) return;
            isDragging = true;
        }

        if (selectedButtonBoundBox.isEmpty()) return;
        // The first drag move after a touch-up starts from the current point, so its delta is zero
        // and the selection does not jump.
        if (mPreviousTouchX == 0 && mPreviousTouchY == 0) {
            mPreviousTouchX = x;
            mPreviousTouchY = y;
        }
        float xm = x, ym = y;
        float dx = xm - mPreviousTouchX;
        float dy = ym - mPreviousTouchY;
        mPreviousTouchX = xm;
        mPreviousTouchY = ym;

        final RectF screenRect = getCurrentScreenRect();
        // 限制移动范围，只允许移动至屏幕边缘
        if (selectedButtonBoundBox.left + dx < screenRect.left) {
            dx = screenRect.left - selectedButtonBoundBox.left;
        }
        if (selectedButtonBoundBox.right + dx > screenRect.right) {
            dx = screenRect.right - selectedButtonBoundBox.right;
        }
        if (selectedButtonBoundBox.top + dy < screenRect.top) {
            dy = screenRect.top - selectedButtonBoundBox.top;
        }
        if (selectedButtonBoundBox.bottom + dy > screenRect.bottom) {
            dy = screenRect.bottom - selectedButtonBoundBox.bottom;
        }

        if (dx != 0 || dy != 0) {
            selectedButtonBoundBox.offset(dx, dy);
            // 更新选中的布局位置
            for (InputOverlayButtonBase inputOverlayButton : selectedInputOverlayButtons) {
                inputOverlayButton.offset(dx, dy);
            }
            callOnDrag(selectedButtonBoundBox.left, selectedButtonBoundBox.top, selectedButtonBoundBox.right, selectedButtonBoundBox.bottom);
            // Highlights the grid lines the box would snap to on release, using the same
            // floor-to-cell calculation as dispatchTouchUp.
            if (isShowGrid()) {
                int moveGridX = (int) (selectedButtonBoundBox.left);
                int moveGridY = (int) (selectedButtonBoundBox.top);
                int realGridX = moveGridX / CELL_SIZE;
                int realGridY = moveGridY / CELL_SIZE;
                int gridX = realGridX * CELL_SIZE;
                int gridY = realGridY * CELL_SIZE;
                onTargetGridLineSelect(gridX, gridY);
            }
        }
    }

    // 根据按键属性创建按键对象
    public InputOverlayButtonBase createButton(EmuKeyProperties gameMacrosKeyProperties) {
        // Types 0 and 1 create a drawable button, 2 a joystick and 3 a d-pad; any other type
        // returns null. addOverlayControls checks for null, and addMacrosKey always uses type 0.
        int buttonType = gameMacrosKeyProperties.getButtonType();
        switch (buttonType) {
            case 0:
            case 1:
                return new InputOverlayDrawableButton(gameMacrosKeyProperties, this);
            case 2:
                return new InputOverlayDrawableJoystick(gameMacrosKeyProperties, this);
            case 3:
                return new InputOverlayDrawableDpad(gameMacrosKeyProperties, this);
            default:
                break;
        }
        return null;
    }

    // 添加所有的虚拟按键控件
    private void addOverlayControls(int currentOrientation) {
        // Rebuilds every button from freshly loaded properties, setting each property's
        // orientation before its button is created. Then it places shown keys that lack display
        // info, filters the displayed list, and runs the load-complete callback.
        inputOverlays.clear();
        List<EmuKeyProperties> emuKeyProperties = emuKeysConfigure.loadEmuKeyProperties();
        for (int i = 0; i < emuKeyProperties.size(); i++) {
            EmuKeyProperties buttonProperty = emuKeyProperties.get(i);
            buttonProperty.setCurrentOrientation(currentOrientation);
            InputOverlayButtonBase button = createButton(buttonProperty);
            if (button != null) {
                inputOverlays.add(button);
            } else {
                PLogger.error(TAG, "createButton failed , {}", buttonProperty.getName());
            }
        }
        int groupType = emuKeysConfigure.getKeyPlanItem().getGroupType();
        buildNoDisplayInfoKeys(groupType);
        filterDisplayInputOverlays(groupType);
        if (loadCompleteRunnable != null) {
            loadCompleteRunnable.run();
        }
    }

    private boolean shouldDisplayKey(EmuKeyProperties it, int groupType) {
        // Keys with a negative source are hidden unless IR is enabled for their name. Group 0
        // shows in every group; otherwise the group bits must overlap. For example, group 3 with
        // current group 2 gives 3 & 2 = 2, so the key is shown, but with current group 4 it is
        // hidden.
        if (it.getSource() < 0 && !emuKeysConfigure.isIREnabled(it.getName())) return false;
        int itGroupType = it.getGroupType();
        return itGroupType == 0 || (itGroupType & groupType) != 0;
    }

    private void buildNoDisplayInfoKeys(int groupType) {
        // Only keys shown for this group that lack display info are auto-placed. The next group's
        // key is passed along, or 0 when there is none.
        List<EmuKeyProperties> noDisplayInfoKeys = inputOverlays.stream()
                .map(InputOverlayButtonBase::getEmuKeyProperties)
                .filter(it -> shouldDisplayKey(it, groupType))
                .filter(it -> it.getDisplayInfo(groupType) == null)
                .collect(Collectors.toList());
        if (!noDisplayInfoKeys.isEmpty()) {
            Map.Entry<Integer, String> nextGroupInfo = getNextGroupInfo(groupType);
            int l = 0;
            if (nextGroupInfo != null) {
                l = nextGroupInfo.getKey();
            }
            buildDisplayInfos(noDisplayInfoKeys, groupType, l);
        }
    }

    private List<InputOverlayButtonBase> getDisplayableButtons(int groupType) {
        List<InputOverlayButtonBase> displayButtons = inputOverlays.stream()
                .filter(it -> shouldDisplayKey(it.getEmuKeyProperties(), groupType))
                .collect(Collectors.toList());
        return displayButtons;
    }


    // 根据过滤出来的按键向量显示按键
    public void filterDisplayInputOverlays(int groupType) {
        // Clears the selection and skips keys that have no display info for the group. Render
        // bitmaps are loaded only when missing. The listener is notified even if the selection was
        // already empty.
        displayInputOverlays.clear();
        unSelectAll();
        getDisplayableButtons(groupType).forEach(it -> {
            final EmuKeyProperties property = it.getEmuKeyProperties();
            EmuKeyPropertyDisplayInfo buttonDisplayInfo = property.getDisplayInfo(groupType);
            if (buttonDisplayInfo == null) {
                return;
            }
            buttonDisplayInfo.initWindowSize(getWidth(), getHeight(), property.getCurrentOrientation());
            if (buttonDisplayInfo.getRenderBitmaps() == null) {
                buttonDisplayInfo.setRenderBitmaps(emuKeysConfigure.loadButtonDrawables(property, buttonDisplayInfo));
            }
            it.onDisplayInfoUpdate(buttonDisplayInfo);
            displayInputOverlays.add(it);
        });
        onSelectionChanged();
        update();
    }

    // 在主线程中刷新按键UI组件
    public void refreshControls() {
        // Posts to the main looper, so a rebuild requested from any thread runs on the UI thread.
        mHandler.post(refreshControlsRunnable);
    }


    public void saveKeys() {
        emuKeysConfigure.saveAllEmuKeyProperties();
    }


    public void resetAllControl() {
        // Re-filters the existing button objects after the reset instead of recreating them.
        emuKeysConfigure.resetAllEmuKeyProperties();
        filterDisplayInputOverlays(emuKeysConfigure.getKeyPlanItem().getGroupType());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChange = true;
    }

    /**
     * 获取竖屏显示矩形
     */
    protected RectF getPortraitRect() {
        // Portrait uses the smaller view dimension as width and landscape uses the larger, each
        // cached until the next layout pass.
        if (mPortraitKeyPoint == null || layoutChange) {
            int width = Math.min(getWidth(), getHeight());
            int height = Math.max(getWidth(), getHeight());
            mPortraitKeyPoint = new RectF(
                    0,
                    0,
                    width,
                    height
            );
        }
        layoutChange = false;
        return mPortraitKeyPoint;
    }

    /**
     * 获取横屏显示矩形
     */
    protected RectF getLandscapeRect() {
        if (mLandscapeKeyPoint == null || layoutChange) {
            int width = Math.max(getWidth(), getHeight());
            int height = Math.min(getWidth(), getHeight());
            mLandscapeKeyPoint = new RectF(
                    0,
                    0,
                    width,
                    height
            );
        }
        layoutChange = false;
        return mLandscapeKeyPoint;
    }

    @Override
    public RectF getCurrentScreenRect() {
        Configuration configuration = getContext().getResources().getConfiguration();
        // Any orientation other than landscape, including undefined, uses the portrait rectangle.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getLandscapeRect();
        } else {
            return getPortraitRect();
        }
    }

    @Override
    public boolean enableMoveTouch() {
        return true;
    }
}
