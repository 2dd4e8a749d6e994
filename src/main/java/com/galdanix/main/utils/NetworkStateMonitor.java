/*
 * Tracks whether the device has a validated internet connection and notifies a Callback when that
 * changes. start records the current state, then registers a NetworkCallback for networks with
 * both internet and validated capabilities; stop unregisters it. A connection event always fires
 * onNetworkConnected, even when already connected. onNetworkDisconnected fires only when the
 * cached flag goes from true to false and the active network no longer qualifies. The flag
 * returned by isNetworkConnected is refreshed only at start and by these events.
 */
package com.galdanix.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.galdanix.runtime.utils.PLogger;

public class NetworkStateMonitor {

    private static final String TAG = "NetworkStateMonitor";

    public interface Callback {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }

    private final Context context;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver networkReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Callback callback;
    private boolean isNetworkConnected = false;
    private boolean isMonitoring = false;

    public NetworkStateMonitor(Context context) {
        // Keeps only the application context, so no Activity passed in is held.
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Can be set or replaced at any time; events arriving while it is null only update the cached
     * flag.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 开始监听网络变化
     */
    public void start() {
        // Prevents a second NetworkCallback from being registered; stop must run before start can
        // register again.
        if (isMonitoring) {
            PLogger.warn(TAG, "NetworkStateMonitor is already monitoring");
            return;
        }

        if (connectivityManager == null) {
            PLogger.error(TAG, "ConnectivityManager is null, cannot start monitoring");
            return;
        }

        // 获取初始网络状态
        isNetworkConnected = isNetworkAvailable();
        // The flag was set just above, before registration, so the first onAvailable on an
        // already-connected device is logged as a network change, not a new connection.
        PLogger.info(TAG, "Starting network monitor - initial state: " + (isNetworkConnected ? "Connected" : "Disconnected"));

        // 注册网络回调
        registerNetworkCallback();

        isMonitoring = true;
    }

    /**
     * 停止监听网络变化
     */
    public void stop() {
        if (!isMonitoring) {
            return;
        }

        // Unregistering nulls the callback field, so a later start builds and registers a fresh
        // one.
        unregisterNetworkCallback();
        isMonitoring = false;

        PLogger.info(TAG, "Network monitor stopped");
    }

    /**
     * 检查当前网络状态
     */
    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * 注册 NetworkCallback
     */
    private void registerNetworkCallback() {
        // Both capabilities are required, so a network that is up but not yet validated does not
        // trigger onAvailable.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                PLogger.info(TAG, "Network available: " + network);
                // Runs for each matching network that appears and notifies the callback even if
                // another network was already connected.
                NetworkStateMonitor.this.handleNetworkConnected();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing one network does not mean being offline. The active network is rechecked,
                // and the disconnect path runs only if it lacks validated internet.
                PLogger.warn(TAG, "Network lost: " + network);

                // 检查是否还有其他网络可用
                if (!isNetworkAvailable()) {
                    PLogger.warn(TAG, "No network available after loss");
                    NetworkStateMonitor.this.handleNetworkDisconnected();
                } else {
                    PLogger.info(TAG, "Network lost but another network is still available, no action needed");
                }
            }
        };


        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
            PLogger.info(TAG, "NetworkCallback registered successfully");
        } catch (Exception e) {
            PLogger.error(TAG, "Failed to register NetworkCallback", e);
        }
    }

    /**
     * 注销 NetworkCallback
     */
    private void unregisterNetworkCallback() {
        // Returns without action when no callback is registered, for example on a repeated stop.
        if (connectivityManager == null || networkCallback == null) {
            return;
        }

        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            PLogger.info(TAG, "NetworkCallback unregistered");
        } catch (Exception e) {
            PLogger.error(TAG, "Failed to unregister NetworkCallback", e);
        }

        // Cleared even if unregistering threw, so the old callback object is never reused.
        networkCallback = null;
    }

    /**
     * 注册 BroadcastReceiver
     */
    private void registerNetworkReceiver() {
        // Compares a fresh availability check with the cached flag and acts only on a change in
        // either direction.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    boolean nowConnected = isNetworkAvailable();
                    PLogger.info(TAG, "Network state changed - nowConnected: " +
                            nowConnected + ", wasConnected: " + isNetworkConnected);
                    if (nowConnected && !isNetworkConnected) {
                        // 网络连接成功
                        handleNetworkConnected();
                    } else if (!nowConnected && isNetworkConnected) {
                        // 网络断开
                        handleNetworkDisconnected();
                    }
                 }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
        PLogger.info(TAG, "Network BroadcastReceiver registered successfully");
    }

    /**
     * 注销 BroadcastReceiver
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            try {
                context.unregisterReceiver(networkReceiver);
                PLogger.info(TAG, "Network BroadcastReceiver unregistered");
            } catch (Exception e) {
                PLogger.error(TAG, "Failed to unregister network receiver", e);
            }
            // Cleared even when unregistering failed, so a second call does nothing.
            networkReceiver = null;
        }
    }

    /**
     * 检查当前是否有可用网络
     */
    private boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }

        // Only the active network is examined; a connected network that is not the active one
        // counts as unavailable here.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Requires INTERNET and VALIDATED, matching the request used for the callback. Null
        // capabilities count as unavailable.
        boolean result = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return result;
    }

    /**
     * 处理网络连接成功
     */
    private void handleNetworkConnected() {
        // Example: with the flag already true, a newly available network still calls
        // onNetworkConnected again; only the log text differs.
        boolean wasConnected = isNetworkConnected;
        isNetworkConnected = true;

        if (!wasConnected) {
            PLogger.info(TAG, "Network connected (from disconnected)");
        } else {
            PLogger.info(TAG, "Network changed (already connected, possibly switched)");
        }

        if (callback != null) {
            callback.onNetworkConnected();
        }
    }

    /**
     * 处理网络断开
     */
    private void handleNetworkDisconnected() {
        // The flag check means repeated loss reports produce a single onNetworkDisconnected until
        // a connection is seen again.
        if (isNetworkConnected) {
            isNetworkConnected = false;

            PLogger.warn(TAG, "Network disconnected");

            if (callback != null) {
                callback.onNetworkDisconnected();
            }
        }
    }
}
