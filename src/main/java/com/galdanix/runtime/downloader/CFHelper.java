/*
 * Persists a set of network-probing settings as JSON in private SharedPreferences and pushes them
 * into native code through static JNI setters. loadConfig reads the stored JSON or falls back to
 * defaults, saveConfig writes it, and applyConfig hands each of the seven CFConfig fields to its
 * native setter; resetConfig saves and applies the defaults in one step. The static initializer
 * asks PluginLoader to load the native downloader before any native method of the class runs. The
 * remaining native methods read pool sizes, latencies, candidates and the best IP per IP type, or
 * trigger a refresh.
 */
package com.galdanix.runtime.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;

import com.google.gson.Gson;
import com.galdanix.runtime.utils.PluginLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class CFHelper {
    /**
     * Values for ipMode; with SOURCE retention the IpMode annotation only lets lint flag other
     * ints, and nothing checks them at run time.
     */
    public static final int IP_MODE_IPV4_ONLY = 0;
    public static final int IP_MODE_IPV6_ONLY = 1;
    public static final int IP_MODE_PREFER_IPV4 = 2;
    public static final int IP_MODE_PREFER_IPV6 = 3;
    public static final int IP_MODE_FASTEST = 4;


    /**
     * Selector passed to the per-family native getters: 0 for IPv4, 1 for IPv6.
     */
    public static final int IP_TYPE_V4 = 0;
    public static final int IP_TYPE_V6 = 1;


    @IntDef({IP_MODE_IPV4_ONLY, IP_MODE_IPV6_ONLY, IP_MODE_PREFER_IPV4, IP_MODE_PREFER_IPV6, IP_MODE_FASTEST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IpMode {
    }

    @IntDef({IP_TYPE_V4, IP_TYPE_V6})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IpType {
    }

    /**
     * Mutable settings holder whose field initialisers are the defaults; it has an implicit no-arg
     * constructor, so Gson starts from these defaults and a field absent from the stored JSON
     * keeps its default value.
     */
    public static final class CFConfig implements Cloneable {
        public int refreshTimeoutMm = 10;
        @IpMode
        public int ipMode = IP_MODE_PREFER_IPV4;
        public boolean enableHttpValidation = false;
        public int probeTimeoutMs = 3000;
        public int tlsTimeoutMs = 5000;
        public int tlsCandidateLimit = 8;
        public int tlsMaxProbeLimit = 32;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CFConfig cfConfig = (CFConfig) o;
            // Equality covers all seven fields, as do hashCode and copy, so a new field must be
            // added to all three and to applyConfig.
            return refreshTimeoutMm == cfConfig.refreshTimeoutMm &&
                    ipMode == cfConfig.ipMode &&
                    enableHttpValidation == cfConfig.enableHttpValidation &&
                    probeTimeoutMs == cfConfig.probeTimeoutMs &&
                    tlsTimeoutMs == cfConfig.tlsTimeoutMs &&
                    tlsCandidateLimit == cfConfig.tlsCandidateLimit &&
                    tlsMaxProbeLimit == cfConfig.tlsMaxProbeLimit;
        }

        @Override
        public int hashCode() {
            return Objects.hash(refreshTimeoutMm, ipMode, enableHttpValidation, probeTimeoutMs, tlsTimeoutMs, tlsCandidateLimit, tlsMaxProbeLimit);
        }

        public CFConfig copy() {
            CFConfig copy = new CFConfig();
            copy.refreshTimeoutMm = this.refreshTimeoutMm;
            copy.ipMode = this.ipMode;
            copy.enableHttpValidation = this.enableHttpValidation;
            copy.probeTimeoutMs = this.probeTimeoutMs;
            copy.tlsTimeoutMs = this.tlsTimeoutMs;
            copy.tlsCandidateLimit = this.tlsCandidateLimit;
            copy.tlsMaxProbeLimit = this.tlsMaxProbeLimit;
            return copy;
        }

        /**
         * Kept only as an override that delegates to copy, so it never goes through Object.clone.
         */
        @Deprecated
        @Override
        protected CFConfig clone() {
            return copy();
        }
    }

    static {
        // Runs once when the class is first initialised, before any native method here can be
        // called.
        PluginLoader.getInstance().loadPonyDownloader();
    }

    private static final String CONFIG_KEY = "cf_config";


    public static CFConfig loadConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cf_helper", Context.MODE_PRIVATE);
        // A missing key yields defaults; any parse failure below also yields defaults instead of
        // propagating.
        String json = sp.getString(CONFIG_KEY, null);
        if (json == null) {
            return new CFConfig();
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, CFConfig.class);
        } catch (Exception e) {
            return new CFConfig();
        }
    }


    public static boolean saveConfig(Context context, CFConfig config) {
        SharedPreferences sp = context.getSharedPreferences("cf_helper", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(config);
        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return sp.edit().putString(CONFIG_KEY, json).commit();
    }

    public static CFConfig resetConfig(Context context) {
        CFConfig config = new CFConfig();
        // The save result is ignored; the defaults are applied to native code even if persisting
        // them failed.
        saveConfig(context, config);
        applyConfig(config);
        return config;
    }

    public static void applyConfig(Context context) {
        applyConfig(loadConfig(context));
    }

    public static void applyConfig(CFConfig config) {
        setIpMode(config.ipMode);
        setRefreshTimeout(config.refreshTimeoutMm);
        setEnableHttpValidation(config.enableHttpValidation);
        setProbeTimeoutMs(config.probeTimeoutMs);
        setTlsTimeoutMs(config.tlsTimeoutMs);
        setTlsCandidateLimit(config.tlsCandidateLimit);
        setTlsMaxProbeLimit(config.tlsMaxProbeLimit);
    }

    public static native void setCacheDir(String cacheDir);

    public static native int getIpMode();

    public static native void setIpMode(int mode);

    /**
     * Unlike its neighbours this native method is not static, so callers need a CFHelper instance.
     */
    public native String getBestIp(@IpType int ipType);

    public static native int getPoolSize(@IpType int ipType);

    public static native int getProbeCacheSize(@IpType int ipType);

    public static native int getBaseIpLatencyMs(@IpType int ipType);

    public static native long getLastRefreshTime(@IpType int ipType);

    public static native void refreshNow(boolean force, Runnable callback);

    public static native void setEnableHttpValidation(boolean enable);

    public static native void setProbeTimeoutMs(int timeout);

    public static native void setTlsTimeoutMs(int timeout);

    public static native int getCandidates(@IpType int ipType);

    public static native void setTlsCandidateLimit(int limit);

    public static native void setTlsMaxProbeLimit(int limit);

    public static native void setRefreshTimeout(int timeoutMm);
}
