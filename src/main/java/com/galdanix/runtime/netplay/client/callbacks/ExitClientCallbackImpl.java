/*
 * Moves the exit Binder call onto the main thread. callOnClientExit captures the exit code and
 * message and hands them to ThreadManager.runOnMainThread, so the subclass's onClientExit runs
 * there.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

public abstract class ExitClientCallbackImpl extends IExitClientCallback.Stub {
    public ExitClientCallbackImpl() {
        super();
    }

    public abstract void onClientExit(final int exitCode, final String errorMessage);

    @Override
    public void callOnClientExit(final int exitCode, final String errorMessage) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onClientExit(exitCode, errorMessage);
        });
    }
}
