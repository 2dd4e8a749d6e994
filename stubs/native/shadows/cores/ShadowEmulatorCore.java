// Stand-in for the GaldaNixCore engine (EmulatorCore's natives), as a Robolectric shadow: a plain RetroArch-style core that loads the core file, "runs" the game on its own VM thread, keeps the state the screens read back, draws a plain frame and writes/reads save-state files.
package shadows.cores;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.model.ShaderConfigBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * init(core) creates the native handle and the six handler objects the Java side only reads
 * (MameEnvHandler, PspEnvHandler, FceuxEnvHandler, FBNeoEnvHandler, DiskControlInterface,
 * InputHandler), as the engine does when it attaches to the Java object.
 * <p>
 * startVMThread(coreFileName, gamePath, sramPath, statePath) - the declared names (biosPath,
 * gamePath, patchPath, cheatsPath) are not what RetroGameActivity passes - runs on the core's VM
 * thread and calls onLoadStatusChange on that thread in the order the screen expects:
 * BEFORE_CORE_LOAD, AFTER_CORE_LOAD(core file loaded), BEFORE_GAME_LOAD, AFTER_GAME_LOAD(game
 * file there); the SRAM is read when its file exists and the state when a state path is given.
 * An FBNeo game missing a romset it needs (CoreFiles.missingRomset) does not load: the romset is
 * reported through FBNeoEnvHandler.callFbneoRomsetMiss, at the start and at each reloadGame; a MAME
 * game missing romsets (CoreFiles.missingMameRomsets) likewise, through MameEnvHandler.callMameBiosMiss.
 * runOnVMThread(name, task) runs the task on that thread, after what was queued before it.
 * <p>
 * A frame is a bitmap of the surface's size in one colour; each running frame step (start,
 * unpause, reset, state load) counts one frame, which a state saves and restores.
 */
@Implements(EmulatorCore.class)
public class ShadowEmulatorCore {
    private static final AtomicLong HANDLES = new AtomicLong(0x1000);
    /** The cores by native handle, as the netplay library finds the one the app attaches (loadCoreApi). */
    private static final Map<Long, WeakReference<EmulatorCore>> BY_HANDLE = new ConcurrentHashMap<>();
    /** The colour of the frame a stand-in retro core shows. */
    public static final int FRAME_COLOUR = Color.rgb(0x20, 0x60, 0xC0);
    private static final String DIP_SWITCH = "fbneo-dipswitch-";

    @RealObject
    private EmulatorCore real;

    private long handle;
    private final Object lock = new Object();
    private ExecutorService vm;

    private volatile boolean coreLoaded;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean destroyed;
    private volatile String lastError = "";

    private String coreFileName;
    private String gamePath;
    private String sramPath;
    private long frames;

    private boolean showFps;
    private boolean sound = true;
    private String username;
    private String language;
    private boolean netplay;
    private int[] fastForwardRatios = {0};
    private int fastForwardIndex;
    private boolean recording;
    private int recordFrames;
    private int recordLength;
    private volatile boolean rollingBack;
    private int saveInterval;
    private int windowCount = 1;
    private float screenRefreshRate;
    private Surface surface;
    private int surfaceWidth = 640;
    private int surfaceHeight = 480;
    private final Map<Integer, Rect> renderRects = new HashMap<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private final Map<Integer, List<String>> cheats = new TreeMap<>();
    private final List<String> environmentPaths = new ArrayList<>();
    private List<ShaderConfigBase> shaders = Collections.emptyList();
    private boolean shadersEnabled;
    private EmulatorCore.OsdHandler osdHandler;
    private final List<String> osdMessages = Collections.synchronizedList(new ArrayList<>());
    private Bitmap frame;

    // ---- creation ----

    @Implementation
    protected static long init(EmulatorCore api) {
        ShadowEmulatorCore shadow = Shadow.extract(api);
        shadow.handle = HANDLES.incrementAndGet();
        shadow.attachHandlers();
        BY_HANDLE.put(shadow.handle, new WeakReference<>(api));
        return shadow.handle;
    }

