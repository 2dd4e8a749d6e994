/*
 * Loads the utils library, then offers a single native cue-file validation call.
 */
package com.galdanix.runtime.utils;

public class CueFileHelper {
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    public static native String validateCueFile(String filePath);
}
