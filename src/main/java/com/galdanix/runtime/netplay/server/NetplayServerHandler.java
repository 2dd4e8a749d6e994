package com.galdanix.runtime.netplay.server;

import androidx.annotation.Keep;

import com.galdanix.runtime.netplay.server.callbacks.IServerStatusChangeCallback;
import com.galdanix.runtime.utils.PluginLoader;

/**
 * LAN netplay server run by the host device. The server itself is native; mNativePtr holds the
 * address of its native object, and zero means this instance is destroyed. Clients, the host
 * included, join it through NetplayClientHandler.connect2LocalServer.
 */
public final class NetplayServerHandler {
    private long mNativePtr;

    static {
        // Loads the native library before init in the constructor can be linked.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    /**
     * init gets this instance so the native side can refer back to it. A zero result throws, so
     * every constructed instance starts with a nonzero pointer.
     */
    public NetplayServerHandler() {
        mNativePtr = init(this);
        if (mNativePtr == 0) {
            throw new RuntimeException("Failed to initialize native NetplayServerHandler");
        }
    }

    /**
     * Stops the server if it runs and releases the native object. Later calls return at once.
     */
    public void destroy() {
        if (mNativePtr == 0) {
            return;
        }
        nativeDestroy();
        mNativePtr = 0;
    }

    /**
     * Starts listening. The result only says whether the start was accepted; the server reports
     * SERVER_STATUS_STARTED or SERVER_STATUS_FAILED through the status callback.
     *
     * @param bindAddress   address to listen on, "0.0.0.0" for every interface
     * @param port          port to listen on
     * @param connType      protocol, one of NetplayClientHandler.NET_TYPE_*
     * @param useFec        1 to send forward error correction data, 0 not to
     * @param frameInterval frames between two input exchanges
     */
    @Keep
    public native boolean startServer(String bindAddress, int port, int connType, int useFec, int frameInterval);

    /**
     * The status callback is kept by the native server under clientId until the server is
     * destroyed. The second long is passed on unchanged.
     */
    public void registerServerStatusChangeCallback(long clientId, long callbackHandle, IServerStatusChangeCallback callback) {
        nativeRegisterServerStatusChangeCallback(clientId, callbackHandle, callback);
    }

    private static native long init(NetplayServerHandler serverInstance);

    private native void nativeDestroy();

    private native void nativeRegisterServerStatusChangeCallback(long clientId, long callbackHandle, IServerStatusChangeCallback callback);
}
