package org.zalrorio.zalrorio;

import android.content.Context;
import android.graphics.Rect;
import android.view.Surface;

import java.util.List;

/**
 * Class which contains methods that interact
 * with the native side of the Wii/GameCube code.
 * The core library is loaded by the game activity (System.load) before any of these are called.
 */
public final class NativeLibrary {

    /**
     * Only static members live here, so the constructor keeps the class from being instantiated.
     */
    private NativeLibrary() {
    }

    /**
     * One cheat handed to ApplyCheat. ops holds the code lines of the chosen variant.
     */
    public static class CheatInfo {
        public String name;
        public List<String> ops;
        public boolean enabled;
    }

    /**
     * Registered through initOsdScreenProxy; the core shows its on-screen messages and the stats
     * overlay through it.
     */
    public interface IOsdScreenProxy {
        void addOsdMessage(String text, float second);

        void clearOsdMessages();

        void updateStatsOverlay(String text, int vpad);
    }

    /**
     * Hands the host context to the core. Called once after the core library is loaded.
     */
    public static native void init(Context context);

    /**
     * Points the core at the main and graphics ini files to use.
     *
     * @param configPath Path of Dolphin.ini.
     * @param gfxConfigPath Path of GFX.ini.
     */
    public static native void init(String configPath, String gfxConfigPath);

    /**
     * Sets the user directory (Config, GameSettings, saves...) the core reads and writes.
     */
    public static native void SetUserDirectory(String directory);

    public static native boolean initializeGpuDriver(String hookLibDir, String driverStorageDir, String driverLibraryName, String tmpDir, String cacheDir);

    public static native void initOsdScreenProxy(IOsdScreenProxy proxy);

    public static native void addOsdMessage(String message, float duration);

    public static native void showFps(boolean enable);

    public static native void EnableSound(boolean enable);

    /**
     * Handles button press events for a gamepad.
     *
     * @param port The controller port.
     * @param button The core's button id (see DolphinKeyCodeMapping).
     * @param action 1 for pressed, 0 for released.
     * @return If the button press was consumed.
     */
    public static native boolean onGamePadEvent(int port, int button, int action);

    /**
     * Handles gamepad movement events.
     *
     * @param port The controller port.
     * @param axis The core's axis id.
     * @param value The value of the axis.
     * @return If the motion was consumed.
     */
    public static native boolean onGamePadMoveEvent(int port, int axis, float value);

    /**
     * Boots the given files. Blocks the calling thread until emulation ends.
     */
    public static native void Run(String[] paths, boolean riivolution);

    /**
     * Boots the given files and loads a save state once the boot is done.
     */
    public static native void Run(String[] paths, boolean riivolution, String savestatePath, boolean deleteSavestate);

    /**
     * Marks the core as booting, so IsRunning is true before Run has started on its thread.
     */
    public static native void SetIsBooting();

    public static native boolean IsRunning();

    public static native boolean IsRunningAndStarted();

    public static native boolean IsRunningAndUnpaused();

    public static native void PauseEmulation();

    public static native void UnPauseEmulation();

    public static native void StopEmulation();

    public static native void SurfaceChanged(Surface surface);

    public static native void SurfaceDestroyed();

    public static native boolean HasSurface();

    public static native void SaveStateAs(String path, boolean wait);

    public static native void LoadStateAs(String path);

    public static native void ChangeDisc(String path);

    public static native void RefreshWiimotes();

    public static native void ReloadWiimoteConfig();

    /**
     * Reloads the ini files given to init.
     */
    public static native void ReloadConfig();

    /**
     * @return The game id of the running game, used to name its custom settings file.
     */
    public static native String GetCurrentGameID();

    public static native void UseCustomDrawRectangle(boolean enable);

    public static native void UpdateCustomDrawRectangle(int left, int top, int right, int bottom);

    /**
     * @return The area the game is drawn in on the surface, or null when unknown.
     */
    public static native Rect GetCurrentScreenRect();

    public static native float GetGameAspectRatio();

    public static native void ApplyCheat(List<CheatInfo> cheats);

    /**
     * @return The running settings in the order WIIRunningSettingDialog lists them, or null.
     */
    public static native int[] getRunningSettings();

    public static native void setRunningSettings(int[] settings);
}
