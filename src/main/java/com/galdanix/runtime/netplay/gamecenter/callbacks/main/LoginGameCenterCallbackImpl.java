package com.galdanix.runtime.netplay.gamecenter.callbacks.main;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.ThreadManager;

/**
 * Login results are posted to the main thread. A reconnect logs in again, so onLoginSuccess may
 * run more than once for one registration.
 */
public abstract class LoginGameCenterCallbackImpl extends ILoginGameCenterCallback.Stub {
    public LoginGameCenterCallbackImpl() {
        super();
    }

    public abstract void onLoginSuccess(NPPlayer player);

    public abstract void onLoginFailed(int code, String message);

    @Override
    public void callLoginSuccess(final NPPlayer player) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onLoginSuccess(player);
        });
    }

    @Override
    public void callLoginFailed(final int code, final String message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onLoginFailed(code, message);
        });
    }
}
