/*
 * Receives download updates and is registered and matched by its string tag.
 */
package com.galdanix.main.impls;

import com.galdanix.runtime.downloader.DownloadTaskInfo;

public interface IDownloadProgressListener {
    String getTag();

    void onProgress(DownloadTaskInfo info);
}
