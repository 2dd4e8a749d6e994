package org.obsator.citra_emu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * Class which contains methods that interact
 * with the native side of the Citra code.
 */
public final class NativeLibrary {

    /**
     * Only static members live here, so the constructor keeps the class from being instantiated.
     */
    private NativeLibrary() {
    }

    /**
     * Handles button press events for a gamepad.
     *
     * @param Device The input descriptor of the gamepad.
     * @param Button The keycode of the pressed button.
     * @return If the button press was consumed.
     */
    public static native boolean onGamePadEvent(int Device, int Button);

    /**
     * Handles gamepad movement events.
     *
     * @param Device The input descriptor of the gamepad.
     * @param x_axis The value of the horizontal axis.
     * @param y_axis The value of the vertical axis.
     * @return If the joystick motion was consumed.
     */
    public static native boolean onGamePadMoveEvent(int Device, float x_axis, float y_axis);

    /**
     * Handles touch events on a surface.
     *
     * @param Events  The type of touch event that occurred.
     * @param Finger  The finger that caused the event.
     * @param X_axis The horizontal touch location on the surface.
     * @param Y_axis The vertical touch location on the surface.
     * @return If the touch event was consumed.
     */
    public static native boolean onTouchEvent(int Events, int Finger, float X_axis, float Y_axis);

    /**
     * Returns true if booting software.
     *
     * @return If the software is booting.
     */
    public static native boolean isRunning();

    /**
     * Runs a function on the emulation thread.
     *
     * @param runnable Runnable
     */
    public static native void runOnEmulationThread(Runnable runnable);

    /**
     * Returns true if emulation is paused.
     *
     * @return If the software is paused
     */
    public static native boolean isPaused();

    /**
     * Unpauses emulation from a paused state.
     */
    public static native void unPauseEmulation();

    /**
     * Pauses emulation.
     */
    public static native void pauseEmulation();

    /**
     * Stops emulation so a new game can run.
     */
    public static native void stopEmulation();

    /**
     * Notifies the app that the surface has been resized or created.
     *
     * @param surface The new surface.
     */
    public static native void surfaceChanged(Surface surface);

    /**
     * Notifies the app that the surface has been destroyed.
     */
    public static native void surfaceDestroyed();

    public static native void swapScreens(boolean value);

    public static native void doFrame();

    public static native void createLogFile();

    public static native void logUserDirectory(String path);

    public static native String getRunningGameTitle();

    public static native String getRunningProgramId();

    public static native String getSettingValue(String setting);

    public static native void updateFramebuffer();

    public static native boolean stopVsync();

    public static native boolean startVsync();

    public static native void overrideConfig(String key, String value);

    public static native void updateRotation(int rotation);

    public static native void reloadCheatCodes();

    public static native long getCurrentFramebufferLayout(boolean isPortraitMode);

    public static native void applyConfig();

    public static native void applySettings();

    public static native void initConfig();

    public static native void reloadCameraDevices();

    public static native int[] getRunningIcon();

    public static native int createRoom(String username, int port, String password);

    /**
     * Both listeners receive status changes and errors from the room as plain ints.
     */
    public static native int joinRoom(String ip, int port, String username, NetPlayStatusListener netPlayStatusListener, NetPlayErrorListener netPlayErrorListener);

    public static native String getUserDirectory();

    public static native void setUserDirectory(String directory);

    public static native void resetGame();

    /**
     * Saves a state to a specific filename.
     *
     * @param user_path The absolute path to the save location.
     */
    public static native String saveState(String user_path);

    /**
     * Tries to load a state from a specific filename.
     *
     * @param user_path The absolute path to the save location.
     */
    public static native String loadState(String user_path);

    public static native void setOsdMessageProxy(IOsdMessageProxy proxy);

    public static native void setCustomLayout(long primary, long secondary);

    public static native void removeAmiibo();

    public static native int installCIA(String path, ResourceLoadProgressCallback progressCallback);

    public static native boolean isValidDLC(String path);

    public static native boolean isLoadedAmiibo();

    public static native boolean hasInstalledUpdated();

    public static native boolean hasInstalledDLC();

    public static native boolean unInstallDLC();

    public static native boolean unInstallUpdated();

    public static native boolean loadAmiibo(String path);

    public static native boolean hasSurface();

    public static native boolean isInstalledSharedFont();

    public static native void unInstallSharedFont();

    public static native boolean initializeGpuDriver(String arg1, String arg2, String arg3, String arg4, String arg5);

    public static native void initConsoleId();

    public static native void initMacAddress();

    /**
     * Progress, load status and core errors are reported back through the three callback
     * interfaces declared at the end of this class.
     */
    public static native void startGame(String gamePath, GameLoadStatusCallback gameLoadStatusCallback, CoreErrorCallback coreErrorCallback, ResourceLoadProgressCallback resourceLoadProgressCallback);

    /**
     * This only checks the current grant state and never shows a permission prompt. It returns
     * false when no activity can be found, so a missing host reads the same as a denied
     * permission.
     */
    public static boolean requestCameraPermission() {
        Activity activity = getCurrentActivity();
        boolean grantedPermission = false;
        if (activity != null) {
            grantedPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        Log.d("CitraNative", "Requesting camera permission result: " + grantedPermission);
        return grantedPermission;
    }

    /**
     * This is the same check as the camera one, for RECORD_AUDIO, and it is also false when no
     * activity is available.
     */
    public static boolean requestMicPermission() {
        Activity activity = getCurrentActivity();
        boolean grantedPermission = false;
        if (activity != null) {
            grantedPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        Log.d("CitraNative", "Requesting microphone permission result: " + grantedPermission);
        return grantedPermission;
    }

    /**
     * Returns the host's current activity, or null when the host class is not present, either
     * method is missing, or an invoke throws. The failure is only printed and never rethrown, so
     * every caller must handle null.
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            // Look up the host application's current activity by reflection
            Class<?> clazz = Class.forName("com.galdanix.main.base.BaseApplication");
            Method method = clazz.getMethod("getInstance");
            // getInstance is static, hence the null receiver.
            Object obj = method.invoke(null);

            method = clazz.getMethod("getCurrentActivity");
            // A result that is not an Activity throws ClassCastException, which the catch below
            // turns into a null return. A null result stays null.
            activity = (Activity) method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return activity;
    }

    /**
     * Defaults to portrait when no activity is available. Any other orientation value, including
     * undefined, reports false.
     */
    public static boolean isPortraitMode() {
        Activity a = getCurrentActivity();
        boolean isPortrait = true;
        if (a != null) {
            isPortrait = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        return isPortrait;
    }

    /**
     * Registered through setOsdMessageProxy. Its methods receive text, with a duration for
     * messages or a type for the stats overlay.
     */
    public interface IOsdMessageProxy {
        void addOsdMessage(String text, float duration);

        void updateStatsOverlay(String text, int type);
    }

    /**
     * Used by installCIA and startGame to report progress as tick out of total.
     */
    public interface ResourceLoadProgressCallback {
        void onResourceLoadProgress(int tick, int total, int fileProcessed);
    }

    public interface CoreErrorCallback {
        boolean onCoreError(int error);
    }

    public interface GameLoadStatusCallback {
        void onGameLoadStatus(int status);
    }

    public static interface NetPlayStatusListener {
        void onStateChanged(int status);
    }

    public static interface NetPlayErrorListener {
        void onError(int error);
    }
}
