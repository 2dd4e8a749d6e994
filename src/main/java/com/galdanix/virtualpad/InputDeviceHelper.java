/*
 * Tracks external gamepads and alphabetic keyboards reported by the Android InputManager and
 * assigns each one to one of up to four player ports, so input events can be routed by port.
 * Interfaces that share an instance id are grouped into one InputDeviceInfo, which lives in
 * deviceInfoList and, once bound, in a per-port binding list. After any change to the binding
 * lists, buildInputBindingMap has to run so that the device-id-to-port map read by
 * getInputPortFromInputEvent stays current. Add and remove callbacks are delayed by 500 ms on a
 * main-looper handler, and listener notifications are posted to that same handler. When the
 * emulated system or forceSingleInputPort allows only one port, everything resolves to port 0.
 */
package com.galdanix.virtualpad;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.InputEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Kept as one instance that registers itself as the InputManager device listener when it is built,
 * with callbacks delivered through mHandler on the main looper.
 */
public class InputDeviceHelper implements InputManager.InputDeviceListener {

    /**
     * Length of the port array, so valid ports are 0 to 3.
     */
    public static final int MAX_PLAYER_NUMBER = 4;
    /**
     * When true, supportMultipleInputPort returns false and every port lookup gives 0; it is set
     * through enableForceSingleInputPort.
     */
    private boolean forceSingleInputPort = false;
    /**
     * Read by isEmuSupportMultipleInputPort to decide whether more than one port is used.
     */
    private final EmuSystemId systemID;

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static InputDeviceHelper mInstance;
    private final InputManager inputManager;
    /**
     * 默认 4 个输入端口，一些模拟器例如PSP 等，只需要1个端口
     */
    private final ArrayList<InputDeviceInfo>[] inputDeviceBindingList = new ArrayList[MAX_PLAYER_NUMBER];
    /**
     * 已经连接的设备列表
     */
    private final List<InputDeviceInfo> deviceInfoList = new ArrayList<>();
    /**
     * Index from InputDevice id to port, rebuilt from inputDeviceBindingList by
     * buildInputBindingMap, so it is only as current as the last rebuild; onInputDeviceRemoved
     * reads it before rebuilding to learn the old port.
     */
    private final Map<Integer, Integer> bindingPortMap = new HashMap<>();
    /**
     * Created on the first add, so null means no listener was ever added, and each notify method
     * checks for that.
     */
    private List<OnDeviceInfoChangedListener> onDeviceInfoChangedListeners;
    private List<OnDeviceInfoDataChangeListener> onDeviceInfoDataChangeListeners;
    /**
     * Main-looper handler that receives InputManager callbacks and runs the delayed work and
     * listener notifications.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 记录输入设备变化的监听器
     */
    public interface OnDeviceInfoChangedListener {
        /**
         * Called on the main looper after binding, with the port read from bindingPortMap once the
         * map has been rebuilt.
         */
        void onDeviceAdded(InputDeviceInfo info, int port);

        /**
         * Called only when the info's last interface is gone, with the port that device held
         * before removal.
         */
        void onDeviceRemoved(InputDeviceInfo info, int port);

    }

    /**
     * Fired on the main looper after any change to bindings or device lists, without saying what
     * changed.
     */
    public interface OnDeviceInfoDataChangeListener {
        void onDeviceInfoDataChanged();

    }

    /**
     * 输入设备，比较两个设备相等的条件是 instanceId 相同
     */
    public static class InputDeviceInfo {
        /**
         * Taken from InputDevice.getName of the interface that created the info.
         */
        public String deviceName;
        /**
         * 在当前设备位于系统中的已连接的输入设备列表中的 唯一标识符
         */
        public String instanceId;

        /**
         * Result of getDeviceStableId, equal for every interface with the same descriptor;
         * instanceId adds a controller number or device id on top of it.
         */
        public String stableId;
        /**
         * 同一个物理设备插入的不同接口，会被系统识别为不同的设备
         */
        public List<InputDevice> devices;

