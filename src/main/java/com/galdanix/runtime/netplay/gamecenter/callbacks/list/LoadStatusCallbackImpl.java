package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The start and end of a page load are posted to the main thread, so an adapter's load-more
 * state can be changed in onLoadBegin and onLoadComplete.
 */
public abstract class LoadStatusCallbackImpl extends ILoadStatusCallback.Stub {
    public LoadStatusCallbackImpl() {
        super();
    }

    public abstract void onLoadBegin();

    public abstract void onLoadComplete(boolean hasMoreData);

    @Override
    public void callLoadBegin() throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(this::onLoadBegin);
    }

    @Override
    public void callLoadComplete(final boolean hasMoreData) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onLoadComplete(hasMoreData);
        });
    }
}
