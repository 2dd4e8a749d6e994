// Stand-in for the arm64 PS2 core library (com.galdanix.pcsx2.NativeLibrary's natives), as a Robolectric shadow: a plain engine that boots the game on its own VM thread and then calls NativeLibrary.onGameLoaded, keeps the settings, memory card slots and state the screen reads back, draws a plain frame and writes/reads save states with their thumbnails.
package shadows.cores;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import com.galdanix.pcsx2.NativeLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * runVMThread(path, statePath) returns at once and boots on the VM thread: a missing game file
 * ends the boot (VM state back to shutdown) with an OSD message; otherwise the game runs, the first
 * frame is drawn, the given state (if its file exists) is loaded and onGameLoaded() is called on
 * that thread. VM states are PCSX2's: 0 shutdown, 1 initializing, 2 running, 3 paused.
 * The serial is the game file's name without extension, upper case, letters and digits (at most
 * 10); the title is the name without extension. screenShot and getImageFromState answer PNG bytes.
 */
@Implements(NativeLibrary.class)
public class ShadowPcsx2NativeLibrary {
    /** The colour of the frame the stand-in PS2 core shows. */
    public static final int FRAME_COLOUR = Color.rgb(0x40, 0x40, 0xB0);
    public static final int VM_SHUTDOWN = 0;
    public static final int VM_INITIALIZING = 1;
    public static final int VM_RUNNING = 2;
    public static final int VM_PAUSED = 3;

