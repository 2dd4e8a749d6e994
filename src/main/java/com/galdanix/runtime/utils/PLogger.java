/*
 * Logging front end: each public level method turns its varargs into strings and passes them to a
 * matching native logger, and init gives the native side a log path.
 */
package com.galdanix.runtime.utils;

public class PLogger {
  static {
    // Loads the native library before any native logger method can be called.
    PluginLoader.getInstance().loadGaldaNixUtils();
  }

  private static String[] convertToStringArray(Object... messages) {
    String[] dMessage = new String[messages.length];
    for (int i = 0; i < messages.length; i++) {
      // Null entries become the text NULL: debug("Net", "code", 404, null) sends [code, 404,
      // NULL].
      dMessage[i] = messages[i] == null ? "NULL" : messages[i].toString();
    }
    return dMessage;
  }

  public static void debug(String tag, Object... messages) {
    d(tag, convertToStringArray(messages));
  }

  public static void error(String tag, Object... messages) {
    e(tag, convertToStringArray(messages));
  }

  public static void info(String tag, Object... messages) {
    i(tag, convertToStringArray(messages));
  }

  public static void warn(String tag, Object... messages) {
    w(tag, convertToStringArray(messages));
  }

  public static void trace(String tag, Object... messages) {
    t(tag, convertToStringArray(messages));
  }

  private static native void d(String tag, String[] messages);

  private static native void e(String tag, String[] messages);

  private static native void i(String tag, String[] messages);

  private static native void t(String tag, String[] messages);

  private static native void w(String tag, String[] messages);

  public static native void init(String logPath);
}
