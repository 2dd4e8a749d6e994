/*
 * Bound service that gives each client a shared netplay client handler as its binder, and stops
 * itself when it receives its own shutdown broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two stay balanced for each service lifetime.
 */
package com.galdanix.runtime.netplay.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.utils.PLogger;

public class NPService extends Service {
    private static final String TAG = "NPService";
    public static final String ACTION_SHUTDOWN_SERVICE = "NPService.ACTION_SHUTDOWN_SERVICE";

    private static NetplayClientHandler clientHandler;

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHUTDOWN_SERVICE.equals(intent.getAction())) {
                NPService.this.stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_SHUTDOWN_SERVICE);
        registerReceiver(shutdownReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shutdownReceiver);
        PLogger.info(TAG, "NPService is destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The handler is static, so it outlives a single service instance. It is created on first
        // bind and replaced only once it reports itself destroyed.
        if (clientHandler == null || clientHandler.isDestroyed()) {
            clientHandler = new NetplayClientHandler();
        }
        return clientHandler;
    }
}
