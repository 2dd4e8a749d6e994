// Stand-in for the GaldaNixUtils native library (FileDirectoryManager's natives), as a Robolectric shadow: the storage layout under the data root the user chose (setCurrentDir), by default <app external files dir>/GaldaNix.
package shadows.galdanixutils;

import android.app.Application;

import com.galdanix.runtime.utils.FileDirectoryManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import shadows.CurrentApplication;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Layout under the root (each directory is created when asked for):
 * <pre>
 *   Save/                        getDefaultSavePath()  (databases, per-system saves, APK/)
 *   Log                          getLogPath()
 *   Image                        getDefaultImagePath()
 *   System/                      getDefaultSystemPath()
 *   System/&lt;core&gt;                getCoreAssetsPath(core)  (cheats/, cheat/, bios/, ips/)
 *   CoreData/&lt;core&gt;              getCoreSystemPath(core)  (a core's own user directory)
 *   Shaders/lut, Shaders/glsl    getLutShaderPath(), getGlslShaderPath()
 *   GpuDrivers/                  getVulkanGpuDriverPath()
 *   Roms/&lt;SYSTEM&gt;/               getDownloadSavePathBySystemId(system)
 *   Roms/ARCADE/                 getDownloadSavePathByCoreName("fbneo" | "mame"): romsets sit
 *                                beside the arcade games that need them
 *   Roms/&lt;core&gt;/                 getDownloadSavePathByCoreName(other core)
 * </pre>
 * Paths the app extends by plain concatenation (getDefaultSavePath() + type + "/save/...",
 * getDefaultSystemPath() + "mame/cheat", getVulkanGpuDriverPath() + name, download path + file
 * name) end with "/"; the ones it extends with "/" + name do not. A root set by setCurrentDir
 * belongs to the application running at the time; under a later test's application the default
 * root applies again.
 */
@Implements(FileDirectoryManager.class)
public class ShadowFileDirectoryManager {

    private static final String BASE_DIR_NAME = "GaldaNix";
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    private String currentDir;
    private Object currentDirOwner;

    @Implementation
    protected static long init(FileDirectoryManager instance) {
        return NEXT_PTR.getAndIncrement();
    }

    @Implementation
    protected synchronized void setCurrentDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            currentDir = null;
            currentDirOwner = null;
            return;
        }
        String d = dir;
        while (d.length() > 1 && d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        currentDir = d;
        currentDirOwner = CurrentApplication.get();
        new File(d).mkdirs();
    }

    @Implementation
    protected synchronized String getCurrentDir() {
        String root = currentDir != null && currentDirOwner == CurrentApplication.get() ? currentDir : defaultRoot();
        new File(root).mkdirs();
        return root;
    }

    @Implementation
    protected String getDefaultSavePath() {
        return dir("Save") + "/";
    }

    @Implementation
    protected String getLogPath() {
        return dir("Log");
    }

    @Implementation
    protected String getDefaultImagePath() {
        return dir("Image");
    }

    @Implementation
    protected String getCoreSystemPath(String emuSystemId) {
        return dir("CoreData/" + safeName(emuSystemId));
    }

    @Implementation
    protected String getCoreAssetsPath(String emuSystemId) {
        return dir("System/" + safeName(emuSystemId));
    }

    @Implementation
    protected String getDefaultSystemPath() {
        return dir("System") + "/";
    }

    @Implementation
    protected String getLutShaderPath() {
        return dir("Shaders/lut");
    }

    @Implementation
    protected String getGlslShaderPath() {
        return dir("Shaders/glsl");
    }

    @Implementation
    protected String getVulkanGpuDriverPath() {
        return dir("GpuDrivers") + "/";
    }

    @Implementation
    protected String getDownloadSavePathBySystemId(String systemId) {
        return dir("Roms/" + safeName(systemId).toUpperCase(Locale.ROOT)) + "/";
    }

    @Implementation
    protected String getDownloadSavePathByCoreName(String coreName) {
        String core = safeName(coreName);
        if (core.equals("fbneo") || core.equals("mame")) {
            return getDownloadSavePathBySystemId("ARCADE");
        }
        return dir("Roms/" + core) + "/";
    }

    private String dir(String relative) {
        File f = new File(getCurrentDir(), relative);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    /** One path segment: separators and ".." cannot climb out of the root. */
    private static String safeName(String name) {
        if (name == null || name.isEmpty()) {
            return "unknown";
        }
        String s = name.replace('/', '_').replace('\\', '_');
        return s.equals("..") || s.equals(".") ? "unknown" : s;
    }

    private static String defaultRoot() {
        Application app = CurrentApplication.get();
        File base = null;
        if (app != null) {
            base = app.getExternalFilesDir(null);
            if (base == null) {
                base = app.getFilesDir();
            }
        }
        if (base == null) {
            base = new File(System.getProperty("java.io.tmpdir"), "galdanix-files");
        }
        return new File(base, BASE_DIR_NAME).getAbsolutePath();
    }
}
