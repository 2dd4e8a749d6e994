package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The loading message and state reach onLoadingStateChange on the main thread, so the loading
 * dialog can be shown or hidden there directly.
 */
public abstract class LoadStateCallbackImpl extends ILoadingStateCallback.Stub {
    public LoadStateCallbackImpl() {
        super();
    }

    public abstract void onLoadingStateChange(String message, boolean state);

    @Override
    public void callLoadingStateChange(final String message, final boolean state) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onLoadingStateChange(message, state);
        });
    }
}
