/*
 * Native-backed helper: it loads the utils library and registers each instance with native code.
 * onDisplayOsdMessage returns true for every message.
 */
package com.galdanix.runtime.utils;

public class AetherSX2Helper {
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    private long nativePtr;

    public AetherSX2Helper() {
        nativePtr = init(this);
    }

    private static native long init(AetherSX2Helper instance);

    private boolean onDisplayOsdMessage(int type, String key, String message, float duration) {
        return true;
    }

    public native void installHook();

}
