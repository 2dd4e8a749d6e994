// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): a local ad service that starts fine but has no ads, except when a test asks for the next load to get one.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TTAdSdk {

    private static final AtomicBoolean nextAdAvailable = new AtomicBoolean(false);
    private static volatile boolean initialized;
    private static volatile TTAdConfig config;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        TTAdSdk.config = config;
        initialized = true;
    }

    /**
     * Answers success on the main thread once init has been called, fail otherwise.
     */
    public static void start(Callback callback) {
        if (callback == null) {
            return;
        }
        final boolean ready = initialized;
        LocalAdService.post(() -> {
            if (ready) {
                callback.success();
            } else {
                callback.fail(LocalAdService.NOT_INITIALIZED_CODE, "TTAdSdk.init has not been called");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return LocalAdService.MANAGER;
    }

    /**
     * Test hook (the app never calls it): with true, the next ad load of any kind answers with an
     * ad instead of "no ad available"; that load then sets it back to false.
     */
    public static void setNextAdAvailable(boolean available) {
        nextAdAvailable.set(available);
    }

    static boolean takeNextAdAvailable() {
        return nextAdAvailable.getAndSet(false);
    }

    public interface Callback {

        void success();

        void fail(int code, String message);
    }
}