    private void attachHandlers() {
        EmulatorCore.MameEnvHandler mame = new EmulatorCore.MameEnvHandler();
        EmulatorCore.PspEnvHandler psp = new EmulatorCore.PspEnvHandler();
        EmulatorCore.FceuxEnvHandler fceux = new EmulatorCore.FceuxEnvHandler();
        EmulatorCore.FBNeoEnvHandler fbneo = new EmulatorCore.FBNeoEnvHandler();
        EmulatorCore.DiskControlInterface disks = new EmulatorCore.DiskControlInterface();
        EmulatorCore.InputHandler input = new EmulatorCore.InputHandler();
        for (Object handler : new Object[]{mame, psp, fceux, fbneo, disks, input}) {
            Object shadow = Shadow.extract(handler);
            if (shadow instanceof CoreHandlerShadow) {
                ((CoreHandlerShadow) shadow).attach(this);
            }
        }
        ReflectionHelpers.setField(real, "mameEnvHandler", mame);
        ReflectionHelpers.setField(real, "pspEnvHandler", psp);
        ReflectionHelpers.setField(real, "fceuxEnvHandler", fceux);
        ReflectionHelpers.setField(real, "fbNeoEnvHandler", fbneo);
        ReflectionHelpers.setField(real, "diskControlInterface", disks);
        ReflectionHelpers.setField(real, "inputHandler", input);
    }

    // ---- the VM thread ----

