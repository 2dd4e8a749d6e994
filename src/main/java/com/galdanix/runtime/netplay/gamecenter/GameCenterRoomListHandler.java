package com.galdanix.runtime.netplay.gamecenter;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IReload;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;
import java.util.Map;

/**
 * Game Center Room List operations handler
 * Provides lifecycle management and event listening for room list operations
 */
public final class GameCenterRoomListHandler extends IGameCenterRoomListHandler.Stub implements IReload {
    static {
        // Class initialization loads the native library before any native method here is reached,
        // including when the class is loaded by Class.forName in
        // GameCenterHandler.getOrCreate(String).
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    @Keep
    private GameCenterRoomListHandler() {
    }

    /**
     * Subscribes to room list updates
     */
    @Override
    @Keep
    public native boolean subscribe(int groupId, int orderField, int orderDirection);

    /**
     * Unsubscribes from room list updates
     */
    @Override
    @Keep
    public native boolean unsubscribe();

    /**
     * Loads the room list
     */
    @Override
    @Keep
    public native boolean loadRoomList();

    /**
     * Gets the subscription parameters
     */
    @Override
    @Keep
    public native Map getSubscribeParams();

    /**
     * Gets the room list data
     */
    @Override
    @Keep
    public native List<NPRoom> getData();

    /**
     * Filters the room list
     */
    @Override
    public native void filter(int categoryId);

    /**
     * Reloads handler data
     */
    @Override
    public native void reload();

    /**
     * Creates a new room
     */
    @Override
    public native boolean createRoom(int prototype, int maxPlayers, int minPlayers, int timeLimit, int type,
                              boolean privateRoom, int language, String password, String title, String desc,
                              String restrictions, String settings, IRoomEnterCallback callback);

    /**
     * Joins a room
     */
    @Override
    public native boolean joinRoom(int roomId, String password, String queryParams, boolean spectatorMode, IRoomEnterCallback callback);

    /**
     * Registers a loading status callback
     */
    @Override
    public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        // Forwarded unchanged and unvalidated, so a null callback reaches native as null. The
        // matching unregister takes only one long.
        nativeRegisterLoadStatusCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback);
    /**
     * Unregisters a loading status callback
     */
    @Override
    @Keep
    public native void unregisterLoadStatusCallback(long callbackHandle);

    /**
     * Checks if there is more data available
     */
    @Override
    @Keep
    public native boolean hasMoreData();

    /**
     * Registers a data change callback
     */
    @Override
    public void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) {
        // Pass-through to native, with nothing checked in Java.
        nativeRegisterDataChangeObserver(handle, callbackHandle, callback);
    }
    private native void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback);
    /**
     * Unregisters a data change callback
     */
    @Override
    @Keep
    public native void unregisterDataChangeObserver(long callbackHandle);

    /**
     * Registers a room invite callback
     */
    @Override
    public void registerRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback) {
        // Pass-through to native, with arguments unchanged.
        nativeRegisterRoomInviteCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback);
    /**
     * Unregisters a room invite callback
     */
    @Override
    @Keep
    public native void unregisterRoomInviteCallback(long callbackHandle);

    /**
     * Empty in Java and kept so a lookup by name still finds it. It frees nothing itself.
     */
    @Keep
    private void onDestroy() {
    }
}
