package com.galdanix.runtime.netplay.gamecenter.callbacks.main;

import android.os.RemoteException;

import com.galdanix.runtime.utils.ThreadManager;

import java.util.List;
import java.util.Map;

/**
 * Room group changes are posted to the main thread. The maps come from the binder untyped and
 * are handed on as the String to Integer maps the server sends.
 */
public abstract class RoomGroupInfoUpdateCallbackImpl extends IRoomGroupInfoUpdateCallback.Stub {
    public RoomGroupInfoUpdateCallbackImpl() {
        super();
    }

    public abstract void onRoomAdded(Map<String, Integer> roomInfo);

    public abstract void onRoomRemoved(int roomId);

    public abstract void onResetGroupInfo(List<Map<String, Integer>> roomInfos);

    @SuppressWarnings("unchecked")
    @Override
    public void callRoomAdded(final Map roomInfo) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomAdded((Map<String, Integer>) roomInfo);
        });
    }

    @Override
    public void callRoomRemoved(final int roomId) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRoomRemoved(roomId);
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void callResetGroupInfo(final List roomInfos) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onResetGroupInfo((List<Map<String, Integer>>) roomInfos);
        });
    }
}
