package com.galdanix.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galdanix.runtime.utils.PLogger;

/**
 * Foreground service held by the game center lobby. While a netplay game runs in the game
 * process, the lobby process hosts the game center, room and client handlers the game talks to;
 * this service keeps that process in the foreground so it is not killed meanwhile.
 * GameCenterActivity starts and binds it on entry, and unbinds and stops it when it closes.
 */
public class GCService extends Service {
    private static final String TAG = "GCService";
    private static final String CHANNEL_ID = "GCServiceChannel";
    private static final int NOTIFICATION_ID = 1003;

    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Started through startForegroundService on API 26+, which requires this call soon after.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A lobby session cannot be rebuilt after the process is killed, so no restart.
        return START_NOT_STICKY;
    }

    /**
     * The binding only ties the service's life to the lobby screen; nothing is called through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        PLogger.info(TAG, "GCService is destroyed.");
        super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "游戏大厅服务", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("游戏大厅")
                .setContentText("已进入对战大厅")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }
}
