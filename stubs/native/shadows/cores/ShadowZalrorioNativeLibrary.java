// Stand-in for the Wii/GameCube core library (org.zalrorio.zalrorio.NativeLibrary's natives), as a Robolectric shadow: a plain engine whose Run boots the game on the caller's thread and blocks until StopEmulation, keeping the settings and state the screen reads back, drawing a plain frame and writing/reading save states.
package shadows.cores;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zalrorio.zalrorio.NativeLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SetIsBooting makes IsRunning true at once; Run(paths, ...) then boots paths[0] on the calling
 * thread (the screen's emulation thread): a missing file ends the boot with an on-screen message;
 * otherwise the game is started, the first frame drawn, the state given to Run loaded, and Run
 * blocks until StopEmulation. The game id is the disc header's first six bytes when they are
 * upper-case letters and digits (as on a Wii/GameCube disc), else the file name's first six
 * letters and digits, upper case. The running settings are the ten values WIIRunningSettingDialog
 * lists, read from the core config at init.
 */
@Implements(NativeLibrary.class)
public class ShadowZalrorioNativeLibrary {
    /** The colour of the frame the stand-in Wii/GameCube core shows. */
    public static final int FRAME_COLOUR = Color.rgb(0x30, 0xA0, 0x50);
    private static final int[] DEFAULT_RUNNING_SETTINGS = {0, 1, 0, 1, 0, 0, 1, 0, 100, 1};

    private static final Object LOCK = new Object();
    private static volatile boolean booting;
    private static volatile boolean started;
    private static volatile boolean paused;
    private static volatile boolean stopRequested;
    private static volatile String gamePath;
    private static volatile String gameId;
    private static volatile boolean sound = true;
    private static volatile boolean fps;
    private static String userDirectory;
    private static String configPath;
    private static String gfxConfigPath;
    private static Surface surface;
    private static boolean customRect;
    private static Rect drawRect;
    private static long frames;
    private static Bitmap frame;
    private static int[] runningSettings = DEFAULT_RUNNING_SETTINGS.clone();
    private static NativeLibrary.IOsdScreenProxy osdProxy;
    private static List<NativeLibrary.CheatInfo> cheats = new ArrayList<>();
    private static final Map<Integer, Map<Integer, Integer>> BUTTONS = new HashMap<>();
    private static final Map<Integer, Map<Integer, Float>> AXES = new HashMap<>();
    private static volatile int wiimoteRefreshes;
    private static final List<String> OSD = Collections.synchronizedList(new ArrayList<>());

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            stopRequested = true;
            LOCK.notifyAll();
            booting = false;
            started = false;
            paused = false;
            gamePath = null;
            gameId = null;
            sound = true;
            fps = false;
            userDirectory = null;
            configPath = null;
            gfxConfigPath = null;
            surface = null;
            customRect = false;
            drawRect = null;
            frames = 0;
            frame = null;
            runningSettings = DEFAULT_RUNNING_SETTINGS.clone();
            osdProxy = null;
            cheats = new ArrayList<>();
            BUTTONS.clear();
            AXES.clear();
            wiimoteRefreshes = 0;
        }
        OSD.clear();
    }

    private static void step() {
        synchronized (LOCK) {
            frames++;
            frame = CoreFiles.frame(640, 528, FRAME_COLOUR, surface);
        }
    }

    private static void osd(String msg, float seconds) {
        OSD.add(msg);
        NativeLibrary.IOsdScreenProxy proxy = osdProxy;
        if (proxy != null) {
            proxy.addOsdMessage(msg, seconds);
        }
    }

    // ---- setup ----

    @Implementation
    protected static void init(android.content.Context context) {
    }

    @Implementation
    protected static void init(String config, String gfxConfig) {
        configPath = config;
        gfxConfigPath = gfxConfig;
    }

    @Implementation
    protected static void SetUserDirectory(String directory) {
        userDirectory = directory;
        if (directory != null) {
            new File(directory).mkdirs();
        }
    }

    @Implementation
    protected static boolean initializeGpuDriver(String hookLibDir, String driverStorageDir, String driverLibraryName, String tmpDir, String cacheDir) {
        return true;
    }

    @Implementation
    protected static void initOsdScreenProxy(NativeLibrary.IOsdScreenProxy proxy) {
        osdProxy = proxy;
    }

    @Implementation
    protected static void addOsdMessage(String message, float duration) {
        osd(message, duration);
    }

    @Implementation
    protected static void showFps(boolean enable) {
        fps = enable;
        NativeLibrary.IOsdScreenProxy proxy = osdProxy;
        if (proxy != null) {
            // The stats overlay gets a fixed "FPS: 60" once the game has started, and an empty
            // string before that or when FPS display is turned off; it is not a measured rate.
            proxy.updateStatsOverlay(enable && started ? "FPS: 60" : "", 0);
        }
    }

    @Implementation
    protected static void EnableSound(boolean enable) {
        sound = enable;
    }

    @Implementation
    protected static void ReloadConfig() {
    }

    @Implementation
    protected static void RefreshWiimotes() {
        wiimoteRefreshes++;
    }

    @Implementation
    protected static void ReloadWiimoteConfig() {
    }

    // ---- input ----

    @Implementation
    protected static boolean onGamePadEvent(int port, int button, int action) {
        synchronized (LOCK) {
            BUTTONS.computeIfAbsent(port, p -> new HashMap<>()).put(button, action);
        }
        return started;
    }

    @Implementation
    protected static boolean onGamePadMoveEvent(int port, int axis, float value) {
        synchronized (LOCK) {
            AXES.computeIfAbsent(port, p -> new HashMap<>()).put(axis, value);
        }
        return started;
    }

    // ---- running ----

    @Implementation
    protected static void SetIsBooting() {
        booting = true;
        stopRequested = false;
    }

    @Implementation
    protected static void Run(String[] paths, boolean riivolution) {
        run(paths, null);
    }

    @Implementation
    protected static void Run(String[] paths, boolean riivolution, String savestatePath, boolean deleteSavestate) {
        run(paths, savestatePath);
        if (deleteSavestate && savestatePath != null) {
            new File(savestatePath).delete();
        }
    }

    private static void run(String[] paths, String statePath) {
        String path = paths == null || paths.length == 0 ? null : paths[0];
        if (path == null || !new File(path).isFile()) {
            booting = false;
            osd("Failed to boot " + path, 6f);
            return;
        }
        synchronized (LOCK) {
            if (stopRequested) {
                booting = false;
                return;
            }
            gamePath = path;
            gameId = gameId(new File(path));
            frames = 0;
            started = true;
            paused = false;
            booting = false;
        }
        step();
        if (statePath != null && !statePath.isEmpty()) {
            LoadStateAs(statePath);
        }
        synchronized (LOCK) {
            while (!stopRequested) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            started = false;
            paused = false;
        }
    }

    private static String gameId(File file) {
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) == 6) {
                String id = new String(head, StandardCharsets.US_ASCII);
                if (id.matches("[A-Z0-9]{6}")) {
                    return id;
                }
            }
        } catch (IOException ignored) {
            // fall back to the name
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String id = (dot > 0 ? name.substring(0, dot) : name).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return id.length() > 6 ? id.substring(0, 6) : id;
    }

    @Implementation
    protected static boolean IsRunning() {
        return booting || started;
    }

    @Implementation
    protected static boolean IsRunningAndStarted() {
        return started;
    }

    @Implementation
    protected static boolean IsRunningAndUnpaused() {
        return started && !paused;
    }

    @Implementation
    protected static void PauseEmulation() {
        if (started) {
            paused = true;
        }
    }

    @Implementation
    protected static void UnPauseEmulation() {
        if (started && paused) {
            paused = false;
            step();
        }
    }

    @Implementation
    protected static void StopEmulation() {
        synchronized (LOCK) {
            stopRequested = true;
            booting = false;
            LOCK.notifyAll();
        }
    }

    @Implementation
    protected static String GetCurrentGameID() {
        String id = gameId;
        return id == null ? "" : id;
    }

    // ---- surface ----

    @Implementation
    protected static void SurfaceChanged(Surface s) {
        surface = s;
        if (started) {
            step();
        }
    }

    @Implementation
    protected static void SurfaceDestroyed() {
        surface = null;
    }

    @Implementation
    protected static boolean HasSurface() {
        return surface != null;
    }

    @Implementation
    protected static void UseCustomDrawRectangle(boolean enable) {
        customRect = enable;
    }

    @Implementation
    protected static void UpdateCustomDrawRectangle(int left, int top, int right, int bottom) {
        drawRect = new Rect(left, top, right, bottom);
    }

    @Implementation
    protected static Rect GetCurrentScreenRect() {
        Rect r = drawRect;
        if (customRect && r != null) {
            return new Rect(r);
        }
        return started ? new Rect(0, 0, 640, 480) : null;
    }

    @Implementation
    protected static float GetGameAspectRatio() {
        // This stub always answers 4:3 for any game; it does not take the ratio from the running
        // game, as a real core does.
        return 4f / 3f;
    }

    // ---- states, disc, cheats, settings ----

    @Implementation
    protected static void SaveStateAs(String path, boolean wait) {
        if (!started) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("core", "dolphin");
        values.put("game", gamePath);
        synchronized (LOCK) {
            values.put("frame", String.valueOf(frames));
        }
        String error = CoreFiles.writeState(new File(path), values, CoreFiles.png(frame));
        osd(error == null ? "Saved State to " + path : error, 4f);
    }

    @Implementation
    protected static void LoadStateAs(String path) {
        if (!started) {
            return;
        }
        Map<String, String> values = CoreFiles.readState(new File(path));
        if (values == null || !new File(String.valueOf(values.get("game"))).getName().equals(new File(gamePath).getName())) {
            osd("Failed to load state from " + path, 4f);
            return;
        }
        synchronized (LOCK) {
            frames = Long.parseLong(values.getOrDefault("frame", "0"));
        }
        step();
        osd("Loaded State from " + path, 4f);
    }

    @Implementation
    protected static void ChangeDisc(String path) {
        if (started && path != null && new File(path).isFile()) {
            gamePath = path;
            osd("Changing disc to " + new File(path).getName(), 4f);
        }
    }

    @Implementation
    protected static void ApplyCheat(List<NativeLibrary.CheatInfo> list) {
        synchronized (LOCK) {
            cheats = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    @Implementation
    protected static int[] getRunningSettings() {
        synchronized (LOCK) {
            return runningSettings.clone();
        }
    }

    @Implementation
    protected static void setRunningSettings(int[] settings) {
        if (settings != null && settings.length == DEFAULT_RUNNING_SETTINGS.length) {
            synchronized (LOCK) {
                runningSettings = settings.clone();
            }
        }
    }

    // ---- read back by tests ----

    public static String getGamePath() {
        return gamePath;
    }

    public static long getFrameCount() {
        synchronized (LOCK) {
            return frames;
        }
    }

    public static boolean isSoundEnabled() {
        return sound;
    }

    public static String getConfigPath() {
        return configPath;
    }

    /** The last value sent to the axis of the port (0 when none was). */
    public static float getAxis(int port, int axis) {
        synchronized (LOCK) {
            return AXES.getOrDefault(port, Collections.emptyMap()).getOrDefault(axis, 0f);
        }
    }

    /** How often the core was asked to look for Wiimotes again. */
    public static int getWiimoteRefreshes() {
        return wiimoteRefreshes;
    }

    public static List<String> getOsdMessages() {
        synchronized (OSD) {
            return new ArrayList<>(OSD);
        }
    }

    public static List<NativeLibrary.CheatInfo> getCheats() {
        synchronized (LOCK) {
            return new ArrayList<>(cheats);
        }
    }
}
