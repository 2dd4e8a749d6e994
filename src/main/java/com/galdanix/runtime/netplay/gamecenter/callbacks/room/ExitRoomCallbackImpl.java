/*
 * callExitRoom takes the exit message from the binder and passes it unchanged, through
 * runOnMainThread, to the abstract onExitRoom that a subclass implements.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The exit reason reaches onExitRoom on the main thread.
 */
public abstract class ExitRoomCallbackImpl extends IExitRoomCallback.Stub {
    public ExitRoomCallbackImpl() {
        super();
    }

    public abstract void onExitRoom(String message);

    @Override
    public void callExitRoom(final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onExitRoom(message);
        });
    }
}
