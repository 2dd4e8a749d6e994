/*
 * Presents a player search list: a search by uid, a subscription by keyword, paging and the
 * current results, all run in native code. Java only declares these and forwards the register
 * calls unchanged. Loading the class loads the native core library before any native method runs.
 * With its private empty constructor, the class cannot be built with `new` from other Java code.
 */
package com.galdanix.runtime.netplay.gamecenter;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IPlayerListDataChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IReload;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;

/**
 * 游戏中心玩家搜索list数据侦听选择器
 */
public final class GameCenterPlayerSearchListHandler extends IGameCenterPlayerSearchListHandler.Stub implements IReload {
    static {
        // Runs at class initialisation, so the library is present before the first native call on
        // this class.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    /**
     * Private and empty, with no Java-side fields, so each object's list state lives in native
     * code.
     */
    @Keep
    private GameCenterPlayerSearchListHandler() {
    }

    /**
     * 搜索在线玩家
     */
    @Override
    @Keep
    public native boolean searchPlayer(String uid);

    /**
     * 获取玩家列表
     */
    @Override
    @Keep
    public native List<NPPlayer> getData();

    /**
     * 订阅 native 方法
     */
    @Override
    @Keep
    public native boolean subscribe(String keyword);

    /**
     * 退订 native 方法
     */
    @Override
    @Keep
    public native boolean unsubscribe();

    /**
     * 注册加载状态回调
     */
    @Override
    public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        // Passes both longs and the callback object straight through; the unregister counterpart
        // takes only one long.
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
     * 注册数据变化监听
     */
    @Override
    public void registerDataChangeObserver(long handle, long callbackHandle, IPlayerListDataChangeCallback callback) {
        // Same pass-through as the load status registration, routed to its own native entry.
        nativeRegisterDataChangeObserver(handle, callbackHandle, callback);
    }

    private native void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IPlayerListDataChangeCallback callback);

    /**
     * 注销数据变化监听
     */
    @Override
    @Keep
    public native void unregisterDataChangeObserver(long handle);

    /**
     * 重新加载列表
     */
    @Override
    public native void reload();

    @Keep
    private void onDestroy() {
    }
}
