// Stand-in for the GaldaNixUtils native library (EmuSystemManager's natives), as a Robolectric shadow: serves the systems table of stubs/data/emu/systems.json and the remote core file list of stubs/data/emu/core_files.json.
package shadows.galdanixutils;

import android.os.Build;

import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.model.NetplayMode;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The systems table: one EmuSystem per core, built through EmuSystem's public constructor from
 * the data file. Whether a core runs here (ABI, API level) is worked out from the device: the
 * ABIs are Build.SUPPORTED_ABIS unless the system property "stubs.abis" (comma-separated) names
 * others, which lets a test pose as another device.
 */
@Implements(EmuSystemManager.class)
public class ShadowEmuSystemManager {

    /** Bits of EmuSystem.getGameOps: the float menu / operation key codes of the app. */
    static final Map<String, Integer> GAME_OPS = new HashMap<>();
    /** Bits of EmuSystem.getGameMenuOps: GameOperationFragment's menu flags. */
    static final Map<String, Integer> MENU_OPS = new HashMap<>();
    /** Bits of EmuSystem.getPermissions, as GameListHelper reads them. */
    static final Map<String, Integer> PERMISSIONS = new HashMap<>();

    static {
        String[] gameOps = {"MENU:2", "QUICK_SAVE:4", "SCREENSHOT:8", "QUICK_LOAD:16", "FAST_FORWARD:32", "FPS:128",
                "SCREEN_LAYOUT:256", "REWIND:512", "DISC_CHANGE:1024", "QUICK_SETTING:2048", "CARD:4096",
                "INPUT_PORT:8192", "SWAP_SCREEN:16384", "DIP_SWITCH:32768", "IPS_PATCH:65536", "PAUSE:131072"};
        String[] menuOps = {"RESTART:2", "STATES:4", "CHEAT:8", "SHADER:16", "TURBO:32", "ORIENTATION:64",
                "CORE_SETTING:128", "CONSECUTIVE_KEY:256", "COMPOSITE_KEY:512", "GAMEPAD_KEY:1024",
                "SCREEN_LAYOUT:2048", "SCREEN_RATIO:4096", "WII_CONTROLLER:8192", "REWIND:16384",
                "FRAME_SKIP:32768", "MEMORY_CARD:65536", "SOUND:131072", "VIRTUAL_KEY:262144", "VIBRATE:524288"};
        String[] permissions = {"BLUETOOTH_CONNECT:2", "RECORD_AUDIO:4", "CAMERA:8"};
        fill(GAME_OPS, gameOps);
        fill(MENU_OPS, menuOps);
        fill(PERMISSIONS, permissions);
    }

    private static void fill(Map<String, Integer> map, String[] pairs) {
        for (String pair : pairs) {
            int colon = pair.indexOf(':');
            map.put(pair.substring(0, colon), Integer.parseInt(pair.substring(colon + 1)));
        }
    }

    private static Table table;
    private static Map<String, CoreFileInfo> coreFileInfos;

    // ---- data helpers shared by the other GaldaNixUtils shadows of this package ----

    /** A file under the stubs data folder (system property "stubs.data", default stubs/data). */
    static File dataFile(String relativePath) {
        return new File(System.getProperty("stubs.data", "stubs/data"), relativePath);
    }

