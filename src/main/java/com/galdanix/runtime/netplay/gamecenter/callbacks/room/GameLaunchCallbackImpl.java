package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The launch addresses reach onGameLaunch on the main thread, where the game activity is started.
 */
public abstract class GameLaunchCallbackImpl extends IGameLaunchCallback.Stub {
    public GameLaunchCallbackImpl() {
        super();
    }

    public abstract void onGameLaunch(String remoteServerAddress, String subAddress, String playerAddress);

    @Override
    public void callGameLaunch(final String remoteServerAddress, final String subAddress, final String playerAddress) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onGameLaunch(remoteServerAddress, subAddress, playerAddress);
        });
    }
}
