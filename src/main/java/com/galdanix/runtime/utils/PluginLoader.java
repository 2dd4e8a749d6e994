/*
 * Loads each native library at most once per process through a lazily created singleton; the named
 * wrappers fix the library names and are synchronized on the instance.
 */
package com.galdanix.runtime.utils;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * .so 库文件加载器
 */
public final class PluginLoader {
  private static final String TAG = "PluginLoader";

  /**
   * The holder class is initialized on the first getInstance call, which gives lazy, thread-safe
   * creation.
   */
  private static class PluginLoaderHolder {
    private static final PluginLoader INSTANCE = new PluginLoader();
  }

  /**
   * The HashSet is not synchronized itself; only calls that go through the synchronized wrappers
   * are serialized on the instance.
   */
  private final Set<String> loadedLibraries = new HashSet<>();

  /**
   * 获取单例实例
   */
  public static PluginLoader getInstance() {
    return PluginLoaderHolder.INSTANCE;
  }

  /**
   * 加载指定的 .so 库文件
   *
   * @param libName 库名称（不含 lib 前缀和 .so 后缀）
   */
  public void loadLibrary(String libName) {
    Log.i("PONY_LOG" , "[PluginLoader] loadLibrary: " + libName);

    if (loadedLibraries.contains(libName)) {
      return;
    }
    try {
      System.loadLibrary(libName);
      // A name is recorded only after a successful load, so a failed name is tried again on the
      // next call; the error is rethrown to the caller.
      loadedLibraries.add(libName);
    } catch (RuntimeException | UnsatisfiedLinkError e) {
      Log.e(TAG, "Failed to load library: " + libName, e);
      throw e;
    }
  }

  public synchronized void loadGaldaNixUtils() {
    loadLibrary("GaldaNixUtils");
  }

  public synchronized void loadGaldaNixRenderLib() {
    loadLibrary("GaldaNixRenderJNI");
  }

  public synchronized void loadGaldaNixNPCore() {
    loadLibrary("GaldaNixNPCore");
  }

  public synchronized void loadPonyNetCore() {
    loadLibrary("GaldaNixNetCore");
  }

  public synchronized void loadPonyDownloader() {
    loadLibrary("GaldaNixDownloader");
  }

  public synchronized void loadGaldaNixCore() {
    loadLibrary("GaldaNixCore");
  }

}
