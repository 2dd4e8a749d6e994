/*
 * Turns Android key, generic-motion and mouse events into mapped emulator inputs and hands them to
 * abstract callbacks that a subclass implements. Each event becomes a physical key name: a
 * key-code string, an axis name ending in "+" or "-", or a mouse button name from KeyMapUtil.
 * processEvent looks that name up per port in the configuration returned by getEmuKeysConfigure
 * and routes it by button type. Normal, macro and operation keys pass through a per-port
 * pressed/released filter. Joystick and d-pad keys are combined per group in a
 * LogicalStickAggregator, whose sink either calls onMotionEvent or splits the result into four
 * directional key events. Analog axes are compared against per-device, per-port dead zones that
 * are cached and rebuilt whenever the configuration version changes.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.virtualpad.InputDeviceHelper;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.OperationKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.utils.KeyMapUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 物理键盘按键转译为逻辑游戏按键（{@link EmuKeyProperties}）；
 * 在 {@link #processEvent} 中按 {@link OperationKeyProperties} / {@link GameMacrosKeyProperties} /
 * {@link EmuKeyProperties} 分发，再由各子类 {@link #onMotionEvent} / {@link #onKeyEvent} / {@link #onMacroKeyEvent} / {@link #onOperationKeyEvent} 下发引擎。
 */
public abstract class PhysicalKeyMapUtil {
    private static final String TAG = "PhysicalKeyMapUtil";

    /**
     * These indices order the four directions as left, up, right, down. The same order indexes
     * cachedButtonStatus, the directionIndex from a mapping, and the entries of getKeyCode() in
     * convertAxesToKeyEventsAndDispatch.
     */
    private static final int INDEX_LEFT = 0;
    private static final int INDEX_UP = 1;
    private static final int INDEX_RIGHT = 2;
    private static final int INDEX_DOWN = 3;

    /**
     * Dead-zone rule used in getDevicePortAxisCache: a device flat below 0.1 is replaced by 0.15,
     * otherwise the flat itself is used. For example, flat 0.05 gives 0.15, and flat 0.2 gives
     * 0.2.
     */
    private static final float DEFAULT_STICK_DEADZONE = 0.15f;
    private static final float MIN_STICK_DEADZONE = 0.1f;

    /**
     * Static and shared by every instance: it maps an axis id to {name + "+", name + "-"}, with
     * index 0 the positive side and index 1 the negative side.
     */
    private static final SparseArray<String[]> AXIS_NAME_CACHE = new SparseArray<>();
    private final Context mContext;
    private final EmuSystem mEmuSystem;

    /** 各输入端口上，物理键当前的状态（1 按下 / 0 松开）。 */
    private final Map<Integer, Map<String, Integer>> inputStatusByPort = new HashMap<>();
    /**
     * Lazily filled map from key code to KeyEvent.keyCodeToString, so each code is converted to a
     * string only once per instance.
     */
    private final SparseArray<String> keyCodeCache = new SparseArray<>();
    /**
     * Keyed by device id and then by port; entries are added as devices send motion events and are
     * not removed here.
     */
    private final Map<Integer, Map<Integer, DevicePortAxisCache>> devicePortCacheMap = new HashMap<>();

    /**
     * Stick state is grouped by the key "port:source:id", so all direction keys of one mapped
     * stick or d-pad update a single entry.
     */
    private final LogicalStickAggregator stickAggregator = new LogicalStickAggregator();
    /**
     * 避免频繁创建
     */
    private final boolean[] cachedButtonStatus = new boolean[4];

    /**
     * Receives combined X/Y values from stickAggregator.dispatchIfChanged. Button type 3 (d-pad)
     * is split into directional events, while every other type is forwarded unchanged to
     * onMotionEvent.
     */
    private final LogicalStickAggregator.MotionSink motionSink = new LogicalStickAggregator.MotionSink() {
        @Override
        public void onStickChanged(EmuKeyProperties emuKeyProperties,
                                   float xAxis, float yAxis, int port) {
            if (emuKeyProperties.getButtonType() == 3) {
                //方向键类型需要将轴值转换为方向按键
                convertAxesToKeyEventsAndDispatch(xAxis, yAxis, emuKeyProperties, port);
            } else {
                onMotionEvent(
                        emuKeyProperties.getId(),
                        emuKeyProperties.getButtonType(),
                        emuKeyProperties.getSource(),
                        xAxis,
                        yAxis,
                        port);
            }
        }
    };

