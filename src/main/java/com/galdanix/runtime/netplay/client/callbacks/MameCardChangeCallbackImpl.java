/*
 * Receives a changed card over Binder and passes it to the subclass through ThreadManager, so
 * subclasses implement only onCardStatusChange.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.utils.ThreadManager;

/**
 * The changed card reaches onCardStatusChange on the main thread.
 */
public abstract class MameCardChangeCallbackImpl extends IMameCardChangeCallback.Stub {
    public MameCardChangeCallbackImpl() {
        super();
    }

    public abstract void onCardStatusChange(NPMameCard card);

    @Override
    public void callCardStatusChange(final NPMameCard card) throws RemoteException {
        // The lambda captures the card this call received, so the handler gets that same object.
        ThreadManager.getInstance().runOnMainThread(() -> {
            onCardStatusChange(card);
        });
    }
}
