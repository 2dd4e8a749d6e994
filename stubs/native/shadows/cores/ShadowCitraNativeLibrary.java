// Stand-in for the 3DS core library (org.obsator.citra_emu.NativeLibrary's natives), as a Robolectric shadow: a plain engine that boots the game on its emulation thread with the load callbacks in order, keeps the settings and state the screen reads back, draws a plain frame and writes/reads save states.
package shadows.cores;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import org.obsator.citra_emu.NativeLibrary;
import org.obsator.citra_emu.applets.MiiSelector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * startGame(path, loadStatus, coreError, progress) boots on the emulation thread: load status 0
 * (before the game loads); a missing game file is reported through coreError (error 1) and ends
 * the boot; otherwise the resource progress runs 0 (title and icon ready), 1..3 (textures and
 * shaders, 1 of 1 each), 4 (loading screen done), the first frame is drawn and load status 1
 * (game loaded) follows. The program id is 00040000 followed by the CRC32 of the game file; the
 * title is the file name without extension; there is no icon. A state file carries the game name and the frame count.
 * The engine paces its frames itself (startVsync answers true, as the core does with the NDK's choreographer on
 * current Android): it draws a frame whenever the game changes (start, surface, resume, reset, state load); doFrame,
 * the screen's fallback for a core without one, draws one frame too.
 */
@Implements(NativeLibrary.class)
public class ShadowCitraNativeLibrary {
    /** The colour of the frame the stand-in 3DS core shows. */
    public static final int FRAME_COLOUR = Color.rgb(0xC0, 0x30, 0x30);
    private static final int ERROR_GAME_NOT_FOUND = 1;

