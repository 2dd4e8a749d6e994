package com.galdanix.main.activitys.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.galdanix.main.CommonCallback;
import com.galdanix.main.activitys.game.BaseGameActivity;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.IniFileHelper;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xyz.calvevia.android.ContextHostProxy;
import xyz.calvevia.android.NativeLibrary;

/**
 * Runs the xyz.calvevia PS2 core for PCSX2GameActivity: loads the core library, owns the
 * emulation thread and turns the activity's requests into core calls.
 * <p>
 * The core has no setter for single settings, no path-based save states and no runtime cheat
 * call, so those go through its data folder (the core system path handed to initialize):
 * settings are written to inis/PCSX2.ini ("Section/Sub/Key" = section "Section/Sub", key "Key")
 * and applied with applySettings; states are saved to and loaded from a scratch slot whose file
 * sstates/&lt;serial&gt; (&lt;CRC&gt;).&lt;slot&gt;.p2s is copied from or to the requested path;
 * cheats are written to cheats/&lt;CRC&gt;.pnach and reloaded with reloadPatches.
 */
public final class NativeLibraryProxy {

    private static final String TAG = "NativeLibraryProxy";

    private static final String SETTINGS_FILE = "inis/PCSX2.ini";
    private static final String STATES_DIR = "sstates";
    private static final String CHEATS_DIR = "cheats";
    private static final String MEMORY_CARDS_DIR = "memcards";

    // The slot used to move states between the core and the app's own state files.
    private static final int SCRATCH_SLOT = 9;

    // Maps EmuConfig.AspectRatioConfig ordinals (default, 4:3, 16:9, full) to the core's values.
    private static final String[] ASPECT_RATIO_VALUES = {"Auto 4:3/3:2", "4:3", "16:9", "Stretch"};

    private static final NativeLibraryProxy INSTANCE = new NativeLibraryProxy();

    public static NativeLibraryProxy getInstance() {
        return INSTANCE;
    }

    private NativeLibraryProxy() {
    }

    private Context appContext;
    private WeakReference<BaseGameActivity> activityRef = new WeakReference<>(null);
    private EmuSystem gameSystem;
    private String dataRoot;
    private boolean libraryLoaded;

    private Thread vmThread;
    private volatile boolean vmStarted;
    private volatile String gameSerial;
    private volatile int gameCrc;

    // Start state to load once the VM reports it has started, and its error sink.
    private volatile String pendingStatePath;
    private volatile CommonCallback<String> startErrorCallback;

    // Enabled cheat codes; passed at boot and rewritten to the cheat file while running.
    private volatile List<String> cheatCodes = new ArrayList<>();

    private final ContextHostProxy hostProxy = new ContextHostProxy() {
        @Override
        public void onGameChanged(String title, String path, String serial, int discCrc) {
            PLogger.info(TAG, "onGameChanged: " + title + " serial=" + serial + " crc=" + discCrc);
            gameSerial = serial;
            gameCrc = discCrc;
        }

        @Override
        public void onVmStarting() {
            PLogger.info(TAG, "onVmStarting");
        }

        @Override
        public void onVmStarted() {
            PLogger.info(TAG, "onVmStarted");
            vmStarted = true;
            final String statePath = pendingStatePath;
            pendingStatePath = null;
            if (!TextUtils.isEmpty(statePath)) {
                loadState(statePath, status -> {
                    if (!status) {
                        PLogger.error(TAG, "Loading the start state failed: " + statePath);
                    }
                });
            }
        }

        @Override
        public byte[] readPackageFile(String path) {
            File file = getPackageFile(path);
            return file == null ? null : FileUtil.readFileToBytes(file.getAbsolutePath());
        }

        @Override
        public String readPackageFileToString(String path) {
            byte[] bytes = readPackageFile(path);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }
    };

