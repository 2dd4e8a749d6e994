/*
 * Process-wide lookup of emulated systems and their cores, backed entirely by native code. The
 * static block loads the utils library, and the holder's static field builds the single instance
 * on the first getInstance call. init returns the native pointer stored in nativePtr.
 */
package com.galdanix.runtime.utils;

import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;

public class EmuSystemManager {

    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    private long nativePtr;

    private EmuSystemManager() {
        nativePtr = init(this);
    }

    private native static long init(EmuSystemManager instance);

    public static EmuSystemManager getInstance() {
        return EmuSystemManagerHolder.INSTANCE;
    }

    public native EmuSystem[] getEmuSystems();

    /**
     * With a core service name this returns one system; the overload without it returns an array
     * of systems for the id.
     */
    public native EmuSystem getEmuSystem(String systemId, String coreServiceName);

    public native EmuSystem[] getEmuSystem(String systemId);

    public native EmuSystem getEmuSystemByCoreName(String coreName);

    public native CoreFileInfo getCoreFileInfo(String coreServiceName);

    public native int getEmuSystemCoreCount(String systemId);

    public native EmuSystem[] getDefaultEmuSystems();

    public native String[] getSupportExtension(String systemId);

    public native boolean supportSystemABI(String systemId);

    public native boolean supportSystemAPI(String systemId);

    public native boolean isSystemSupportNetPlay(String systemId);

    public native void preLoadCoreFileInfo();


    private static class EmuSystemManagerHolder {
        private static final EmuSystemManager INSTANCE = new EmuSystemManager();
    }
}
