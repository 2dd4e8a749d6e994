// Stand-in for the PS2 core library of PCSX2GameActivity (xyz.calvevia.android.NativeLibrary's natives), as a Robolectric shadow: a plain engine whose runVMThread boots the game on the caller's thread with the host callbacks in order (onVMStarting, onGameChanged, onVMStarted) and runs until stopVMThreadLoop; it keeps the settings and state the screen reads back, draws a plain frame and saves/loads states in its slot files.
package shadows.cores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import xyz.calvevia.android.MemoryCardInfo;
import xyz.calvevia.android.NativeLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * initialize(context, coreDir, dataRoot, handset) - the declared names (nativeLibraryDir,
 * hotpatchesDir) are not what NativeLibraryProxy passes - keeps the data root; the settings are
 * read from its inis/PCSX2.ini at applySettings.
 * runVMThread(context, path, afterBootCheat) blocks the calling thread: onVMStarting; a missing
 * game file ends it there (the VM never started); else onGameChanged(title, path, serial, crc)
 * - serial: the file name without extension, upper case, letters and digits (at most 10); crc: the
 * CRC32 of the file - the first frame is drawn, onVMStarted, and the VM runs until
 * stopVMThreadLoop. Save-state slots are the files sstates/SERIAL (CRC).NN.p2s under the data root.
 */
@Implements(NativeLibrary.class)
public class ShadowCalveviaNativeLibrary {
    /** The colour of the frame the stand-in PS2 core shows. */
    public static final int FRAME_COLOUR = Color.rgb(0x70, 0x30, 0xA0);

