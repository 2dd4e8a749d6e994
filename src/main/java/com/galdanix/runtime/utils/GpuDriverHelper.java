package com.galdanix.runtime.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galdanix.runtime.model.GpuDriverMetadata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Custom Vulkan GPU drivers. A driver package is a zip holding the driver library and a meta.json
 * describing it. Packages are kept in FileDirectoryManager's GPU driver folder; the one in use is
 * unpacked into the app's private "gpu_driver" folder, from where the cores load it. An empty
 * install folder means the system driver is used.
 */
public class GpuDriverHelper {
    private static final String TAG = "GpuDriverHelper";
    private static final String META_JSON_FILENAME = "meta.json";
    private static final String DRIVER_LIST_FILENAME = "gpu_drivers.json";
    private static final String DRIVER_INSTALL_DIR = "gpu_driver";
    private static final String DRIVER_TMP_DIR = "gpu_driver_tmp";
    private static final String DRIVER_CACHE_DIR = "gpu_driver_cache";

    /**
     * Status passed to InstallCallback when the install or the reset succeeded.
     */
    public static final int INSTALL_STATUS_SUCCESS = 0;

    /**
     * Receives the paths a core needs to load the GPU driver, in the order the cores'
     * initializeGpuDriver natives take them.
     */
    public interface DriverParametersCallback {
        /**
         * @param hookLibDir        folder of the app's native libraries, holding the loader hooks
         * @param driverStorageDir  folder the installed driver was unpacked into
         * @param driverLibraryName file name of the installed driver library, empty for the system
         *                          driver
         * @param tmpDir            scratch folder for the loader
         * @param cacheDir          folder the driver may write its files to
         */
        void onDriverParameters(String hookLibDir, String driverStorageDir, String driverLibraryName, String tmpDir, String cacheDir);
    }

    /**
     * Told once a driver install or a reset to the system driver has completed. It is not called
     * when the install fails.
     */
    public interface InstallCallback {
        /**
         * @param notification message describing the result
         * @param progress     steps done, equal to total on completion
         * @param status       INSTALL_STATUS_SUCCESS
         * @param total        number of steps
         * @param title        name of the driver now in use
         */
        void onInstalled(String notification, int progress, int status, int total, String title);
    }

    private GpuDriverHelper() {
    }

    /**
     * Prepares the driver folders and, when a callback is given, hands it the load parameters. A
     * device that cannot load custom drivers always gets an empty library name, so the core uses
     * the system driver.
     */
    public static void initializeDriverParameters(Context context, DriverParametersCallback callback) {
        String hookLibDir = context.getApplicationInfo().nativeLibraryDir + "/";
        File installDir = getInstallDir(context);
        File tmpDir = ensureDir(new File(context.getCacheDir(), DRIVER_TMP_DIR));
        File cacheDir = ensureDir(new File(context.getCacheDir(), DRIVER_CACHE_DIR));

        String libraryName = "";
        if (supportsCustomDriverLoading()) {
            GpuDriverMetadata installed = getInstalledDriver(context);
            if (installed != null && new File(installDir, installed.getLibraryName()).exists()) {
                libraryName = installed.getLibraryName();
            }
        }
        PLogger.info(TAG, "GPU driver library: {}", TextUtils.isEmpty(libraryName) ? "system" : libraryName);
        if (callback != null) {
            callback.onDriverParameters(hookLibDir, installDir.getAbsolutePath() + "/", libraryName,
                    tmpDir.getAbsolutePath() + "/", cacheDir.getAbsolutePath() + "/");
        }
    }

