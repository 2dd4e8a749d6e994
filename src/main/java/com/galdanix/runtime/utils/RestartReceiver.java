package com.galdanix.runtime.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Restarts the app: schedules its launcher activity to open shortly, then ends every process of
 * the app, so all of them start again with fresh state (e.g. after the storage folder moved).
 */
public class RestartReceiver extends BroadcastReceiver {
    private static final String TAG = "RestartReceiver";
    /**
     * Delay before the launcher activity opens, long enough for the processes to be gone.
     */
    private static final long RESTART_DELAY_MS = 300;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launchIntent == null) {
            PLogger.error(TAG, "No launcher activity, restart skipped");
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long triggerAt = System.currentTimeMillis() + RESTART_DELAY_MS;
            // Exact alarms need the user's permission from Android 12 on; without it the inexact
            // alarm still fires, only possibly later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntent);
            }
        }
        PLogger.info(TAG, "Restarting app");
        killOtherProcesses(appContext);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Ends the app's other processes (e.g. the game process); this one is ended last by the
     * caller.
     */
    private static void killOtherProcesses(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        int myPid = Process.myPid();
        int myUid = Process.myUid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == myUid && info.pid != myPid) {
                Process.killProcess(info.pid);
            }
        }
    }
}
