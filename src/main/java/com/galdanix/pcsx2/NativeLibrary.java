/*
 * Declares the Java side of a native PS2 emulator bridge as static methods, most of them native,
 * with a few plain Java wrappers around them. Enums cross the boundary as ordinals:
 * createMemoryCard and getFolderPath turn an enum into its ordinal before calling a private native
 * overload, and AvailableMcdInfo turns ordinals from native code back into enums. onGameLoaded
 * relays to one static listener slot that setOnGameStatusChangedListener fills. That slot holds
 * one listener at a time, and the latest registration wins.
 */
package com.galdanix.pcsx2;

import android.view.Surface;

public final class NativeLibrary {

    /**
     * The ordinal of each constant is the integer passed to native code by createMemoryCard and
     * decoded by AvailableMcdInfo, so reordering or inserting constants changes meaning on both
     * sides; Empty is 0, File 1, Folder 2 and MaxCount 3.
     */
    public enum MemoryCardType
    {
        Empty,
        File,
        Folder,
        MaxCount
    };

    /**
     * Crosses to native code by ordinal like MemoryCardType: Unknown is 0, PS2_8MB through
     * PS2_64MB are 1 to 4, PS1 is 5 and MaxCount is 6.
     */
    public enum MemoryCardFileType
    {
        Unknown,
        PS2_8MB,
        PS2_16MB,
        PS2_32MB,
        PS2_64MB,
        PS1,
        MaxCount
    }

    public static class AvailableMcdInfo
    {
        /**
         * Decodes type and fileType by indexing values(), so type 2 with fileType 3 gives Folder
         * and PS2_32MB; an index that is negative or past the last constant (for example type 4)
         * throws ArrayIndexOutOfBoundsException.
         */
        public AvailableMcdInfo(String n, String p, long t, int type, int fileType, int s, boolean f)
        {
            name = n;
            path = p;
            modified_time = t;
            this.type = MemoryCardType.values()[type];
            this.file_type = MemoryCardFileType.values()[fileType];
            size = s;
            formatted = f;
        }

        public String name;
        public String path;
        public long modified_time;
        public MemoryCardType type;
        public MemoryCardFileType file_type;
        public int size;
        public boolean formatted;
    }

    // EmuFolders
    public enum FolderPath
    {
        /**
         * The declaration order is the index that getFolderPath(FolderPath) passes to the private
         * native getFolderPath(int): AppRoot is 0, Bios is 3 and Textures is 16, so constants must
         * stay in this order.
         */
        AppRoot,
        DataRoot,
        Settings,
        Bios,
        Snapshots,
        Savestates,
        MemoryCards,
        Langs,
        Logs,
        Cheats,
        CheatsWS,
        CheatsNI,
        Resources,
        Cache,
        Covers,
        GameSettings,
        Textures
    }

    public interface OnGameStatusChangeListener
    {
        void onGameLoaded();
    }

    /**
     * Holds at most one listener; a later call to the setter replaces it, and passing null clears
     * it.
     */
    private static OnGameStatusChangeListener onGameStatusChangeListener = null;

    public static void setOnGameStatusChangedListener(OnGameStatusChangeListener listener)
    {
        onGameStatusChangeListener = listener;
    }

    /**
     * 游戏启动以后回调
     */
    public static void onGameLoaded()
    {
        // With no listener registered, onGameLoaded does nothing instead of throwing.
        if (onGameStatusChangeListener != null)
        {
            onGameStatusChangeListener.onGameLoaded();
        }
    }

    /**
     * Creates a memory card.
     * @param name Name of the memory card to create.
     * @param type Memory card type.
     * @param fileType Memory card file type.
     * @return true if the creation succeeded.
     */
    public static boolean createMemoryCard(String name, MemoryCardType type, MemoryCardFileType fileType)
    {
        // Passes ordinals to the private native overload, for example Folder with PS2_16MB becomes
        // (name, 2, 2); a null type or fileType throws NullPointerException on ordinal().
        return createMemoryCard(name, type.ordinal(), fileType.ordinal());
    }

