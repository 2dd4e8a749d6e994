/*
 * Bridges the binder connection-status callback to an abstract handler that subclasses implement
 * and that runs on the main thread.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.main;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The status (a ConnectStatus ordinal) reaches onConnectStatusChange on the main thread.
 */
public abstract class ConnectStatusChangeCallbackImpl extends IConnectStatusChangeCallback.Stub {
    public ConnectStatusChangeCallbackImpl() {
        super();
    }

    public abstract void onConnectStatusChange(int status);

    @Override
    public void callConnectStatusChange(final int status) throws RemoteException {
        // The lambda captures the final status so the handler runs on the main thread instead of
        // the thread that delivered the call.
        ThreadManager.getInstance().runOnMainThread(() -> {
            onConnectStatusChange(status);
        });
    }
}
