/*
 * Exposes the game center to Java as a single shared object backed by a native peer, and forwards
 * almost every call straight to native code. Loading the class first loads the native core
 * library. The constructor then asks native `init` for a pointer, and `destroy` releases that
 * pointer once. `getOrCreate` and `destroyHandler` map a handler class to its simple name and let
 * native code create, return or drop the matching handler object. Each register method passes its
 * two longs and the callback object to a private native method, and the matching unregister method
 * takes only the first long.
 */
package com.galdanix.runtime.netplay.gamecenter;

import android.os.IBinder;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IIntResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ILoginGameCenterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IRoomGroupInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ISystemEventCallback;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.PluginLoader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;

public final class GameCenterHandler extends IGameCenterHandler.Stub {
    private static final String TAG = "GameCenterHandler";
    /**
     * Native peer returned by `init`; zero means the peer was never created or has been released.
     * `destroy` checks it and resets it to zero, so `nativeDestroy` runs at most once per object.
     */
    private long nativePtr;
    private static GameCenterHandler instance;
    static {
        // Runs when the class is initialised, so the library is loaded before `getInstance`, the
        // constructor or any native method here can run.
        PluginLoader.getInstance().loadGaldaNixNPCore();
        instance = null;
    }

    /**
     * Lazy and synchronized on the class. If the constructor throws, `instance` stays null and the
     * next call tries again.
     */
    public static synchronized GameCenterHandler getInstance() {
        if (instance == null) {
            instance = new GameCenterHandler();
        }
        return instance;
    }

    /**
     * 构造函数：通过 JNI 初始化并传递 Java 对象
     */
    @Keep
    public GameCenterHandler() {
        nativePtr = 0;
        // 直接在构造函数中调用 native init，传入 this（Java 对象）
        nativePtr = init(this);
        // A zero pointer counts as failure. Throwing here stops a handler with no native peer from
        // being stored in `instance`.
        if (nativePtr == 0) {
            throw new RuntimeException("Failed to initialize native GameCenterHandler");
        }
    }

    /**
     * init 返回 nativePtr
     *
     * @param javaObject Java 对象
     * @return native 指针
     */
    @Keep
    private static native long init(GameCenterHandler javaObject);

    /**
     * 释放所有资源
     */
    @Override
    public synchronized void destroy() {
        // The shared reference is cleared before the pointer check, so getInstance builds a fresh
        // handler after the shared one is destroyed even if it was already released.
        synchronized (GameCenterHandler.class) {
            // Only the shared object clears the shared reference. Another object being destroyed
            // leaves `getInstance` returning the current one.
            if (instance == this) {
                instance = null;
            }
        }
        // A second `destroy`, or a `destroy` after a failed init, returns here without calling
        // `nativeDestroy`.
        if (nativePtr == 0) return;
        nativeDestroy();
        nativePtr = 0;
    }


