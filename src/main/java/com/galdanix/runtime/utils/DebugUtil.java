/*
 * Logs the current call stack together with a message, for tracing who called a method.
 */
package com.galdanix.runtime.utils;

public class DebugUtil {

    private static final String TAG = "DebugUtil";

    /**
     * @noinspection unused
     */
    public static void logCallerStack(String msg) {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder stack = new StringBuilder();
            // Starts at index 3, past the innermost frames of the stack capture and this method,
            // and stops before index 20, so at most 17 frames are logged.
            for (int i = 3; i < Math.min(stackTrace.length, 20); ++i) {
                stack.append("\n  ").append(stackTrace[i].toString());
            }
            PLogger.info(TAG, msg + " caller stack:" + stack);
        } catch (Throwable t) {
            PLogger.error(TAG, "logCallerStack error: " + t.getMessage());
        }
    }

}