    /**
     * Custom drivers are Qualcomm Adreno drivers, so only devices with a Qualcomm chip, on Android 9
     * or later, can load them.
     */
    public static boolean supportsCustomDriverLoading() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = Build.SOC_MANUFACTURER;
            if ("QTI".equalsIgnoreCase(soc) || "Qualcomm".equalsIgnoreCase(soc)) {
                return true;
            }
        }
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
        String board = Build.BOARD == null ? "" : Build.BOARD.toLowerCase(Locale.ROOT);
        return hardware.contains("qcom") || board.startsWith("msm") || board.startsWith("sdm");
    }

    /**
     * The driver packages in the GPU driver folder and the drivers of the list that ships with the
     * app (gpu_drivers.json beside this class), sorted by name. Each entry's filePath is the
     * package's file name within that folder; zips without a readable meta.json are skipped. A
     * listed driver whose package is on disk is answered once, read from the package, with the
     * list's downloadPath; the others are answered as the list gives them, to be downloaded.
     */
    public static GpuDriverMetadata[] getGpuDrivers() {
        List<GpuDriverMetadata> drivers = new ArrayList<>();
        String driverPath = FileDirectoryManager.getInstance().getVulkanGpuDriverPath();
        File[] files = TextUtils.isEmpty(driverPath) ? null : new File(driverPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    continue;
                }
                GpuDriverMetadata metadata = parseMetadata(ZipUtil.getFileContent(file.getAbsolutePath(), META_JSON_FILENAME));
                if (metadata == null) {
                    PLogger.warn(TAG, "Skip GPU driver package without meta.json: {}", file.getAbsolutePath());
                    continue;
                }
                if (TextUtils.isEmpty(metadata.getName())) {
                    metadata.setName(file.getName());
                }
                metadata.setFilePath(file.getName());
                drivers.add(metadata);
            }
        }
        for (GpuDriverMetadata listed : getListedDrivers()) {
            int onDisk = drivers.indexOf(listed);
            if (onDisk >= 0) {
                drivers.get(onDisk).setDownloadPath(listed.getDownloadPath());
            } else {
                drivers.add(listed);
            }
        }
        drivers.sort(Comparator.comparing(GpuDriverMetadata::getName, String.CASE_INSENSITIVE_ORDER));
        return drivers.toArray(new GpuDriverMetadata[0]);
    }

    /**
     * The entries of the driver list: a meta.json's fields with the package's filePath and
     * downloadPath. Empty when the list can't be read.
     */
    private static List<GpuDriverMetadata> getListedDrivers() {
        List<GpuDriverMetadata> listed = new ArrayList<>();
        try (InputStream in = GpuDriverHelper.class.getResourceAsStream(DRIVER_LIST_FILENAME)) {
            JSONArray entries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                GpuDriverMetadata metadata = parseMetadata(entry.toString());
                metadata.setFilePath(entry.getString("filePath"));
                metadata.setDownloadPath(entry.getString("downloadPath"));
                listed.add(metadata);
            }
        } catch (Exception e) {
            PLogger.error(TAG, "Bad GPU driver list: " + e.getMessage());
        }
        return listed;
    }

    /**
     * Name of the installed custom driver, or "" when the system driver is in use.
     */
    public static String getCustomDriverName(Context context) {
        GpuDriverMetadata installed = getInstalledDriver(context);
        return installed == null ? "" : installed.getName();
    }

    /**
     * Unpacks a driver package into the install folder, replacing the driver in use. Runs on the
     * calling thread. On failure the install folder is left empty, so the system driver is used,
     * and the callback is not called.
     */
    public static void installCustomDriver(Context context, String packagePath, InstallCallback callback) {
        GpuDriverMetadata metadata = parseMetadata(ZipUtil.getFileContent(packagePath, META_JSON_FILENAME));
        if (metadata == null || TextUtils.isEmpty(metadata.getLibraryName())) {
            PLogger.error(TAG, "Not a GPU driver package: " + packagePath);
            return;
        }
        File installDir = getInstallDir(context);
        clearDir(installDir);
        try {
            unzip(new File(packagePath), installDir);
        } catch (IOException e) {
            PLogger.error(TAG, "Unpacking GPU driver failed: " + e.getMessage());
            clearDir(installDir);
            return;
        }
        if (!new File(installDir, metadata.getLibraryName()).exists()) {
            PLogger.error(TAG, "GPU driver package lacks its library " + metadata.getLibraryName());
            clearDir(installDir);
            return;
        }
        PLogger.info(TAG, "GPU driver installed: {}", metadata.getName());
        if (callback != null) {
            callback.onInstalled("驱动安装成功", 1, INSTALL_STATUS_SUCCESS, 1, metadata.getName());
        }
    }

    /**
     * Removes the installed custom driver, so the cores use the system driver again.
     */
    public static void installDefaultDriver(Context context, InstallCallback callback) {
        clearDir(getInstallDir(context));
        PLogger.info(TAG, "GPU driver reset to system driver");
        if (callback != null) {
            callback.onInstalled("已恢复默认驱动", 1, INSTALL_STATUS_SUCCESS, 1, "");
        }
    }

    private static File getInstallDir(Context context) {
        return ensureDir(new File(context.getFilesDir(), DRIVER_INSTALL_DIR));
    }

    private static File ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The metadata of the installed driver, or null when none is installed.
     */
    private static GpuDriverMetadata getInstalledDriver(Context context) {
        File meta = new File(getInstallDir(context), META_JSON_FILENAME);
        if (!meta.isFile()) {
            return null;
        }
        GpuDriverMetadata metadata = parseMetadata(FileUtil.readFileToString(meta.getAbsolutePath()));
        return metadata == null || TextUtils.isEmpty(metadata.getLibraryName()) ? null : metadata;
    }

    /**
     * Reads a meta.json text; missing keys keep their defaults. Null for empty or unparsable text.
     */
    private static GpuDriverMetadata parseMetadata(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            GpuDriverMetadata metadata = new GpuDriverMetadata();
            metadata.setName(object.optString("name"));
            metadata.setDescription(object.optString("description"));
            metadata.setAuthor(object.optString("author"));
            metadata.setVendor(object.optString("vendor"));
            metadata.setDriverVersion(object.optString("driverVersion"));
            metadata.setMinApi(object.optInt("minApi"));
            metadata.setLibraryName(object.optString("libraryName"));
            metadata.setPackageVersion(object.optString("packageVersion"));
            metadata.setSchemaVersion(object.optString("schemaVersion"));
            return metadata;
        } catch (Exception e) {
            PLogger.error(TAG, "Bad meta.json: " + e.getMessage());
            return null;
        }
    }

    private static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDir(file);
            }
            file.delete();
        }
    }

    /**
     * Extracts every entry of the zip under targetDir. Entries whose path would leave targetDir
     * are refused.
     */
    private static void unzip(File zip, File targetDir) throws IOException {
        String targetRoot = targetDir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetRoot)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDir(out);
                    continue;
                }
                ensureDir(out.getParentFile());
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
