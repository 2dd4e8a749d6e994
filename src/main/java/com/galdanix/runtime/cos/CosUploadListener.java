/*
 * Receives one upload's progress, failure, or URL with its local path.
 */
package com.galdanix.runtime.cos;

public interface CosUploadListener {
    void onSuccess(String url, String localFile);

    void onFail(Exception error);

    void onProgress(long cur, long max);
}
