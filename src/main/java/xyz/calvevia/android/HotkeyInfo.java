package xyz.calvevia.android;

/**
 * Element type of NativeLibrary.getHotkeyInfoList; instances are made by the native side.
 */
public class HotkeyInfo {
}
