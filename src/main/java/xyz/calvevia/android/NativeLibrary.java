/*
 * Static bridge between the Android app and the native emulator core. initializeOnce stores a
 * ContextHostProxy and runs the native initialize at most once. After that, most calls go straight
 * to native methods. In the other direction, native code calls the static helpers at the end of
 * the class, which pass game changes, VM start events and package-file reads on to that proxy. The
 * proxy is assigned only in initializeOnce, so that method must run before native code can reach
 * any helper that uses it.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Vibrator;
import android.view.Surface;

import java.util.Locale;

/**
 * Class which contains methods that interact
 * with the native side of the emulator.
 */

public final class NativeLibrary {

  /**
   * Target of the callbacks from native code. It stays null until the first initializeOnce call
   * and is replaced on every later call.
   */
  private static ContextHostProxy hostProxy;

  /**
   * One element of the array given to setInputDevices; vibratorManager is typed as a plain Object.
   */
  public static class InputDeviceInfo {
    public String descriptor;
    public Object vibratorManager;
    public Vibrator[] vibrators;
  }

  /**
   * Initializes the native side once; later calls only replace the host proxy.
   */
  public static boolean initializeOnce(ContextHostProxy contextHostProxy, Context context, String versionName, String libraryDir)
  {
    // Assigned before the initialized check, so a repeat call still redirects callbacks to the
    // newest proxy even though native setup is skipped.
    hostProxy = contextHostProxy;
    // After one successful native initialize, later calls return true without calling native code
    // again.
    if (mInitialized) return true;

    // The version name and library directory go in as the second and third native arguments. The
    // last argument is manufacturer and device joined by one space, so "acme" and "x1" give "acme
    // x1".
    if (!initialize(context, versionName, libraryDir, String.format(Locale.ENGLISH, "%s %s",
          Build.MANUFACTURER, Build.DEVICE))) {
      // mInitialized stays false here, so the next initializeOnce call tries the native initialize
      // again.
      return false;
    }

    mInitialized = true;
    return true;
  }
  /**
   * Set only after a successful native initialize; initializeOnce is the only code that reads or
   * writes it.
   */
  private static boolean mInitialized = false;
  /**
   * Initializes the native side.
   */
  private static native boolean initialize(Context context, String nativeLibraryDir,
                            String hotpatchesDir, String handset);

  /**
   * Starts the emulation thread.
   */
  public static native void runVMThread(Context context, String filePath, String afterBootCheat);
  public static native void stopVMThreadLoop(boolean allowSave);
  public static native void changeDisc(String discPath);

  public static native void addOSDMessage(String message, float duration);
  public static native void addKeyedOSDMessage(String key, String message, float duration);

  public static native boolean createMemoryCard(String name, int size_in_mb, int type);

  /**
   * Progress is reported through the callback object passed in; the two flags choose which caches
   * are invalidated.
   */
  public static native void refreshGameList(boolean invalidate_cache, boolean invalidate_database, AndroidProgressCallback progress_callback);

  public static native GameListEntry getGameListEntry(String path);

  public static native GameListEntry[] getGameListEntries();

  public static native String getPathForSerialAndCRC(String serial, int crc);

  public static native MemoryCardInfo getMemoryCardInfo(String name);

  public static native MemoryCardInfo[] getAvailableMemoryCards(boolean global);

  /**
   * The empty synchronized block takes the class monitor, the same lock held by the static
   * synchronized helpers below. The call therefore waits while any of them runs. soundName is
   * never read, and the method returns true in every case.
   */
  public static boolean playSoundAsync(String soundName) {
    synchronized (NativeLibrary.class) {}
    return true;
  }

  /** Functions to configure patches/cheats */
  public static native void reloadPatches();

  public static native boolean getBooleanSettingValue(String key, String value, boolean defaultValue);

  public static native int getIntSettingValue(String key, String value, int defaultValue);

  public static native float getFloatSettingValue(String key, String value, float defaultValue);

  public static native String getStringSettingValue(String key, String value, String defaultValue);

  public static native InputBindingInfo[] getPadBinds(String type, boolean keyboard);

  public static native SettingInfo[] getPadSettings(String type);

  public static native int getPadVibrationCapabilities(String type);

  public static native void setDefaultPadSettings();

  public static native boolean setDefaultSettingsForGame(String serial, boolean remove_other_keys);

  public static native void reloadGameSettings();

  public static native void applySettings();

  public static native void setDefaultSettings(boolean hardware_only);

  public static native HotkeyInfo[] getHotkeyInfoList();

  /** Functions to configure USB/Pad stuff **/
  public static native void setInputDevices(InputDeviceInfo[] inputDevices);

  public static native String[] getUSBDeviceNames(boolean include_disabled_devices);

