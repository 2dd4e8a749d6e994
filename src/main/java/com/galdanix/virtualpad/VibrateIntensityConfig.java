package com.galdanix.virtualpad;

import com.galdanix.core.IConfig;

/**
 * How hard a key press vibrates, from strongest to weakest. VibrateUtils turns each into an
 * amplitude (255, 192, 128, 64) or, without amplitude control, into an on/off duty cycle. Stored
 * by constant name in the emulator config, so constants must not be renamed.
 */
public enum VibrateIntensityConfig implements IConfig {
    STRONG("强"),
    MEDIUM("中"),
    WEAK("弱"),
    VERY_WEAK("极弱");

    private final String name;

    VibrateIntensityConfig(String name) {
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
