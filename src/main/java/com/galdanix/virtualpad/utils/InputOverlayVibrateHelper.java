/*
 * Gates key-down and key-up haptic feedback behind a master switch and separate down and up
 * switches, and hands the vibration itself to the VibrateUtils singleton. initVibrateConfig stores
 * the context and switches, and for each enabled direction gives VibrateUtils that direction's
 * length and intensity. vibrateDown and vibrateUp pass the stored context, which stays null until
 * initVibrateConfig runs.
 */
package com.galdanix.virtualpad.utils;

import android.content.Context;

import com.galdanix.virtualpad.VibrateIntensityConfig;
import com.galdanix.virtualpad.VibrateLengthConfig;
import com.galdanix.virtualpad.VibrateUtils;

public class InputOverlayVibrateHelper {

    private boolean isVibrateEnable = true;
    private boolean isVibrateDownEnable = true;
    private boolean isVibrateUpEnable = true;
    private Context mContext;


    public InputOverlayVibrateHelper() {
    }


    public void setVibrateEnable(boolean enable) {
        isVibrateEnable = enable;
    }

    public void initVibrateConfig(Context context, boolean enable,
                                  VibrateLengthConfig keyDownLength, VibrateIntensityConfig keyDownIntensity, boolean vibrateDownEnable,
                                  VibrateLengthConfig keyUpLength, VibrateIntensityConfig keyUpIntensity, boolean vibrateUpEnable) {
        mContext = context;
        isVibrateEnable = enable;
        isVibrateDownEnable = vibrateDownEnable;
        isVibrateUpEnable = vibrateUpEnable;

        // A direction switched off here gets no pattern set up, and its vibrate method skips it as
        // well.
        if (isVibrateDownEnable) {
            VibrateUtils.getInstance(mContext).initDownVibrationPattern(keyDownLength, keyDownIntensity);
        }
        if (isVibrateUpEnable) {
            VibrateUtils.getInstance(mContext).initUpVibrationPattern(keyUpLength, keyUpIntensity);
        }
    }

    public void vibrateDown() {
        if (isVibrateEnable && isVibrateDownEnable) {
            VibrateUtils.getInstance(mContext).vibrateDown();
        }
    }

    public void vibrateUp() {
        if (isVibrateEnable && isVibrateUpEnable) {
            VibrateUtils.getInstance(mContext).vibrateUp();
        }
    }
}
