/*
 * Picks, persists and reports the root directory where the app saves files, and hands it to
 * FileDirectoryManager. The singleton caches the path in memory and in an MMKV store. preInit
 * pushes the saved path early without checking it, while initRootDir validates it and falls back
 * to a computed default. Defaults prefer shared storage, then app-specific external storage, then
 * internal files. Static helpers classify a path by which GaldaNix root it lies under and work out
 * whether storage permissions still need requesting.
 */
package com.galdanix.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDirManager {
    public enum PathType {
        INTERNAL,
        EXTERNAL,
        EXTERNAL_STORAGE,
        UNKNOWN
    }

    /**
     * The MMKV store and key that hold the persisted root path. setDefaultSavePath and
     * getDefaultSaveRootPath write it, and clearInitPath removes it.
     */
    private static final String MMKV_NAME = "sdcard_path_init";
    private static final String MMKV_PATH_KEY = "init_path";
    private final MMKV mmkv = MMKVUtils.MMKVWithName(MMKV_NAME);
    private static final String BASE_DIR_NAME = "GaldaNix";
    /**
     * In-memory copy of the root path. It is null until getDefaultSaveRootPath or
     * setDefaultSavePath runs, and again after clearInitPath.
     */
    private String defaultSaveRootPath;

    /**
     * The instance is built on the first getInstance call, and JVM class initialisation makes that
     * creation happen only once.
     */
    private static final class InstanceHolder {
        static final FileDirManager instance = new FileDirManager();
    }

    public static FileDirManager getInstance() {
        return InstanceHolder.instance;
    }

    private FileDirManager() {
    }

    /**
     * Writes both the cache and MMKV so later reads from either source agree.
     */
    public void setDefaultSavePath(String path) {
        defaultSaveRootPath = path;
        this.mmkv.encode(MMKV_PATH_KEY, path);
    }

    /**
     * The path may come from the cache, from MMKV or from a fresh default. isPathValid can create
     * the directory as a side effect. Only an invalid path is replaced and persisted; the current
     * directory is set in every case.
     */
    public static void initRootDir(Context context) {
        String rootDir = FileDirManager.getInstance().getDefaultSaveRootPath(context);
        if (!FileDirManager.isPathValid(rootDir)) {
            String invalidDir = rootDir;
            rootDir = getInstance().obtainDefaultSaveRootPath(context);
            FileDirManager.getInstance().setDefaultSavePath(rootDir);
            PLogger.warn("FileDirManager", "initRootDir: saved path is invalid with {}, reset to {}",
                    invalidDir, rootDir);
        }
        PLogger.info("FileDirManager", "initRootDir: set root dir to {}", rootDir);
        FileDirectoryManager.getInstance().setCurrentDir(rootDir);
    }

    /**
     * Reads MMKV directly, bypassing the cache and skipping validation. With no saved path,
     * FileDirectoryManager is left unchanged.
     */
    public void preInit() {
        String rootDir = this.mmkv.decodeString(MMKV_PATH_KEY);
        if (TextUtils.isEmpty(rootDir)) {
            return;
        }
        PLogger.info("FileDirManager", "preInit: pre set root dir to {}", rootDir);
        FileDirectoryManager.getInstance().setCurrentDir(rootDir);
    }

    /**
     * The mkdirs result is ignored, so the path is returned even if creation failed.
     */
    private static String getInternalSavePath(Context context) {
        String saveAppPath = context.getFilesDir().getAbsolutePath() + "/" + BASE_DIR_NAME;
        File sd = new File(saveAppPath);
        if (!sd.exists()) {
            sd.mkdirs();
        }
        return saveAppPath;
    }

    // Obtain external application private storage path
    private static String getExternalSavePath(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable, and then there
        // is no candidate.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return null;
        }
        String state = Environment.getExternalStorageState();
        // The storage must be mounted and the app directory both readable and writable. Otherwise
        // null is returned.
        if (state.equals(Environment.MEDIA_MOUNTED) &&
                externalFilesDir.canRead() && externalFilesDir.canWrite()) {
            String saveAppPath = externalFilesDir.getAbsolutePath() + "/" + BASE_DIR_NAME;
            File sd = new File(saveAppPath);
            if (!sd.exists()) {
                sd.mkdirs();
            }
            return saveAppPath;
        }
        return null;
    }

    /**
     * Returns null if storage is unmounted, if creating the directory fails, or if an existing
     * directory lacks read or write access.
     */
    private static String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String saveAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + BASE_DIR_NAME;
            File sd = new File(saveAppPath);
            boolean isOK;
            if (!sd.exists()) {
                isOK = sd.mkdirs();
            } else {
                isOK = sd.canRead() && sd.canWrite();
            }
            return isOK ? saveAppPath: null;
        }
        return null;
    }

    /**
     * A plain prefix test. Any path starting with the root string matches, including a sibling
     * name that merely extends it.
     */
    public static boolean isInternalSavePath(Context context, String path) {
        String internalPath = context.getFilesDir().getAbsolutePath() + "/" + BASE_DIR_NAME;
        return path != null && path.startsWith(internalPath);
    }

    public static boolean isExternalSavePath(Context context, String path) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            String externalPath = externalFilesDir.getAbsolutePath() + "/" + BASE_DIR_NAME;
            return path != null && path.startsWith(externalPath);
        }
        return false;
    }

    public static boolean isExternalStoragePath(String path) {
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + BASE_DIR_NAME;
        return path != null && path.startsWith(externalStoragePath);
    }

    /**
     * The first matching prefix wins. Null or anything outside the three GaldaNix roots gives
     * UNKNOWN.
     */
    public static PathType getPathType(Context context, String path) {
        // Internal is checked before the two external roots.
        if (isInternalSavePath(context, path)) {
            return PathType.INTERNAL;
        } else if (isExternalSavePath(context, path)) {
            return PathType.EXTERNAL;
        } else if (isExternalStoragePath(path)) {
            return PathType.EXTERNAL_STORAGE;
        } else {
            return PathType.UNKNOWN;
        }
    }

    /**
     * Only paths under the shared-storage GaldaNix directory report true. App-private directories
     * never do.
     */
    public static boolean shouldAccessStoragePermission(Context context, String path) {
        return getPathType(context, path) == PathType.EXTERNAL_STORAGE;
    }

    /**
     * Lists only the permissions not yet granted, in the order write then read. An empty array
     * means both are held.
     */
    public static String[] getRequestPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    public static boolean hasAllPermissions(Context context) {
        return getRequestPermissions(context).length == 0;
    }

    /**
     * Checks MMKV only. A value held only in the cache does not count.
     */
    public boolean hasInitPath() {
        return !TextUtils.isEmpty(this.mmkv.decodeString(MMKV_PATH_KEY));
    }

    /**
     * should execute after preInit.
     * @param context local context
     * @return true if requesting permissions
     */
    public boolean shouldRequestPermission(Context context) {
        // With permissions missing and no saved path, this returns true. With permissions missing
        // and a saved internal or app-external path, it returns false. With a saved path under
        // shared storage, it returns true. With both permissions granted, it always returns false.
        return !hasAllPermissions(context) && (!hasInitPath() ||
                shouldAccessStoragePermission(context, this.mmkv.decodeString(MMKV_PATH_KEY)));
    }

    /**
     * getInternalSavePath always returns a non-null string, so this method never returns null or
     * empty.
     */
    private String obtainDefaultSaveRootPath(Context context) {
        String dfPath = getExternalStoragePath();
        if (!TextUtils.isEmpty(dfPath)) {
            return dfPath;
        }
        dfPath = getExternalSavePath(context);
        if (!TextUtils.isEmpty(dfPath)) {
            return dfPath;
        }
        dfPath = getInternalSavePath(context);
        return dfPath;
    }

    /**
     * Null or empty gives false. A missing directory is created first. The result is true only if
     * the directory exists or was created and is both readable and writable.
     */
    public static boolean isPathValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        boolean isOK;
        if (!file.exists()) {
            isOK = file.mkdirs();
        } else {
            isOK = true;
        }
        return isOK && file.canWrite() && file.canRead();
    }

    /**
     * The next getDefaultSaveRootPath call recomputes the default and persists it again.
     */
    public void clearInitPath() {
        defaultSaveRootPath = null;
        this.mmkv.removeValueForKey(MMKV_PATH_KEY);
    }

    /**
     * The order is cache, then MMKV, then the computed default, which is also persisted. A saved
     * path is returned without validation; initRootDir does the checking.
     */
    public String getDefaultSaveRootPath(Context context) {
        if (!TextUtils.isEmpty(defaultSaveRootPath)) {
            return defaultSaveRootPath;
        }
        String dfPath = this.mmkv.decodeString(MMKV_PATH_KEY, null);
        if (TextUtils.isEmpty(dfPath)) {
            dfPath = obtainDefaultSaveRootPath(context);
            PLogger.info("FileDirManager", "getDefaultSaveRootPath: no saved path, use default path {}", dfPath);
            this.mmkv.encode(MMKV_PATH_KEY, dfPath);
        }
        defaultSaveRootPath = dfPath;
        return defaultSaveRootPath;
    }
}
