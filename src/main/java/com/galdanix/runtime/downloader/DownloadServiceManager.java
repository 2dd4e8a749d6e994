/*
 * Gives each process one entry point to the download service and a per-tag cache of
 * DownloadTaskInfo. After init, the first call needing the service either creates
 * DownloadServiceImpl and registers its binder with PonyServiceManager (main process) or looks
 * that binder up by interface name (other processes), then registers this object as a status
 * callback under the process name. Status events arrive through the binder callback, update the
 * cached entry for their tag and are passed to every registered DownloadStatusChangeListener. Most
 * remote calls log failures and return a fallback instead of throwing.
 */
package com.galdanix.runtime.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdanix.runtime.PonyServiceManager;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DownloadServiceManager extends IDownloadStatusCallback.Stub {
    private static final String TAG = "DownloadServiceManager";
    private static DownloadServiceManager instance = null;
    private Context mContext;
    private String processName;
    private IDownloadService downloadService;
    private boolean isMainProcess;
    private final List<DownloadStatusChangeListener> downloadStatusChangeListeners = new ArrayList<>();
    /**
     * Synchronized map because the callback path updates it without holding this manager's lock,
     * while other methods do hold it.
     */
    private final Map<String, DownloadTaskInfo> downloadTaskInfoMap = Collections.synchronizedMap(new HashMap<>());

    private DownloadServiceManager() {
    }

    public static DownloadServiceManager getInstance() {
        if (instance == null) {
            instance = new DownloadServiceManager();
        }
        return instance;
    }

    /**
     * Must run before the first service call: getDownloadService reads mContext, isMainProcess and
     * processName.
     */
    public void init(Context context, String processName, boolean isMainProcess) {
        mContext = context;
        this.isMainProcess = isMainProcess;
        this.processName = processName;
    }

    /**
     * Synchronized so concurrent first calls create or look up the service only once.
     */
    private synchronized IDownloadService getDownloadService() {
        if (downloadService != null) {
            return downloadService;
        }
        if (isMainProcess) {
            downloadService = new DownloadServiceImpl(mContext);
            PonyServiceManager.registerService(mContext, IDownloadService.class.getName(), downloadService.asBinder());
        } else {
            downloadService = IDownloadService.Stub.asInterface(PonyServiceManager.getService(mContext, IDownloadService.class.getName()));
        }
        try {
            // A failed registration is logged and the service is still returned and kept, so this
            // process then gets no status events.
            downloadService.registerDownloadStatusCallback(processName, this);
        } catch (Exception e) {
            PLogger.error(TAG, "getDownloadService error: " + e.getMessage());
        }
        return downloadService;
    }

    /**
     * 移除非主进程注册的下载状态回调
     */
    public synchronized void removeChildProcessDownloadStatusCallback() {
        // Returns early so the call never creates or fetches the service just to clean it.
        if (downloadService == null) {
            return;
        }
        try {
            getDownloadService().removeChildProcessDownloadStatusCallback();
        } catch (Exception e) {
            PLogger.error(TAG, "removeChildProcessDownloadStatusCallback error: " + e.getMessage());
        }
    }

    /**
     * 注册下载状态改变监听器
     */
    public synchronized void registerDownloadStatusChangeListener(DownloadStatusChangeListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice is ignored.
        if (downloadStatusChangeListeners.contains(listener)) {
            return;
        }
        downloadStatusChangeListeners.add(listener);
    }

    /**
     * 获取任务信息
     *
     * @param tag 下载任务标记
     * @return 下载任务信息对象
     */
    public synchronized DownloadTaskInfo getDownloadTaskInfo(String tag) {
        if (TextUtils.isEmpty(tag)) {
            PLogger.error(TAG, "getDownloadTaskInfo: tag is null/empty");
            throw new RuntimeException("getDownloadTaskInfo: Tag cannot be null or empty");
        }
        try {
            // The entry is created before the service call, so it stays cached even if the call
            // below fails and null is returned.
            DownloadTaskInfo task = downloadTaskInfoMap.computeIfAbsent(tag, DownloadTaskInfo::new);
            DownloadInfo downloadInfo = getDownloadService().getDownloadInfo(tag);
            if (downloadInfo != null) {
                // The description is fetched from the service only when the entry has none yet.
                if (TextUtils.isEmpty(task.getStatusInfo())) {
                    String statusInfo = getDownloadService().getDownloadStatusDesc(downloadInfo.getStatus().ordinal());
                    task.setStatusInfo(statusInfo);
                }
                task.update(downloadInfo);
            }
            return task;
        } catch (Throwable e) {
            PLogger.error(TAG, "getDownloadTaskInfo error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 获取下载任务对象
     *
     * @param tag 下载任务标记
     * @return {@link  IDownloadTask}
     */
    public synchronized IDownloadTask getDownloadTask(String tag) {
        // An empty tag throws; any other failure, including a null task from the service, is
        // logged and returns null.
        if (TextUtils.isEmpty(tag)) {
            PLogger.error(TAG, "getDownloadTask: tag is null/empty");
            throw new RuntimeException("getDownloadTask: Tag cannot be null or empty");
        }
        try {
            IDownloadTask task = getDownloadService().getDownloadTask(tag);
            if (task != null) {
                return task;
            }
            PLogger.error(TAG, "getDownloadTask task is null for tag: " + tag);
        } catch (Throwable e) {
            PLogger.error(TAG, "getDownloadTask error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 刷新指定 tag 的任务状态。
     *
     * @param tag 下载任务标记
     */
    public void refresh(String tag) {
        // A null result from getDownloadTaskInfo makes this a no-op, but an empty tag still
        // throws.
        onDownloadStatusChanged(getDownloadTaskInfo(tag));
    }

    /**
     * 移除下载任务并释放资源。
     *
     * @param tag 下载任务标记
     */
    public void removeDownloadInfo(String tag) {
        removeDownloadInfo(tag, true);
    }

    /**
     * 移除下载任务并释放资源。
     *
     * @param tag       下载任务标记
     * @param isNotifyZero 是否需要通知。
     */
    public void removeDownloadInfo(String tag, boolean isNotifyZero) {
        if (!TextUtils.isEmpty(tag)) {
            try {
                DownloadTaskInfo info = downloadTaskInfoMap.get(tag);
                // The task is cancelled before the cache entry and the stored record are removed,
                // while a reference to it is still held.
                if (info != null && info.getTask() != null) {
                    info.getTask().cancel();
                }
                downloadTaskInfoMap.remove(tag);
                getDownloadService().removeDownloadInfo(tag);
                if (isNotifyZero) {
                    // A fresh DownloadTaskInfo for the tag lets listeners see the task in its
                    // initial state.
                    onDownloadStatusChanged(new DownloadTaskInfo(tag));
                }
            } catch (RemoteException e) {
                PLogger.error(TAG, "removeDownloadInfo RemoteException: " + e.getMessage());
            } catch (Throwable e) {
                PLogger.error(TAG, "removeDownloadInfo fatal: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 下载任务状态发生变化后的回调方法。
     *
     * @param taskInfo 下载任务详细信息
     */
    public void onDownloadStatusChanged(DownloadTaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }
        try {
            List<DownloadStatusChangeListener> listeners;
            // Listeners are copied under the lock and called outside it; since the try encloses
            // the loop, an exception from one listener is logged and the remaining listeners are
            // not called.
            synchronized (this) {
                listeners = new ArrayList<>(downloadStatusChangeListeners);
            }
            for (DownloadStatusChangeListener listener : listeners) {
                listener.onDownloadStatusChange(taskInfo);
            }
        } catch (Exception e) {
            PLogger.error(TAG, "onDownloadStatusChanged error: " + e.getMessage());
        }
    }

    public void stopAll() {
        try {
            getDownloadService().stopAll();
        } catch (RemoteException e) {
            PLogger.error(TAG, e.getMessage());
        }
    }

    public void updateFilePath(String tag, String newFilePath) {
        try {
            getDownloadService().updateFilePath(tag, newFilePath);
        } catch (Exception e) {
            PLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * 更新此下载任务状态栏通知的 pendingIntent 信息
     *
     * @param tag       下载任务标记
     * @param className 点击通知后打开的 Activity 类。
     * @param extra     跳转 Intent 需要的参数
     */
    public void updateNotifyPendingIntentWithClassName(String tag, String className, String extra) {
        try {
            getDownloadService().updateNotifyPendingIntentWithClassName(tag, className, extra);
        } catch (RemoteException e) {
            PLogger.error(TAG, e.getMessage());
        }
    }

    public void updateNotifyPendingIntent(String tag, PendingIntent pendingIntent) {
        try {
            getDownloadService().updateNotifyPendingIntent(tag, pendingIntent);
        } catch (RemoteException e) {
            PLogger.error(TAG, e.getMessage());
        }
    }

    public long addDownloadInfo(String url, String filePath, int taskType, int threadCount, int reTryCount) {
        try {
            return getDownloadService().addDownloadInfo(url, filePath, taskType, threadCount, reTryCount);
        } catch (Exception e) {
            PLogger.error(TAG, e.getMessage());
        }
        // 0 is returned when the service call fails.
        return 0;
    }

    @Override
    public void onDownloadStatusChanged(long id, DownloadTaskStatus status, long current, long total, int progress, String text, String title, String tag, IDownloadTask task) {
        // Events without a tag can't be matched to a cache entry, so they are dropped.
        if (TextUtils.isEmpty(tag)) {
            PLogger.error(TAG, "onDownloadStatusChanged: received null/empty tag; skipping update");
            return;
        }

        // Events for a tag not seen before create its entry, so listeners get updates even for
        // tasks never requested through getDownloadTaskInfo.
        DownloadTaskInfo info = downloadTaskInfoMap.computeIfAbsent(tag, DownloadTaskInfo::new);
        info.update(id, status, current, total, progress, text, task);
        onDownloadStatusChanged(info);
    }
}
