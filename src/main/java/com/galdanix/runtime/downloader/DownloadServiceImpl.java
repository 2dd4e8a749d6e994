/*
 * Implements the download service binder: it forwards data calls to the DownloadManager singleton
 * and owns one shared status callback that every task it hands out reports to. On each status
 * event that callback updates a per-tag notification builder, posts or cancels the notification,
 * then relays the event to every registered IDownloadStatusCallback, each keyed by a tag. Builders
 * and callbacks live in two maps, each guarded by its own lock, so notification and callback
 * bookkeeping don't block each other.
 */
package com.galdanix.runtime.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.galdanix.runtime.R;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DownloadServiceImpl extends IDownloadService.Stub {
    private static final String TAG = "DownloadService";
    private static final int ID = 1146573635;
    private static final String CHANNEL_ID = "DWServiceChannel";
    /**
     * Offset added to the download id to form the notification id, e.g. download id 7 uses
     * notification id 4103.
     */
    private static final int DEFAULT_NOTIFY_ID = 4096;
    private NotificationManager manager;
    private final Context mContext;
    /**
     * One builder per tag, reused across events so title, text, progress and content intent
     * accumulate on the same notification.
     */
    private final Map<String, NotificationCompat.Builder> notificationMap = new HashMap<>();
    /**
     * Keyed by the tag given at registration; registering again with the same tag replaces the
     * previous callback.
     */
    private final Map<String, IDownloadStatusCallback> downloadStatusCallbackMap = new HashMap<>();
    private final IDownloadStatusCallback.Stub callback = new IDownloadStatusCallback.Stub() {
        @Override
        public void onDownloadStatusChanged(long id, DownloadTaskStatus status, long current, long total, int progress, String text, String title, String tag, IDownloadTask task) {
            NotificationCompat.Builder builder = getNotificationBuilder(tag);
            builder.setContentTitle(title);
            builder.setContentText(text);
            // progress is shown on a 0 to 100 scale, not as bytes.
            builder.setProgress(100, progress, false);
            IDownloadTask taskLast = task;
            // Finished or cancelled downloads drop their notification and pass a null task on, so
            // callbacks receive no task object for a download that has ended.
            if (status == DownloadTaskStatus.FINISH || status == DownloadTaskStatus.CANCEL) {
                manager.cancel((int) id + DEFAULT_NOTIFY_ID);
                taskLast = null;
            } else {
                manager.notify((int) id + DEFAULT_NOTIFY_ID, builder.build());
            }
            List<IDownloadStatusCallback> callbacks;
            // Copy the callbacks under the lock, then call them outside it, so a slow or remote
            // callback can't block registration and a registration during delivery can't disturb
            // the iteration.
            synchronized (downloadStatusCallbackMap) {
                callbacks = new ArrayList<>(downloadStatusCallbackMap.values());
            }
            for (IDownloadStatusCallback statusCallback : callbacks) {
                try {
                    statusCallback.onDownloadStatusChanged(id, status, current, total, progress, text, title, tag, taskLast);
                } catch (Exception e) {
                    PLogger.error(TAG, e.getMessage());
                    manager.cancel((int) id + DEFAULT_NOTIFY_ID);
                }
            }
        }
    };

    public DownloadServiceImpl(Context context) {
        mContext = context;
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions NotificationCompat
        // ignores the builders' channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            long[] vibrationPattern = {0L};
            channel.setVibrationPattern(vibrationPattern);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized on this instance so two events for a new tag can't create two builders.
     */
    private synchronized NotificationCompat.Builder getNotificationBuilder(String tag) {
        if (notificationMap.containsKey(tag)) {
            return notificationMap.get(tag);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.app_icon_small);
        notificationMap.put(tag, builder);
        return builder;
    }

    @Override
    public void updateNotifyPendingIntentWithClassName(String tag, String className, String extra) {
        try {
            // The activity is resolved by name at run time; an unknown class or any other failure
            // is only logged, leaving the previous content intent in place.
            Intent intent = new Intent(mContext, Class.forName(className));
            if (extra != null) {
                intent.putExtra("extra", extra);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, calls targeting the same class share
            // one PendingIntent whose extras are replaced by the latest intent's.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = getNotificationBuilder(tag);
            builder.setContentIntent(pendingIntent);
        } catch (Exception e) {
            PLogger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void updateNotifyPendingIntent(String tag, PendingIntent pendingIntent) throws RemoteException {
        NotificationCompat.Builder builder = getNotificationBuilder(tag);
        builder.setContentIntent(pendingIntent);
    }

    @Override
    public void registerDownloadStatusCallback(String tag, IDownloadStatusCallback callback) {
        PLogger.debug(TAG, "registerDownloadStatusCallback, tag: {}", tag);
        synchronized (downloadStatusCallbackMap) {
            downloadStatusCallbackMap.put(tag, callback);
        }
    }

    @Override
    public void removeChildProcessDownloadStatusCallback() {
        String packageName = mContext.getPackageName();
        synchronized (downloadStatusCallbackMap) {
            Iterator<Map.Entry<String, IDownloadStatusCallback>> it = downloadStatusCallbackMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IDownloadStatusCallback> entry = it.next();
                String tag = entry.getKey();
                if (!packageName.equals(tag)) {
                    PLogger.info(TAG, "remove child process download status callback, tag: {}", tag);
                    it.remove();
                }
            }
        }
    }

    @Override
    public void unregisterDownloadStatusCallback(String tag) {
        PLogger.debug(TAG, "unregisterDownloadStatusCallback, tag: {}", tag);
        synchronized (downloadStatusCallbackMap) {
            downloadStatusCallbackMap.remove(tag);
        }
    }

    @Override
    public DownloadInfo getDownloadInfo(String tag) {
        return DownloadManager.getInstance().getDownloadInfo(tag);
    }

    @Override
    public List<DownloadInfo> loadDownloadInfo() {
        List<DownloadInfo> list = new ArrayList<>();
        DownloadInfo[] databaseList = DownloadManager.getInstance().loadDownloadInfo();
        // A null array from native code becomes an empty list.
        if (databaseList != null) {
            list.addAll(Arrays.asList(databaseList));
        }
        return list;
    }


    @Override
    public IDownloadTask getDownloadTask(String tag) {
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(tag);
        if (task == null) {
            return null;
        }
        // Every task handed out reports through the shared callback, which drives notifications
        // and the relay to registered callbacks.
        task.setDownloadStatusChangedCallback(callback);
        return task;
    }

    @Override
    public long addDownloadInfo(String url, String filePath, int taskType, int threadCount, int reTryCount) throws RemoteException {
        return DownloadManager.getInstance().addDownloadInfo(url, filePath, taskType, threadCount, reTryCount);
    }

    @Override
    public boolean removeDownloadInfo(String tag) throws RemoteException {
        DownloadManager.getInstance().removeDownloadInfo(tag);
        // Reports true once the call returns; removal errors surface only as exceptions.
        return true;
    }

    @Override
    public String getDownloadStatusDesc(int status) {
        return DownloadManager.getInstance().getDownloadStatusDesc(status);
    }

    @Override
    public void updateFilePath(String tag, String newFilePath) {
        DownloadManager.getInstance().updateFilePath(tag, newFilePath);
    }

    @Override
    public void stopAll() throws RemoteException {
        DownloadManager.getInstance().stopAll();
    }
}
