/*
 * Instances come back from the native pad and USB device setting queries.
 */
package xyz.calvevia.android;

public class SettingInfo {
    public SettingInfo(int type, String name, String key, String description, String def, String min, String max, String step, String format, String[] options, float multiplier) {}
}