    /**
     * 需要处理的鼠标按钮
     */
    private final int[] mouseButtons = new int[]{
            MotionEvent.BUTTON_PRIMARY,   // 主要（左键）
            MotionEvent.BUTTON_SECONDARY, // 次要（右键）
            MotionEvent.BUTTON_TERTIARY,  // 辅助（中键）
    };

    public PhysicalKeyMapUtil(Context context, EmuSystem emuSystem) {
        this.mContext = context;
        this.mEmuSystem = emuSystem;
    }

    /**
     * Builds names from MotionEvent.axisToString, e.g. AXIS_X gives "AXIS_X+" and "AXIS_X-". These
     * are the physical key names looked up in the configuration, so configured axis mappings must
     * use this form.
     */
    private static String[] getAxisNames(int axis) {
        String[] tmp = AXIS_NAME_CACHE.get(axis);
        if (tmp == null) {
            String axisName = MotionEvent.axisToString(axis);
            tmp = new String[]{axisName + "+", axisName + "-"};
            AXIS_NAME_CACHE.put(axis, tmp);
        }
        return tmp;
    }

    /**
     * Holds dead-zone thresholds only for axes that have a mapping on at least one side;
     * lastConfigVersion tells getDevicePortAxisCache when to rebuild.
     */
    private static class DevicePortAxisCache {
        final SparseArray<Float> axisThresholds = new SparseArray<>();
        long lastConfigVersion = -1L;
    }

    /**
     * 将摇杆的模拟轴值转换为数字式的方向按键值
     * 轴值小于-0.5时，认为摇杆往负方向按下，大于0.5时，认为摇杆往正方向按下，其余视为未按下。
     *
     * @param xAxis ...
     * @param yAxis ...
     */
    private void convertAxesToKeyEventsAndDispatch(float xAxis, float yAxis,
                                                   EmuKeyProperties keyProperties, int port) {
        // All four flags are cleared first because the array is shared between calls.
        cachedButtonStatus[INDEX_LEFT] = false;
        cachedButtonStatus[INDEX_UP] = false;
        cachedButtonStatus[INDEX_RIGHT] = false;
        cachedButtonStatus[INDEX_DOWN] = false;
        //根据两根轴的值判断当前按下了哪个方向的虚拟按钮
        if (xAxis < -0.5f) {
            // 大幅度左移
            cachedButtonStatus[INDEX_LEFT] = true;
        } else if (xAxis > 0.5f) {
            // 大幅度右移
            cachedButtonStatus[INDEX_RIGHT] = true;
        }
        // X and Y are tested independently, so a diagonal sets two flags: (-0.8, 0.7) sets left
        // and down. Values between -0.5 and 0.5, inclusive of the bounds, press nothing.
        if (yAxis < -0.5f) {
            // 大幅度上移
            cachedButtonStatus[INDEX_UP] = true;
        } else if (yAxis > 0.5f) {
            // 大幅度下移
            cachedButtonStatus[INDEX_DOWN] = true;
        }
        // Walks left, up, right, down, so getKeyCode() must hold at least four entries. A
        // motion-type code sends the whole digital pair, e.g. (-0.8, 0.7) becomes (-1, 1), once
        // for each such direction. Any other code sends onKeyEvent with that direction's flag, and
        // released directions are also sent on every call.
        for (int i = 0; i < cachedButtonStatus.length; i++) {
            if (isMotionEventKeyCode(keyProperties.getKeyCode()[i])) {
                onMotionEvent(
                        keyProperties.getId(),
                        keyProperties.getButtonType(),
                        keyProperties.getSource(),
                        cachedButtonStatus[INDEX_LEFT] ? -1.0f :
                                (cachedButtonStatus[INDEX_RIGHT] ? 1.0f : 0.0f),
                        cachedButtonStatus[INDEX_UP] ? -1.0f :
                                (cachedButtonStatus[INDEX_DOWN] ? 1.0f : 0.0f),
                        port);
            } else {
                onKeyEvent(keyProperties.getId(),
                        keyProperties.getSource(),
                        keyProperties.getButtonType(),
                        cachedButtonStatus[i],
                        keyProperties.getKeyCode()[i],
                        port);
            }
        }
    }

