/*
 * Moves the connect-status Binder call onto the main thread. callConnectStatusChange passes the
 * int status to ThreadManager.runOnMainThread, and the abstract onConnectStatusChange then runs
 * there for the subclass.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

public abstract class ClientConnectStatusChangeCallbackImpl extends IClientConnectStatusChangeCallback.Stub {
    public ClientConnectStatusChangeCallbackImpl() {
        super();
    }

    public abstract void onConnectStatusChange(final int status);

    @Override
    public void callConnectStatusChange(final int status) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onConnectStatusChange(status);
        });
    }
}
