/*
 * Getter and setter pairs for Wii controller settings (sensor index, controller index, IR,
 * re-centering and joystick setting) that a settings dialog reads and writes. It is Serializable.
 */
package com.galdanix.main.dialogs.callback;

import java.io.Serializable;

public interface IWiiSettingCallback extends Serializable {

    void setCurrentSensor(int index);

    int getCurrentSensor();

    void setCurrentControllerIndex(int index);

    int getCurrentControllerIndex();

    boolean isIrEnable();

    void setIrEnable(boolean enabled);

    boolean isReCenter();

    void setRenCenter(boolean reCenter);

    int getJoyStickSetting();

    void setJoyStickSetting(int setting);

}
