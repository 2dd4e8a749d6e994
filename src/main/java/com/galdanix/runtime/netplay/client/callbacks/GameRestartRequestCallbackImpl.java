/*
 * Moves the restart-request Binder call onto the main thread. callGameRestartRequest passes the
 * requester id through ThreadManager.runOnMainThread to the abstract onGameRestartRequest that
 * subclasses implement.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

public abstract class GameRestartRequestCallbackImpl extends IGameRestartRequestCallback.Stub {
    public GameRestartRequestCallbackImpl() {
        super();
    }

    public abstract void onGameRestartRequest(final int requesterId);

    @Override
    public void callGameRestartRequest(final int requesterId) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onGameRestartRequest(requesterId);
        });
    }
}
