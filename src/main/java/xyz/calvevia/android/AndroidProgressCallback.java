package xyz.calvevia.android;

/**
 * Progress sink handed to NativeLibrary.refreshGameList and downloadCovers.
 */
public class AndroidProgressCallback {
}
