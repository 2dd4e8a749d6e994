package org.zalrorio.zalrorio.utils;

import android.hardware.usb.UsbManager;

/**
 * Java side of USB Wiimote adapters. The game activity sets the USB manager before the core
 * starts; the native side reaches the adapter through it.
 */
public class Java_WiimoteAdapter {
    public static UsbManager manager;
}
