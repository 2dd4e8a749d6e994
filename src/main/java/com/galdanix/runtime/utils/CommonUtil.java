/*
 * Static helpers that load the utils library and forward to native code. The ABI checks compare
 * the native ABI name against exact strings.
 */
package com.galdanix.runtime.utils;

public final class CommonUtil {

    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    public static boolean isARMv7() {
        return getCpuAbiName().equals("armeabi-v7a");
    }

    public static boolean isX86() {
        return getCpuAbiName().equals("x86");
    }

    public static boolean isARM64() {
        return getCpuAbiName().equals("arm64-v8a");
    }

    public static boolean isX86_64() {
        return getCpuAbiName().equals("x86_64");
    }

    /**
     * Only arm64-v8a and x86_64 count as 64-bit, and only armeabi-v7a and x86 as 32-bit. Any other
     * ABI name makes both is64Bit and is32Bit false.
     */
    public static boolean is64Bit() {
        return isARM64() || isX86_64();
    }

    public static boolean is32Bit() {
        return isARMv7() || isX86();
    }

    public static native String getCpuAbiName();

    public static native String generateUUID();

    public native static String md5(String text);

    public native static String quickHash(String str);

    public native static String encodeBase64(String text);

    public native static String decodeBase64(String text);

}