    /** Parses a JSON data file; null when it is missing or unreadable. */
    public static JsonElement readJson(String relativePath) {
        File file = dataFile(relativePath);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            return null;
        }
    }

    static String md5Hex(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // ---- natives ----

    @Implementation
    protected static long init(EmuSystemManager instance) {
        table();
        return 1;
    }

    @Implementation
    protected EmuSystem[] getEmuSystems() {
        List<EmuSystem> result = new ArrayList<>();
        for (SystemDef system : table().systems) {
            for (CoreDef core : system.cores) {
                result.add(build(system, core));
            }
        }
        return result.toArray(new EmuSystem[0]);
    }

    @Implementation
    protected EmuSystem getEmuSystem(String systemId, String coreServiceName) {
        return lookup(systemId, coreServiceName);
    }

    @Implementation
    protected EmuSystem[] getEmuSystem(String systemId) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return new EmuSystem[0];
        }
        EmuSystem[] result = new EmuSystem[system.cores.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = build(system, system.cores.get(i));
        }
        return result;
    }

    @Implementation
    protected EmuSystem getEmuSystemByCoreName(String coreName) {
        if (coreName == null) {
            return null;
        }
        for (SystemDef system : table().systems) {
            for (CoreDef core : system.cores) {
                if (core.coreName.equals(coreName)) {
                    return build(system, core);
                }
            }
        }
        return null;
    }

    @Implementation
    protected CoreFileInfo getCoreFileInfo(String coreServiceName) {
        if (coreServiceName == null || coreServiceName.isEmpty()) {
            return null;
        }
        Map<String, CoreFileInfo> infos = coreFileInfos();
        CoreFileInfo info = infos.get(coreServiceName);
        if (info == null) {
            // Also answers to a core name: the file of that core on this device.
            for (SystemDef system : table().systems) {
                for (CoreDef core : system.cores) {
                    if (core.coreName.equals(coreServiceName)) {
                        return infos.get(resolveVariant(core).coreFileName);
                    }
                }
            }
        }
        return info;
    }

    @Implementation
    protected int getEmuSystemCoreCount(String systemId) {
        SystemDef system = findSystem(systemId);
        return system == null ? 0 : system.cores.size();
    }

    @Implementation
    protected EmuSystem[] getDefaultEmuSystems() {
        List<EmuSystem> result = new ArrayList<>();
        for (SystemDef system : table().systems) {
            CoreDef core = defaultCore(system);
            if (core != null) {
                result.add(build(system, core));
            }
        }
        return result.toArray(new EmuSystem[0]);
    }

    @Implementation
    protected String[] getSupportExtension(String systemId) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return new String[0];
        }
        return systemExtensions(system).toArray(new String[0]);
    }

    @Implementation
    protected boolean supportSystemABI(String systemId) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return false;
        }
        for (CoreDef core : system.cores) {
            if (coreSupportsAbi(core)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected boolean supportSystemAPI(String systemId) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return false;
        }
        for (CoreDef core : system.cores) {
            if (coreSupportsApi(core)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected boolean isSystemSupportNetPlay(String systemId) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return false;
        }
        for (CoreDef core : system.cores) {
            if (netplayMode(core) != NetplayMode.NONE) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected void preLoadCoreFileInfo() {
        synchronized (ShadowEmuSystemManager.class) {
            coreFileInfos = loadCoreFileInfos();
        }
    }

    @Resetter
    public static void reset() {
        synchronized (ShadowEmuSystemManager.class) {
            table = null;
            coreFileInfos = null;
        }
    }

    // ---- helpers also used by ShadowGameStartTask ----

    /** The EmuSystem of a system id and core name (default core when coreName is empty), or null. */
    static EmuSystem lookup(String systemId, String coreName) {
        SystemDef system = findSystem(systemId);
        if (system == null) {
            return null;
        }
        if (coreName == null || coreName.isEmpty()) {
            return build(system, defaultCore(system));
        }
        for (CoreDef core : system.cores) {
            if (core.coreName.equals(coreName)) {
                return build(system, core);
            }
        }
        return null;
    }

    /** The remote info of a core file, loading the list on first use. */
    static CoreFileInfo remoteCoreFileInfo(String coreFileName) {
        return coreFileInfos().get(coreFileName);
    }

    // ---- table ----

    private static synchronized Table table() {
        if (table == null) {
            JsonElement json = readJson("emu/systems.json");
            Table loaded = json == null ? null : new Gson().fromJson(json, Table.class);
            if (loaded == null || loaded.systems == null) {
                loaded = new Table();
                loaded.systems = new ArrayList<>();
            }
            // Systems whose id the app does not know are dropped; EmuSystem's constructor would
            // refuse them.
            Set<String> known = new LinkedHashSet<>();
            for (EmuSystemId id : EmuSystemId.values()) {
                known.add(id.name());
            }
            loaded.systems.removeIf(system -> system.id == null || !known.contains(system.id)
                    || system.cores == null || system.cores.isEmpty());
            table = loaded;
        }
        return table;
    }

    private static synchronized Map<String, CoreFileInfo> coreFileInfos() {
        if (coreFileInfos == null) {
            coreFileInfos = loadCoreFileInfos();
        }
        return coreFileInfos;
    }

    private static Map<String, CoreFileInfo> loadCoreFileInfos() {
        Map<String, CoreFileInfo> result = new LinkedHashMap<>();
        JsonElement json = readJson("emu/core_files.json");
        if (json == null) {
            return result;
        }
        CoreFileList list = new Gson().fromJson(json, CoreFileList.class);
        if (list == null || list.cores == null) {
            return result;
        }
        for (CoreFileEntry entry : list.cores) {
            if (entry.fileName == null || entry.fileName.isEmpty()) {
                continue;
            }
            long size = entry.fileSize;
            String md5 = entry.md5 == null ? "" : entry.md5;
            // The served archive, when present, decides the size and the hash.
            File archive = entry.fileUrl == null ? null : dataFile(entry.fileUrl);
            if (archive != null && !archive.isFile() && entry.fileUrl.startsWith("cores/")) {
                // the archive the build makes, which the downloader's loopback server serves as cores/<name>
                archive = new File(System.getProperty("stubs.cores", "target/stub-cores"), entry.fileUrl.substring(6));
            }
            if (archive != null && archive.isFile()) {
                size = archive.length();
                String inner = md5OfEntry(archive, entry.fileName);
                if (inner != null) {
                    md5 = inner;
                }
            }
            result.put(entry.fileName, new CoreFileInfo(entry.fileUrl, size, md5,
                    entry.version == null ? "" : entry.version, entry.versionCode, entry.fileName));
        }
        return result;
    }

    /** md5 of the archive entry whose base name is fileName, or null. */
    static String md5OfEntry(File archive, String fileName) {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                String base = name.substring(name.lastIndexOf('/') + 1);
                if (!entry.isDirectory() && base.equals(fileName)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return md5Hex(in);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /** By enum name or display name, ignoring case ("fc", "PS1", "3DS" and "街机" all work). */
    private static SystemDef findSystem(String systemId) {
        if (systemId == null) {
            return null;
        }
        String id = systemId.trim();
        for (SystemDef system : table().systems) {
            if (system.id.equalsIgnoreCase(id)) {
                return system;
            }
        }
        for (EmuSystemId known : EmuSystemId.values()) {
            if (known.getCustomName().equalsIgnoreCase(id)) {
                for (SystemDef system : table().systems) {
                    if (system.id.equals(known.name())) {
                        return system;
                    }
                }
            }
        }
        return null;
    }

    private static CoreDef defaultCore(SystemDef system) {
        for (CoreDef core : system.cores) {
            if (core.isDefault) {
                return core;
            }
        }
        return system.cores.get(0);
    }

    private static List<String> systemExtensions(SystemDef system) {
        Set<String> result = new LinkedHashSet<>();
        for (CoreDef core : system.cores) {
            if (core.extensions != null) {
                for (String ext : core.extensions) {
                    result.add(ext.toLowerCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static List<String> deviceAbis() {
        String override = System.getProperty("stubs.abis");
        if (override != null && !override.trim().isEmpty()) {
            List<String> abis = new ArrayList<>();
            for (String abi : override.split(",")) {
                if (!abi.trim().isEmpty()) {
                    abis.add(abi.trim());
                }
            }
            return abis;
        }
        return Build.SUPPORTED_ABIS == null ? Collections.emptyList() : Arrays.asList(Build.SUPPORTED_ABIS);
    }

    private static boolean has64BitAbi() {
        if (System.getProperty("stubs.abis") != null) {
            for (String abi : deviceAbis()) {
                if (abi.contains("64")) {
                    return true;
                }
            }
            return false;
        }
        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    private static boolean coreSupportsAbi(CoreDef core) {
        return !core.needs64Bit || has64BitAbi();
    }

    private static boolean coreSupportsApi(CoreDef core) {
        return Build.VERSION.SDK_INT >= core.minApi;
    }

    private static NetplayMode netplayMode(CoreDef core) {
        if (core.netplay == null) {
            return NetplayMode.NONE;
        }
        try {
            return NetplayMode.valueOf(core.netplay);
        } catch (IllegalArgumentException e) {
            return NetplayMode.NONE;
        }
    }

    /** The variant for the device's primary ABI, else the core's own file and start point. */
    private static Variant resolveVariant(CoreDef core) {
        if (core.variants != null && !core.variants.isEmpty()) {
            List<String> abis = deviceAbis();
            String primary = abis.isEmpty() ? "" : abis.get(0);
            for (Variant variant : core.variants) {
                if (variant.abis == null || variant.abis.isEmpty() || variant.abis.contains(primary)) {
                    return variant;
                }
            }
        }
        Variant own = new Variant();
        own.coreFileName = core.coreFileName;
        own.startPoint = core.startPoint;
        return own;
    }

    private static int flags(List<String> names, Map<String, Integer> bits) {
        int value = 0;
        if (names != null) {
            for (String name : names) {
                Integer bit = bits.get(name);
                if (bit != null) {
                    value |= bit;
                }
            }
        }
        return value;
    }

    private static EmuSystem build(SystemDef system, CoreDef core) {
        Variant variant = resolveVariant(core);
        List<String> extensions = new ArrayList<>();
        if (core.extensions != null) {
            for (String ext : core.extensions) {
                extensions.add(ext.toLowerCase(Locale.ROOT));
            }
        }
        return new EmuSystem(
                core.version,
                core.isDefault,
                coreSupportsAbi(core),
                coreSupportsApi(core),
                netplayMode(core).ordinal(),
                core.stateSave,
                core.desc,
                system.name,
                system.icon,
                system.id,
                core.title,
                core.coreName,
                variant.coreFileName == null ? "" : variant.coreFileName,
                String.join("|", extensions),
                variant.startPoint,
                Math.max(1, core.screenCount),
                flags(core.gameOps, GAME_OPS),
                flags(core.menuOps, MENU_OPS),
                flags(core.permissions, PERMISSIONS));
    }

    // ---- JSON shapes ----

    static class Table {
        List<SystemDef> systems;
    }

    static class SystemDef {
        String id;
        String name;
        String icon;
        List<CoreDef> cores;
    }

    static class CoreDef {
        String coreName;
        String title;
        String desc;
        String coreFileName;
        String startPoint;
        List<Variant> variants;
        @SerializedName("default")
        boolean isDefault;
        int version;
        int minApi;
        boolean needs64Bit;
        String netplay;
        boolean stateSave;
        int screenCount;
        List<String> extensions;
        List<String> gameOps;
        List<String> menuOps;
        List<String> permissions;
    }

    static class Variant {
        List<String> abis;
        String coreFileName;
        String startPoint;
    }

    static class CoreFileList {
        List<CoreFileEntry> cores;
    }

    static class CoreFileEntry {
        String fileName;
        String fileUrl;
        long fileSize;
        String md5;
        String version;
        int versionCode;
    }
}
