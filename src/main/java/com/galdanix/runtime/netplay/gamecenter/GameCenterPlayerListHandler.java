/*
 * Presents a player list whose loading, paging, subscription, data and observers all live in
 * native code. Java only declares the methods and forwards the register calls. Loading the class
 * loads the native core library first. The constructor is private and empty, so no code outside
 * the class can create one with `new`. The shown way to obtain one is
 * `GameCenterHandler.getOrCreate`, which asks native code for an object by the simple class name.
 */
package com.galdanix.runtime.netplay.gamecenter;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IPlayerListDataChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IReload;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;
import java.util.Map;

/**
 * Handler for managing player lists in Game Center.
 * This class provides functionality to load, subscribe, and observe player lists.
 */
public final class GameCenterPlayerListHandler extends IGameCenterPlayerListHandler.Stub implements IReload {
    static {
        // Loads the core library when the class initialises, so the native methods below can be
        // bound before their first call.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }
    @Keep
    private GameCenterPlayerListHandler() {
    }

    /**
     * 加载列表
     */
    @Override
    @Keep
    public native boolean loadPlayerList();

    /**
     * 获取列表数据
     */
    @Override
    @Keep
    public native List<NPPlayer> getData();

    /**
     * 注册状态加载回调
     */
    @Override
    public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        // Forwards both longs and the callback object unchanged; the native side keys the
        // registration, and `unregisterLoadStatusCallback` takes only one long.
        nativeRegisterLoadStatusCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback);

    /**
     * 注销状态加载回调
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
     * 获取订阅参数
     */
    @Override
    @Keep
    public native Map getSubscribeParams();

    /**
     * 订阅
     */
    @Override
    @Keep
    public native boolean subscribe(int category, int filter, int isFiltered);

    /**
     * 退订
     */
    @Override
    @Keep
    public native boolean unsubscribe();

    /**
     * 注册数据变化观察者
     */
    @Override
    public void registerDataChangeObserver(long handle, long callbackHandle, IPlayerListDataChangeCallback callback) {
        // Same pass-through pattern as the load status registration, with its own native entry and
        // unregister counterpart.
        nativeRegisterDataChangeObserver(handle, callbackHandle, callback);
    }
    private native void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IPlayerListDataChangeCallback callback);

    /**
     * 注销数据变化观察者
     */
    @Override
    @Keep
    public native void unregisterDataChangeObserver(long handle);

    /**
     * 刷新列表
     */
    @Override
    public native void reload();

    @Keep
    private void onDestroy() {
    }
}