    /**
     * 组装错误堆栈信息
     *
     * @param e Throwable
     * @return 堆栈字符串
     */
    @Keep
    private static String getStackTrace(Throwable e) {
        // Renders the full trace, causes included, into a string, so the log call in
        // `getOrCreate(String)` can record it as one value.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * 定义ViewType逻辑类型
     */
    public enum ViewType{
        TYPE_CATEGORY, //游戏分类选择页面handler
        TYPE_GAME; //游戏页面handler
    }

    /**
     * initSession: Java -> native
     */
    @Keep
    public native void initSession(int gameId,
                                          String domain,
                                          String username,
                                          int userId,
                                          String token,
                                          int pwdLength) throws Exception;

    /**
     * reload: Java -> native
     */
    @Keep
    public native void reload();

    /**
     * get_or_create: Java -> native
     */
    @Override
    @Keep
    public IBinder getOrCreate(String pyType) {
        try {
            // Expects a fully qualified name. For example,
            // "com.galdanix.runtime.netplay.gamecenter.GameCenterRoomHandler" resolves to a class
            // whose simple name, "GameCenterRoomHandler", becomes the native key. The cast to `T`
            // in the typed overload erases to `IBinder`, so a native object that is not an
            // `IBinder` fails with `ClassCastException` and ends up in this catch.
            Class<? extends IBinder> type = (Class<? extends IBinder>) Class.forName(pyType);
            return getOrCreate(type);
        } catch (ClassNotFoundException | ClassCastException e) {
            PLogger.error(TAG, "getOrCreate(String) handler type {} not found/cast failed: {}\n{}", pyType, e.getMessage(), getStackTrace(e));
            // Callers get null both for an unknown class name and for a failed lookup, so they
            // cannot tell the two apart from the return value.
            return null;
        }
    }

    /**
     * The `Type` must be a `Class`, or the cast below throws, and this overload does not catch it.
     * Only the simple name is sent, so two classes with the same simple name in different packages
     * share one native key.
     */
    public synchronized <T extends IBinder> T getOrCreate(Type type) {
        Class<T> cls = (Class<T>) type;
        String name = cls.getSimpleName();
        PLogger.debug(TAG, "Get or create handler: " + name);
        // A null result from native code means the handler could not be produced. It is logged and
        // returned as null, never thrown.
        Object local = getOrCreateHandler(name);
        if (local == null) {
            PLogger.error(TAG, "Failed to get or create handler: " + name);
            return null;
        }
        return (T) local;
    }
    private native Object getOrCreateHandler(String type);

    /**
     * Uses the same simple-name key as `getOrCreate`, so passing the same class targets the
     * handler created earlier.
     */
    public synchronized void destroyHandler(Type type) {
        Class<?> cls = (Class<?>) type;
        String name = cls.getSimpleName();
        destroyHandler(name);
    }

    /**
     * This method and both `getOrCreate` overloads lock this object, so creating and destroying
     * handlers through them never overlap.
     */
    @Keep
    public synchronized void destroyHandler(String type) {
        PLogger.debug(TAG, "Destroy handler: " + type);
        destroyHandlerNative(type);
    }
    private native void destroyHandlerNative(String type);

    /**
     * register_login_gamecenter_callback: Java -> native
     */
    @Override
    @Keep
    public void registerLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback) {
        // Thin Java wrapper: both longs and the callback object go to native code unchanged, and
        // no Java-side state records the registration.
        nativeRegisterLoginGameCenterCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback);

    /**
     * loginGameCenter: Java -> native
     */
    @Override
    @Keep
    public native boolean loginGameCenter(String nickname, int gender);

    /**
     * unregister_login_gamecenter_callback: Java -> native
     */
    @Override
    @Keep
    public native void unregisterLoginGameCenterCallback(long handle);

    /**
     * reconnect: Java -> native
     */
    @Override
    @Keep
    public native boolean reconnect();

    /**
     * register_system_event_callback: Java -> native
     */
    @Override
    @Keep
    public void registerSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback) {
        nativeRegisterSystemEventCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback);

    /**
     * unregister_system_event_callback: Java -> native
     */
    @Override
    @Keep
    public native void unregisterSystemEventCallback(long handle);

    /**
     * register_connect_status_change_callback: Java -> native
     */
    @Override
    @Keep
    public void registerConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback) {
        nativeRegisterConnectStatusChangeCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback);

    /**
     * unregister_connect_status_change_callback: Java -> native
     */
    @Override
    @Keep
    public native void unregisterConnectStatusChangeCallback(long handle);

    /**
     * load_total_room_count: Java -> native
     */
    @Override
    @Keep
    public native boolean loadTotalRoomCount(IIntResultCallback callback);

    /**
     * load_total_player_count: Java -> native
     */
    @Override
    @Keep
    public native boolean loadTotalPlayerCount(IIntResultCallback callback);

    /**
     * load_room_group_info: Java -> native
     */
    @Override
    @Keep
    public native boolean loadRoomGroupInfo();

    /**
     * register_room_group_info_update_callback: Java -> native
     */
    @Override
    @Keep
    public void registerRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback) {
        nativeRegisterRoomGroupInfoUpdateCallback(handle, callbackHandle, callback);
    }
    private native void nativeRegisterRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback);

    /**
     * unregister_room_group_info_update_callback: Java -> native
     */
    @Override
    @Keep
    public native void unregisterRoomGroupInfoUpdateCallback(long handle);

    /**
     * 释放 native 资源
     */
    private native void nativeDestroy();
}
