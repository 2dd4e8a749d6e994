package com.galdanix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * Device identity helpers.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The ANDROID_ID of this device and signing key, or "" when the system gives none.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