    private static final Object LOCK = new Object();
    private static ExecutorService emu;
    private static volatile boolean running;
    private static volatile boolean paused;
    private static volatile String gamePath;
    private static volatile String title;
    private static volatile String programId;
    private static String userDirectory;
    private static boolean swapped;
    private static int rotation;
    private static Surface surface;
    private static long frames;
    private static Bitmap frame;
    private static long customPrimary;
    private static long customSecondary;
    private static NativeLibrary.IOsdMessageProxy osdProxy;
    private static final Map<String, String> CONFIG = new LinkedHashMap<>();
    private static final Map<String, String> APPLIED = new LinkedHashMap<>();
    private static final List<String> OSD = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            if (emu != null) {
                emu.shutdownNow();
            }
            emu = null;
            running = false;
            paused = false;
            gamePath = null;
            title = null;
            programId = null;
            userDirectory = null;
            swapped = false;
            rotation = 0;
            surface = null;
            frames = 0;
            frame = null;
            customPrimary = 0;
            customSecondary = 0;
            osdProxy = null;
            CONFIG.clear();
            APPLIED.clear();
            dlcInstalled = false;
            updateInstalled = false;
            amiibo = null;
        }
        miiSelection = null;
        OSD.clear();
        CALLS.clear();
    }

    private static ExecutorService emu() {
        synchronized (LOCK) {
            if (emu == null) {
                emu = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Citra-Emu");
                    t.setDaemon(true);
                    return t;
                });
            }
            return emu;
        }
    }

    private static void onEmu(Runnable task) {
        emu().execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private static void step() {
        synchronized (LOCK) {
            frames++;
            frame = CoreFiles.frame(640, 480, FRAME_COLOUR, surface);
        }
    }

    private static void osd(String msg) {
        OSD.add(msg);
        NativeLibrary.IOsdMessageProxy proxy = osdProxy;
        if (proxy != null) {
            proxy.addOsdMessage(msg, 6f);
        }
    }

    // ---- setup ----

    @Implementation
    protected static boolean initializeGpuDriver(String hookLibDir, String installDir, String libraryName, String tmpDir, String cacheDir) {
        CALLS.add("initializeGpuDriver");
        return true;
    }

    @Implementation
    protected static void setUserDirectory(String directory) {
        userDirectory = directory;
        if (directory != null) {
            new File(directory).mkdirs();
        }
    }

    @Implementation
    protected static String getUserDirectory() {
        return userDirectory;
    }

    @Implementation
    protected static void createLogFile() {
        if (userDirectory != null) {
            File log = new File(userDirectory, "log/citra_log.txt");
            log.getParentFile().mkdirs();
            try {
                log.createNewFile();
            } catch (IOException ignored) {
                // no log then
            }
        }
    }

    @Implementation
    protected static void logUserDirectory(String path) {
        CALLS.add("logUserDirectory " + path);
    }

    @Implementation
    protected static void initConfig() {
        synchronized (LOCK) {
            CONFIG.clear();
            APPLIED.clear();
        }
    }

    @Implementation
    protected static void initConsoleId() {
    }

    @Implementation
    protected static void initMacAddress() {
    }

    @Implementation
    protected static void setOsdMessageProxy(NativeLibrary.IOsdMessageProxy proxy) {
        osdProxy = proxy;
    }

    @Implementation
    protected static void overrideConfig(String key, String value) {
        synchronized (LOCK) {
            CONFIG.put(key, value);
        }
    }

    @Implementation
    protected static void applyConfig() {
        synchronized (LOCK) {
            APPLIED.putAll(CONFIG);
        }
    }

    @Implementation
    protected static void applySettings() {
        applyConfig();
    }

    @Implementation
    protected static String getSettingValue(String setting) {
        synchronized (LOCK) {
            return APPLIED.getOrDefault(setting, "");
        }
    }

    @Implementation
    protected static void swapScreens(boolean value) {
        swapped = value;
    }

    @Implementation
    protected static void updateRotation(int value) {
        rotation = value;
    }

    @Implementation
    protected static void setCustomLayout(long primary, long secondary) {
        customPrimary = primary;
        customSecondary = secondary;
    }

    @Implementation
    protected static long getCurrentFramebufferLayout(boolean isPortraitMode) {
        long custom = isPortraitMode ? customPrimary : customSecondary;
        if (custom != 0) {
            return custom;
        }
        // the top screen (400x240) over the bottom one (320x240): left, top, right, bottom as 16-bit fields
        int left = isPortraitMode ? 0 : 40;
        int top = isPortraitMode ? 0 : 240;
        int right = left + (isPortraitMode ? 400 : 320);
        int bottom = top + 240;
        return (left & 0xffffL) | (top & 0xffffL) << 16 | (right & 0xffffL) << 32 | (bottom & 0xffffL) << 48;
    }

    @Implementation
    protected static void updateFramebuffer() {
        if (running) {
            step();
        }
    }

    // ---- surface and frames ----

    @Implementation
    protected static void surfaceChanged(Surface s) {
        surface = s;
        if (running) {
            step();
        }
    }

    @Implementation
    protected static void surfaceDestroyed() {
        surface = null;
    }

    @Implementation
    protected static boolean hasSurface() {
        return surface != null;
    }

    @Implementation
    protected static boolean startVsync() {
        return true;
    }

    @Implementation
    protected static boolean stopVsync() {
        return true;
    }

    @Implementation
    protected static void doFrame() {
        if (running && !paused) {
            step();
        }
    }

    // ---- the game ----

    @Implementation
    protected static void startGame(String path, NativeLibrary.GameLoadStatusCallback loadStatus,
                                    NativeLibrary.CoreErrorCallback coreError,
                                    NativeLibrary.ResourceLoadProgressCallback progress) {
        if (running) {
            return;
        }
        onEmu(() -> {
            loadStatus.onGameLoadStatus(0);
            if (path == null || !new File(path).isFile()) {
                osd("Failed to load game: " + path);
                coreError.onCoreError(ERROR_GAME_NOT_FOUND);
                return;
            }
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
            programId = String.format(Locale.ROOT, "00040000%08X", CoreFiles.crc(new File(path)));
            gamePath = path;
            progress.onResourceLoadProgress(0, 0, 0);
            for (int status = 1; status <= 3; status++) {
                progress.onResourceLoadProgress(status, 1, 1);
            }
            synchronized (LOCK) {
                frames = 0;
            }
            running = true;
            paused = false;
            step();
            progress.onResourceLoadProgress(4, 1, 1);
            loadStatus.onGameLoadStatus(1);
        });
    }

    @Implementation
    protected static String getRunningGameTitle() {
        String t = title;
        return t == null ? "" : t;
    }

    @Implementation
    protected static String getRunningProgramId() {
        String id = programId;
        return id == null ? "" : id;
    }

    /**
     * The SMDH icon of the running title: the plain engine reads no SMDH block from the game file,
     * so a game has no icon (null, as for a homebrew .3dsx without one).
     */
    @Implementation
    protected static int[] getRunningIcon() {
        return null;
    }

    @Implementation
    protected static boolean isRunning() {
        return running;
    }

    @Implementation
    protected static boolean isPaused() {
        return paused;
    }

    @Implementation
    protected static void pauseEmulation() {
        if (running) {
            paused = true;
        }
    }

    @Implementation
    protected static void unPauseEmulation() {
        if (running && paused) {
            paused = false;
            step();
        }
    }

    @Implementation
    protected static void stopEmulation() {
        running = false;
        paused = false;
        synchronized (LOCK) {
            if (emu != null) {
                emu.shutdown();
                emu = null;
            }
        }
    }

    @Implementation
    protected static void resetGame() {
        if (running) {
            synchronized (LOCK) {
                frames = 0;
            }
            step();
        }
    }

    @Implementation
    protected static void runOnEmulationThread(Runnable runnable) {
        onEmu(runnable);
    }

    @Implementation
    protected static void reloadCheatCodes() {
        CALLS.add("reloadCheatCodes");
    }

    @Implementation
    protected static void reloadCameraDevices() {
    }

    // ---- states ----

    @Implementation
    protected static String saveState(String path) {
        if (!running) {
            return "no game is running";
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("core", "citra");
        values.put("game", gamePath);
        synchronized (LOCK) {
            values.put("frame", String.valueOf(frames));
        }
        String error = CoreFiles.writeState(new File(path), values, CoreFiles.png(frame));
        return error == null ? "" : error;
    }

    @Implementation
    protected static String loadState(String path) {
        if (!running) {
            return "no game is running";
        }
        Map<String, String> values = CoreFiles.readState(new File(path));
        if (values == null) {
            return "not a save state: " + path;
        }
        if (!new File(String.valueOf(values.get("game"))).getName().equals(new File(gamePath).getName())) {
            return "the state is of another game: " + values.get("game");
        }
        synchronized (LOCK) {
            frames = Long.parseLong(values.getOrDefault("frame", "0"));
        }
        step();
        return "";
    }

    // ---- add-ons: shared font, installed titles (DLC/update CIAs), Amiibo, Mii selector applet ----

    private static boolean dlcInstalled;
    private static boolean updateInstalled;
    private static String amiibo;
    private static volatile MiiSelector.MiiSelectorData miiSelection;

    /** The shared font is the file sysdata/shared_font.bin in the user directory. */
    private static File sharedFont() {
        return new File(userDirectory, "sysdata/shared_font.bin");
    }

    @Implementation
    protected static boolean isInstalledSharedFont() {
        return userDirectory != null && sharedFont().isFile();
    }

    @Implementation
    protected static void unInstallSharedFont() {
        if (userDirectory != null) {
            sharedFont().delete();
        }
    }

    /** A CIA's first 16 characters are its title id: 0004008C (DLC) or 0004000E (update) and the running game's low id. */
    private static String ciaKind(String path) {
        String id = programId;
        if (!running || id == null || path == null || !new File(path).isFile()) {
            return null;
        }
        byte[] head = new byte[16];
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(head) != 16) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        String title = new String(head, java.nio.charset.StandardCharsets.US_ASCII);
        if (!title.substring(8).equals(id.substring(8))) {
            return null;
        }
        return title.startsWith("0004008C") ? "dlc" : title.startsWith("0004000E") ? "update" : null;
    }

    @Implementation
    protected static boolean isValidDLC(String path) {
        return ciaKind(path) != null;
    }

    /** Installs in four steps reported through the callback; 0 on success, 1 for a file that is no CIA of this game. */
    @Implementation
    protected static int installCIA(String path, NativeLibrary.ResourceLoadProgressCallback progressCallback) {
        String kind = ciaKind(path);
        if (kind == null) {
            return 1;
        }
        long size = new File(path).length();
        for (int step = 1; step <= 4; step++) {
            progressCallback.onResourceLoadProgress(0, (int) (size * step / 4), (int) size);
        }
        synchronized (LOCK) {
            if (kind.equals("dlc")) {
                dlcInstalled = true;
            } else {
                updateInstalled = true;
            }
        }
        return 0;
    }

    @Implementation
    protected static boolean hasInstalledDLC() {
        synchronized (LOCK) {
            return dlcInstalled;
        }
    }

    @Implementation
    protected static boolean hasInstalledUpdated() {
        synchronized (LOCK) {
            return updateInstalled;
        }
    }

    @Implementation
    protected static boolean unInstallDLC() {
        synchronized (LOCK) {
            boolean was = dlcInstalled;
            dlcInstalled = false;
            return was;
        }
    }

    @Implementation
    protected static boolean unInstallUpdated() {
        synchronized (LOCK) {
            boolean was = updateInstalled;
            updateInstalled = false;
            return was;
        }
    }

    /** An Amiibo dump is a 540-byte file; the game is running. */
    @Implementation
    protected static boolean loadAmiibo(String path) {
        if (!running || path == null || new File(path).length() != 540) {
            return false;
        }
        synchronized (LOCK) {
            amiibo = path;
        }
        return true;
    }

    @Implementation
    protected static boolean isLoadedAmiibo() {
        synchronized (LOCK) {
            return amiibo != null;
        }
    }

    @Implementation
    protected static void removeAmiibo() {
        synchronized (LOCK) {
            amiibo = null;
        }
    }

    /** The game asks for a Mii: the applet runs on the emulation thread and waits for the user's answer, which the core keeps. */
    public static void openMiiSelector(String title, String... miiNames) {
        MiiSelector.MiiSelectorConfig config = new MiiSelector.MiiSelectorConfig();
        config.title = title;
        config.miiNames = miiNames;
        config.enableCancelButton = true;
        config.initiallySelectedMiiIndex = 0;
        miiSelection = null;
        onEmu(() -> miiSelection = MiiSelector.Execute(config));
    }

    /** The answer of the last Mii selector, null while it is open. */
    public static MiiSelector.MiiSelectorData getMiiSelection() {
        return miiSelection;
    }

    public static String getLoadedAmiibo() {
        synchronized (LOCK) {
            return amiibo;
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

    public static String getAppliedConfig(String key) {
        synchronized (LOCK) {
            return APPLIED.get(key);
        }
    }

    public static boolean isSwapped() {
        return swapped;
    }

    public static List<String> getOsdMessages() {
        synchronized (OSD) {
            return new ArrayList<>(OSD);
        }
    }

    /** Runs after everything queued on the emulation thread so far. */
    public static boolean awaitIdle(long millis) {
        CountDownLatch done = new CountDownLatch(1);
        onEmu(done::countDown);
        try {
            return done.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
