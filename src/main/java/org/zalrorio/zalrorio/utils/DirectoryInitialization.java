package org.zalrorio.zalrorio.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.zalrorio.zalrorio.NativeLibrary;

/**
 * Sets up the core's user directory and hands it to the native side.
 */
public final class DirectoryInitialization {

    private static final String TAG = "DirectoryInitialization";

    /**
     * Sub-folders of the user directory that the settings files live in.
     */
    private static final String[] SUB_DIRECTORIES = {"Config", "GameSettings"};

    private static volatile String userDirectory;

    private DirectoryInitialization() {
    }

    /**
     * Creates the user directory and its settings folders if they are missing, then tells the core
     * to use it. Must run after the core library is loaded.
     *
     * @param context  The application context (not kept).
     * @param userPath The user directory of the core.
     */
    public static void init(Context context, String userPath) {
        File userDir = new File(userPath);
        for (String sub : SUB_DIRECTORIES) {
            File dir = new File(userDir, sub);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "Failed to create " + dir.getAbsolutePath());
            }
        }
        userDirectory = userDir.getAbsolutePath();
        NativeLibrary.SetUserDirectory(userDirectory);
    }

    /**
     * @return The directory set by init, or null before init has run.
     */
    public static String getUserDirectory() {
        return userDirectory;
    }
}
