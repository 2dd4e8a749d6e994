package xyz.calvevia.android;

/**
 * The host side the native core calls back into, set through NativeLibrary.initializeOnce.
 */
public interface ContextHostProxy {
    /**
     * A game was booted or the disc changed.
     */
    void onGameChanged(String title, String path, String serial, int discCrc);

    void onVmStarting();

    void onVmStarted();

    /**
     * @return The bytes of a resource file of the core, or null if it does not exist.
     */
    byte[] readPackageFile(String path);

    /**
     * @return The text of a resource file of the core, or null if it does not exist.
     */
    String readPackageFileToString(String path);
}