    private static final Object LOCK = new Object();
    private static volatile int vmState = VM_SHUTDOWN;
    private static volatile String gamePath;
    private static volatile Thread vmThread;
    private static String dataRoot;
    private static int apiVersion;
    private static byte[] font;
    private static boolean fps;
    private static boolean sound = true;
    private static float targetSpeed;
    private static Surface surface;
    private static int width = 640;
    private static int height = 448;
    private static long renderRect;
    private static long frames;
    private static Bitmap frame;
    private static boolean mcdAutoManage = true;
    private static final String[] MCD_NAMES = {"", ""};
    private static final boolean[] MCD_ENABLED = {false, false};
    private static List<String> patches = new ArrayList<>();
    private static final Map<String, String> CONFIG = new LinkedHashMap<>();
    private static final Map<String, String> APPLIED = new LinkedHashMap<>();
    private static final List<String> OSD = Collections.synchronizedList(new ArrayList<>());

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            vmState = VM_SHUTDOWN;
            gamePath = null;
            vmThread = null;
            dataRoot = null;
            apiVersion = 0;
            font = null;
            fps = false;
            sound = true;
            targetSpeed = 0;
            surface = null;
            width = 640;
            height = 448;
            renderRect = 0;
            frames = 0;
            frame = null;
            mcdAutoManage = true;
            Arrays.fill(MCD_NAMES, "");
            Arrays.fill(MCD_ENABLED, false);
            patches = new ArrayList<>();
            CONFIG.clear();
            APPLIED.clear();
        }
        OSD.clear();
    }

    private static void step() {
        synchronized (LOCK) {
            frames++;
            frame = CoreFiles.frame(width, height, FRAME_COLOUR, surface);
        }
    }

    private static boolean running() {
        int s = vmState;
        return s == VM_RUNNING || s == VM_PAUSED;
    }

    // ---- setup ----

    @Implementation
    protected static void setupFontData(byte[] data) {
        font = data;
    }

    @Implementation
    protected static void initialize(String device, int api) {
        dataRoot = device;
        apiVersion = api;
        if (device != null) {
            new File(device).mkdirs();
        }
    }

    @Implementation
    protected static boolean initializeGpuDriver(String hook, String storage, String driver, String tmp, String cache) {
        return true;
    }

    @Implementation
    protected static void overrideConfig(String key, String value) {
        synchronized (LOCK) {
            CONFIG.put(key, value);
        }
    }

    @Implementation
    protected static void applySettings() {
        synchronized (LOCK) {
            APPLIED.putAll(CONFIG);
        }
    }

    @Implementation
    protected static void showFPS(boolean show) {
        fps = show;
    }

    @Implementation
    protected static void enableSound(boolean enable) {
        sound = enable;
    }

    @Implementation
    protected static void adjustTargetSpeed(float target) {
        targetSpeed = target;
    }

    @Implementation
    protected static void patchCodes(String[] codes) {
        synchronized (LOCK) {
            patches = codes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(codes));
        }
    }

    @Implementation
    protected static void reloadPatches() {
    }

    @Implementation
    protected static String getPnachPath() {
        return dataRoot == null ? "" : dataRoot + "/cheats";
    }

    @Implementation
    protected static void setPadVibration(boolean enable) {
    }

    @Implementation
    protected static void resetKeyStatus() {
    }

    @Implementation
    protected static void onGamePadEvent(int deviceId, int keyCode, boolean isPressed) {
    }

    @Implementation
    protected static void onMotionEvent(int deviceId, int keyCode, float value0, float value1) {
    }

    // ---- memory card slots (the ones the screen sets at start) ----

    @Implementation
    protected static boolean isMcdFolderAutoManage() {
        return mcdAutoManage;
    }

    @Implementation
    protected static void setMcdFolderAutoManage(boolean auto) {
        mcdAutoManage = auto;
    }

    @Implementation
    protected static String getMemoryCardName(int slot) {
        return slot == 0 || slot == 1 ? MCD_NAMES[slot] : "";
    }

    @Implementation
    protected static boolean setMemoryCardName(int slot, String name) {
        if ((slot != 0 && slot != 1) || name == null) {
            return false;
        }
        MCD_NAMES[slot] = name;
        return true;
    }

    @Implementation
    protected static boolean isMemoryCardEnabled(int slot) {
        return (slot == 0 || slot == 1) && MCD_ENABLED[slot];
    }

    @Implementation
    protected static void setMemoryCardEnabled(int slot, boolean enable) {
        if (slot == 0 || slot == 1) {
            MCD_ENABLED[slot] = enable;
        }
    }

    // ---- surface ----

    @Implementation
    protected static void onNativeSurfaceCreated() {
    }

    @Implementation
    protected static void onNativeSurfaceChanged(Surface s, int w, int h, float refreshRate) {
        synchronized (LOCK) {
            surface = s;
            if (w > 0 && h > 0) {
                width = w;
                height = h;
            }
        }
        if (running()) {
            step();
        }
    }

    @Implementation
    protected static void onNativeSurfaceDestroyed() {
        surface = null;
    }

    @Implementation
    protected static void setDisplayAlignment(int alignment) {
    }

    @Implementation
    protected static void setRenderRect(int left, int top, int right, int bottom) {
        renderRect = (left & 0xffffL) | (top & 0xffffL) << 16 | (right & 0xffffL) << 32 | (bottom & 0xffffL) << 48;
    }

    @Implementation
    protected static long getCurrentRenderRect() {
        return renderRect;
    }

    // ---- the VM ----

    @Implementation
    protected static void runVMThread(String path, String statePath) {
        synchronized (LOCK) {
            if (vmState != VM_SHUTDOWN) {
                return;
            }
            vmState = VM_INITIALIZING;
            Thread t = new Thread(() -> boot(path, statePath), "PCSX2-VM");
            t.setDaemon(true);
            vmThread = t;
            t.start();
        }
    }

    private static void boot(String path, String statePath) {
        if (path == null || !new File(path).isFile()) {
            vmState = VM_SHUTDOWN;
            addOSDMessage("Failed to boot " + path, 6f);
            return;
        }
        gamePath = path;
        synchronized (LOCK) {
            frames = 0;
        }
        vmState = VM_RUNNING;
        step();
        if (statePath != null && !statePath.isEmpty() && new File(statePath).isFile()) {
            loadState(statePath);
        }
        NativeLibrary.onGameLoaded();
    }

    @Implementation
    protected static int getVMState() {
        return vmState;
    }

    @Implementation
    protected static boolean isPaused() {
        return vmState == VM_PAUSED;
    }

    @Implementation
    protected static void pause() {
        if (vmState == VM_RUNNING) {
            vmState = VM_PAUSED;
        }
    }

    @Implementation
    protected static void resume() {
        if (vmState == VM_PAUSED) {
            vmState = VM_RUNNING;
            step();
        }
    }

    @Implementation
    protected static void shutdown() {
        vmState = VM_SHUTDOWN;
    }

    @Implementation
    protected static boolean resetVM() {
        if (!running()) {
            return false;
        }
        synchronized (LOCK) {
            frames = 0;
        }
        step();
        return true;
    }

    @Implementation
    protected static float getFPS() {
        // This stub always reports 60 frames per second while the VM is running or paused, and 0
        // otherwise; it does not measure the frame rate as a running emulator core does.
        return running() ? 60f : 0f;
    }

    private static String baseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Implementation
    protected static String getGameTitle(String romPath) {
        return romPath == null ? "" : baseName(romPath);
    }

    @Implementation
    protected static String getGameSerial() {
        String p = gamePath;
        if (p == null || !running()) {
            return "";
        }
        String id = baseName(p).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return id.length() > 10 ? id.substring(0, 10) : id;
    }

    @Implementation
    protected static String getPauseGameTitle() {
        return vmState == VM_PAUSED && gamePath != null ? baseName(gamePath) : "";
    }

    @Implementation
    protected static String getPauseGameSerial() {
        return vmState == VM_PAUSED ? getGameSerial() : "";
    }

    @Implementation
    protected static boolean changeDisc(String path) {
        if (!running() || path == null || !new File(path).isFile()) {
            return false;
        }
        gamePath = path;
        return true;
    }

    // ---- OSD and pictures ----

    @Implementation
    protected static void addOSDMessage(String message, float lengthSeconds) {
        OSD.add(message);
    }

    @Implementation
    protected static void updateOSDStatusMessage(String msg, int type) {
    }

    @Implementation
    protected static byte[] screenShot() {
        synchronized (LOCK) {
            return running() && frame != null ? CoreFiles.png(frame) : null;
        }
    }

    // ---- states ----

    @Implementation
    protected static boolean saveState(String path, boolean isScreenshot) {
        if (!running() || path == null) {
            return false;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("core", "pcsx2");
        values.put("game", gamePath);
        byte[] png;
        synchronized (LOCK) {
            values.put("frame", String.valueOf(frames));
            png = isScreenshot ? CoreFiles.png(frame) : null;
        }
        return CoreFiles.writeState(new File(path), values, png) == null;
    }

    @Implementation
    protected static boolean loadState(String path) {
        if (!running() || path == null) {
            return false;
        }
        Map<String, String> values = CoreFiles.readState(new File(path));
        if (values == null || !new File(String.valueOf(values.get("game"))).getName().equals(new File(gamePath).getName())) {
            return false;
        }
        synchronized (LOCK) {
            frames = Long.parseLong(values.getOrDefault("frame", "0"));
        }
        step();
        return true;
    }

    @Implementation
    protected static byte[] getImageFromState(String path) {
        return CoreFiles.readThumbnail(new File(path));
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

    public static boolean isFpsShown() {
        return fps;
    }

    public static String getDataRoot() {
        return dataRoot;
    }

    public static List<String> getPatches() {
        synchronized (LOCK) {
            return new ArrayList<>(patches);
        }
    }

    public static List<String> getOsdMessages() {
        synchronized (OSD) {
            return new ArrayList<>(OSD);
        }
    }

    /** Waits for the VM thread's boot to end; false if it did not in time. */
    public static boolean awaitBoot(long millis) {
        Thread t = vmThread;
        if (t == null) {
            return true;
        }
        try {
            t.join(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !t.isAlive();
    }
}