  public static native String getUSBDeviceDisplayName(String deviceName);

  public static native String[] getUSBDeviceSubtypes(String deviceName);

  public static native SettingInfo[] getUSBDeviceSettings(String deviceName, int port_index);

  public static native InputBindingInfo[] getUSBDeviceBinds(String deviceName, int port_index, boolean verbose);

  /** Functions to handle various emulation states */
  public static native boolean hasAnyBindingsForControllerButton(int keycode, int port);

  public static native void setPadValue(int keycode, int port, float value);
  public static native void setPadMacroState(int index, int port, boolean pressed);
  public static native void setUSBDeviceBind(int index, int keycode, float value);

  public static native void handleControllerButtonEvent(int keycode, int bindingIndex, boolean pressed);

  public static native void handleControllerAxisEvent(int keycode, int bindingIndex, float value);

  public static native void handleAccelerometerUpdate(float x, float y, float z);
  public static native void handlePointerEvent(int pointerID, float x, float y);

  /** Functions to handle functional emulator states **/
  public static native String getScmVersion();

  public static native String getFullScmVersion();

  public static native String getDriverInfo();

  public static native void waitForSaveStateFlush();

  public static native void saveStateSlot(int slot);

  public static native void loadStateSlot(int slot);

  public static native void setDisplayAlignment(int alignment);

  public static native void changeSurface(Surface surface, int width, int height, float scale);

  public static native boolean hasValidRenderSurface();
  /** Functions to handle pausing of execution for suspend etc events. */
  public static native void pauseVM(boolean paused);
  public static native boolean isVMPaused();

  /** Functions to handle settings stuff **/
  public static native void toggleLimiterMode(int limitermode);
  public static native void toggleSoftwareRenderer();

  /** Functions to handle cheevos stuff **/
  public static native boolean cheevosLogin(String username, String api_key);
  public static native void cheevosLogout();

  public static native boolean isCheevosActive();
  public static native boolean isCheevosChallengeModeActive();

  public static native String getCheevoGameIconPath();

  public static native String getCheevoGameTitle();

  public static native Achievement[] getCheevoList();

  public static native int getCheevoMaximumPointsForGame();

  public static native int getCheevoPointsForGame();

  public static native int getUnlockedCheevoCount();

  public static native int getCheevoCount();

  public static native String getCheevoBadgeURL(int cheevo);

  public static native Leaderboard[] getLeaderboardList();

  public static native Leaderboard.Entry[] getLeaderboardEntryList(int leaderboard);

  public static native int getLeaderboardCount();

  /** Functions to handle BIOS stuff **/
  public static native boolean isBIOSAvailable();

  /** Functions to get some info */
  public static native String lookupGameNameBySerial(String Serial);
  public static native String getBIOSDescription(String MD5Hash);

  public static native void saveSingleFrameGSDump();
  public static native void resetVM();

  public static native long getCurrentSessionTime();
  public static native Bitmap readSaveStateScreenshot(String Path);
  public static native void downloadCovers(String[] paths, AndroidProgressCallback progress_callback);

  /** Java-side helpers; the private ones are only reachable from native code. **/
  public static synchronized void reportErrorAsync(String title, String message)
  {
    // Writes "title: message" to standard output, so "Error" and "bad disc" print "Error: bad
    // disc". Being static synchronized, it never runs at the same time as the other synchronized
    // helpers.
    System.out.println(title + ": " + message);
  }

  private static synchronized void onGameChanged(String title, String path, String serial, int disc_crc)
  {
    // Passes all four values to the proxy unchanged. The class lock is held throughout, so a slow
    // proxy handler also holds up playSoundAsync and reportErrorAsync.
    hostProxy.onGameChanged(title, path, serial, disc_crc);
  }

  private static synchronized void showPauseMenu() {}

  public static synchronized void setManagedVibratorIntensity(Object vibrator_manager,
      Vibrator vibrator, int i, Vibrator vibrator2, int i2) {}

  public static synchronized void setVibratorIntensity(Vibrator vibrator, int i) {}

  public static void onVMStarted() {
    // Not synchronized, so unlike onGameChanged this reaches the proxy without taking the class
    // lock.
    hostProxy.onVmStarted();
  }

  public static void onVMStarting()
  {
    // Also unsynchronized; it relies on hostProxy having been set by initializeOnce before the VM
    // is started.
    hostProxy.onVmStarting();
  }

  public static byte[] readPackageFile(String path) {
    // Returns exactly what the proxy returns, with no checking or copying here.
    return hostProxy.readPackageFile(path);
  }

  public static String readPackageFileToString(String path) {
    // Same pass-through as readPackageFile, but for the text form that the proxy provides.
    return hostProxy.readPackageFileToString(path);
  }
}
