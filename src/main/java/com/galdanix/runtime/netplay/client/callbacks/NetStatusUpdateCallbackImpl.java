package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * Each delay report is posted to the main thread, so views can be updated in onNetStatusUpdate.
 */
public abstract class NetStatusUpdateCallbackImpl extends INetStatusUpdateCallback.Stub {
    public NetStatusUpdateCallbackImpl() {
        super();
    }

    public abstract void onNetStatusUpdate(int position, int ping);

    @Override
    public void callNetStatusUpdate(final int position, final int ping) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onNetStatusUpdate(position, ping);
        });
    }
}
