/*
 * Draws on-screen gamepad controls and turns touches on them into game input, and also mirrors
 * pressed states that come from outside. Controls are built from the key configuration in a
 * debounced rebuild on the main looper, which fills the per-type lists. The controls are then
 * filtered into the display list for the current group, and each one is indexed into a 64-pixel
 * grid. Touch events are routed through processTouchEvent to the down, move, up and cancel
 * handlers, which look buttons up in that grid. They record which buttons each pointer id holds in
 * capturedButtons, and touches that miss every button can be sent on as pointer (mouse) input.
 * Callers must supply a keys configuration through updateKeysConfigure before touches or rebuilds
 * reach code that reads it, and each state change ends with update() asking the host to redraw.
 */
package com.galdanix.virtualpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.galdanix.core.views.IOverlayScreenHost;
import com.galdanix.core.views.IScreenOverlay;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.utils.InputOverlayVibrateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class InputOverlay implements IGamePadListener, IInputOverlay, IScreenOverlay {

    private static final String TAG = "InputOverlay";
    /**
     * Bitmask of active input ports shared by every instance, with bit n standing for port n; the
     * starting value 1 means only port 0 is active.
     */
    private static long activeInputPort = 1;

    public static boolean hasValidPort() {
        return activeInputPort != 0;
    }

    public static void activatePort(int port) {
        // Only ports 0 to 7 are tracked, and any other value is ignored, so activatePort(9) leaves
        // the mask unchanged.
        if (port >= 0 && port < 8) {
            activeInputPort |= (1L << port);
        }
    }

    public static void deactivatePort(int port) {
        if (port >= 0 && port < 8) {
            activeInputPort &= ~(1L << port);
        }
    }

    public static boolean isPortActive(int port) {
        // Ports outside 0 to 7 always report inactive, so the set*Status methods below drop
        // updates for them.
        if (port < 0 || port >= 8) {
            return false;
        }
        return (activeInputPort & (1L << port)) != 0;
    }

    private final Context mContext;

    private IGamePadEventListener gamePadEventListener;
    private boolean enable = true;
    private boolean isVisible = true;
    private boolean enablePointerInput = false;
    private boolean layoutChange = false;
    private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private int mWidth = 0;
    private int mHeight = 0;
    private BaseEmuKeysConfigure emuKeysConfigure;

    private static final int GRID_SIZE = 64;
    private static final int GRID_SHIFT = 6; // log2(64) = 6
    /**
     * Spatial index of displayed buttons by cell, where gridArray[cx][cy] lists every button whose
     * bounds touch that 64x64 cell. It is rebuilt only by buildGridIndex.
     */
    private ArrayList<InputOverlayButtonBase>[][] gridArray;

    /**
     * Maps each pointer id to the buttons it currently holds, and a pointer id absent from the map
     * holds nothing.
     */
    private final SparseArray<List<InputOverlayButtonBase>> capturedButtons = new SparseArray<>();
    /**
     * Pointer ids that captured an exclusive control; such pointers never slide onto other buttons
     * while they stay down.
     */
    private final List<Integer> exclusivePointerIds = new ArrayList<>();
    /**
     * The one pointer id forwarded as pointer input rather than to buttons, or -1 when there is
     * none; only one pointer at a time can hold it.
     */
    private int mouseCapturedId = -1;
    /**
     * Shared empty result for lookups that hit no cell; callers only read it.
     */
    private final List<InputOverlayButtonBase> emptyButtons = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 31 is the debounced rebuild request posted by refreshControls. Any duplicate
            // still queued is removed before rebuilding, so a single rebuild serves all requests
            // that piled up.
            if (msg.what == 31) {
                handler.removeMessages(31);
                addOverlayControls(mContext.getResources().getConfiguration().orientation);
            }
        }
    };

    private void initGridIndex(int width, int height) {
        if (width <= 0 || height <= 0) {
            gridArray = new ArrayList[0][0];
            return;
        }
        // The two extra cells per axis cover bounds that reach the right or bottom edge; for
        // example a width of 1920 gives 1920/64+2 = 32 columns.
        int gridWidth = width / GRID_SIZE + 2;
        int gridHeight = height / GRID_SIZE + 2;

        gridArray = new ArrayList[gridWidth][gridHeight];
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < gridHeight; j++) {
                gridArray[i][j] = new ArrayList<>();
            }
        }
    }

    private void buildGridIndex() {
        // The grid is sized from the orientation-corrected screen rect, not from the raw surface
        // size.
        RectF rect = getCurrentScreenRect();
        initGridIndex((int) rect.width(), (int) rect.height());
        for (InputOverlayButtonBase button : displayInputOverlays) {
            RectF bounds = button.getDrawRectBounds();
            // A button is added to every cell its bounds span. For example, left 100 and right 200
            // map to columns 1 through 3, and cells beyond the grid are skipped.
            int startX = (int) (bounds.left / GRID_SIZE);
            int startY = (int) (bounds.top / GRID_SIZE);
            int endX = (int) (bounds.right / GRID_SIZE);
            int endY = (int) (bounds.bottom / GRID_SIZE);
            for (int x = startX; x <= endX; x++) {
                for (int y = startY; y <= endY; y++) {
                    if (x >= 0 && y >= 0 && x < gridArray.length && y < gridArray[0].length) {
                        gridArray[x][y].add(button);
                    }
                }
            }
        }
    }

    public void enable(boolean flag) {
        this.enable = flag;
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    public boolean isVisible() {
        return isVisible;
    }

    private IOverlayScreenHost overlayScreenHost;

    public void setOverlayScreenHost(IOverlayScreenHost screenHost) {
        overlayScreenHost = screenHost;
    }

    public void setGamePadEventListener(IGamePadEventListener listener) {
        gamePadEventListener = listener;
    }

    private Context getContext() {
        return mContext;
    }

    public InputOverlay(Context context) {
        this.mContext = context;
    }

    public void updateKeysConfigure(BaseEmuKeysConfigure emuKeysConfigure) {
        this.emuKeysConfigure = emuKeysConfigure;
        refreshControls();
    }

    // region vibrate
    private final InputOverlayVibrateHelper vibrateHelper = new InputOverlayVibrateHelper();

    public void setVibrateEnable(boolean status) {
        vibrateHelper.setVibrateEnable(status);
    }

    public void initVibrateConfig(Context context, boolean status, VibrateLengthConfig keyOnLengthConfig, VibrateIntensityConfig keyOnIntensityConfig, boolean keyOnVibrateEnable, VibrateLengthConfig keyOffLengthConfig, VibrateIntensityConfig keyOffIntensityConfig, boolean keyOffVibrateEnable) {
        vibrateHelper.initVibrateConfig(context, status, keyOnLengthConfig, keyOnIntensityConfig, keyOnVibrateEnable, keyOffLengthConfig, keyOffIntensityConfig, keyOffVibrateEnable);
    }

    private void vibrateDown() {
        vibrateHelper.vibrateDown();
    }

    private void vibrateUp() {
        vibrateHelper.vibrateUp();
    }
    // endregion

    private void update() {
        if (overlayScreenHost == null) {
            return;
        }
        overlayScreenHost.update(true);
    }

    @Override
    public boolean needUpdate() {
        return false;
    }

    @Override
    public boolean updateHigSpeed() {
        return false;
    }

    /**
     * Only the first joystick whose id matches is updated, and a redraw is requested even when no
     * joystick matched.
     */
    public void setJoystickStatus(int joystickId, float x, float y, int port) {
        if (!isPortActive(port)) {
            return;
        }
        for (InputOverlayDrawableJoystick button : overlayJoysticks) {
            EmuKeyProperties prop = button.getEmuKeyProperties();
            if (prop.getId() == joystickId) {
                button.setPadState(x, y);
                break;
            }
        }
        update();
    }

    public void setDpadStatus(boolean isDown, int dpadId, int direction, int port) {
        if (!isPortActive(port)) {
            return;
        }
        for (InputOverlayDrawableDpad button : overlayDpads) {
            EmuKeyProperties prop = button.getEmuKeyProperties();
            if (prop.getId() == dpadId) {
                // A dpad has four direction slots, and the slot whose id equals the given
                // direction gets the pressed state; a redraw is requested only when a slot
                // matched.
                for (int i = 0; i < 4; i++) {
                    if (button.getId(i) == direction) {
                        button.setPadState(i, isDown);
                        update();
                        return;
                    }
                }
            }
        }
    }

    public void setDpadStatus(int dpadId, float x, float y, int port) {
        if (!isPortActive(port)) {
            return;
        }
        for (InputOverlayDrawableDpad button : overlayDpads) {
            EmuKeyProperties prop = button.getEmuKeyProperties();
            if (prop.getId() == dpadId) {
                button.setPadState(x, y);
                update();
                return;
            }
        }
    }

    public void setMacroKeyStatus(boolean isDown, int id, int port) {
        if (!isPortActive(port)) {
            return;
        }
        for (InputOverlayDrawableButton button : overlayButtons) {
            // Only buttons backed by macro key properties are considered, so a plain key that
            // shares the id is not affected.
            if (button.getEmuKeyProperties() instanceof GameMacrosKeyProperties) {
                EmuKeyProperties prop = button.getEmuKeyProperties();
                if (prop.getId() == id) {
                    button.setPressedState(isDown);
                    update();
                    return;
                }
            }
        }

    }

    public void setKeyStatus(boolean isDown, int keyId, int port) {
        if (!isPortActive(port)) {
            return;
        }
        for (InputOverlayDrawableButton button : overlayButtons) {
            EmuKeyProperties prop = button.getEmuKeyProperties();
            if (prop.getId() == keyId) {
                button.setPressedState(isDown);
                update();
                return;
            }
        }
    }

    @Override
    public boolean enableMoveTouch() {
        // Sliding onto buttons is allowed only while pointer input is off in both the keys
        // configuration and the local flag; it dereferences emuKeysConfigure, so it needs a
        // configuration to be set.
        return !emuKeysConfigure.isEnablePointerInput() && !enablePointerInput;
    }

    public void enablePointerInput(boolean enable) {
        enablePointerInput = enable;
        PLogger.info("InputOverlay","enablePointerInput : {}", enable);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (processTouchEvent(event)) {
            update();
        }
    }

    @SuppressLint("InlinedApi")
    private boolean processTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // compare equal to their constants for any finger.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int actionIndex = event.getActionIndex();
                int pointerId = event.getPointerId(actionIndex);
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                return onTouchDown(event, pointerId, x, y);
            }
            case MotionEvent.ACTION_UP: {
                int actionIndex = event.getActionIndex();
                int pointerId = event.getPointerId(actionIndex);
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                boolean handled = onTouchUp(event, pointerId, x, y);
                // The last finger is lifting, so every remaining capture and pressed state is
                // cleared as well, in case an earlier pointer-up was lost.
                forceReleaseAllButtons();
                return handled;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int actionIndex = event.getActionIndex();
                int pointerId = event.getPointerId(actionIndex);
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                return onTouchUp(event, pointerId, x, y);
            }
            case MotionEvent.ACTION_MOVE: {
                boolean handled = false;
                // A move event carries every active pointer, so each one is dispatched, and the
                // event counts as handled if any pointer changed something.
                for (int i = 0, count = event.getPointerCount(); i < count; i++) {
                    int pointerId = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    if (onTouchMove(event, pointerId, x, y)) {
                        handled = true;
                    }
                }
                return handled;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_HOVER_EXIT: {
                return onTouchCancel(event);
            }
            default:
                PLogger.info(TAG, "onTouchEvent action: {}", action);
                return false;
        }
    }

    private List<InputOverlayButtonBase> getInsideButtons(float x, float y) {
        if (!isVisible()) {
            return emptyButtons;
        }

        if (gridArray == null || gridArray.length == 0) {
            return emptyButtons;
        }
        // Shifting by GRID_SHIFT divides by 64, so x=130 lands in column 2; negative coordinates
        // stay negative after the arithmetic shift and are rejected below.
        int gridX = (int) x >> GRID_SHIFT;
        int gridY = (int) y >> GRID_SHIFT;
        if (gridX < 0 || gridY < 0) {
            return emptyButtons;
        }
        if (gridX >= gridArray.length) {
            return emptyButtons;
        }
        final ArrayList<InputOverlayButtonBase>[] buttonGrid = gridArray[gridX];
        if (buttonGrid == null) {
            return emptyButtons;
        }
        if (gridY >= buttonGrid.length) {
            return emptyButtons;
        }
        // The returned list is the grid cell itself and not a copy, so callers must not modify it.
        return buttonGrid[gridY];
    }

    private boolean isButtonsOverlapping(InputOverlayButtonBase btn1, InputOverlayButtonBase btn2) {
        RectF r1 = btn1.getDrawRectBounds();
        RectF r2 = btn2.getDrawRectBounds();
        return RectF.intersects(r1, r2);
    }

    public boolean onTouchDown(MotionEvent event, int pointerId, float x, float y) {
        // If the same pointer id is still holding buttons, for example after a lost up event,
        // those are released first so they cannot stay pressed.
        List<InputOverlayButtonBase> oldButtons = capturedButtons.get(pointerId);
        if (oldButtons != null) {
            for (InputOverlayButtonBase btn : oldButtons) {
                btn.dispatchTouchUp(pointerId, x, y);
            }
            capturedButtons.remove(pointerId);
        }
        List<InputOverlayButtonBase> insideButtons = getInsideButtons(x, y);
        if (insideButtons.isEmpty()) {
            // When a touch hits no button and pointer input is on, the first free pointer becomes
            // the pointer-input finger and is sent on with action 0 (down).
            if (!enableMoveTouch() && mouseCapturedId == -1) {
                mouseCapturedId = pointerId;
                gamePadEventListener.onTouchEvent(event, 0, pointerId, x, y);
                return true;
            }
            return false;
        }
        List<InputOverlayButtonBase> newCapturedButtons = new ArrayList<>(insideButtons.size());
        boolean isExclusiveControlFound = false;
        for (InputOverlayButtonBase btn : insideButtons) {
            // Only the first exclusive control that accepts the touch takes it, and later
            // exclusive controls in the same cell are skipped. Non-exclusive buttons can still be
            // pressed together with it, and cell order (joysticks, then dpads, then buttons)
            // decides which exclusive control wins.
            if (isExclusiveControlFound && btn.isExclusiveControl()) {
                continue;
            }
            if (btn.dispatchTouchDown(pointerId, x, y)) {
                newCapturedButtons.add(btn);
                if (btn.isExclusiveControl()) {
                    isExclusiveControlFound = true;
                    exclusivePointerIds.add(pointerId);
                }
            }
        }
        if (!newCapturedButtons.isEmpty()) {
            capturedButtons.put(pointerId, newCapturedButtons);
            return true;
        }
        // The touch landed in a button's cell but no button accepted it, so with pointer input on
        // it falls back to the pointer-input path.
        if (!enableMoveTouch() && mouseCapturedId == -1) {
            mouseCapturedId = pointerId;
            gamePadEventListener.onTouchEvent(event, 0, pointerId, x, y);
            return true;
        }
        return false;
    }

    public boolean onTouchUp(MotionEvent event, int pointerId, float x, float y) {
        List<InputOverlayButtonBase> buttons = capturedButtons.get(pointerId);
        if (buttons != null) {
            for (InputOverlayButtonBase btn : buttons) {
                btn.dispatchTouchUp(pointerId, x, y);
            }
            capturedButtons.remove(pointerId);
            // The cast to Integer picks remove(Object); a bare int would call remove(int index)
            // and remove the wrong entry.
            exclusivePointerIds.remove((Integer) pointerId);
            return true;
        }
        if (mouseCapturedId == pointerId) {
            mouseCapturedId = -1;
            // Action 1 tells the listener that the pointer-input finger was lifted.
            gamePadEventListener.onTouchEvent(event, 1, pointerId, x, y);
            return true;
        }
        return false;
    }

    /**
     * Releases the pointer-input finger (sending action 1 at 0,0) and every captured button;
     * unlike forceReleaseAllButtons it leaves other pressed states and the redraw to the caller.
     */
    public boolean onTouchCancel(MotionEvent event) {
        boolean handled = false;
        if (mouseCapturedId != -1) {
            gamePadEventListener.onTouchEvent(event, 1, mouseCapturedId, 0f, 0f);
            mouseCapturedId = -1;
            handled = true;
        }
        int size = capturedButtons.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                List<InputOverlayButtonBase> btns = capturedButtons.valueAt(i);
                if (btns != null) {
                    int pointerId = capturedButtons.keyAt(i);
                    for (InputOverlayButtonBase btn : btns) {
                        btn.dispatchTouchUp(pointerId, 0f, 0f);
                    }
                }
            }
            capturedButtons.clear();
            exclusivePointerIds.clear();
            handled = true;
        }
        return handled;
    }

    /**
     * Releases all captures, clears the pointer-input finger without notifying the listener, and
     * resets the pressed state of every displayed button, including ones pressed through
     * set*Status. It is used before layout or filter changes so that no control stays stuck down.
     */
    public void forceReleaseAllButtons() {
        if (mouseCapturedId != -1) {
            mouseCapturedId = -1;
        }
        int size = capturedButtons.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                List<InputOverlayButtonBase> btns = capturedButtons.valueAt(i);
                if (btns != null) {
                    int pointerId = capturedButtons.keyAt(i);
                    for (InputOverlayButtonBase btn : btns) {
                        btn.dispatchTouchUp(pointerId, 0f, 0f);
                    }
                }
            }
            capturedButtons.clear();
        }
        exclusivePointerIds.clear();
        for (InputOverlayButtonBase btn : displayInputOverlays) {
            btn.setPressedState(false);
        }
        update();
    }

    public boolean onTouchMove(MotionEvent event, int pointerId, float x, float y) {
        List<InputOverlayButtonBase> oldButtons = capturedButtons.get(pointerId);
        boolean needsCleanup = false;
        // The pointer holds no button: either it is the pointer-input finger (sent on with action
        // 2, move) or, when sliding is allowed, it can pick up non-exclusive buttons it moves
        // onto.
        if (oldButtons == null) {
            if (mouseCapturedId == pointerId) {
                gamePadEventListener.onTouchEvent(event, 2, pointerId, x, y);
                return true;
            }
            if (!enableMoveTouch()) {
                return false;
            }
            List<InputOverlayButtonBase> insideNewButtons = getInsideButtons(x, y);
            if (insideNewButtons.isEmpty()) {
                return false;
            }
            List<InputOverlayButtonBase> newCapturedButtons = new ArrayList<>(insideNewButtons.size());
            for (InputOverlayButtonBase btn : insideNewButtons) {
                if (btn.isExclusiveControl()) continue;
                if (btn.dispatchTouchDown(pointerId, x, y)) {
                    newCapturedButtons.add(btn);
                }
            }
            if (!newCapturedButtons.isEmpty()) {
                capturedButtons.put(pointerId, newCapturedButtons);
                return true;
            }
            return false;
        }
        // The list is walked backwards so that removing index i does not shift entries that have
        // not been visited yet; a button that rejects the move gets a touch-up and is dropped.
        for (int i = oldButtons.size() - 1; i >= 0; i--) {
            InputOverlayButtonBase btn = oldButtons.get(i);
            if (!btn.dispatchTouchMove(pointerId, x, y)) {
                btn.dispatchTouchUp(pointerId, x, y);
                oldButtons.remove(i);
                needsCleanup = true;
            }
        }
        if (oldButtons.isEmpty()) {
            capturedButtons.remove(pointerId);
            exclusivePointerIds.remove((Integer) pointerId);
            return true;
        }
        // Exclusive pointers and pointer-input mode never gain new buttons while moving.
        if (exclusivePointerIds.contains(pointerId) || !enableMoveTouch()) {
            return true;
        }
        // When a button was dropped in this event, no new buttons are added until the next move.
        if (needsCleanup) {
            return true;
        }
        List<InputOverlayButtonBase> insideNewButtons = getInsideButtons(x, y);
        // New buttons are looked for only when the cell lists more buttons than this pointer
        // holds. For example, holding [A] in a cell with [A, B] continues, while holding [A, B] in
        // a cell with [A, B] stops here.
        if (insideNewButtons.isEmpty() || insideNewButtons.size() <= oldButtons.size()) {
            return true;
        }
        for (InputOverlayButtonBase newBtn : insideNewButtons) {
            if (newBtn.isExclusiveControl()) continue;
            if (oldButtons.contains(newBtn)) continue;
            // A new button is pressed only if its bounds intersect a button this pointer already
            // holds, which lets a finger slide to press two neighbouring buttons together.
            for (InputOverlayButtonBase oldBtn : oldButtons) {
                if (isButtonsOverlapping(oldBtn, newBtn)) {
                    if (newBtn.dispatchTouchDown(pointerId, x, y)) {
                        oldButtons.add(newBtn);
                    }
                    break;
                }
            }
        }
        return true;
    }

    protected List<InputOverlayDrawableButton> overlayButtons = new ArrayList<>();
    protected List<InputOverlayDrawableDpad> overlayDpads = new ArrayList<>();
    protected List<InputOverlayDrawableJoystick> overlayJoysticks = new ArrayList<>();
    protected List<InputOverlayButtonBase> inputOverlays = new ArrayList<>();
    /**
     * Copy-on-write lists give iterators a snapshot, so rendering or dispatching over displayed
     * buttons does not throw while a filter pass rebuilds the list.
     */
    private final List<InputOverlayButtonBase> displayInputOverlays = new CopyOnWriteArrayList<>();

    public void createButton(EmuKeyProperties emuProp) {
        // Types 0 and 1 become buttons, 2 a joystick and 3 a dpad; any other type is silently
        // skipped.
        int type = emuProp.getButtonType();
        switch (type) {
            case 0:
            case 1:
                InputOverlayDrawableButton button = new InputOverlayDrawableButton(emuProp, this);
                button.setGamePadListener(this);
                overlayButtons.add(button);
                break;
            case 2:
                InputOverlayDrawableJoystick analogStick = new InputOverlayDrawableJoystick(emuProp, this);
                analogStick.setGamePadListener(this);
                overlayJoysticks.add(analogStick);
                break;
            case 3:
                InputOverlayDrawableDpad dPad = new InputOverlayDrawableDpad(emuProp, this);
                dPad.setGamePadListener(this);
                overlayDpads.add(dPad);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every control from freshly loaded key properties for the given orientation, and
     * then filters them for the plan's group type.
     */
    private synchronized void addOverlayControls(int orientation) {
        PLogger.info(TAG, "addOverlayControls window width :{} - height : {}", mWidth, mHeight);
        mCurrentOrientation = orientation;
        List<EmuKeyProperties> emuKeyProperties = emuKeysConfigure.loadEmuKeyProperties();
        overlayButtons.clear();
        overlayDpads.clear();
        overlayJoysticks.clear();
        inputOverlays.clear();
        for (int i = 0, size = emuKeyProperties.size(); i < size; ++i) {
            EmuKeyProperties emuProp = emuKeyProperties.get(i);
            emuProp.setCurrentOrientation(orientation);
            createButton(emuProp);
        }
        // The order of this list carries through to the display list and each grid cell. Joysticks
        // are drawn first and buttons last (on top), and joysticks get the first chance at a touch
        // down.
        inputOverlays.addAll(overlayJoysticks);
        inputOverlays.addAll(overlayDpads);
        inputOverlays.addAll(overlayButtons);
        filterDisplayInputOverlays(emuKeysConfigure.getKeyPlanItem().getGroupType());
    }

    private boolean shouldDisplayKey(EmuKeyProperties keyConfig, int displayGroupType) {
        // Keys with a negative source are shown only while IR is enabled for that key name.
        if (keyConfig.getSource() < 0 && !emuKeysConfigure.isIREnabled(keyConfig.getName())) {
            return false;
        }
        final int configGroupType = keyConfig.getGroupType();
        // Group type 0 means the key shows in every group; otherwise any shared bit is enough, so
        // config 0b011 with display 0b010 is shown.
        return configGroupType == 0 || (configGroupType & displayGroupType) != 0;
    }

    public void filterDisplayInputOverlays(final int groupType) {
        // Captures are released before the display list changes, so no removed button keeps a
        // pointer or a pressed state.
        forceReleaseAllButtons();
        displayInputOverlays.clear();
        final AtomicBoolean missingKey = new AtomicBoolean(false);
        inputOverlays.stream().filter(button -> {
            final EmuKeyProperties keyConfig = button.getEmuKeyProperties();
            return shouldDisplayKey(keyConfig, groupType);
        }).forEach(button -> {
            final EmuKeyProperties keyConfig = button.getEmuKeyProperties();
            final EmuKeyPropertyDisplayInfo displayInfo = keyConfig.getDisplayInfo(groupType);
            // A key with no display info for this group is left out, and one toast is shown after
            // the pass instead of one toast per key.
            if (displayInfo == null) {
                missingKey.set(true);
                return;
            }
            if (displayInfo.isVisible()) {
                displayInfo.initWindowSize(mWidth, mHeight, keyConfig.getCurrentOrientation());
                // Bitmaps are loaded once and cached on the display info, so later filter passes
                // reuse them.
                if (displayInfo.getRenderBitmaps() == null) {
                    displayInfo.setRenderBitmaps(emuKeysConfigure.loadButtonDrawables(keyConfig, displayInfo));
                }
                button.onDisplayInfoUpdate(displayInfo);
                displayInputOverlays.add(button);
            }
        });
        if (missingKey.get()) {
            Toast.makeText(mContext, "当前屏幕朝向尚有未完成的按键编辑,请前往按键设置进行设置!", Toast.LENGTH_SHORT).show();
        }
        // The grid must be rebuilt after the display list changes, or touches would hit stale
        // buttons.
        buildGridIndex();
        update();
    }

    public void refreshControls() {
        // Debounces rebuilds: each call pushes the rebuild back to 1000 ms after the latest call,
        // so several quick calls produce one rebuild.
        handler.removeMessages(31);
        handler.sendEmptyMessageDelayed(31, 1000);
    }

    public void visible(boolean flag) {
        if (isVisible == flag) {
            return;
        }
        isVisible = flag;
        update();
    }

    @Override
    public void onGamePadKeyEvent(int port, int deviceId, int deviceKeyCode, int gameKeyId, int action) {
        if (gamePadEventListener == null) {
            return;
        }
        gamePadEventListener.onGamePadEvent(port, deviceId, deviceKeyCode, gameKeyId, action);
    }

    @Override
    public void onGamePadMacroKeyEvent(int port, boolean press, String keyCode, String keyName, int keyIdx, boolean keyIdxMacro) {
        if (gamePadEventListener == null) {
            return;
        }
        gamePadEventListener.onMacroKeyEvent(port, press, keyIdx, keyCode, keyName, keyIdxMacro);
    }

    @Override
    public void onGamePadMoveEvent(int deviceId, float x, float y) {
        if (gamePadEventListener == null) {
            return;
        }
        gamePadEventListener.onGamePadMoveEvent(deviceId, x, y);
    }

    @Override
    public void surfaceChanged(int width, int height) {
        // Captures are released before the size changes; the grid and the cached rects are rebuilt
        // on the next filter pass.
        forceReleaseAllButtons();
        this.mWidth = width;
        this.mHeight = height;
        // Marks the cached portrait and landscape rects as stale so the next lookup recomputes
        // them.
        this.layoutChange = true;
    }

    @Override
    public void render(Canvas canvas) {
        if (!isVisible) {
            return;
        }
        for (InputOverlayButtonBase button : displayInputOverlays) {
            button.draw(canvas);
        }
    }

    @Override
    public void onVibrateDown() {
        vibrateDown();
    }

    @Override
    public void onVibrateUp() {
        vibrateUp();
    }

    protected RectF mPortraitKeyPoint;
    protected RectF mLandscapeKeyPoint;

    /**
     * The rect is always taller than wide no matter how the surface reports its size; a 2340x1080
     * surface gives 1080x2340.
     */
    protected RectF getPortraitRect() {
        if (mPortraitKeyPoint == null || layoutChange) {
            int min = Math.min(mWidth, mHeight);
            int max = Math.max(mWidth, mHeight);
            mPortraitKeyPoint = new RectF(0, 0, min, max);
        }
        layoutChange = false;
        return mPortraitKeyPoint;
    }

    protected RectF getLandscapeRect() {
        // The rect is always wider than tall; a 1080x2340 surface gives 2340x1080.
        if (mLandscapeKeyPoint == null || layoutChange) {
            int max = Math.max(mWidth, mHeight);
            int min = Math.min(mWidth, mHeight);
            mLandscapeKeyPoint = new RectF(0, 0, max, min);
        }
        layoutChange = false;
        return mLandscapeKeyPoint;
    }

    @Override
    public RectF getCurrentScreenRect() {
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getLandscapeRect();
        }
        return getPortraitRect();
    }

    public void enableIRProperties(boolean enable, String keyName) {
        // After the IR state changes, the display list is filtered again, because shouldDisplayKey
        // depends on it.
        emuKeysConfigure.enableIRProperties(enable, keyName);
        filterDisplayInputOverlays(emuKeysConfigure.getKeyPlanItem().getGroupType());
    }
}
