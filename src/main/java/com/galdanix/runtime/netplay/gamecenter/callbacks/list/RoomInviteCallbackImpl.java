package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * An invite reaches onRoomInvite on the main thread: the room, the inviting user and the game.
 */
public abstract class RoomInviteCallbackImpl extends IRoomInviteCallback.Stub {
    public RoomInviteCallbackImpl() {
        super();
    }

    public abstract void onRoomInvite(int roomId, String roomName, int userId, String username, int gameId);

    @Override
    public void callOnRoomInvite(final int roomId, final String roomName, final int userId, final String username, final int gameId) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomInvite(roomId, roomName, userId, username, gameId);
        });
    }
}