        /**
         * Equality uses only instanceId, so contains, remove and removeAll on lists match a
         * different object that carries the same instance id.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            InputDeviceInfo that = (InputDeviceInfo) obj;
            return TextUtils.equals(instanceId, that.instanceId);
        }

    }

    /**
     * Skips a listener already present by equals, so each listener is called once per change.
     */
    public void addOnDeviceInfoDataChangeListener(OnDeviceInfoDataChangeListener listener) {
        if (onDeviceInfoDataChangeListeners == null) {
            onDeviceInfoDataChangeListeners = new ArrayList<>();
        }
        if (onDeviceInfoDataChangeListeners.contains(listener)) {
            return;
        }
        onDeviceInfoDataChangeListeners.add(listener);
    }

    /**
     * Uses the same duplicate rule as the data-change listener list.
     */
    public void addOnDeviceInfoChangedListener(OnDeviceInfoChangedListener listener) {
        if (onDeviceInfoChangedListeners == null) {
            onDeviceInfoChangedListeners = new ArrayList<>();
        }
        if (onDeviceInfoChangedListeners.contains(listener)) {
            return;
        }
        onDeviceInfoChangedListeners.add(listener);
    }

    /**
     * Does nothing when no listener was ever added.
     */
    public void removeOnDeviceInfoDataChangeListener(OnDeviceInfoDataChangeListener listener) {
        if (onDeviceInfoDataChangeListeners == null) {
            return;
        }
        onDeviceInfoDataChangeListeners.remove(listener);
    }

    public void removeOnDeviceInfoChangedListener(OnDeviceInfoChangedListener listener) {
        if (onDeviceInfoChangedListeners == null) {
            return;
        }
        onDeviceInfoChangedListeners.remove(listener);
    }

    /**
     * 根据各端口的绑定列表重建 设备ID -> 端口 的映射；
     * 一个端口可以接入多个具有输入功能的物理设备
     */
    private void buildInputBindingMap() {
        // Cleared first so that ids of removed or moved devices do not keep a stale port; if one
        // id sat in two ports, the higher port would win because later puts overwrite earlier
        // ones.
        bindingPortMap.clear();
        for (int port = 0; port < inputDeviceBindingList.length; port++) {
            ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
            if (inputDeviceInfos == null || inputDeviceInfos.isEmpty()) {
                continue;
            }
            for (InputDeviceInfo inputDeviceInfo : inputDeviceInfos) {
                if (inputDeviceInfo.devices.isEmpty()) {
                    continue;
                }
                for (InputDevice device : inputDeviceInfo.devices) {
                    bindingPortMap.put(device.getId(), port);
                }
            }
        }
    }

    /**
     * Enabling merges every bound info into port 0; disabling only clears the flag and leaves the
     * merged lists as they are, so devices stay on port 0 until they are rebound.
     */
    public void enableForceSingleInputPort(boolean forceSingleInputPort) {
        this.forceSingleInputPort = forceSingleInputPort;
        if (!forceSingleInputPort) {
            return;
        }
        // 将其他端口的设备全部合并到端口 0
        ArrayList<InputDeviceInfo> list = inputDeviceBindingList[0];
        // Port 0 may have no list yet if no device was ever bound there.
        if (list == null) {
            list = new ArrayList<>();
            inputDeviceBindingList[0] = list;
        }

        for (int port = 0; port < inputDeviceBindingList.length; port++) {
            if (port == 0) {
                continue;
            }
            ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
            if (inputDeviceInfos == null) {
                continue;
            }
            for (InputDeviceInfo inputDeviceInfo : inputDeviceInfos) {
                if (inputDeviceInfo.devices.isEmpty()) {
                    continue;
                }
                // Skips infos already on port 0, compared by instanceId, so none is added twice.
                if (list.contains(inputDeviceInfo)) {
                    continue;
                }
                list.add(inputDeviceInfo);
            }
            // Cleared after iterating rather than removed inside the loop, which would throw
            // ConcurrentModificationException; infos with no devices, skipped above, are dropped
            // here too.
            inputDeviceBindingList[port].clear();
        }
        // Rebuilt so that every bound device id now maps to 0.
        buildInputBindingMap();
        notifyDeviceInfoDataChanged();
    }

    /**
     * Returns the live array itself; edits made through it do not reach bindingPortMap until a
     * method that rebuilds the map runs.
     */
    public ArrayList<InputDeviceInfo>[] getBindingDeviceList() {
        return inputDeviceBindingList;
    }

