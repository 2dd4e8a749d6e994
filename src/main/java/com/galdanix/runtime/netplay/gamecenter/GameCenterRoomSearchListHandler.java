/*
 * Presents a room search list: a search and a subscription by keyword, a type filter, paging and
 * the current rooms, all run in native code. Java only declares these and forwards the two
 * register calls unchanged. Loading the class loads the native core library first, and the private
 * empty constructor stops other Java code from creating one with `new`.
 */
package com.galdanix.runtime.netplay.gamecenter;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IReload;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;

/**
 * 游戏中心房间搜索list数据侦听选择器
 */
public final class GameCenterRoomSearchListHandler extends IGameCenterRoomSearchListHandler.Stub implements IReload {
    static {
        // Loads the core library at class initialisation, before any native method here can be
        // called.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    /**
     * Has no fields to set, so all list and subscription state for each object is held natively.
     */
    @Keep
    private GameCenterRoomSearchListHandler() {
    }

    /**
     * 搜索房间
     */
    @Override
    @Keep
    public native boolean searchRoom(String keyword);

    /**
     * 获取数据
     */
    @Override
    @Keep
    public native List<NPRoom> getData();

    /**
     * 订阅
     */
    @Override
    @Keep
    public native boolean subscribe(String keyword);

    /**
     * 取消订阅
     */
    @Override
    @Keep
    public native boolean unsubscribe();

    /**
     * 注册加载状态回调
     */
    @Override
    public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        // Sends both longs and the callback object to native code as given;
        // `unregisterLoadStatusCallback` later takes a single long.
        nativeRegisterLoadStatusCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback);

    /**
     * 注销加载状态回调
     */
    @Override
    @Keep
    public native void unregisterLoadStatusCallback(long handle);

    /**
     * 是否还有更多数据
     */
    @Override
    @Keep
    public native boolean hasMoreData();

    /**
     * 注册数据变更回调
     */
    @Override
    public void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) {
        // Same pass-through pattern as the load status registration, with
        // `unregisterDataChangeObserver` as its counterpart.
        nativeRegisterDataChangeObserver(handle, callbackHandle, callback);
    }
    private native void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback);

    /**
     * 注销数据变更回调
     */
    @Override
    @Keep
    public native void unregisterDataChangeObserver(long handle);

    /**
     * 刷新数据
     */
    @Override
    public native void reload();

    /**
     * 按类型过滤
     */
    @Override
    @Keep
    public native void filter(int type);

    @Keep
    private void onDestroy() {
    }
}