    private ExecutorService vm() {
        synchronized (lock) {
            if (vm == null) {
                long id = handle;
                vm = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "EmulatorCore-VM-" + id);
                    t.setDaemon(true);
                    return t;
                });
            }
            return vm;
        }
    }

    private void onVm(Runnable task) {
        if (destroyed) {
            return;
        }
        vm().execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lastError = String.valueOf(t);
                t.printStackTrace();
            }
        });
    }

    private void status(EmulatorCore.LoadStatus status, boolean ok) {
        ReflectionHelpers.callInstanceMethod(EmulatorCore.class, real, "onLoadStatusChange",
                ClassParameter.from(int.class, status.ordinal()), ClassParameter.from(boolean.class, ok));
    }

    /**
     * FBNeo's report of a romset its driver needs, or MAME's of the romsets the game tried and lacks (the handlers
     * post them to the main thread); what is missing, else null.
     */
    private String reportRomsetMiss(String game) {
        String romset = CoreFiles.missingRomset(coreFileName, game);
        if (romset != null) {
            ReflectionHelpers.callInstanceMethod(real.getFBNeoEnvHandler(), "callFbneoRomsetMiss",
                    ClassParameter.from(String.class, romset));
            return romset;
        }
        List<String> romsets = CoreFiles.missingMameRomsets(coreFileName, game);
        if (romsets.isEmpty()) {
            return null;
        }
        ReflectionHelpers.callInstanceMethod(real.getMameEnvHandler(), "callMameBiosMiss",
                ClassParameter.from(String[].class, romsets.toArray(new String[0])));
        return String.join(", ", romsets);
    }

    @Implementation
    protected void startVMThread(String coreFile, String game, String sram, String statePath) {
        onVm(() -> {
            coreFileName = coreFile;
            status(EmulatorCore.LoadStatus.BEFORE_CORE_LOAD, false);
            String error = coreFile == null ? "no core file given" : CoreFiles.load(CoreFiles.coreFile(coreFile));
            coreLoaded = error == null;
            status(EmulatorCore.LoadStatus.AFTER_CORE_LOAD, coreLoaded);
            if (!coreLoaded) {
                lastError = error;
                osd("Failed to load core: " + error);
                return;
            }
            status(EmulatorCore.LoadStatus.BEFORE_GAME_LOAD, false);
            boolean gameThere = game != null && new File(game).isFile();
            String missingRomset = gameThere ? reportRomsetMiss(game) : null;
            if (missingRomset != null) {
                // As FBNeo and MAME do: the game does not load and the missing romsets are reported; reloadGame tries again.
                gamePath = game;
                sramPath = sram;
                lastError = "romset missing: " + missingRomset;
                status(EmulatorCore.LoadStatus.AFTER_GAME_LOAD, false);
                return;
            }
            if (gameThere) {
                gamePath = game;
                sramPath = sram;
                if (sram != null && new File(sram).isFile()) {
                    loadSram(sram);
                }
                running = true;
                paused = false;
                frames = 0;
                step();
                if (statePath != null && !statePath.isEmpty()) {
                    if (loadState(statePath)) {
                        osd("Loading state from " + statePath);
                    } else {
                        osd("Loading state failed . " + lastError);
                    }
                }
            } else {
                lastError = "game file not found: " + game;
                osd("Failed to load game: " + game);
            }
            status(EmulatorCore.LoadStatus.AFTER_GAME_LOAD, gameThere);
        });
    }

    @Implementation
    protected void runOnVMThread(String name, Runnable task) {
        onVm(task);
    }

    /** One emulated frame: drawn in the core's colour. */
    private void step() {
        synchronized (lock) {
            frames++;
            frame = CoreFiles.frame(surfaceWidth, surfaceHeight, FRAME_COLOUR, surface);
        }
    }

    private void osd(String msg) {
        osdMessages.add(msg);
        EmulatorCore.OsdHandler handler = osdHandler;
        if (handler != null) {
            handler.addOsdMessage(msg, 6f);
        }
    }

    // ---- running state ----

    /** The engine's API for the netplay library (NetplayClientHandler.attachGameCore), before the core file loads. */
    @Implementation
    protected long loadCoreApi() {
        return handle;
    }

    /** The core whose loadCoreApi answered the handle, or null. */
    public static EmulatorCore byHandle(long handle) {
        WeakReference<EmulatorCore> core = BY_HANDLE.get(handle);
        return core == null ? null : core.get();
    }

    @Implementation
    protected boolean isRunning() {
        return running;
    }

    @Implementation
    protected boolean isPaused() {
        return paused;
    }

    @Implementation
    protected void pauseEmulation() {
        if (running) {
            paused = true;
        }
    }

    @Implementation
    protected void unPauseEmulation() {
        if (running && paused) {
            paused = false;
            step();
        }
    }

    @Implementation
    protected void stopEmulation() {
        running = false;
        paused = false;
        synchronized (lock) {
            if (vm != null) {
                vm.shutdown();
                vm = null;
            }
        }
    }

    @Implementation
    protected void resetGame() {
        if (running) {
            synchronized (lock) {
                frames = 0;
            }
            step();
            osd("Reset");
        }
    }

    @Implementation
    protected void reloadGame(boolean isReload) {
        if (reportRomsetMiss(gamePath) != null) {
            return;
        }
        if (gamePath != null) {
            running = true;
            paused = false;
            synchronized (lock) {
                frames = 0;
            }
            step();
        }
    }

    @Implementation
    protected void nativeDestroy() {
        stopEmulation();
        destroyed = true;
        BY_HANDLE.remove(handle);
    }

    // ---- settings the screens read back ----

    @Implementation
    protected void setUsername(String name) {
        username = name;
    }

    @Implementation
    protected void setLanguage(String lang) {
        language = lang;
    }

    @Implementation
    protected void enableNetplay() {
        netplay = true;
    }

    @Implementation
    protected void enableSound(boolean enabled) {
        sound = enabled;
    }

    @Implementation
    protected void showFPS(boolean show) {
        showFps = show;
        EmulatorCore.OsdHandler handler = osdHandler;
        if (handler != null) {
            handler.updateStatsOverlay(show && running ? String.format(java.util.Locale.ROOT, "FPS: %.1f", fps()) : "", 0);
        }
    }

    private float fps() {
        return screenRefreshRate > 0 ? screenRefreshRate : 60f;
    }

    @Implementation
    protected void updateScreenRefreshRate(float displayFps) {
        screenRefreshRate = displayFps;
    }

    @Implementation
    protected void configFastForwardingRatio(int[] ratios) {
        fastForwardRatios = ratios == null || ratios.length == 0 ? new int[]{0} : ratios.clone();
        fastForwardIndex = 0;
    }

    @Implementation
    protected int getFastForwardRatio() {
        return fastForwardRatios[fastForwardIndex];
    }

    @Implementation
    protected void toggleFastForwarding() {
        fastForwardIndex = (fastForwardIndex + 1) % fastForwardRatios.length;
    }

    @Implementation
    protected void enableRecord(int frameCount, int length) {
        recording = true;
        recordFrames = frameCount;
        recordLength = length;
    }

    @Implementation
    protected void disableRecord() {
        recording = false;
        rollingBack = false;
    }

    @Implementation
    protected void startRollback() {
        rollingBack = recording && running;
    }

    @Implementation
    protected void stopRollback() {
        rollingBack = false;
    }

    @Implementation
    protected boolean isRollingBack() {
        return rollingBack;
    }

    @Implementation
    protected void setSaveInterval(int interval) {
        saveInterval = interval;
    }

    @Implementation
    protected void setWindowCount(int count) {
        windowCount = Math.max(1, count);
    }

    @Implementation
    protected void setupEnvironmentPath(String systemDir, String saveDir, String assetsDir, String coreDataDir, String internalDir) {
        environmentPaths.clear();
        environmentPaths.addAll(Arrays.asList(systemDir, saveDir, assetsDir, coreDataDir, internalDir));
    }

    @Implementation
    protected void overrideConfig(String key, String value) {
        synchronized (config) {
            config.put(key, value);
        }
    }

    @Implementation
    protected float getAspectRatio() {
        String aspect = config.get("aspect_ratio");
        if (aspect != null && aspect.matches("\\d+:\\d+")) {
            String[] p = aspect.split(":");
            return Float.parseFloat(p[0]) / Float.parseFloat(p[1]);
        }
        return 4f / 3f;
    }

    @Implementation
    protected List<EmulatorCore.Variable> getVariables() {
        List<EmulatorCore.Variable> list = new ArrayList<>();
        synchronized (config) {
            for (Map.Entry<String, String> e : config.entrySet()) {
                if (e.getKey().startsWith(DIP_SWITCH)) {
                    continue;
                }
                // An option the core's options file offers lists all its values, the current one selected.
                List<String> offered = shadows.galdanixutils.ShadowConfigManager.optionValues(e.getKey());
                if (offered != null && offered.contains(e.getValue())) {
                    list.add(new EmulatorCore.Variable(e.getKey(), e.getKey(), offered.indexOf(e.getValue()), new ArrayList<>(offered)));
                    continue;
                }
                list.add(new EmulatorCore.Variable(e.getKey(), e.getKey(), 0, new ArrayList<>(List.of(e.getValue()))));
            }
            // FBNeo's DIP switches: those of the loaded romset, labelled with their descriptions, at the value set or their default.
            String romset = CoreFiles.fbneoRomset(coreFileName, gamePath);
            for (CoreFiles.DipSwitch dip : CoreFiles.dipSwitches(romset)) {
                String key = DIP_SWITCH + romset + "-" + dip.name;
                int selected = dip.values.indexOf(config.getOrDefault(key, dip.defaultValue));
                list.add(new EmulatorCore.Variable(key, dip.desc, Math.max(0, selected), new ArrayList<>(dip.values)));
            }
        }
        return list;
    }

    @Implementation
    protected void updateShareConfig(ShaderConfigBase[] configs, boolean enable) {
        shaders = configs == null ? Collections.emptyList() : Arrays.asList(configs.clone());
        shadersEnabled = enable;
    }

    /** Every code set since the last reset is kept (several may share an index); a disabled index drops its codes. */
    @Implementation
    protected void cheatSet(int index, boolean enabled, String value) {
        synchronized (cheats) {
            if (enabled) {
                cheats.computeIfAbsent(index, i -> new ArrayList<>()).add(value);
            } else {
                cheats.remove(index);
            }
        }
    }

    @Implementation
    protected void cheatReset() {
        synchronized (cheats) {
            cheats.clear();
        }
    }

    // ---- surface and frame ----

    @Implementation
    protected void onCreateSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected void onSurfaceChanged(Surface s, int format, int width, int height, float displayFps) {
        surface = s;
        if (width > 0 && height > 0) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
        screenRefreshRate = displayFps;
        if (running) {
            step();
        }
    }

    @Implementation
    protected void onSurfaceDestroyed(Surface s) {
        surface = null;
    }

    @Implementation
    protected Rect getRenderRect(int index) {
        Rect r = renderRects.get(index);
        return r == null ? new Rect(0, 0, surfaceWidth, surfaceHeight) : new Rect(r);
    }

    @Implementation
    protected void setRenderRect(int index, Rect rect) {
        if (rect != null) {
            renderRects.put(index, new Rect(rect));
        }
    }

    @Implementation
    protected Bitmap screenShot(int index) {
        synchronized (lock) {
            if (!running || frame == null) {
                return null;
            }
            // a copy: the screen recycles the bitmap it gets
            return frame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    // ---- OSD ----

    @Implementation
    protected void setOsdHandler(EmulatorCore.OsdHandler handler) {
        osdHandler = handler;
    }

    @Implementation
    protected void showOsdMessage(String msg, float seconds) {
        osdMessages.add(msg);
        EmulatorCore.OsdHandler handler = osdHandler;
        if (handler != null) {
            handler.addOsdMessage(msg, seconds);
        }
    }

    // ---- states and SRAM ----

    @Implementation
    protected boolean saveState(String path) {
        if (!running) {
            lastError = "no game is running";
            return false;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("core", coreFileName);
        values.put("game", gamePath);
        synchronized (lock) {
            values.put("frame", String.valueOf(frames));
        }
        synchronized (cheats) {
            values.put("cheats", cheats.keySet().toString());
        }
        String error = CoreFiles.writeState(new File(path), values, CoreFiles.png(frame));
        lastError = error == null ? "" : error;
        return error == null;
    }

    @Implementation
    protected boolean loadState(String path) {
        if (!running) {
            lastError = "no game is running";
            return false;
        }
        Map<String, String> values = CoreFiles.readState(new File(path));
        if (values == null) {
            lastError = "not a save state: " + path;
            return false;
        }
        if (!new File(String.valueOf(values.get("game"))).getName().equals(new File(gamePath).getName())) {
            lastError = "the state is of another game: " + values.get("game");
            return false;
        }
        synchronized (lock) {
            frames = Long.parseLong(values.getOrDefault("frame", "0"));
            frame = CoreFiles.frame(surfaceWidth, surfaceHeight, FRAME_COLOUR, surface);
        }
        lastError = "";
        return true;
    }

    @Implementation
    protected String getStateErrorInfo() {
        return lastError;
    }

    @Implementation
    protected boolean saveSram(String path) {
        if (!running || path == null) {
            return false;
        }
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            Files.write(f.toPath(), ("SRAM " + new File(gamePath).getName() + " " + frames).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            lastError = e.getMessage();
            return false;
        }
    }

    @Implementation
    protected boolean loadSram(String path) {
        return path != null && new File(path).isFile();
    }

    // ---- read back by the handler shadows and by tests ----

    public String getGamePath() {
        return gamePath;
    }

    public String getCoreFileName() {
        return coreFileName;
    }

    public boolean isCoreLoaded() {
        return coreLoaded;
    }

    public boolean isSoundEnabled() {
        return sound;
    }

    public boolean isFpsShown() {
        return showFps;
    }

    public long getFrameCount() {
        synchronized (lock) {
            return frames;
        }
    }

    public String getUsername() {
        return username;
    }

    public boolean isNetplay() {
        return netplay;
    }

    public String getConfig(String key) {
        synchronized (config) {
            return config.get(key);
        }
    }

    /** The codes in force, by index and then in the order they were set. */
    public List<String> getCheats() {
        List<String> codes = new ArrayList<>();
        synchronized (cheats) {
            cheats.values().forEach(codes::addAll);
        }
        return codes;
    }

    public List<String> getOsdMessages() {
        synchronized (osdMessages) {
            return new ArrayList<>(osdMessages);
        }
    }

    public List<ShaderConfigBase> getShaders() {
        return shaders;
    }

    public int getWindowCount() {
        return windowCount;
    }

    public List<String> getEnvironmentPaths() {
        return environmentPaths;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Runs after everything queued on the VM thread so far; false when it did not get there in time. */
    public boolean awaitVmIdle(long millis) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        onVm(done::countDown);
        try {
            return done.await(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
