package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * Both outcomes of the room login are posted to the main thread in the order they arrive.
 */
public abstract class LoginOnlineRoomCallbackImpl extends ILoginOnlineRoomCallback.Stub {
    public LoginOnlineRoomCallbackImpl() {
        super();
    }

    public abstract void onLoginGameRoomSuccess();

    public abstract void onLoginGameRoomFailed(String message);

    @Override
    public void callLoginGameRoomSuccess() throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(this::onLoginGameRoomSuccess);
    }

    @Override
    public void callLoginGameRoomFailed(final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onLoginGameRoomFailed(message);
        });
    }
}