    private static final Object LOCK = new Object();
    private static volatile boolean started;
    private static volatile boolean paused;
    private static volatile boolean stopRequested;
    private static volatile String gamePath;
    private static volatile String serial;
    private static volatile long crc;
    private static String dataRoot;
    private static String afterBootCheat;
    private static Surface surface;
    private static int width = 640;
    private static int height = 448;
    private static int limiterMode;
    private static long frames;
    private static Bitmap frame;
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();
    private static final List<String> OSD = Collections.synchronizedList(new ArrayList<>());

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            stopRequested = true;
            LOCK.notifyAll();
            started = false;
            paused = false;
            gamePath = null;
            serial = null;
            crc = 0;
            dataRoot = null;
            afterBootCheat = null;
            surface = null;
            width = 640;
            height = 448;
            limiterMode = 0;
            frames = 0;
            frame = null;
            SETTINGS.clear();
        }
        OSD.clear();
    }

    private static void step() {
        synchronized (LOCK) {
            frames++;
            frame = CoreFiles.frame(width, height, FRAME_COLOUR, surface);
        }
    }

    // ---- setup ----

    @Implementation
    protected static boolean initialize(Context context, String coreDir, String root, String handset) {
        if (root == null) {
            return false;
        }
        dataRoot = root;
        new File(root).mkdirs();
        return true;
    }

    /** Reads inis/PCSX2.ini ("[Section]" and "key = value" lines) into the settings in effect. */
    @Implementation
    protected static void applySettings() {
        if (dataRoot == null) {
            return;
        }
        File ini = new File(dataRoot, "inis/PCSX2.ini");
        Map<String, String> read = new LinkedHashMap<>();
        try {
            String section = "";
            for (String line : java.nio.file.Files.readAllLines(ini.toPath())) {
                String s = line.trim();
                if (s.startsWith("[") && s.endsWith("]")) {
                    section = s.substring(1, s.length() - 1);
                } else if (s.contains("=") && !s.startsWith(";") && !s.startsWith("#")) {
                    int eq = s.indexOf('=');
                    read.put(section + "/" + s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            return;
        }
        synchronized (LOCK) {
            SETTINGS.clear();
            SETTINGS.putAll(read);
        }
    }

    @Implementation
    protected static void reloadPatches() {
    }

    @Implementation
    protected static void setDisplayAlignment(int alignment) {
    }

    @Implementation
    protected static void toggleLimiterMode(int mode) {
        limiterMode = mode;
    }

    @Implementation
    protected static void handleControllerButtonEvent(int keycode, int bindingIndex, boolean pressed) {
    }

    @Implementation
    protected static void handleControllerAxisEvent(int keycode, int bindingIndex, float value) {
    }

    // ---- surface ----

    @Implementation
    protected static void changeSurface(Surface s, int w, int h, float scale) {
        synchronized (LOCK) {
            surface = s;
            if (w > 0 && h > 0) {
                width = w;
                height = h;
            }
        }
        if (started && s != null) {
            step();
        }
    }

    @Implementation
    protected static boolean hasValidRenderSurface() {
        return surface != null;
    }

    // ---- the VM ----

    @Implementation
    protected static void runVMThread(Context context, String path, String cheat) {
        synchronized (LOCK) {
            stopRequested = false;
            afterBootCheat = cheat;
        }
        NativeLibrary.onVMStarting();
        if (path == null || !new File(path).isFile()) {
            NativeLibrary.reportErrorAsync("Startup Error", "The game file could not be opened: " + path);
            return;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String title = dot > 0 ? name.substring(0, dot) : name;
        String id = title.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        synchronized (LOCK) {
            gamePath = path;
            serial = id.length() > 10 ? id.substring(0, 10) : id;
            crc = CoreFiles.crc(new File(path));
            frames = 0;
        }
        ReflectionHelpers.callStaticMethod(NativeLibrary.class, "onGameChanged",
                ClassParameter.from(String.class, title), ClassParameter.from(String.class, path),
                ClassParameter.from(String.class, serial), ClassParameter.from(int.class, (int) crc));
        started = true;
        paused = false;
        step();
        NativeLibrary.onVMStarted();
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

    @Implementation
    protected static void stopVMThreadLoop(boolean allowSave) {
        synchronized (LOCK) {
            stopRequested = true;
            LOCK.notifyAll();
        }
    }

    @Implementation
    protected static void pauseVM(boolean pause) {
        if (started) {
            boolean was = paused;
            paused = pause;
            if (was && !pause) {
                step();
            }
        }
    }

    @Implementation
    protected static boolean isVMPaused() {
        return paused;
    }

    @Implementation
    protected static void resetVM() {
        if (started) {
            synchronized (LOCK) {
                frames = 0;
            }
            step();
        }
    }

    @Implementation
    protected static void changeDisc(String discPath) {
        if (started && discPath != null && new File(discPath).isFile()) {
            gamePath = discPath;
        }
    }

    @Implementation
    protected static void addOSDMessage(String message, float duration) {
        OSD.add(message);
    }

    @Implementation
    protected static void addKeyedOSDMessage(String key, String message, float duration) {
        // The key and duration are ignored in this stub, so each keyed call appends a new message;
        // in the core, a keyed message replaces the earlier one with the same key.
        OSD.add(message);
    }

    // ---- states in slot files ----

    private static File slotFile(int slot) {
        return new File(dataRoot, String.format(Locale.ENGLISH, "sstates/%s (%08X).%02d.p2s", serial, (int) crc, slot));
    }

    @Implementation
    protected static void saveStateSlot(int slot) {
        if (!started || dataRoot == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("core", "pcsx2");
        values.put("game", gamePath);
        byte[] png;
        synchronized (LOCK) {
            values.put("frame", String.valueOf(frames));
            png = CoreFiles.png(frame);
        }
        String error = CoreFiles.writeState(slotFile(slot), values, png);
        OSD.add(error == null ? "State saved to slot " + slot : error);
    }

    @Implementation
    protected static void waitForSaveStateFlush() {
        // states are written before saveStateSlot returns
    }

    @Implementation
    protected static void loadStateSlot(int slot) {
        if (!started || dataRoot == null) {
            return;
        }
        Map<String, String> values = CoreFiles.readState(slotFile(slot));
        if (values == null || !new File(String.valueOf(values.get("game"))).getName().equals(new File(gamePath).getName())) {
            OSD.add("Failed to load state from slot " + slot);
            return;
        }
        synchronized (LOCK) {
            frames = Long.parseLong(values.getOrDefault("frame", "0"));
        }
        step();
        OSD.add("State loaded from slot " + slot);
    }

    @Implementation
    protected static Bitmap readSaveStateScreenshot(String path) {
        byte[] png = CoreFiles.readThumbnail(new File(path));
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    // ---- settings read back and memory cards (files or folders in memcards/ under the data root) ----

    @Implementation
    protected static boolean getBooleanSettingValue(String section, String key, boolean defaultValue) {
        String value = getSetting(section + "/" + key);
        return value == null ? defaultValue : value.equalsIgnoreCase("true") || value.equals("1");
    }

    @Implementation
    protected static String getStringSettingValue(String section, String key, String defaultValue) {
        String value = getSetting(section + "/" + key);
        return value == null ? defaultValue : value;
    }

    private static File memoryCards() {
        return new File(dataRoot, "memcards");
    }

    /** type 1: a file card of sizeInMb MB; 2: a folder card. False if the name is taken. */
    @Implementation
    protected static boolean createMemoryCard(String name, int sizeInMb, int type) {
        if (dataRoot == null || name == null || name.isEmpty()) {
            return false;
        }
        File card = new File(memoryCards(), name);
        if (card.exists()) {
            return false;
        }
        card.getParentFile().mkdirs();
        if (type == 2) {
            return card.mkdirs();
        }
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(card, "rw")) {
            file.setLength(sizeInMb * 1024L * 1024L);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static MemoryCardInfo getMemoryCardInfo(String name) {
        File card = dataRoot == null || name == null ? null : new File(memoryCards(), name);
        if (card == null || !card.exists()) {
            return null;
        }
        return new MemoryCardInfo(card.getName(), card.getAbsolutePath(), card.lastModified(), card.isDirectory() ? 2 : 1,
                card.isDirectory() ? 0 : Integer.numberOfTrailingZeros((int) (card.length() >> 23)) + 1, (int) card.length(), true);
    }

    @Implementation
    protected static MemoryCardInfo[] getAvailableMemoryCards(boolean global) {
        String[] names = dataRoot == null ? null : memoryCards().list();
        if (names == null) {
            return new MemoryCardInfo[0];
        }
        java.util.Arrays.sort(names);
        MemoryCardInfo[] cards = new MemoryCardInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            cards[i] = getMemoryCardInfo(names[i]);
        }
        return cards;
    }

    // ---- read back by tests ----

    public static boolean isStarted() {
        return started;
    }

    public static String getGamePath() {
        return gamePath;
    }

    public static String getSerial() {
        return serial;
    }

    public static long getFrameCount() {
        synchronized (LOCK) {
            return frames;
        }
    }

    public static String getSetting(String key) {
        synchronized (LOCK) {
            return SETTINGS.get(key);
        }
    }

    /** The card's file (or folder) in the core's memory card folder. */
    public static File getMemoryCardFile(String name) {
        return new File(memoryCards(), name);
    }

    public static String getAfterBootCheat() {
        return afterBootCheat;
    }

    public static List<String> getOsdMessages() {
        synchronized (OSD) {
            return new ArrayList<>(OSD);
        }
    }
}
