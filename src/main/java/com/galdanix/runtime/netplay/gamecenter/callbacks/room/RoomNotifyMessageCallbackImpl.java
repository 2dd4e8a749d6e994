/*
 * Bridges the binder thread to the main thread: callRoomNotifyMessage hands the message to
 * ThreadManager.runOnMainThread, which then calls the subclass's onRoomNotifyMessage with it.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * Room notices reach onRoomNotifyMessage on the main thread.
 */
public abstract class RoomNotifyMessageCallbackImpl extends IRoomNotifyMessageCallback.Stub {
    public RoomNotifyMessageCallbackImpl() {
        super();
    }

    /**
     * message is whatever readString produced, so it can be null when the sender passed null.
     */
    public abstract void onRoomNotifyMessage(String message);

    @Override
    public void callRoomNotifyMessage(final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomNotifyMessage(message);
        });
    }
}