    /**
     * Resource files of the core are looked up in its assets folder.
     */
    private File getPackageFile(String path) {
        if (gameSystem == null || TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(FileDirectoryManager.getInstance().getCoreAssetsPath(gameSystem.getCoreName().name()), path);
        return file.isFile() ? file : null;
    }

    /**
     * Loads the core library once per process and initializes the core.
     *
     * @param activity     The game activity; kept weakly for screenshots.
     * @param gameSavePath The folder of this game's saves. Not needed by this core: states go to
     *                     the paths given to saveState.
     * @param gameSystem   Names the core library and the core's folders.
     * @param gameId       Logged with failures.
     * @param onError      Gets a message for each failure before false is returned.
     * @return False if the library could not be loaded or the core failed to initialize.
     */
    public boolean initializeOnce(BaseGameActivity activity, String gameSavePath, EmuSystem gameSystem, String gameId, CommonCallback<String> onError) {
        this.appContext = activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.gameSystem = gameSystem;
        String coreDir = FileDirectoryManager.getInstance().getCorePath(appContext);
        if (!libraryLoaded) {
            File coreFile = new File(coreDir + "/" + gameSystem.getCoreFileName());
            if (!coreFile.exists()) {
                onError.onCall("core library not found: " + coreFile.getAbsolutePath() + " (game " + gameId + ")");
                return false;
            }
            try {
                System.load(coreFile.getAbsolutePath());
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                onError.onCall("loading " + coreFile.getAbsolutePath() + " failed: " + e + " (game " + gameId + ")");
                return false;
            }
        }
        dataRoot = FileDirectoryManager.getInstance().getCoreSystemPath(gameSystem.getCoreName().name());
        FileUtil.createFullPath(dataRoot + "/" + SETTINGS_FILE);
        if (!NativeLibrary.initializeOnce(hostProxy, appContext, coreDir, dataRoot)) {
            onError.onCall("native initialize failed (game " + gameId + ")");
            return false;
        }
        return true;
    }

    /**
     * @return The folder the core keeps memory cards in.
     */
    String getMemoryCardFolderPath() {
        return dataRoot + "/" + MEMORY_CARDS_DIR;
    }

    /**
     * Starts the VM on its own thread. The start state, if any, is loaded once the VM reports it
     * has started. onError gets a message if the VM ends without having started.
     */
    public void startEmulationThread(String romPath, String saveStatePath, CommonCallback<String> onError) {
        if (isThread()) {
            return;
        }
        vmStarted = false;
        gameSerial = null;
        pendingStatePath = saveStatePath;
        startErrorCallback = onError;
        final String afterBootCheat = TextUtils.join("\n", cheatCodes);
        vmThread = new Thread(() -> {
            String error = null;
            try {
                NativeLibrary.runVMThread(appContext, romPath, afterBootCheat);
            } catch (Throwable e) {
                error = e.toString();
            }
            if (error == null && !vmStarted) {
                error = "the VM ended before it started: " + romPath;
            }
            vmStarted = false;
            CommonCallback<String> callback = startErrorCallback;
            if (error != null && callback != null) {
                callback.onCall(error);
            }
        }, "PS2 VM");
        vmThread.start();
    }

    /**
     * Asks the VM loop to end and waits for the thread.
     */
    public void stopEmulationThread() {
        Thread thread = vmThread;
        if (thread == null || !thread.isAlive()) {
            return;
        }
        // A stop asked for by the user is not a start failure.
        startErrorCallback = null;
        NativeLibrary.stopVMThreadLoop(false);
        try {
            thread.join();
        } catch (InterruptedException e) {
            PLogger.error(TAG, e);
            Thread.currentThread().interrupt();
        }
        vmThread = null;
    }

    /**
     * @return True while the emulation thread is alive.
     */
    public boolean isThread() {
        return vmThread != null && vmThread.isAlive();
    }

    /**
     * The VM is paused while the game menu is shown and resumed when it closes.
     */
    public void onGameOperationMenuStateChange(boolean isMenuShow) {
        if (isThread()) {
            NativeLibrary.pauseVM(isMenuShow);
        }
    }

    /**
     * Writes one setting to the core's settings file; applySettings makes it take effect. A key
     * without a section ('/') is ignored.
     */
    public void overrideConfig(String key, String value) {
        int split = key == null ? -1 : key.lastIndexOf('/');
        if (split <= 0 || dataRoot == null) {
            PLogger.warn(TAG, "overrideConfig ignored: " + key);
            return;
        }
        String section = key.substring(0, split);
        String name = key.substring(split + 1);
        try (IniFileHelper ini = new IniFileHelper(dataRoot + "/" + SETTINGS_FILE)) {
            Map<String, Map<String, String>> values = ini.load();
            Map<String, String> sectionValues = values == null ? null : values.get(section);
            if (sectionValues != null && sectionValues.containsKey(name)) {
                ini.setValue(section, name, value);
            } else {
                ini.addKey(section, name, value);
            }
            ini.save();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    public void showHideFps(boolean show) {
        overrideConfig("EmuCore/GS/OsdShowFPS", show ? "true" : "false");
        NativeLibrary.applySettings();
    }

    public void enableAudio(boolean enable) {
        overrideConfig("SPU2/Mixing/FinalVolume", enable ? "100" : "0");
        NativeLibrary.applySettings();
    }

    /**
     * @param aspectRatio An EmuConfig.AspectRatioConfig ordinal; others give the default.
     */
    public String getScreenAspectRatioValue(int aspectRatio) {
        if (aspectRatio < 0 || aspectRatio >= ASPECT_RATIO_VALUES.length) {
            return ASPECT_RATIO_VALUES[0];
        }
        return ASPECT_RATIO_VALUES[aspectRatio];
    }

    public void setScreenMode(int screenMode) {
        overrideConfig("EmuCore/GS/AspectRatio", getScreenAspectRatioValue(screenMode));
        NativeLibrary.applySettings();
    }

    /**
     * A key of the virtual pad or a controller, as an Android key code.
     */
    public void onKeyEvent(int code, int joystick, boolean isDown, int keyCode, int port) {
        NativeLibrary.handleControllerButtonEvent(keyCode, port, isDown);
    }

    /**
     * A stick: source 0 is the left stick (AXIS_X/AXIS_Y), any other the right stick
     * (AXIS_Z/AXIS_RZ).
     */
    public void onMotionEvent(int source, float xAxis, float yAxis, int port, boolean isAbsolute) {
        if (source == 0) {
            NativeLibrary.handleControllerAxisEvent(MotionEvent.AXIS_X, port, xAxis);
            NativeLibrary.handleControllerAxisEvent(MotionEvent.AXIS_Y, port, yAxis);
        } else {
            NativeLibrary.handleControllerAxisEvent(MotionEvent.AXIS_Z, port, xAxis);
            NativeLibrary.handleControllerAxisEvent(MotionEvent.AXIS_RZ, port, yAxis);
        }
    }

    /**
     * Copies the game surface into a bitmap. The callback gets null on failure and runs on a
     * short-lived background thread.
     */
    public void takeScreenShot(CommonCallback<Bitmap> callback) {
        BaseGameActivity activity = activityRef.get();
        SurfaceView surfaceView = activity == null ? null : activity.getGameSurfaceView();
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            callback.onCall(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        HandlerThread thread = new HandlerThread("takeScreenShot");
        thread.start();
        PixelCopy.request(surfaceView, bitmap, copyResult -> {
            callback.onCall(copyResult == PixelCopy.SUCCESS ? bitmap : null);
            thread.quitSafely();
        }, new Handler(thread.getLooper()));
    }

    private String getScratchStatePath() {
        String serial = gameSerial;
        if (TextUtils.isEmpty(serial) || dataRoot == null) {
            return null;
        }
        return String.format(Locale.ENGLISH, "%s/%s/%s (%08X).%02d.p2s", dataRoot, STATES_DIR, serial, gameCrc, SCRATCH_SLOT);
    }

    /**
     * Saves the running game to the given file. The callback gets the result on a background
     * thread; it is false when no game runs or the state file did not appear.
     */
    public void saveState(String path, CommonCallback<Boolean> callback) {
        final String scratch = getScratchStatePath();
        if (!vmStarted || scratch == null) {
            callback.onCall(false);
            return;
        }
        ThreadManager.getInstance().execute(() -> {
            File scratchFile = new File(scratch);
            scratchFile.delete();
            NativeLibrary.saveStateSlot(SCRATCH_SLOT);
            NativeLibrary.waitForSaveStateFlush();
            FileUtil.createFullPath(path);
            boolean ok = scratchFile.isFile() && FileUtil.copyFile(scratch, path);
            scratchFile.delete();
            callback.onCall(ok);
        });
    }

    /**
     * Loads the given state file into the running game. The callback gets the result on a
     * background thread; it is false when no game runs or the file is missing.
     */
    public void loadState(String path, CommonCallback<Boolean> callback) {
        final String scratch = getScratchStatePath();
        if (!vmStarted || scratch == null || !new File(path).isFile()) {
            callback.onCall(false);
            return;
        }
        ThreadManager.getInstance().execute(() -> {
            FileUtil.createFullPath(scratch);
            boolean ok = FileUtil.copyFile(path, scratch);
            if (ok) {
                NativeLibrary.loadStateSlot(SCRATCH_SLOT);
            }
            callback.onCall(ok);
        });
    }

    /**
     * Keeps the codes of every cheat with a variant chosen (select index 0 is off). They are
     * passed at the next boot, and while a game runs they are written to its cheat file and
     * reloaded.
     */
    public void applyCheatCodes(List<CheatInfo> cheatList) {
        List<String> codes = new ArrayList<>();
        for (CheatInfo info : cheatList) {
            if (info.getSelectIndex() == 0) continue;
            codes.addAll(info.getCheatItems().get(info.getSelectIndex()).getCodes());
        }
        cheatCodes = codes;
        if (vmStarted && writeCheatFile()) {
            NativeLibrary.reloadPatches();
        }
    }

    private boolean writeCheatFile() {
        if (dataRoot == null || TextUtils.isEmpty(gameSerial)) {
            return false;
        }
        String path = String.format(Locale.ENGLISH, "%s/%s/%08X.pnach", dataRoot, CHEATS_DIR, gameCrc);
        StringBuilder text = new StringBuilder();
        for (String code : cheatCodes) {
            text.append(code).append('\n');
        }
        FileUtil.createFullPath(path);
        return FileUtil.writeBytesToFile(text.toString().getBytes(StandardCharsets.UTF_8), path);
    }
}
