package xyz.calvevia.android;

/**
 * Element type of NativeLibrary.getCheevoList; instances are made by the native side.
 */
public class Achievement {
}
