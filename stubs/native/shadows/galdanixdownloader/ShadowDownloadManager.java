// Stand-in for the GaldaNixDownloader native library (DownloadManager's natives), as a Robolectric shadow: download records per tag, one task per tag, stop/cancel all, path rewriting; the work is done by DownloaderEngine.
package shadows.galdanixdownloader;

import com.galdanix.runtime.downloader.DownloadInfo;
import com.galdanix.runtime.downloader.DownloadManager;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTask;
import com.galdanix.runtime.downloader.DownloadTaskStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The natives act on the engine of the current Robolectric application, so every test starts
 * with no records and no tasks. Test hooks are the public static methods at the end.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager {

    /** Sets up the engine for this application and starts the loopback file server. */
    @Implementation
    protected static long init(DownloadManager manager) {
        LoopbackFileServer.get();
        return DownloaderEngine.get().handle();
    }

    /**
     * Adds or updates the record of a tag. The app's one caller passes (tag, filePath, type, 1,
     * status ordinal); with FINISH the file on disk counts as downloaded. Returns the record id
     * (0 for an empty tag).
     */
    @Implementation
    protected long addDownloadInfo(String url, String filePath, int taskType, int threadCount, int reTryCount) {
        return DownloaderEngine.get().addRecord(url, filePath, taskType, threadCount, reTryCount);
    }

    @Implementation
    protected DownloadInfo[] loadDownloadInfo() {
        return DownloaderEngine.get().loadAll();
    }

    /** Cancels a transfer of the tag (CANCEL is reported), deletes its partial file and the record. */
    @Implementation
    protected void removeDownloadInfo(String tag) {
        DownloaderEngine.get().removeRecord(tag);
    }

    /** The record of the tag, or null when none was made yet. */
    @Implementation
    protected DownloadInfo getDownloadInfo(String tag) {
        return DownloaderEngine.get().getInfo(tag);
    }

    /** The task object of the tag, created for an unknown tag (null only for an empty tag). */
    @Implementation
    protected DownloadTask getDownloadTask(String tag) {
        return DownloaderEngine.get().getTask(tag);
    }

    @Implementation
    protected String getDownloadStatusDesc(int status) {
        DownloadTaskStatus[] all = DownloadTaskStatus.values();
        if (status < 0 || status >= all.length) {
            return "未知状态";
        }
        return DownloaderEngine.statusText(all[status]);
    }

    /** (tag, newPath) for one record, or (oldRoot, newRoot) moving every path under oldRoot. */
    @Implementation
    protected void updateFilePath(String tag, String newFilePath) {
        DownloaderEngine.get().updatePath(tag, newFilePath);
    }

    /** Pauses every waiting or running task (PAUSE each); returns when they have stopped. */
    @Implementation
    protected void stopAll() {
        DownloaderEngine.get().stopAll();
    }

    /** Cancels every task with a record or a transfer (CANCEL each); finished files stay. */
    @Implementation
    protected void cancelAll() {
        DownloaderEngine.get().cancelAll();
    }

    // ------------------------------------------------------------------ test hooks

    /**
     * Stops all transfers without events and forgets records, tasks, line rates and the probe
     * state. (Each new Robolectric application gets a fresh engine anyway; the old one's
     * transfers are then stopped quietly.)
     */
    public static void reset() {
        DownloaderEngine.resetCurrent();
    }

    /**
     * Clears the Java singletons around the native side (DownloadManager.instance and
     * DownloadServiceManager.instance), which otherwise outlive a test with the old context,
     * service and per-tag cache. Call after a test, before the next Application is created.
     */
    public static void resetJavaSide() {
        ReflectionHelpers.setStaticField(DownloadServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
    }

    /**
     * Waits until no task waits or runs and every event has been handed to DownloadTask (which
     * posts it to the main looper: idle the main looper afterwards). False on timeout.
     */
    public static boolean awaitIdle(long timeoutMs) {
        return DownloaderEngine.get().awaitIdle(timeoutMs);
    }

    /** The base bare file names are appended to, e.g. "http://127.0.0.1:41234/files/". */
    public static String getBaseUrl() {
        return LoopbackFileServer.get().baseUrl;
    }

    /**
     * Throttle of a line in bytes per second (0 = none) for the current application: 0 normal
     * (default stubs.download.normalRate or 16384), 1 high speed (stubs.download.fastRate or 0).
     */
    public static void setLineRate(int channel, long bytesPerSecond) {
        DownloaderEngine.get().setLineRate(channel, bytesPerSecond);
    }
}
