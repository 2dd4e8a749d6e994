package com.galdanix.runtime.downloader;

/**
 * 下载状态改变监听
 */
public interface DownloadStatusChangeListener {
    /**
     * 下载状态改变监听
     *
     * @param task 任务信息
     */
    void onDownloadStatusChange(DownloadTaskInfo task);
}
