/*
 * Resolves the runtime's storage locations. Base paths come from native code, including the
 * current directory, the default save path, logs, shaders and per-system folders. The Java helpers
 * build sub-directories under those bases and create them on demand with mkdirs before returning
 * them. The enum overloads pass the constant's name to the native string versions. getCorePath
 * alone reads the app's private files directory from the Context.
 */
package com.galdanix.runtime.utils;

import android.content.Context;

import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystemId;

import java.io.File;

public class FileDirectoryManager {

    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    private long nativePtr;

    private FileDirectoryManager() {
        nativePtr = init(this);
    }

    private static native long init(FileDirectoryManager instance);

    public native void setCurrentDir(String dir);

    public native String getCurrentDir();

    public native String getDefaultSavePath();

    public native String getLogPath();

    public native String getDefaultImagePath();

    public native String getCoreSystemPath(String emuSystemId);

    public native String getCoreAssetsPath(String emuSystemId);

    public native String getDefaultSystemPath();

    public native String getLutShaderPath();

    public native String getGlslShaderPath();

    public native String getVulkanGpuDriverPath();

    public native String getDownloadSavePathBySystemId(String systemId);

    public native String getDownloadSavePathByCoreName(String coreName);

    /**
     * Passes the enum constant's name, so a CoreName constant X is looked up as the string X.
     */
    public String getDownloadSavePathByCoreName(CoreName coreName) {
        return getDownloadSavePathByCoreName(coreName.name());
    }

    public String getDownloadSavePathBySystemId(EmuSystemId systemId) {
        return getDownloadSavePathBySystemId(systemId.name());
    }

    public static FileDirectoryManager getInstance() {
        return FileDirManagerHolder.INSTANCE;
    }

    public String getCorePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds on getCurrentDir, so the result moves whenever setCurrentDir changes the base; the
     * temp and transfer helpers work the same way.
     */
    public String getMameCardSavePath() {
        File mamecard = new File(getCurrentDir(), "mamecard");
        if (!mamecard.exists()) mamecard.mkdirs();
        return mamecard.getAbsolutePath();
    }

    public String getTempPath() {
        File temp = new File(getCurrentDir(), "Temp");
        if (!temp.exists()) temp.mkdirs();
        return temp.getAbsolutePath();
    }

    /**
     * Adds a per-system folder under the native default save path; for example, default path /s
     * with system sysA gives /s/sysA.
     */
    public File getDefaultSavePath(String systemName) {
        File path = new File(getDefaultSavePath(), systemName);
        if (!path.exists()) path.mkdirs();
        return path;
    }

    public File getGameSaveDataPath(String systemName, String gameName) {
        // Puts game saves under the system folder; for example, /s with sysA and gameB gives
        // /s/sysA/save/gameB.
        File savePath = new File(getDefaultSavePath(systemName), "save/" + gameName + "/");
        if (!savePath.exists()) savePath.mkdirs();
        return savePath;
    }

    public File getGameSaveImagePath(String systemName, String gameName) {
        // Same layout as the save path but under img, so /s with sysA and gameB gives
        // /s/sysA/img/gameB.
        File savePath = new File(getDefaultSavePath(systemName), "img/" + gameName + "/");
        if (!savePath.exists()) savePath.mkdirs();
        return savePath;
    }

    public File getDefaultTransferPath() {
        File path = new File(this.getCurrentDir(), "transfer");
        if (!path.exists()) path.mkdirs();
        return path;
    }

    private static class FileDirManagerHolder {
        private static final FileDirectoryManager INSTANCE = new FileDirectoryManager();
    }
}
