/*
 * Moves the restart-requester result Binder call onto the main thread.
 * callGameRestartRequesterResult passes its result string through ThreadManager.runOnMainThread to
 * the abstract onGameRestartRequesterResult that subclasses implement.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

public abstract class GameRestartRequesterResultCallbackImpl extends IGameRestartRequesterResultCallback.Stub {
    public GameRestartRequesterResultCallbackImpl() {
        super();
    }

    public abstract void onGameRestartRequesterResult(final String result);

    @Override
    public void callGameRestartRequesterResult(final String result) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onGameRestartRequesterResult(result);
        });
    }
}
