package com.galdanix.main.entitys;

/**
 * Callbacks that report progress and the outcome of a cloud state operation.
 */
public interface CloudStateListener {
    void onSuccess(StateEntity stateEntity);
    void onProgress(int progress);
    void onFail();
}
