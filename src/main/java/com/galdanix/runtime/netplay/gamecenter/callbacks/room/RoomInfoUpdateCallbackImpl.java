/*
 * Bridges the binder thread to the main thread: callRoomInfoUpdate hands the room decoded by the
 * Stub to ThreadManager.runOnMainThread, which then calls the subclass's onRoomInfoUpdate.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.ThreadManager;

/**
 * The updated room reaches onRoomInfoUpdate on the main thread.
 */
public abstract class RoomInfoUpdateCallbackImpl extends IRoomInfoUpdateCallback.Stub {
    public RoomInfoUpdateCallbackImpl() {
        super();
    }

    /**
     * room may be null, because the parcel encodes a null room as a 0 flag and the Stub then reads
     * nothing more.
     */
    public abstract void onRoomInfoUpdate(NPRoom room);

    @Override
    public void callRoomInfoUpdate(final NPRoom room) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomInfoUpdate(room);
        });
    }
}