    /**
     * True once any port holds an info with at least one interface; infos kept in deviceInfoList
     * but bound to no port do not count.
     */
    public boolean hasAnyPhysicalInputDeviceConnected() {
        for (ArrayList<InputDeviceInfo> inputDeviceInfos : inputDeviceBindingList) {
            if (inputDeviceInfos == null || inputDeviceInfos.isEmpty()) {
                continue;
            }
            for (InputDeviceInfo inputDeviceInfo : inputDeviceInfos) {
                if (!inputDeviceInfo.devices.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // After 500 ms the device is fetched again because it may have changed or disappeared; an
        // invalid or null device is only logged, but the map rebuild and the data-change
        // notification still run.
        mHandler.postDelayed(() -> {
            InputDevice inputDevice = inputManager.getInputDevice(deviceId);
            if (isValidDevice(inputDevice)) {
                PLogger.info("InputDeviceHelper", "onInputDeviceAdded: deviceId = {}, deviceName = {}", deviceId, inputDevice.getName());
                autoBindInputDevice(inputDevice);
            } else {
                PLogger.info("InputDeviceHelper", "onInputDeviceAdded: device is not valid, deviceId = {}, deviceName = {} , controller = {}", deviceId,
                        inputDevice != null ? inputDevice.getName() : null,
                        inputDevice != null ? inputDevice.getControllerNumber() : null);
            }
            // Rebuilt before the lookup so the new id has its port; when the device was not bound,
            // port is null and no added event is sent.
            buildInputBindingMap();
            Integer port = bindingPortMap.get(deviceId);
            InputDeviceInfo inputDeviceInfo = getInputDeviceInfo(deviceId);
            if (port != null && inputDeviceInfo != null) {
                notifyDeviceAdded(inputDeviceInfo, port);
            }
            notifyDeviceInfoDataChanged();
        }, 500);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        mHandler.postDelayed(() -> {
            // Port and info are captured before removal because afterwards the map no longer holds
            // this id and the info may be gone from deviceInfoList.
            Integer port = bindingPortMap.get(deviceId);
            InputDeviceInfo tempInputDeviceInfo = getInputDeviceInfo(deviceId);
            PLogger.info("InputDeviceHelper", "onInputDeviceRemoved: deviceId = {}, deviceName = {}", deviceId, tempInputDeviceInfo != null ? tempInputDeviceInfo.deviceName : "Unknown Device");

            for (ArrayList<InputDeviceInfo> inputDeviceInfos : inputDeviceBindingList) {
                if (inputDeviceInfos == null || inputDeviceInfos.isEmpty()) {
                    continue;
                }
                removeDeviceFromList(inputDeviceInfos, deviceId);
            }
            removeDeviceFromList(deviceInfoList, deviceId);
            buildInputBindingMap();
            // The removed event fires only when this was the info's last interface. Example: a pad
            // exposing ids 5 and 6 loses id 5, its devices still hold 6, so only the data-change
            // event goes out.
            if (port != null && tempInputDeviceInfo != null && tempInputDeviceInfo.devices.isEmpty()) {
                notifyDeviceRemoved(tempInputDeviceInfo, port);
            }
            notifyDeviceInfoDataChanged();
        }, 500);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // Runs immediately rather than delayed, and only logs a valid device; bindings are not
        // touched.
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        if (inputDevice == null) {
            PLogger.error("InputDeviceHelper", "onInputDeviceChanged: device is null, deviceId = " + deviceId);
            return;
        }
        if (!isValidDevice(inputDevice)) {
            return;
        }
        PLogger.info("InputDeviceHelper", "onInputDeviceChanged: {}", inputDevice.toString());
    }

    /**
     * Prefers InputDevice.getDescriptor; when that is empty it joins the name, vendor id and
     * product id, so name Pad, vendor 10 and product 20 give UUID:Pad|10|20. A null device gets a
     * fixed text.
     */
    public String getDeviceStableId(@Nullable InputDevice inputDevice) {
        if (inputDevice == null) {
            return "Unknown Device";
        }
        String descriptor = inputDevice.getDescriptor();
        if (!TextUtils.isEmpty(descriptor)) {
            return descriptor;
        }
        String pid = String.valueOf(inputDevice.getProductId());
        String vid = String.valueOf(inputDevice.getVendorId());
        return "UUID:" + inputDevice.getName() + "|" + vid + "|" + pid;
    }

    /**
     * Adds a suffix that tells apart devices with the same stable id: a controller number above 0
     * gives stableId@C plus that number, otherwise the runtime id gives stableId#D plus the id.
     * Example: descriptor abc with controller 2 gives abc@C2; with controller 0 and id 7 it gives
     * abc#D7.
     */
    @NonNull
    public String getDeviceInstanceId(InputDevice inputDevice) {
        if (inputDevice == null) {
            return "Unknown Device#-1";
        }
        String stableID = getDeviceStableId(inputDevice);
        int controllerNumber = inputDevice.getControllerNumber();
        if (controllerNumber > 0) {
            return stableID + "@C" + controllerNumber;
        } else {
            return stableID + "#D" + inputDevice.getId();
        }

    }

    /**
     * Removes at most the first matching interface from each info, then gathers the infos left
     * empty and removes them in a second pass, since removing during the first for-each would
     * throw ConcurrentModificationException.
     */
    private void removeDeviceFromList(List<InputDeviceInfo> deviceInfos, int deviceId) {
        for (InputDeviceInfo inputDeviceInfo : deviceInfos) {
            if (inputDeviceInfo.devices.isEmpty()) {
                continue;
            }
            Iterator<InputDevice> iterator = inputDeviceInfo.devices.iterator();
            while (iterator.hasNext()) {
                InputDevice device = iterator.next();
                if (device.getId() == deviceId) {
                    iterator.remove();
                    break;
                }
            }
        }
        // 清除空的 device Info;
        List<InputDeviceInfo> removedList = new ArrayList<>();
        for (InputDeviceInfo inputDeviceInfo : deviceInfos) {
            if (inputDeviceInfo.devices.isEmpty()) {
                removedList.add(inputDeviceInfo);
            }
        }
        // removeAll matches through equals, so any other info with the same instanceId as an
        // emptied one is removed as well.
        deviceInfos.removeAll(removedList);
    }

    private void notifyDeviceInfoDataChanged() {
        // Posted even when already on the main looper, so listeners run after the current callback
        // has finished.
        mHandler.post(() -> {
            if (onDeviceInfoDataChangeListeners != null) {
                for (OnDeviceInfoDataChangeListener listener : onDeviceInfoDataChangeListeners) {
                    listener.onDeviceInfoDataChanged();
                }
            }
        });
    }

    private void notifyDeviceAdded(InputDeviceInfo info, int port) {
        mHandler.post(() -> {
            if (onDeviceInfoChangedListeners != null) {
                for (OnDeviceInfoChangedListener listener : onDeviceInfoChangedListeners) {
                    listener.onDeviceAdded(info, port);
                }
            }
        });
    }

    private void notifyDeviceRemoved(InputDeviceInfo info, int port) {
        mHandler.post(() -> {
            if (onDeviceInfoChangedListeners != null) {
                for (OnDeviceInfoChangedListener listener : onDeviceInfoChangedListeners) {
                    listener.onDeviceRemoved(info, port);
                }
            }
        });
    }

    /**
     * The context and systemID are used only on the first call; later calls return the existing
     * instance with its original systemID.
     */
    @NonNull
    public static InputDeviceHelper getInstance(Context context, EmuSystemId systemID) {
        if (mInstance == null) {
            mInstance = new InputDeviceHelper(context, systemID);
        }
        return mInstance;
    }

    private InputDeviceHelper(Context context, EmuSystemId systemID) {
        this.systemID = systemID;
        this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // A new array already holds nulls; null means a port without a list, and every reader
        // checks for that.
        Arrays.fill(inputDeviceBindingList, null);
        // The scan fills the binding lists and deviceInfoList, and the map is then built from
        // those bindings.
        this.scanDevicesAndAutoAllocatePorts();
        this.buildInputBindingMap();
        inputManager.registerInputDeviceListener(this, mHandler);
    }

    public boolean isKeyBoard(@Nullable InputDevice inputDevice) {
        if (inputDevice == null) {
            return false;
        }
        boolean input = (inputDevice.getSources() & InputDevice.SOURCE_KEYBOARD) != 0;
        // Only alphabetic keyboards count, so a keyboard source of any other type is rejected.
        return input && inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /**
     * Requires every bit of the gamepad or joystick constant rather than any overlap, because the
     * gamepad constant shares its class bit with the keyboard source.
     */
    public boolean isGamePad(int inputSource) {
        return (inputSource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (inputSource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static boolean isExternalCompat(@Nullable InputDevice inputDevice) {
        if (inputDevice == null) {
            return false;
        }
        // From Android Q the platform flag decides; on older versions any gamepad, joystick or
        // alphabetic keyboard counts as external, whether built in or not.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return inputDevice.isExternal();
        }
        // 旧版本系统没有 isExternal，手柄或键盘都视为外置设备
        int srcs = inputDevice.getSources();
        boolean isGamepad = (srcs & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (srcs & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        boolean isKeyboard = (srcs & InputDevice.SOURCE_KEYBOARD) != 0
                && inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        return isGamepad || isKeyboard;
    }

    /**
     * 虚拟设备 和 非外置设备不处理
     */
    public boolean isValidDevice(@Nullable InputDevice device) {
        // Checks run in order: null, virtual, external, then whether the source is a gamepad,
        // joystick or keyboard.
        if (device == null) {
            return false;
        }
        if (device.isVirtual()) {
            return false;
        }
        if (!isExternalCompat(device)) {
            return false;
        }
        int sources = device.getSources();
        // 只接受手柄或键盘
        return this.isGamePad(sources) || this.isKeyBoard(device);
    }

    /**
     * The new info starts with the given interface as its only device and is added to no list
     * here.
     */
    private InputDeviceInfo createInputInfo(InputDevice device) {
        InputDeviceInfo inputDeviceInfo = new InputDeviceInfo();
        inputDeviceInfo.deviceName = device.getName();
        inputDeviceInfo.stableId = getDeviceStableId(device);
        inputDeviceInfo.instanceId = getDeviceInstanceId(device);
        inputDeviceInfo.devices = new ArrayList<>();
        inputDeviceInfo.devices.add(device);
        return inputDeviceInfo;
    }

    // 便捷方法：获取某个端口的列表
    public ArrayList<InputDeviceInfo> getBindingDeviceList(int port) {
        // Ports outside 0 to 3 throw ArrayIndexOutOfBoundsException. An unbound port returns a
        // fresh empty list that is not stored, so adding to it changes no binding.
        ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
        if (inputDeviceInfos == null) {
            return new ArrayList<>();
        }
        return inputDeviceInfos;
    }

    /**
     * Live list of every known info, including infos bound to no port.
     */
    public List<InputDeviceInfo> getAllInputDeviceList() {
        return deviceInfoList;
    }

    /**
     * Returns the first port whose list is null or empty; when all four are occupied it falls back
     * to 0, so a fifth device shares port 0.
     */
    private int getEmptyPort() {
        for (int i = 0; i < inputDeviceBindingList.length; i++) {
            if (inputDeviceBindingList[i] == null || inputDeviceBindingList[i].isEmpty()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Forced single-port mode overrides the per-system table.
     */
    public boolean supportMultipleInputPort() {
        if (forceSingleInputPort) {
            return false;
        }
        return this.isEmuSupportMultipleInputPort();
    }

    public boolean isEmuSupportMultipleInputPort() {
        // The listed systems use a single port; any other system id uses all four.
        switch (systemID) {
            case PSP:
            case NDS:
            case GBA:
            case GBC:
            case WSC:
            case CITRA:
            case DOS:
            case JAVA:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns 0 both in single-port mode and for an id missing from bindingPortMap, so an unbound
     * device acts as player one.
     */
    private int getInputPortFromDevice(InputDevice device) {
        if (!supportMultipleInputPort()) {
            return 0;
        }
        Integer port = this.bindingPortMap.get(device.getId());
        if (port != null) {
            return port;
        }
        return 0;
    }

    /**
     * Scans ports in order and returns the first one that contains the info by instanceId; 0 is
     * also returned when the info is unbound or only one port is used.
     */
    private int getInputPortFromDeviceInfo(InputDeviceInfo deviceInfo) {
        if (!supportMultipleInputPort()) {
            return 0;
        }
        for (int port = 0; port < inputDeviceBindingList.length; port++) {
            ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
            if (inputDeviceInfos == null || inputDeviceInfos.isEmpty()) {
                continue;
            }
            if (inputDeviceInfos.contains(deviceInfo)) {
                return port;
            }
        }
        return 0;
    }

    /**
     * An event whose getDevice is null maps to port 0.
     */
    public int getInputPortFromInputEvent(InputEvent inputEvent) {
        if (!supportMultipleInputPort()) {
            return 0;
        }
        // 获取事件来源设备
        InputDevice inputDevice = inputEvent.getDevice();
        if (inputDevice == null) {
            return 0;
        }
        return this.getInputPortFromDevice(inputDevice);
    }

    private void autoBindInputDevice(InputDevice inputDevice) {
        // A device already in the map, or a new interface of an instance already bound, keeps its
        // port. Otherwise it goes to the first free port, or to port 0 on single-port systems.
        Integer port = bindingPortMap.get(inputDevice.getId());
        if (port == null) {
            port = supportMultipleInputPort() ? getEmptyPort() : 0;
            InputDeviceInfo sameInstance = getInputDeviceInfo(inputDevice);
            // In single-port mode the search is skipped because the port is already 0.
            if (sameInstance != null && supportMultipleInputPort()) {
                for (int i = 0; i < inputDeviceBindingList.length; i++) {
                    if (inputDeviceBindingList[i] != null && inputDeviceBindingList[i].contains(sameInstance)) {
                        port = i;
                        break;
                    }
                }
            }
        }
        // port is always an array index here, since getEmptyPort and the search return only
        // indexes 0 to 3.
        ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
        if (inputDeviceInfos == null) {
            // 该端口尚无绑定列表时创建
            inputDeviceInfos = new ArrayList<>();
            inputDeviceBindingList[port] = inputDeviceInfos;
        }
        // 1. 先获取 instanceId
        String currentInstanceId = this.getDeviceInstanceId(inputDevice);
        // If this port already holds the instance, the interface is appended unless its id is
        // already present, and the method returns without touching deviceInfoList.
        for (InputDeviceInfo inputDeviceInfo : inputDeviceInfos) {
            // 2. 判断 instanceId 是否一致
            if (TextUtils.equals(inputDeviceInfo.instanceId, currentInstanceId)) {
                for (InputDevice device : inputDeviceInfo.devices) {
                    if (device.getId() == inputDevice.getId()) {
                        return;
                    }
                }
                inputDeviceInfo.devices.add(inputDevice);
                return;
            }
        }
        // 3. 如果当前的 Port 的没有对应的设备，那么就需要检查其他的端口
        InputDeviceInfo existBoundDevice = getInputDeviceInfo(inputDevice);
        if (existBoundDevice != null) {
            // 3.1 从之前绑定的端口中移除
            int existBindingPort = this.getInputPortFromDeviceInfo(existBoundDevice);
            if (existBindingPort != port && existBindingPort >= 0 && existBindingPort < inputDeviceBindingList.length) {
                ArrayList<InputDeviceInfo> existDeviceList = inputDeviceBindingList[existBindingPort];
                if (existDeviceList != null) {
                    existDeviceList.remove(existBoundDevice);
                }
            }
            // 3.2 赋值到当前的端口
            boolean existed = false;
            for (InputDevice existDevice : existBoundDevice.devices) {
                if (existDevice.getId() == inputDevice.getId()) {
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                existBoundDevice.devices.add(inputDevice);
            }
        } else {
            // 4. 如果当前的索引检测中，没有找到，那么就直接绑定到当前的端口
            InputDeviceInfo inputDeviceInfo = createInputInfo(inputDevice);
            deviceInfoList.add(inputDeviceInfo);
            existBoundDevice = inputDeviceInfo;
        }
        // 在此处时，existBoundDevice 肯定不为空
        if (!inputDeviceInfos.contains(existBoundDevice)) {
            inputDeviceInfos.add(existBoundDevice);
        }
    }

    /**
     * Matches by the instance id computed from the device, so it finds a known info even for a new
     * interface whose id is not stored yet.
     */
    @Nullable
    private InputDeviceInfo getInputDeviceInfo(InputDevice inputDevice) {
        if (inputDevice == null) {
            return null;
        }
        String currentInstanceId = this.getDeviceInstanceId(inputDevice);
        for (InputDeviceInfo inputDeviceInfo : deviceInfoList) {
            if (TextUtils.equals(inputDeviceInfo.instanceId, currentInstanceId)) {
                return inputDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Matches by runtime device id against stored interfaces, unlike the overload that takes an
     * InputDevice.
     */
    @Nullable
    public InputDeviceInfo getInputDeviceInfo(int deviceId) {
        for (InputDeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo.devices == null || deviceInfo.devices.isEmpty()) {
                continue;
            }
            for (InputDevice inputDevice : deviceInfo.devices) {
                if (inputDevice.getId() == deviceId) {
                    return deviceInfo;
                }
            }
        }
        return null;
    }

    public void scanDevicesAndAutoAllocatePorts() {
        // Devices already bound keep their ports through bindingPortMap, but this method neither
        // rebuilds the map nor notifies, so new bindings are invisible to port lookups until a
        // method that rebuilds the map runs.
        for (int deviceId : inputManager.getInputDeviceIds()) {
            InputDevice inputDevice = inputManager.getInputDevice(deviceId);
            if (!this.isValidDevice(inputDevice)) {
                continue;
            }
            this.autoBindInputDevice(inputDevice);
        }
    }

    /**
     * Replaces the port's contents: the list is cleared, then each info is moved in one at a time,
     * which takes it off any other port. Each single bind rebuilds and notifies, so listeners get
     * one event per info; an empty list only clears the port.
     */
    public void bindInputDevice2Port(int port, List<InputDeviceInfo> deviceInfoList) {
        // The parameter shadows the field of the same name, and only the parameter is used in this
        // method.
        ArrayList<InputDeviceInfo> inputDeviceInfos = inputDeviceBindingList[port];
        if (inputDeviceInfos != null) {
            inputDeviceInfos.clear();
        }
        if (deviceInfoList.isEmpty()) {
            buildInputBindingMap();
            notifyDeviceInfoDataChanged();
            return;
        }
        for (InputDeviceInfo inputDeviceInfo : deviceInfoList) {
            this.bindInputDevice2Port(port, inputDeviceInfo);
        }

    }

    public void bindInputDevice2Port(int port, InputDeviceInfo deviceInfo) {
        // In single-port mode this returns 0, so the info is taken off port 0 and then added again
        // to the target port.
        int existBindingPort = this.getInputPortFromDeviceInfo(deviceInfo);
        if (existBindingPort >= 0 && inputDeviceBindingList[existBindingPort] != null) {
            inputDeviceBindingList[existBindingPort].remove(deviceInfo);
        }
        if (inputDeviceBindingList[port] == null) {
            inputDeviceBindingList[port] = new ArrayList<>();
        }
        // 赋值到当前的端口
        if (!inputDeviceBindingList[port].contains(deviceInfo)) {
            inputDeviceBindingList[port].add(deviceInfo);
        }
        buildInputBindingMap();
        notifyDeviceInfoDataChanged();
    }

    /**
     * Registers a valid device's info without binding it to a port, so it appears in
     * getAllInputDeviceList while its port lookups give 0; a second device with the same instance
     * id is ignored.
     */
    public void addInputDeviceInfo(InputDevice inputDevice) {
        if (inputDevice == null) {
            return;
        }
        if (!isValidDevice(inputDevice)) {
            return;
        }
        InputDeviceInfo deviceInfo = getInputDeviceInfo(inputDevice);
        if (deviceInfo != null) {
            return;
        }
        deviceInfo = createInputInfo(inputDevice);
        deviceInfoList.add(deviceInfo);
        // The rebuild leaves bindings unchanged here; it and the notification let listeners
        // refresh their device lists.
        buildInputBindingMap();
        notifyDeviceInfoDataChanged();
    }
}
