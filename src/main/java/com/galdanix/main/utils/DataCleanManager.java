package com.galdanix.main.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's cache directories, the ones GlideImageUtils.getCacheSize measures.
 */
public class DataCleanManager {

    private DataCleanManager() {
    }

    /**
     * Deletes the contents of the internal and the external cache directory; the directories
     * themselves stay. Call it off the main thread: a large cache takes a while.
     */
    public static void cleanApplicationData(Context context) {
        cleanInternalCache(context);
        cleanExternalCache(context);
    }

    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Does nothing when external storage is not available.
     */
    public static void cleanExternalCache(Context context) {
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
