/*
 * Finds writable GaldaNix directories on mounted storage. For each app external files directory,
 * it maps up to the volume root, tries GaldaNix there and falls back to GaldaNix inside the
 * app-specific directory. Only if that yields nothing does it enumerate StorageManager volumes
 * instead. Each candidate is accepted only after a probe file is written to it.
 */
package com.galdanix.core.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SDCardUtil {

    /**
     * 列出所有已挂载的外部存储目录，并路径+"/GaldaNix"
     */
    public static List<String> getWritableAppStoragePaths(Context context) {
        List<String> result = new ArrayList<>();

        // One entry per storage volume. An entry is null when its volume is unavailable, so those
        // entries are skipped.
        File[] candidates = context.getExternalFilesDirs(null);
        if (candidates != null) {
            for (File file : candidates) {
                if (file != null) {
                    // A null root skips this volume entirely, with no app-specific fallback tried.
                    File root = deriveStorageRoot(file);
                    if (root != null) {
                        File extStore = new File(root, "GaldaNix");
                        if (ensureWritableDirectory(extStore)) {
                            result.add(extStore.getAbsolutePath());
                        } else {
                            File fallback = new File(file, "GaldaNix");
                            if (ensureWritableDirectory(fallback)) {
                                result.add(fallback.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        if (result.size() > 1) {
            // LinkedHashSet drops duplicates while keeping first-seen order.
            return new ArrayList<>(new LinkedHashSet<>(result)); // remove duplication
        }
        return result;
    }

    /**
     * The legacy volume scan runs only when the app-directory scan found nothing writable.
     */
    public static ArrayList<String> getAvailablePath(Context context) {
        List<String> paths = getWritableAppStoragePaths(context);
        if (!paths.isEmpty()) {
            return new ArrayList<>(paths);
        }
        ArrayList<String> legacyPaths = getAvailablePathLegacy(context);
        return legacyPaths != null ? legacyPaths : new ArrayList<>();
    }

    /**
     * For example, "/storage/emulated/0/Android/data/pkg/files" has "/Android/" at index 18 and
     * yields "/storage/emulated/0". The test is idx > 0, so a path that starts with "/Android/"
     * uses the fallback instead. That fallback goes two parents up, or returns the file itself
     * when there are fewer parents. Any exception gives null.
     */
    private static File deriveStorageRoot(File appSpecific) {
        try {
            String path = appSpecific.getAbsolutePath();
            int idx = path.indexOf("/Android/");
            if (idx > 0) {
                return new File(path.substring(0, idx));
            }
            // Fallback to up two
            File parent = appSpecific.getParentFile();
            if (parent != null) {
                File parent2 = parent.getParentFile();
                if (parent2 != null) return parent2;
            }
            return appSpecific;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean ensureWritableDirectory(File directory) {
        try {
            if (!directory.exists()) {
                if (!directory.mkdirs()) return false;
            }
            // System.nanoTime gives the probe file a name unlikely to clash with existing files.
            // The result of the delete is ignored.
            File probe = new File(directory, ".probe_" + System.nanoTime());
            try (FileOutputStream fos = new FileOutputStream(probe)) {
                fos.write(0);
            }
            probe.delete();
            return true;
        } catch (Exception e) {
            // A failure in mkdirs, the write or anything else makes the directory count as not
            // writable.
            return false;
        }
    }

    private static ArrayList<String> getAvailablePathLegacy(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ArrayList<String> list = new ArrayList<>();
        try {
            // Any exception during the loop ends it, and the paths collected so far are returned.
            for (StorageVolume volume : sm.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    File extStore = new File(dir, "GaldaNix");
                    if (ensureWritableDirectory(extStore)) {
                        list.add(extStore.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return list;
    }

    public static String getPrimaryExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
