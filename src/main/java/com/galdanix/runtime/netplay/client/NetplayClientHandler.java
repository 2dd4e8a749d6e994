/*
 * Exposes a native netplay client as a Binder service. Nearly every method is a JNI call, and the
 * Java side keeps only the handle that native init returns. Class initialization loads the native
 * library. The constructor obtains the handle and fails fast if it is zero. destroy releases the
 * handle once and then zeroes it, which is what isDestroyed reports. Callback registration goes
 * through thin public wrappers into private native methods. Unregistration, card, room, game and
 * query requests bind straight to native code. init receives this instance itself along with
 * creating the handle.
 */
package com.galdanix.runtime.netplay.client;

import com.galdanix.runtime.netplay.client.callbacks.IClientConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.IExitClientCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequestCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequesterResultCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStartCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStateBackupCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoadingStateCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoginOnlineRoomCallback;
import com.galdanix.runtime.netplay.client.callbacks.IMameCardChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.INetStatusUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IOnlineRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IPlayerReadyStatusChangeCallback;
import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PluginLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public final class NetplayClientHandler extends INetplayClientHandler.Stub {
    // Network protocol type annotation
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionType {}
    
    // Network protocol constants
    public static final int NET_TYPE_TCP = 0;
    public static final int NET_TYPE_UDP = 1;
    public static final int NET_TYPE_KCP = 2;
    
    // Native pointer to the C++ implementation
    private long mNativePtr;

    static {
        // Runs once, when the class is initialized, so the library is loaded before the
        // constructor calls init. A native method called without its library bound fails with
        // UnsatisfiedLinkError.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    /**
     * Each instance owns exactly one native handle, created here and released by destroy.
     */
    public NetplayClientHandler() {
        // init is static, so it is given this explicitly; the long it returns is the only
        // Java-side reference to the native instance.
        mNativePtr = init(this);
        // Zero is init's failure value, so throwing here means no object exists with an unusable
        // handle.
        if (mNativePtr == 0) {
            throw new RuntimeException("Failed to initialize native NetplayClientHandler");
        }
    }

    /**
     * Destroys the client and releases native resources.
     */
    @Override
    public void destroy() {
        // Makes destroy idempotent: a second call sees the zeroed handle and returns without
        // calling native code again.
        if (mNativePtr == 0) {
            return; // Already destroyed
        }

        // nativeDestroy runs while mNativePtr is still set, and only then is the handle cleared,
        // so isDestroyed turns true only after the native release has returned.
        nativeDestroy();
        mNativePtr = 0;
    }

    /**
     * Checks if the client has been destroyed.
     * @return true if destroyed, false otherwise
     */
    public boolean isDestroyed() {
        // Reflects only the Java-side handle: true after destroy, and false from construction
        // until then.
        return mNativePtr == 0;
    }

    /**
     * The boolean result comes straight from native code; the Java layer neither validates the
     * arguments nor checks whether destroy has already run.
     */
    @Override
    public native boolean connect2LocalServer(String deviceId, int port, int protectedMode, int connType, int gameId,
                                              String clientIP, String clientName, int roomSecurity);

    /**
     * Takes the same core arguments as the local variant, plus remote host, ping, password and
     * client identity fields, all passed unchanged to native code.
     */
    @Override
    public native boolean connect2RemoteServer(String serverHost, int serverPort, int protectedMode, int connType,
                                               int gameId, String clientIP, String clientName, int roomSecurity,
                                               int maxPing, int requirePassword, int passwordValue, 
                                               String clientVersion, String clientIdentifier, int isValid);

    /**
     * Each public register method passes its client id, its second long argument and its callback
     * unchanged to the matching private native method. Java adds no checks, so a null callback
     * reaches native code as it is.
     */
    @Override
    public void registerClientConnectStatusChangeCallback(long clientId, long clientSlot, IClientConnectStatusChangeCallback callback) {
        nativeRegisterClientConnectStatusChangeCallback(clientId, clientSlot, callback);
    }

    @Override
    public void registerNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback) {
        nativeRegisterNetStatusUpdateCallback(clientId, netType, callback);
    }

    @Override
    public void registerMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback) {
        nativeRegisterMameCardChangeCallback(clientId, mameCardId, callback);
    }

    @Override
    public void registerGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback) {
        nativeRegisterGameRestartRequestCallback(clientId, snapshotId, callback);
    }

    @Override
    public void registerLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback) {
        nativeRegisterLoginOnlineRoomCallback(clientId, assetPtr, callback);
    }

    @Override
    public void registerPlayerReadyStatusChangeCallback(
            long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback) {
        nativeRegisterPlayerReadyStatusChangeCallback(clientId, readyStatus, callback);
    }

    @Override
    public void registerGameStartCallback(long clientId, long startSignal, IGameStartCallback callback) {
        nativeRegisterGameStartCallback(clientId, startSignal, callback);
    }

    @Override
    public void registerOnlineRoomInfoUpdateCallback(
            long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback) {
        nativeRegisterOnlineRoomInfoUpdateCallback(clientId, roomUserList, callback);
    }

    @Override
    public void registerGameRestartRequesterResultCallback(
            long clientId, long positionPtr, IGameRestartRequesterResultCallback callback) {
        nativeRegisterGameRestartRequesterResultCallback(clientId, positionPtr, callback);
    }

    @Override
    public void registerGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback) {
        nativeRegisterGameStateBackupCallback(clientId, buffer, callback);
    }

    @Override
    public void registerOnLoadingStateCallback(
            long clientId, long gameInfo, ILoadingStateCallback callback) {
        nativeRegisterOnLoadingStateCallback(clientId, gameInfo, callback);
    }

    /**
     * The exit callback follows the same pattern: IExitClientCallback.callOnClientExit then
     * carries an exit code and a message back to the registrant.
     */
    @Override
    public void registerExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback) {
        nativeRegisterExitClientCallback(clientId, ethernetId, callback);
    }

    /**
     * Unregistration is bound natively with no Java wrapper and takes only the client id, unlike
     * registration, which also passes a second long.
     */
    @Override
    public native void unregisterClientConnectStatusChangeCallback(long clientId);

    @Override
    public native void unregisterGameRestartRequestCallback(long clientId);

    @Override
    public native void unregisterMameCardChangeCallback(long clientId);

    @Override
    public native void unregisterLoginOnlineRoomCallback(long clientId);

    @Override
    public native void unregisterPlayerReadyStatusChangeCallback(long clientId);

    @Override
    public native void unregisterGameStartCallback(long clientId);

    @Override
    public native void unregisterOnlineRoomInfoUpdateCallback(long clientId);

    @Override
    public native void unregisterNetStatusUpdateCallback(long clientId);

    @Override
    public native void unregisterGameRestartRequesterResultCallback(long clientId);

    @Override
    public native void unregisterGameStateBackupCallback(long clientId);

    @Override
    public native void unregisterOnLoadingStateCallback(long clientId);

    @Override
    public native void unregisterExitClientCallback(long clientId);

    public native void forceReconnectOnNetworkChange();

    /**
     * The card requests pass a file name, or nothing for eject, to native code and return its
     * boolean outcome.
     */
    @Override
    public native boolean requestMameCardCreate(String filename);

    @Override
    public native boolean requestMameCardInsert(String filename);

    @Override
    public native boolean requestMameCardEject();

    /**
     * The list and its NPMameCard elements are built by native code and returned as they are.
     */
    @Override
    public native List<NPMameCard> getMameCardInfos();

    @Override
    public native boolean responseGameRestartRequest(boolean agree); // true: agree, false: decline

    /**
     * Reports a completed state backup with its size, identifier and hash string, all forwarded
     * unchanged.
     */
    @Override
    public native boolean requestBackupComplete(int bufferSize, int identifier, String md5Hash);

    /**
     * The start, ready and reset requests take no arguments; each returns native code's boolean.
     */
    @Override
    public native boolean requestStartGame();

    @Override
    public native boolean requestReadyGame();

    @Override
    public native boolean requestResetGame();

    /**
     * The role is a plain int handed to native code; no range is checked in Java.
     */
    @Override
    public native boolean requestUpdatePlayerRole(int playerRole);

    @Override
    public native int getPlayerId();

    @Override
    public native int getPlayerRole();

    /**
     * The NPPlayer list is built natively, like getMameCardInfos.
     */
    @Override
    public native List<NPPlayer> getPlayers();

    @Override
    public native boolean requestRoomInfo();

    @Override
    public native boolean isClientRunning();

    /**
     * Returns native code's boolean, separately from destroy, which frees the handle.
     */
    @Override
    public native boolean exit();

    /**
     * Sets the uploader mode for the client.
     * @param enable true to enable uploader mode, false to disable
     */
    @Override
    public native void setUploader(boolean enable);

    /**
     * Sets the default state path for the client.
     * @param path the default state path to use
     */
    @Override
    public native void setDefaultStatePath(String path);

    /**
     * Sets the cache path for the client.
     * @param cachePath the cache path to use
     */
    @Override
    public native void setCachePath(String cachePath);

    /**
     * Native method to attach the game core to the client.
     * @param gameCorePtr the native pointer to the game core instance
     */
    public native void attachGameCore(long gameCorePtr);

    /**
     * Notifies the native client that the game has been loaded.
     */
    public native void onGameLoaded();

    /**
     * Initializes a new native client instance.
     * @param clientInstance the Java client instance
     * @return native pointer to the client instance, or 0 if failed
     */
    private static native long init(NetplayClientHandler clientInstance);

    /**
     * Destroys the native client and releases all resources.
     */
    private native void nativeDestroy();

    /**
     * Private native targets of the public register wrappers; their signatures must stay in step
     * with the native library's bindings.
     */
    private native void nativeRegisterExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback);

    private native void nativeRegisterClientConnectStatusChangeCallback(long clientId, long clientSlot, IClientConnectStatusChangeCallback callback);

    private native void nativeRegisterNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback);

    private native void nativeRegisterMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback);

    private native void nativeRegisterGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback);

    private native void nativeRegisterLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback);

    private native void nativeRegisterPlayerReadyStatusChangeCallback(long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback);

    private native void nativeRegisterGameStartCallback(long clientId, long startSignal, IGameStartCallback callback);

    private native void nativeRegisterOnlineRoomInfoUpdateCallback(long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback);

    private native void nativeRegisterGameRestartRequesterResultCallback(long clientId, long positionPtr, IGameRestartRequesterResultCallback callback);

    private native void nativeRegisterGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback);

    private native void nativeRegisterOnLoadingStateCallback(long clientId, long gameInfo, ILoadingStateCallback callback);
}
