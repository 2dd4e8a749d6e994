/*
 * Binder calls for server notices and kick-outs come in through the two call methods, and each one
 * hands its arguments unchanged to a lambda passed to runOnMainThread, so a subclass only
 * implements the two abstract on methods.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.main;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * Server notices and kick-outs are posted to the main thread, where dialogs can be shown.
 */
public abstract class SystemEventCallbackImpl extends ISystemEventCallback.Stub {
    public SystemEventCallbackImpl() {
        super();
    }

    public abstract void onSystemNotice(int id, String title, String message);

    public abstract void onSystemKickOut(String message);

    @Override
    public void callSystemNotice(final int id, final String title, final String message) throws RemoteException {
        // The parameters are final so the lambda can capture them for the main-thread run.
        ThreadManager.getInstance().runOnMainThread(() -> {
            onSystemNotice(id, title, message);
        });
    }

    @Override
    public void callSystemKickOut(final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onSystemKickOut(message);
        });
    }
}
