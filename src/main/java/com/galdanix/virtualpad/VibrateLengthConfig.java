package com.galdanix.virtualpad;

import com.galdanix.core.IConfig;

/**
 * How long a key press vibrates: SHORT is 20 ms, MEDIUM 40 ms and LONG 80 ms in VibrateUtils.
 * Stored by constant name in the emulator config, so constants must not be renamed.
 */
public enum VibrateLengthConfig implements IConfig {
    SHORT("短"),
    MEDIUM("中"),
    LONG("长");

    private final String name;

    VibrateLengthConfig(String name) {
        this.name = name;
    }

    /**
     * The label shown in the settings list.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplay() {
        return null;
    }
}
