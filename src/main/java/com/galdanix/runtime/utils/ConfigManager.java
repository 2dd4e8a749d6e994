/*
 * Process-wide, lazily created manager for core configuration, backed by native code. The static
 * block loads the utils library before the holder's first access constructs the instance, and init
 * returns the native pointer. All configuration reads, writes, saving and resetting go straight to
 * native methods.
 */
package com.galdanix.runtime.utils;

import com.galdanix.runtime.model.CoreConfig;

import java.util.Map;

public class ConfigManager {
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    private long nativePtr;

    private ConfigManager() {
        nativePtr = init(this);
    }

    private static native long init(ConfigManager instance);

    public static ConfigManager getInstance() {
        return ConfigManager.ConfigManagerHolder.INSTANCE;
    }

    public native CoreConfig[] getCoreConfigs();

    public native boolean loadCoreConfigs(String coreName, String gameName);

    public native CoreConfig[] loadDefaultCoreConfigs(String coreName);

    public native String getCoreConfigValue(String key);

    /**
     * Overload that takes an int index instead of a value string; the native side interprets the
     * index.
     */
    public native boolean setCoreConfigValue(String key, int defaultValueIndex);

    public native boolean setCoreConfigValue(String key, String value);

    public native CoreConfig.ConfigValue[] getCoreConfigValues(String key);

    public native String getGroupName(int key);

    public native Map<String, String> getModifiedCoreConfigs();

    public native void actionCoreConfigValue(String key, CoreConfigActionCallback callback);

    public native boolean saveConfig();

    public native boolean resetConfig(boolean restart);

    private static class ConfigManagerHolder {
        private static final ConfigManager INSTANCE;

        static {
            INSTANCE = new ConfigManager();
        }
    }

    /**
     * @noinspection unused
     */
    public interface CoreConfigActionCallback {
        /**
         * Passed to actionCoreConfigValue. onProgress receives a max and a message and returns a
         * boolean to the native caller; onSuccess and onFail each carry a message.
         */
        boolean onProgress(int max, String message);

        void onSuccess(String message);

        void onFail(String message);
    }
}
