// Stand-in helper for the emulator core shadows (shadows.cores): finds and loads a core file, draws the plain frame a stand-in core shows and reads/writes its save-state files with their thumbnails.
package shadows.cores;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

import com.galdanix.runtime.utils.FileDirectoryManager;
import com.google.gson.JsonElement;

import org.robolectric.RuntimeEnvironment;

import shadows.galdanixutils.ShadowEmuSystemManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * What the stand-in cores share.
 * <ul>
 * <li>A core file is the file the app installed in its files folder (FileDirectoryManager.getCorePath);
 * loading it is System.load, as the real engine's loader does: the build makes every core file a
 * loadable empty library for this machine (build/stub-core.c).</li>
 * <li>The frame a core shows is a bitmap of the surface's size filled with one colour per core
 * (drawn on the Surface too when it can be locked).</li>
 * <li>A save-state file is "GNXSTATE", a version, the state's key/value pairs (core, game,
 * frame, ...) and the PNG bytes of the thumbnail (empty when none was asked for).</li>
 * </ul>
 */
public final class CoreFiles {
    static final String MAGIC = "GNXSTATE";

    private CoreFiles() {
    }

    /** The core file named by the systems table, in the app's core folder. */
    public static File coreFile(String coreFileName) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), new File(coreFileName).getName());
    }

    /** Null when loaded, else why not (missing file or not a loadable library). */
    public static String load(File core) {
        if (!core.isFile()) {
            return "core file not found: " + core.getAbsolutePath();
        }
        try {
            System.load(core.getAbsolutePath());
            return null;
        } catch (UnsatisfiedLinkError e) {
            return "core file could not be loaded: " + e.getMessage();
        }
    }

    /**
     * The romset (parent set or BIOS) the FBNeo driver of the game needs beside it and that is not
     * there, else null (stubs/data/emu/arcade_romsets.json; MAME's: missingMameRomsets).
     */
    public static String missingRomset(String coreFileName, String game) {
        String driver = fbneoRomset(coreFileName, game);
        JsonElement table = driver == null ? null : ShadowEmuSystemManager.readJson("emu/arcade_romsets.json");
        JsonElement needed = table == null ? null : table.getAsJsonObject().getAsJsonObject("fbneo").get(driver);
        if (needed == null || new File(new File(game).getParentFile(), needed.getAsString() + ".zip").isFile()) {
            return null;
        }
        return needed.getAsString();
    }

    /**
     * The romsets (parent set, BIOS) the MAME driver of the game needs and that are neither beside it nor in MAME's
     * bios folder, in the table's order (stubs/data/emu/arcade_romsets.json); empty for other cores.
     */
    public static List<String> missingMameRomsets(String coreFileName, String game) {
        List<String> missing = new ArrayList<>();
        String driver = romset(coreFileName, game, "mame");
        JsonElement table = driver == null ? null : ShadowEmuSystemManager.readJson("emu/arcade_romsets.json");
        JsonElement needed = table == null ? null : table.getAsJsonObject().getAsJsonObject("mame").get(driver);
        if (needed == null) {
            return missing;
        }
        File bios = new File(FileDirectoryManager.getInstance().getCoreAssetsPath("mame"), "bios");
        for (JsonElement set : needed.getAsJsonArray()) {
            String zip = set.getAsString() + ".zip";
            if (!new File(new File(game).getParentFile(), zip).isFile() && !new File(bios, zip).isFile()) {
                missing.add(set.getAsString());
            }
        }
        return missing;
    }

    /** The romset of a game FBNeo runs (its file name without .zip), else null. */
    static String fbneoRomset(String coreFileName, String game) {
        return romset(coreFileName, game, "fbneo");
    }

    /** The romset of a game the core (the core file's name prefix) runs: its file name without .zip, else null. */
    private static String romset(String coreFileName, String game, String core) {
        if (coreFileName == null || game == null || !new File(coreFileName).getName().startsWith(core)) {
            return null;
        }
        return new File(game).getName().replaceFirst("\\.zip$", "");
    }

    /** One DIP switch of an FBNeo romset: its name, description, default and values. */
    static final class DipSwitch {
        String name;
        String desc;
        @com.google.gson.annotations.SerializedName("default")
        String defaultValue;
        List<String> values;
    }

    /** The DIP switches of the romset (stubs/data/emu/fbneo_dipswitches.json); none for a romset without a table. */
    static List<DipSwitch> dipSwitches(String romset) {
        JsonElement table = ShadowEmuSystemManager.readJson("emu/fbneo_dipswitches.json");
        JsonElement dips = romset == null || table == null ? null : table.getAsJsonObject().get(romset);
        return dips == null ? List.of() : List.of(new com.google.gson.Gson().fromJson(dips, DipSwitch[].class));
    }

    /** The CRC32 of the file's bytes (0 when it can't be read): the id a core derives from a game. */
    public static long crc(File file) {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
            }
        } catch (IOException e) {
            return 0;
        }
        return crc.getValue();
    }

    /** A frame of the given size filled with the colour; draws it on the surface when one is given. */
    public static Bitmap frame(int width, int height, int colour, Surface surface) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        if (surface != null) {
            try {
                Canvas canvas = surface.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawColor(colour);
                    surface.unlockCanvasAndPost(canvas);
                }
            } catch (RuntimeException ignored) {
                // a surface that can't be drawn on here: the bitmap is the frame
            }
        }
        return bitmap;
    }

    public static byte[] png(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes a state file; null on success, else the error text. */
    public static String writeState(File file, Map<String, String> values, byte[] thumbnail) {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return "cannot create folder " + dir;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
            out.writeInt(1);
            out.writeInt(values.size());
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue() == null ? "" : e.getValue());
            }
            byte[] png = thumbnail == null ? new byte[0] : thumbnail;
            out.writeInt(png.length);
            out.write(png);
            return null;
        } catch (IOException e) {
            return "cannot write state " + file + ": " + e.getMessage();
        }
    }

    /** The state's values, or null when the file is missing or not a state file. */
    public static Map<String, String> readState(File file) {
        State s = read(file);
        return s == null ? null : s.values;
    }

    /** The thumbnail's PNG bytes, or null when the file is missing, not a state, or has none. */
    public static byte[] readThumbnail(File file) {
        State s = read(file);
        return s == null || s.png.length == 0 ? null : s.png;
    }

    private static final class State {
        final Map<String, String> values = new LinkedHashMap<>();
        byte[] png = new byte[0];
    }

    private static State read(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII)) || in.readInt() != 1) {
                return null;
            }
            State s = new State();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                s.values.put(in.readUTF(), in.readUTF());
            }
            s.png = new byte[in.readInt()];
            in.readFully(s.png);
            return s;
        } catch (IOException e) {
            return null;
        }
    }
}