    /**
     * 处理物理按键事件：忽略重复事件，ACTION_DOWN 视为按下，其余动作视为松开。
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Auto-repeat events are consumed without forwarding, so a held key yields one press and
        // one release.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        int port = getPort(event);
        int code = event.getKeyCode();
        // isEmpty also covers the null returned on a cache miss.
        String physicalKeyStr = keyCodeCache.get(code);
        if (TextUtils.isEmpty(physicalKeyStr)) {
            physicalKeyStr = KeyEvent.keyCodeToString(code);
            keyCodeCache.put(code, physicalKeyStr);
        }
        // Every action other than ACTION_DOWN counts as a release. The axis value is 1 or 0, and
        // trigger=true marks a digital source for processJoystickEvent. The result is false only
        // when the key has no mapping.
        boolean isKeyPressed = (event.getAction() == KeyEvent.ACTION_DOWN);
        return processEvent(physicalKeyStr, isKeyPressed, port, isKeyPressed ? 1.0f : 0.0f, true);
    }

    /**
     * 处理通用运动事件（如摇杆、扳机、鼠标移动等）
     *
     * @param event ...
     */
    public void dispatchGenericMotionEvent(MotionEvent event) {
        // Mouse-source events go to dispatchMouseEvent whatever their action.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            dispatchMouseEvent(event);
            return;
        }
        // --- 动作判断 ---
        switch (event.getAction()) {
            // Only move and hover-move carry axis updates; every other action is dropped.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // 通用的运动事件将在这里处理
                break;
            default:
                return;
        }

