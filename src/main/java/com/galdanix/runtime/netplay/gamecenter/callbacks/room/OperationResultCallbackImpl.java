package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * One room operation's result, posted to the main thread: onSuccess, or onError with the code
 * and the message to show.
 */
public abstract class OperationResultCallbackImpl extends IOperationResultCallback.Stub {
    public OperationResultCallbackImpl() {
        super();
    }

    public abstract void onSuccess();

    public abstract void onError(int code, String message);

    @Override
    public void callSuccess() throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(this::onSuccess);
    }

    @Override
    public void callError(final int code, final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onError(code, message);
        });
    }
}