    /**
     * Returns the path for a type of folders used by the emulator.
     * @param folder The folder type; null is treated as AppRoot.
     */
    public static String getFolderPath(FolderPath folder)
    {
        // A null folder falls back to AppRoot, so the native side receives index 0.
        return getFolderPath(folder == null ? FolderPath.AppRoot.ordinal() : folder.ordinal());
    }

    public static native void initialize(String device, int apiVersion);

    public static native void shutdown();

    public static native void applySettings();

    /**
     * 恢复游戏
     */
    public static native void resume();

    /**
     * 暂停游戏
     */
    public static native void pause();

    public static native void reloadPatches();

    /**
     * 获取所有可用的memoryCard
     */
    public static native AvailableMcdInfo[] getAvailableMemoryCards(boolean checkIdenticalName);

    // Sets the value of a per-game setting.
    public static native void overrideConfig(String key, String value);
    public static native String getPnachPath();
    public static native void setRenderRect(int left, int top, int right, int bottom);
    public static native long getCurrentRenderRect();

    // Screenshot
    public static native byte[] screenShot();

    // OSD
    public static native void addOSDMessage(String message, float lengthSeconds);

    public static native void showFPS(boolean show);

    public static native void updateOSDStatusMessage(String msg, int type);

    public static native void enableSound(boolean enable);

    public static native void adjustTargetSpeed(float target);

    public static native String getGameTitle(String romPath);
    public static native String getGameSerial();

    public static native String getPauseGameTitle();
    public static native String getPauseGameSerial();

    public static native boolean loadState(String path);
    public static native boolean saveState(String path, boolean isScreenshot);
    public static native byte[] getImageFromState(String path);

    public static native boolean changeDisc(String path);

    public static native float getFPS();

    public static native int getVMState();

    public static native boolean isPaused();

    public static native boolean resetVM();

    public static native void patchCodes(String[] codes);

    /**
     *
     * @param name MemoryCard name
     * @param type MemoryCard Type @see MemoryCardType
     * @param fileType MemoryCard FileType @see MemoryCardFileType
     * @return Create Result
     */
    private static native boolean createMemoryCard(String name, int type, int fileType);

    /**
     * 获取memoryCard名字 by slot
     * @return memoryCard名字
     */
    public static native String getMemoryCardName(int slot);

    /**
     * 判断memoryCard插槽是否可用
     * @return true:可用，false:不可用
     */
    public static native boolean isMemoryCardEnabled(int slot);

    /**
     * 设置memoryCard启用or禁用
     * @param enable true:启用，false:禁用
     */
    public static native void setMemoryCardEnabled(int slot, boolean enable);

    public static native boolean setMemoryCardName(int slot, String name);

    public static native AvailableMcdInfo getMemoryCardInfo(String name);
    /**
     * 获取文件夹路径
     * @param index 文件夹类型序号
     * @return 文件夹全路径名
     */
    private static native String getFolderPath(int index);

    public static native boolean initializeGpuDriver(String hook, String storage, String driver, String tmp, String cache);

    public static native void setDisplayAlignment(int default_value);

    public static native boolean isMcdFolderAutoManage();

    public static native void setMcdFolderAutoManage(boolean isAutoManage);

    public static native void onGamePadEvent(int deviceId, int keyCode, boolean isPressed);

    public static native void onMotionEvent(int deviceId, int keyCode, float value0, float value1);

    public static native void onNativeSurfaceCreated();

    public static native void onNativeSurfaceChanged(Surface surface, int width, int height, float refreshRate);

    public static native void onNativeSurfaceDestroyed();
    public static native void runVMThread(String path, String saveStatePath);

    public static native void setupFontData(byte[] font);

    public static native void setPadVibration(boolean isVibrationEnable);

    public static native void resetKeyStatus();
}
