/*
 * Bridges the binder thread to the main thread: callPlayerRoleChange hands the role to
 * ThreadManager.runOnMainThread, which then calls the subclass's onPlayerRoleChange with it.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * This player's new role reaches onPlayerRoleChange on the main thread.
 */
public abstract class PlayerStatusChangeCallbackImpl extends IPlayerStatusChangeCallback.Stub {
    public PlayerStatusChangeCallbackImpl() {
        super();
    }

    /**
     * Implement this to react to the new role; it receives the int exactly as read from the
     * parcel.
     */
    public abstract void onPlayerRoleChange(int role);

    @Override
    public void callPlayerRoleChange(final int role) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onPlayerRoleChange(role);
        });
    }
}
