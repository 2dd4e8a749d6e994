/*
 * Decides whether the on-screen virtual pad should be shown, based on the emulator config and on
 * whether a physical input device is connected. It also shows toasts when devices connect or
 * disconnect. A caller first calls initialization with a status listener and a system id. That
 * call sets the initial visibility, registers this object with InputDeviceHelper for device
 * callbacks, and schedules a connection hint 200 ms later. Hiding and the idle auto-hide both go
 * through a delayed fade-out message on a main-looper handler, so a later show or input cancels a
 * pending hide; destroy removes the registrations and pending messages.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.virtualpad.InputDeviceHelper;

import java.util.ArrayList;

public class VirtualPadStatusHelper implements InputDeviceHelper.OnDeviceInfoDataChangeListener,
        InputDeviceHelper.OnDeviceInfoChangedListener {

    /**
     * Lazily created singleton; the Context from the first getInstance call is kept, and later
     * calls ignore their argument.
     */
    private static VirtualPadStatusHelper instance;
    private final Context mContext;
    /**
     * Stays null until initialization; every InputDeviceHelper lookup here passes it.
     */
    private EmuSystemId systemID;

    /**
     * Starts from the config but userForceUpdateStatus can change it, together with
     * autoHideWithPhysicalInputDevice; autoHideWithoutInput is fixed at construction.
     */
    private boolean virtualKeyEnabled;
    private boolean autoHideWithPhysicalInputDevice;
    /**
     * Cached result of hasAnyPhysicalInputDeviceConnected, refreshed only in initialization and
     * onDeviceInfoDataChanged.
     */
    private boolean isPhysicalDeviceConnected = false;
    private final boolean autoHideWithoutInput;
    private final EmuConfig emuConfig;

    /**
     * Implemented by the owner of the pad view: isVirtualPadVisible reports the current state, and
     * onVisible asks it to show or hide, with resetAlpha true when input arrives while the status
     * is inactive.
     */
    public interface IVirtualPadStatusListener {

        boolean isVirtualPadVisible();

        void onVisible(boolean visible, boolean resetAlpha);

    }

    private IVirtualPadStatusListener listener;

    public static VirtualPadStatusHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VirtualPadStatusHelper(context);
        }
        return instance;
    }

    private VirtualPadStatusHelper(Context context) {
        mContext = context;
        emuConfig = EmuConfigUtil.getInstance(context).getEmuConfig();
        virtualKeyEnabled = emuConfig.isVirtualKeyEnabled();
        autoHideWithPhysicalInputDevice = emuConfig.isAutoHideWithPhysicalInputDevice();
        autoHideWithoutInput = emuConfig.isAutoHideWithoutInput();
    }

    /**
     * False when no listener is set, which drops the auto-hide suffix from the hint messages.
     */
    private boolean isVirtualPadVisible() {
        return listener != null && listener.isVirtualPadVisible();
    }

    /**
     * Builds one toast for the devices already connected. With a single port only the first device
     * bound to port 0 is named; with multiple ports the first device of each non-empty port is
     * listed with its 1-based port. The auto-hide suffix is added only when auto-hide with a
     * physical device and virtual keys are both on and the pad is visible.
     */
    private void displayConnectionHintMessage() {
        if (isPhysicalDeviceConnected) {
            InputDeviceHelper deviceHelper = InputDeviceHelper.getInstance(mContext, systemID);
            ArrayList<InputDeviceHelper.InputDeviceInfo>[] inputDeviceBindingList = deviceHelper.getBindingDeviceList();
            if (!deviceHelper.supportMultipleInputPort()) {
                // Slot 0 is read without a length check, so the binding list must have at least
                // one slot.
                ArrayList<InputDeviceHelper.InputDeviceInfo> bindingDeviceList = inputDeviceBindingList[0];
                if (bindingDeviceList != null && !bindingDeviceList.isEmpty()) {
                    InputDeviceHelper.InputDeviceInfo deviceInfo = inputDeviceBindingList[0].get(0);
                    if (deviceInfo != null) {
                        showToast("检测到外设输入设备 " + deviceInfo.deviceName + " 已连接" +
                                (autoHideWithPhysicalInputDevice && virtualKeyEnabled && isVirtualPadVisible() ?
                                        ",已为您自动隐藏虚拟按键!" : "!"));
                    }
                }

            } else {
                StringBuilder hintMsg = new StringBuilder();
                for (int i = 0; i < inputDeviceBindingList.length; i++) {
                    ArrayList<InputDeviceHelper.InputDeviceInfo> bindingDeviceList = inputDeviceBindingList[i];
                    if (bindingDeviceList != null && !bindingDeviceList.isEmpty()) {
                        // Every entry ends with a comma; e.g. devices on ports 0 and 2 give
                        // "...P1,...P3,".
                        hintMsg.append(inputDeviceBindingList[i].get(0).deviceName).append("已连接到输入端口P").append(i + 1).append(",");

                    }
                }
                // Stays empty when no port has a device, and then no toast is shown.
                if (hintMsg.length() > 0) {
                    hintMsg.insert(0, "检测到外设输入设备");
                    if (autoHideWithPhysicalInputDevice && virtualKeyEnabled && isVirtualPadVisible()) {
                        hintMsg.append("已为您自动隐藏虚拟按键!");
                    } else {
                        // Drops the trailing comma before the exclamation mark; in the auto-hide
                        // branch the comma stays as the separator before the suffix.
                        hintMsg.deleteCharAt(hintMsg.length() - 1);
                        hintMsg.append("!");
                    }
                    showToast(hintMsg.toString());
                }

            }
        }
    }

    /**
     * Recomputes the connection state and applies the same rule as initialization: hide when
     * virtual keys are off, or when a device is connected and auto-hide is on; otherwise show.
     */
    @Override
    public void onDeviceInfoDataChanged() {
        isPhysicalDeviceConnected = InputDeviceHelper.getInstance(mContext, systemID).hasAnyPhysicalInputDeviceConnected();
        if (!virtualKeyEnabled || (isPhysicalDeviceConnected && autoHideWithPhysicalInputDevice)) {
            hideVirtualPad();
        } else {
            showVirtualPad();
        }
    }

    /**
     * The suffix needs isPhysicalDeviceConnected to still be false, so it appears only when the
     * last refresh recorded no physical device; the port is shown 1-based, e.g. port 0 as P1.
     */
    @Override
    public void onDeviceAdded(InputDeviceHelper.InputDeviceInfo deviceInfo, int port) {
        boolean supportMultipleInputPort = InputDeviceHelper.getInstance(mContext, systemID).supportMultipleInputPort();
        if (!supportMultipleInputPort) {
            showToast("检测到外设输入设备 " + deviceInfo.deviceName + " 已连接" +
                    (autoHideWithPhysicalInputDevice && virtualKeyEnabled && !isPhysicalDeviceConnected && isVirtualPadVisible() ?
                            ",已为您自动隐藏虚拟按键!" : "!"));
        } else {
            showToast("检测到外设输入设备 " + deviceInfo.deviceName + " 已连接到输入端口P" + (port + 1) +
                    (autoHideWithPhysicalInputDevice && virtualKeyEnabled && !isPhysicalDeviceConnected && isVirtualPadVisible() ?
                            ",已为您自动隐藏虚拟按键!" : "!"));
        }
    }

    /**
     * Only reports the removal; visibility changes are left to onDeviceInfoDataChanged.
     */
    @Override
    public void onDeviceRemoved(InputDeviceHelper.InputDeviceInfo deviceInfo, int port) {
        boolean supportMultipleInputPort = InputDeviceHelper.getInstance(mContext, systemID)
                .supportMultipleInputPort();
        if (!supportMultipleInputPort) {
            showToast("检测到外设输入设备 " + deviceInfo.deviceName + " 已断开连接!");
        } else {
            showToast("检测到外设输入设备 " + deviceInfo.deviceName + " 已从输入端口P" + (port + 1) + "断开连接!");
        }
    }

    /**
     * Sets the listener and systemID used by every other method. The force-single-port flag is
     * applied before connection state is queried. The listeners are registered only after the
     * first show/hide has been requested.
     */
    public void initialization(IVirtualPadStatusListener listener, EmuSystemId systemID, boolean enableForceSingleInputPort) {
        this.listener = listener;
        this.systemID = systemID;
        InputDeviceHelper deviceHelper = InputDeviceHelper.getInstance(mContext, systemID);
        deviceHelper.enableForceSingleInputPort(enableForceSingleInputPort);
        isPhysicalDeviceConnected = deviceHelper.hasAnyPhysicalInputDeviceConnected();
        if (!virtualKeyEnabled || (isPhysicalDeviceConnected && autoHideWithPhysicalInputDevice)) {
            hideVirtualPad();
        } else {
            showVirtualPad();
        }
        deviceHelper.addOnDeviceInfoDataChangeListener(this);
        deviceHelper.addOnDeviceInfoChangedListener(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayConnectionHintMessage();
            }
        }, 200);
    }

    private void showToast(String hintMsg) {
        ToastUtils.showLongToast(mContext, hintMsg);
    }

    /**
     * Shared by idle fade-out and hideVirtualPad; every scheduling path removes it first, so at
     * most one is pending.
     */
    private final static int MSG_VIRTUAL_PAD_FADE_OUT = 15;

    /**
     * Called on user input with a delay in milliseconds, and does nothing without a listener. Both
     * branches show the pad; resetAlpha is true only when the status is inactive. Any pending
     * fade-out is cancelled and, with idle auto-hide, rescheduled after delayed ms, so each input
     * restarts the idle timer.
     */
    public void onActiveInput(int delayed) {
        if (listener != null) {
            if (isCurrentVirtualPadStatusActive()) {
                listener.onVisible(true, false);
                handler.removeMessages(MSG_VIRTUAL_PAD_FADE_OUT);
                if (autoHideWithoutInput) {
                    handler.sendEmptyMessageDelayed(MSG_VIRTUAL_PAD_FADE_OUT, delayed);
                }
            } else {
                listener.onVisible(true, true);

                handler.removeMessages(MSG_VIRTUAL_PAD_FADE_OUT);
                if (autoHideWithoutInput) {
                    handler.sendEmptyMessageDelayed(MSG_VIRTUAL_PAD_FADE_OUT, delayed);
                }
            }
        }
    }

    /**
     * Bound to the main looper, so fade-out callbacks to the listener run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIRTUAL_PAD_FADE_OUT:
                    if (listener != null) {
                        listener.onVisible(false, false);
                    }
                    break;
            }
        }
    };

    /**
     * True when virtual keys are on and either auto-hide with a device is off or no device is
     * connected; e.g. keys on, auto-hide on and a controller connected gives false.
     */
    public boolean isCurrentVirtualPadStatusActive() {
        return virtualKeyEnabled && (!autoHideWithPhysicalInputDevice || !isPhysicalDeviceConnected);
    }

    /**
     * False whenever idle auto-hide is on, even if the status is active.
     */
    public boolean shouldShowVirtualPadNow() {
        return isCurrentVirtualPadStatusActive() && !autoHideWithoutInput;
    }

    /**
     * Force show turns keys on and auto-hide with a device off, so the status becomes active
     * whatever is connected, but it does not show the pad itself. Force hide turns keys off,
     * restores the config's auto-hide setting and schedules a hide.
     */
    public void userForceUpdateStatus(boolean forceShow) {
        if (forceShow) {
            this.virtualKeyEnabled = true;
            this.autoHideWithPhysicalInputDevice = false;
        } else {
            this.virtualKeyEnabled = false;
            this.autoHideWithPhysicalInputDevice = emuConfig.isAutoHideWithPhysicalInputDevice();
            hideVirtualPad();
        }
    }

    /**
     * With idle auto-hide this delegates to onActiveInput with 20000 ms, so the pad fades after 20
     * s without input; otherwise it cancels any pending fade-out and shows the pad.
     */
    public void showVirtualPad() {
        if (autoHideWithoutInput) {
            onActiveInput(20000);
        } else {
            handler.removeMessages(MSG_VIRTUAL_PAD_FADE_OUT);
            if (listener != null) {
                listener.onVisible(true, false);
            }
        }
    }

    /**
     * Uses the same message as idle fade-out with a 100 ms delay, so a show or input inside that
     * window cancels the hide.
     */
    public void hideVirtualPad() {
        handler.removeMessages(MSG_VIRTUAL_PAD_FADE_OUT);
        handler.sendEmptyMessageDelayed(MSG_VIRTUAL_PAD_FADE_OUT, 100);
    }

    /**
     * Unregisters the device listeners, drops pending handler work and releases the status
     * listener. The singleton instance and its settings stay in place.
     */
    public void destroy() {
        InputDeviceHelper deviceHelper = InputDeviceHelper.getInstance(mContext, systemID);
        deviceHelper.removeOnDeviceInfoDataChangeListener(this);
        deviceHelper.removeOnDeviceInfoChangedListener(this);
        // A null token removes every pending message and posted runnable, including the delayed
        // connection hint.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
