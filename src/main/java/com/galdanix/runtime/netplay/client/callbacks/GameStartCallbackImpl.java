/*
 * Moves both game-start Binder calls onto the main thread via ThreadManager.runOnMainThread.
 * callGameStart posts onGameStart with no data. callGameStartError captures the error code and
 * message for onGameStartError, so subclasses handle both outcomes there.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

public abstract class GameStartCallbackImpl extends IGameStartCallback.Stub {
    public GameStartCallbackImpl() {
        super();
    }

    public abstract void onGameStart();

    public abstract void onGameStartError(int error, String message);

    @Override
    public void callGameStart() throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(this::onGameStart);
    }

    @Override
    public void callGameStartError(final int error, final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onGameStartError(error, message);
        });
    }
}