        // --- 获取轴或者摇杆的缓存信息 ---
        int port = getPort(event);
        InputDevice device = event.getDevice();
        // Without a device there is no id to cache by and no motion ranges, so the event is
        // ignored.
        if (device == null) {
            return;
        }
        int deviceId = device.getId();
        BaseEmuKeysConfigure configure = getEmuKeysConfigure();
        long configVersion = configure.getConfigVersion();
        Map<Integer, DevicePortAxisCache> portCache = devicePortCacheMap.computeIfAbsent(deviceId,
                e -> new HashMap<>());
        DevicePortAxisCache cache = getDevicePortAxisCache(
                portCache,
                port,
                configVersion,
                device,
                configure);
        // Only axes that have a mapping on at least one side are cached, so unmapped axes are
        // skipped without lookups.
        for (int j = 0; j < cache.axisThresholds.size(); j++) {
            int axis = cache.axisThresholds.keyAt(j);
            float flat = cache.axisThresholds.valueAt(j);
            String[] names = getAxisNames(axis);

            float value = event.getAxisValue(axis);
            // The comparison is strict, so a value exactly equal to the threshold counts as
            // centered.
            boolean changed = Math.abs(value) > flat; // 判别该轴是否超出死区
            // 变化值小于死区，则认为该轴反弹到中心，需要改变对应的两个按键状态
            String positiveAxis = names[0];
            String negativeAxis = names[1];
            // Both old states are read before any update and are used only by the release branch.
            int posOldValue = getInputStatus(port, positiveAxis);
            int negOldValue = getInputStatus(port, negativeAxis);
            if (changed) {
                // 决定哪个轴按下
                String targetKey = (value > 0) ? positiveAxis : negativeAxis;
                String oppositeKey = (value > 0) ? negativeAxis : positiveAxis;
                // 1. 若反向当前是按下的，则先释放它（两侧映射到同一摇杆轴时，释放写入的 0 不会盖过新的按下）
                if (getInputStatus(port, oppositeKey) != 0) {
                    processEvent(oppositeKey, false, port, 0.0f, false);
                    putInputStatus(port, oppositeKey, 0);
                }

                // 2. 标记方向按钮状态为按下
                processEvent(targetKey, true, port, value, false);
                putInputStatus(port, targetKey, 1);
            } else {
                //回到死区内，释放两侧仍处于按下状态的方向
                if (posOldValue != 0) {
                    processEvent(positiveAxis, false, port, 0f, false);
                    putInputStatus(port, positiveAxis, 0);
                }
                if (negOldValue != 0) {
                    processEvent(negativeAxis, false, port, 0f, false);
                    putInputStatus(port, negativeAxis, 0);
                }
            }
        }
    }

    /**
     * 按设备和端口缓存需要处理的轴及其死区，配置版本变化时重建
     */
    private static DevicePortAxisCache getDevicePortAxisCache(Map<Integer, DevicePortAxisCache> portCache,
                                                              int port,
                                                              long configVersion,
                                                              InputDevice device,
                                                              BaseEmuKeysConfigure configure) {
        DevicePortAxisCache cache = portCache.get(port);
        // A missing cache or a changed config version triggers a rebuild, so edited mappings take
        // effect on the next motion event from that device and port.
        if (cache == null || cache.lastConfigVersion != configVersion) {
            cache = new DevicePortAxisCache();
            cache.lastConfigVersion = configVersion;
            // A device can report several motion ranges for the same axis; the check below keeps
            // the largest threshold among them.
            for (InputDevice.MotionRange range : device.getMotionRanges()) {
                int axis = range.getAxis();

                // 只要物理轴两侧任一侧有映射，即记录
                String[] names = getAxisNames(axis);
                BaseEmuKeysConfigure.KeyMappingInfo ep0 = configure.getEmuKeyPropertiesByPhysicalKey(names[0], port);
                BaseEmuKeysConfigure.KeyMappingInfo ep1 = configure.getEmuKeyPropertiesByPhysicalKey(names[1], port);

                // Axes mapped on neither side are left out, which is why the dispatch loop never
                // sees them.
                if (ep0 != null || ep1 != null) {
                    float flat = range.getFlat();
                    float threshold = (flat < MIN_STICK_DEADZONE) ?
                            DEFAULT_STICK_DEADZONE : Math.max(MIN_STICK_DEADZONE, flat);
                    Float old = cache.axisThresholds.get(axis);
                    if (old == null || threshold > old) {
                        cache.axisThresholds.put(axis, threshold);
                    }
                }
            }
            portCache.put(port, cache);
        }
        return cache;
    }

    /**
     * 兼容键盘按键和摇杆按键
     */
    public boolean processEvent(String physicalKey, boolean isPressed, int port, float axisValue,
                                boolean trigger) {
        // The lookup is per port, so the same physical key can map differently on each port. An
        // unmapped key returns false, which dispatchKeyEvent passes back to its caller.
        BaseEmuKeysConfigure.KeyMappingInfo info = getEmuKeysConfigure()
                .getEmuKeyPropertiesByPhysicalKey(physicalKey, port);
        if (info == null) {
            return false;
        }
        // The cast in each case relies on the button type matching the class of keyProperties. A
        // type not listed here does nothing but still returns true.
        switch (info.keyProperties.getButtonType()) {
            case 1:
                processNormalKeyEvent(
                        (EmuKeyProperties) info.keyProperties,
                        physicalKey,
                        isPressed,
                        port);
                break;
            case 2:
                processJoystickEvent(
                        (EmuKeyProperties) info.keyProperties,
                        physicalKey,
                        info.directionIndex,
                        axisValue,
                        port,
                        trigger);
                break;
            case 3:
                processDpadEvent(
                        (EmuKeyProperties) info.keyProperties,
                        physicalKey,
                        info.directionIndex,
                        isPressed,
                        port,
                        trigger);
                break;
            case 0: {
                processMacroKeyEvent(
                        (GameMacrosKeyProperties) info.keyProperties,
                        physicalKey,
                        isPressed,
                        port
                );
                break;
            }
            case 4: {
                processOperationKeyEvent(
                        (OperationKeyProperties) info.keyProperties,
                        physicalKey,
                        isPressed,
                        port
                );
                break;
            }
        }
        return true;
    }

    /**
     * Every mouse event reports the current state of all three buttons. For normal, macro and
     * operation mappings, unchanged states are then dropped by shouldIgnoreKeyEvent.
     */
    private void dispatchMouseEvent(MotionEvent event) {
        // 1. 处理按键：遍历预定义的鼠标按键，并使用 isButtonPressed() 判断
        for (int buttonState : mouseButtons) {
            boolean isPressed = event.isButtonPressed(buttonState);
            // 根据按键码生成统一的键名
            String key = KeyMapUtil.getKeyName(2, buttonState, 0.0f);
            processMouseKeyEvent(key, isPressed);
        }

        // 2. 处理鼠标移动：从 MotionEvent 中获取各轴数据
        float xAxis = event.getAxisValue(MotionEvent.AXIS_X);
        // The AXIS_X and AXIS_Y values are passed on as they are, with no dead zone or scaling.
        float yAxis = event.getAxisValue(MotionEvent.AXIS_Y);
        processMouseMoveEvent(xAxis, yAxis);
    }

    private void processMouseKeyEvent(String key, boolean isPressed) {
        // Mouse buttons always use port 0, whatever device sent them.
        processEvent(key, isPressed, 0, isPressed ? 1.0f : 0.0f, true);
    }

    private void processMouseMoveEvent(float xAxis, float yAxis) {
        //todo 先无视端口和设备编号
        onMouseMoveEvent(
                -1,
                7,
                xAxis,
                yAxis,
                0);
    }

    /**
     * Returns true when the stored state already equals the new one; an absent entry counts as
     * released. A release for a key never pressed is therefore dropped. For example, an axis held
     * past its threshold sends its press only once. Otherwise the new state is stored before
     * returning false.
     */
    private boolean shouldIgnoreKeyEvent(String physicalKey, boolean isPressed, int port) {
        if (getInputStatus(port, physicalKey) == (isPressed ? 1 : 0)) {
            return true;
        }
        putInputStatus(port, physicalKey, isPressed ? 1 : 0);
        return false;
    }

    private void processMacroKeyEvent(GameMacrosKeyProperties properties,
                                      String physicalKey,
                                      boolean isPressed, int port) {
        if (shouldIgnoreKeyEvent(physicalKey, isPressed, port)) {
            return;
        }
        onMacroKeyEvent(
                properties.getId(),
                properties.isConsecutiveKey(),
                properties.getValue(),
                properties.getKeyText(),
                isPressed,
                port);
    }

    private void processNormalKeyEvent(EmuKeyProperties properties,
                                       String physicalKey,
                                       boolean isPressed, int port) {
        if (shouldIgnoreKeyEvent(physicalKey, isPressed, port)) {
            return;
        }
        // A normal key uses only the first entry of getKeyCode().
        onKeyEvent(
                properties.getId(),
                properties.getSource(),
                properties.getButtonType(),
                isPressed,
                properties.getKeyCode()[0],
                port);
    }

    private void processOperationKeyEvent(OperationKeyProperties properties,
                                          String physicalKey,
                                          boolean isPressed, int port) {
        if (shouldIgnoreKeyEvent(physicalKey, isPressed, port)) {
            return;
        }
        // Operation keys carry no port to the callback.
        onOperationKeyEvent(
                properties.getId(),
                properties.getOperationCode(),
                isPressed);
    }

    private void processDpadEvent(EmuKeyProperties emuKeyProperties,
                                  String physicalKey, int directionIndex,
                                  boolean isPressed, int port, boolean dispatchKeyEvent) {
        // The key combines port, source and id, so the four direction keys of one d-pad meet in
        // one aggregator entry and different ports never mix.
        String groupKey = port + ":" + emuKeyProperties.getSource() + ":" + emuKeyProperties.getId();
        stickAggregator.updateDigitalDirection(groupKey, directionIndex, isPressed);
        stickAggregator.dispatchIfChanged(groupKey, emuKeyProperties, port, motionSink);
    }

    private void processJoystickEvent(EmuKeyProperties emuKeyProperties,
                                      String physicalKey, int directionIndex,
                                      float axisValue, int port, boolean dispatchKeyEvent) {
        String groupKey = port + ":" + emuKeyProperties.getSource() + ":" + emuKeyProperties.getId();
        // Analog path from dispatchGenericMotionEvent: left/right write axis 0 and up/down write
        // axis 1. The sign comes from the direction, not from the raw value, so "up" mapped to
        // "AXIS_Y-" at -0.6 writes -0.6 on axis 1, and a release writes 0.
        if (!dispatchKeyEvent) {
            int axisIndex = isXAxis(directionIndex) ? 0 : 1;
            float signedAxisValue = (directionIndex == INDEX_LEFT || directionIndex == INDEX_UP)
                    ? -Math.abs(axisValue)
                    : Math.abs(axisValue);
            stickAggregator.updateAnalogAxis(groupKey, axisIndex, signedAxisValue);
            stickAggregator.dispatchIfChanged(groupKey, emuKeyProperties, port, motionSink);
            return;
        }
        // Digital sources such as keys and mouse buttons arrive with axisValue 1 or 0 and take
        // this path instead.
        stickAggregator.updateDigitalAxisFromAnalogLikeValue(groupKey, directionIndex, axisValue);
        stickAggregator.dispatchIfChanged(groupKey, emuKeyProperties, port, motionSink);
    }

    /**
     * A port or key with no recorded state reads as 0 (released).
     */
    private int getInputStatus(int port, String key) {
        Map<String, Integer> map = inputStatusByPort.get(port);
        if (map == null) {
            return 0;
        }
        Integer value = map.get(key);
        return value == null ? 0 : value;
    }

    private void putInputStatus(int port, String key, int value) {
        inputStatusByPort.computeIfAbsent(port, e -> new HashMap<>()).put(key, value);
    }

    /**
     * 获取游戏板按键映射配置
     *
     * @return ...
     */
    public abstract BaseEmuKeysConfigure getEmuKeysConfigure();

    private int getPort(InputEvent inputEvent) {
        // The port is resolved by InputDeviceHelper for this emulator's system id, so the same
        // device can map to different ports per system.
        return InputDeviceHelper.getInstance(mContext, mEmuSystem.getSystemId()).getInputPortFromInputEvent(inputEvent);
    }

    private boolean isMotionEventKeyCode(int keyCode) {
        // Key codes in this set make convertAxesToKeyEventsAndDispatch send onMotionEvent instead
        // of onKeyEvent.
        return keyCode == 300003 ||
                keyCode == 300004 ||
                keyCode == 300001 ||
                keyCode == 300002;
    }

    private boolean isXAxis(int directionIndex) {
        return directionIndex == INDEX_LEFT || directionIndex == INDEX_RIGHT;
    }

    /**
     * 实际处理摇杆和轴的逻辑
     *
     * @param source     ...
     * @param type       ...
     * @param keyCode    ...
     * @param portNumber ...
     */
    public abstract void onMotionEvent(int keyCode, int type, int source,
                                       float xAxis, float yAxis,
                                       int portNumber);

    /**
     * 处理键盘事件
     *
     * @param keyCode              ...
     * @param keyEventSource       ...
     * @param keyEventButtonType   ...
     * @param action               ...
     * @param virtualKeyKeyboardId ...
     * @param portNumber           ...
     */
    public abstract void onKeyEvent(int keyCode, int keyEventSource, int keyEventButtonType, boolean action,
                                    int virtualKeyKeyboardId,
                                    int portNumber);

    /**
     * Called on macro press and release only when the state changes, with the macro's id,
     * consecutive flag, value and key text.
     */
    public abstract void onMacroKeyEvent(int keyCode, boolean consecutive, String value,
                                         String keyText,
                                         boolean action,
                                         int portNumber);

    /**
     * 处理操作键的操作
     *
     * @param keyCode       ...
     * @param operationCode ...
     * @param action        ...
     */
    public abstract void onOperationKeyEvent(int keyCode, int operationCode, boolean action);

    /**
     * 鼠标移动事件
     *
     * @param keyCode    ...
     * @param type       ...
     * @param xAxis      ...
     * @param yAxis      ...
     * @param portNumber ...
     */
    public abstract void onMouseMoveEvent(int keyCode, int type, float xAxis, float yAxis,
                                          int portNumber);
}
