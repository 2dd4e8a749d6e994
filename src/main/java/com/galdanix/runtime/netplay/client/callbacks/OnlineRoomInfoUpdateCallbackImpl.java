package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.List;

/**
 * The player list is handed to onRoomInfoUpdate on the main thread as it was received.
 */
public abstract class OnlineRoomInfoUpdateCallbackImpl extends IOnlineRoomInfoUpdateCallback.Stub {
    public OnlineRoomInfoUpdateCallbackImpl() {
        super();
    }

    public abstract void onRoomInfoUpdate(List<NPPlayer> players);

    @Override
    public void callRoomInfoUpdate(final List<NPPlayer> players) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomInfoUpdate(players);
        });
    }
}
