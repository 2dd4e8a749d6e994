/*
 * Unlike its sibling callbacks, this one calls onGameStateBackup directly, with no thread
 * hand-off, so the subclass runs on whatever thread delivered the call.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.RemoteException;

public abstract class GameStateBackupCallbackImpl extends IGameStateBackupCallback.Stub {
    public GameStateBackupCallbackImpl() {
        super();
    }

    public abstract void onGameStateBackup(byte[] stateData, int playerId);

    @Override
    public void callGameStateBackup(byte[] stateData,int playerId) throws RemoteException {
        onGameStateBackup(stateData,playerId);
    }
}
