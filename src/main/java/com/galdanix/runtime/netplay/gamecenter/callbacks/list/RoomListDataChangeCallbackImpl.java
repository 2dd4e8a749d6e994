package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPRoom;

import java.util.List;

/**
 * Mirrors a handler's room list into the list given to the constructor. Each edit is applied
 * on the main thread by DataSetProcessProxy, which then reports it through the IDataChangeObserver
 * methods, so an adapter holding the same list only has to be notified there.
 */
public abstract class RoomListDataChangeCallbackImpl extends IRoomListDataChangeCallback.Stub implements IDataChangeObserver {
    private final DataSetProcessProxy<NPRoom> dataSetProcessProxy;

    public RoomListDataChangeCallbackImpl(List<NPRoom> datas) {
        super();
        this.dataSetProcessProxy = new DataSetProcessProxy<>(datas, this);
    }

    @Override
    public void onAddData(int position, NPRoom room) throws RemoteException {
        dataSetProcessProxy.onAddData(position, room);
    }

    @Override
    public void onClearData() throws RemoteException {
        dataSetProcessProxy.onClearData();
    }

    @Override
    public void onRemoveData(int position) throws RemoteException {
        dataSetProcessProxy.onRemoveData(position);
    }

    @Override
    public void onUpdateData(int position, NPRoom room) throws RemoteException {
        dataSetProcessProxy.onUpdateData(position, room);
    }
}
