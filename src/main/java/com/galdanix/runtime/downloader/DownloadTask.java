/*
 * Java side of a download task reached over Binder: most task operations are native methods, while
 * this class holds the task's fixed tag and one status callback. A status update passed to
 * onDownloadStatusChanged is posted to the main thread through ThreadManager. There its int status
 * is mapped to DownloadTaskStatus and forwarded to the callback. Each
 * setDownloadStatusChangedCallback call replaces the callback, and the callback is dropped once
 * its binder is found dead.
 */
package com.galdanix.runtime.downloader;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class DownloadTask extends IDownloadTask.Stub {
    public static final int FILE = 0;
    public static final int CORE = 1;
    public static final int GAME = 2;

    /**
     * Allowed values for setDownloadType and IDownloadService.addDownloadInfo; with source
     * retention only lint checks them, and nothing rejects other ints at runtime.
     */
    @IntDef({FILE, CORE, GAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadType {}

    private static final String TAG = "DownloadTask";
    @NonNull
    private final String tag;
    private IDownloadStatusCallback callback;

    private DownloadTask(@NonNull String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public native void enableMultiThread();

    private void onDownloadStatusChanged(long taskId, int status, long current, long total, int progress, String url, String verifyHash) {
        // Need callback on UI thread
        ThreadManager.getInstance().runOnMainThread(() -> callOnDownloadStatusChanged(taskId, status, current, total, progress, url, verifyHash));
    }

    @Override
    public native void start();

    @Override
    public native void startAndWait();

    @Override
    public native void queue();

    @Override
    public native void cancel();

    @Override
    public native void stop();

    @Override
    public native void destroy();

    @Override
    public native void setVerifyHash(String verifyHash);

    @Override
    public native void setDisplayName(String displayName);

    @Override
    public native void setVerifySize(long size);

    @Override
    public native void setUrl(String url);

    @Override
    public native void setReferer(String referer);

    @Override
    public native void setSavePath(String path);

    @Override
    public native void setDownloadType(@DownloadType int downloadType);

    @Override
    public native int getCurrentDownloadChannel();

    @Override
    public native void setCurrentDownloadChannel(int channel);

    @Override
    public native int getDownloadChannelCount();

    @Override
    public void setDownloadStatusChangedCallback(IDownloadStatusCallback callback) {
        this.callback = callback;
    }

    private void callOnDownloadStatusChanged(long taskId, int status, long current, long total, int progress, String url, String verifyHash) {
        try {
            // Copied to a local so the null check, the liveness check and the call all use one
            // reference even if the setter replaces the field meanwhile.
            IDownloadStatusCallback callback = this.callback;
            if (callback != null) {
                // A dead binder is cleared so later updates skip it; the update being delivered is
                // dropped.
                if (!callback.asBinder().isBinderAlive()) {
                    this.callback = null;
                    PLogger.warn(TAG, "Download status callback is not alive");
                    return;
                }

                // status is an ordinal: 5 maps to FINISH and 8 to CANCEL, while a value outside
                // 0..10 throws and is logged by the catch below.
                final DownloadTaskStatus downloadTaskStatus = DownloadTaskStatus.values()[status];
                boolean needRemove = downloadTaskStatus == DownloadTaskStatus.FINISH || downloadTaskStatus == DownloadTaskStatus.CANCEL;

                // For FINISH or CANCEL the receiver gets null instead of this task, so it holds no
                // handle to a task that has ended.
                callback.onDownloadStatusChanged(taskId, downloadTaskStatus, current, total, progress, url, verifyHash, tag, needRemove ? null : this);
            }
        } catch (Exception e) {
            PLogger.error(TAG, e.getMessage());
        }
    }
}
