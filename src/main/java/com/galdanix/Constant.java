package com.galdanix;

/**
 * Names of the MMKV stores shared by the game screens and the settings screen.
 */
public class Constant {

    /**
     * Custom screen layout per system: key is EmuSystemId.name(), value the saved screen rects
     * (empty string means no custom layout).
     */
    public static final String CUSTOM_LAYOUT_KEY = "custom_layout_info";

    /**
     * Screen swap state per system: key is EmuSystemId.name(), value true when the two screens are
     * swapped.
     */
    public static final String SCREEN_INFO = "screen_info";

    private Constant() {
    }
}
