package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.utils.ThreadManager;

/**
 * The outcome of creating or joining a room is posted to the main thread. On success the room's
 * handler is handed over as received.
 */
public abstract class RoomEnterCallbackImpl extends IRoomEnterCallback.Stub {
    public RoomEnterCallbackImpl() {
        super();
    }

    public abstract void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler);

    public abstract void onEnterRoomFailed(int code, String errorMessage);

    @Override
    public void callEnterRoomSuccess(final IGameCenterRoomHandler roomHandler) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onEnterRoomSuccess(roomHandler);
        });
    }

    @Override
    public void callEnterRoomFailed(final int code, final String errorMessage) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onEnterRoomFailed(code, errorMessage);
        });
    }
}
