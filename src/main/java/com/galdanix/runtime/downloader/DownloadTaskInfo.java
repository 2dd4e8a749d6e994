/*
 * Mutable display snapshot of one download, keyed by a tag fixed at construction. It is refreshed
 * either from a DownloadInfo record or from the values of a status callback, and it derives a
 * percentage and a "current / total" size string from the byte counts. Other fields are set one at
 * a time through setters, and no access is synchronized.
 */
package com.galdanix.runtime.downloader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdanix.runtime.utils.FileUtil;

public class DownloadTaskInfo {
    private long id;
    @NonNull
    private final String tag;
    private String localFilePath;
    private DownloadTaskStatus status = DownloadTaskStatus.NONE;
    private long current;
    private long total;
    private int progress;
    private String displayName;
    @Nullable
    private String sizeInfo;
    @Nullable
    private String statusInfo;
    @Nullable
    private IDownloadTask downloadTask;
    @Nullable
    private Object extra;

    public DownloadTaskInfo(@NonNull String tag) {
        this.tag = tag;
    }

    /**
     * Refreshes from a stored record; when total is zero, progress and sizeInfo keep their earlier
     * values, so an unknown size never divides by zero.
     */
    public void update(@NonNull DownloadInfo downloadInfo) {
        this.id = downloadInfo.getId();
        this.localFilePath = downloadInfo.getLocalFilePath();
        this.current = downloadInfo.getCurrent();
        this.total = downloadInfo.getTotal();
        this.status = downloadInfo.getStatus();
        this.displayName = downloadInfo.getDisplayName();

        if (total > 0) {
            // Multiplied in long before the cast: 512 of 2048 bytes gives 51200 / 2048 = 25.
            this.progress = (int) (current * 100 / total);
        }

        if (this.total != 0) {
            this.sizeInfo = FileUtil.formatFileSize(this.current) + " / " + FileUtil.formatFileSize(this.total);
        }
    }

    /**
     * Takes progress as given instead of deriving it, leaves displayName and localFilePath
     * unchanged, and clears the stored task handle when task is null.
     */
    public void update(long taskId, DownloadTaskStatus status, long current, long total, int progress, @Nullable String statusInfo, @Nullable IDownloadTask task) {
        this.id = taskId;
        this.status = status;
        this.current = current;
        this.total = total;
        this.progress = progress;
        this.statusInfo = statusInfo;
        this.downloadTask = task;

        // sizeInfo is rebuilt only for a non-zero total; a zero total leaves the previous string
        // in place.
        if (this.total != 0) {
            this.sizeInfo = FileUtil.formatFileSize(this.current) + " / " + FileUtil.formatFileSize(this.total);
        }
    }

    public long getId() {
        return id;
    }

    public void setExtra(@Nullable Object extra) {
        this.extra = extra;
    }

    @Nullable
    public Object getExtra() {
        return extra;
    }

    public void setStatus(@NonNull DownloadTaskStatus status) {
        this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Nullable
    public IDownloadTask getTask() {
        return downloadTask;
    }

    public void setTask(@Nullable IDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Nullable
    public String getSizeInfo() {
        return sizeInfo;
    }

    @NonNull
    public String getTag() {
        return tag;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public DownloadTaskStatus getStatus() {
        return status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getProgress() {
        return progress;
    }

    @Nullable
    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(@NonNull String statusInfo) {
        this.statusInfo = statusInfo;
    }
}
