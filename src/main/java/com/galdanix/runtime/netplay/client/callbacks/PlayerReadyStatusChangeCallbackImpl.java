package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * Ready state changes are posted to the main thread with the slot, the state and whether the
 * change is this client's own.
 */
public abstract class PlayerReadyStatusChangeCallbackImpl extends IPlayerReadyStatusChangeCallback.Stub {
    public PlayerReadyStatusChangeCallbackImpl() {
        super();
    }

    public abstract void onPlayerReadyStatusChange(int position, boolean isReady, boolean self);

    @Override
    public void callPlayerReadyStatusChange(final int position, final boolean isReady, final boolean self) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onPlayerReadyStatusChange(position, isReady, self);
        });
    }
}
