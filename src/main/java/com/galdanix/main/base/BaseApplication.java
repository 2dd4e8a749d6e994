package com.galdanix.main.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.wrapper.RefreshFooterWrapper;
import com.scwang.smart.refresh.layout.wrapper.RefreshHeaderWrapper;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The application of every process of the app (the main one and ":game", where the game screens
 * run). At start it opens the key/value store, applies the saved storage root, and sets up the
 * download service front for this process; it keeps track of the app's screens so helpers can
 * reach the current one.
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";

    /**
     * Suffix of the process the game screens run in (android:process=":game").
     */
    private static final String GAME_PROCESS_SUFFIX = ":game";

    /**
     * System property naming the backend base URL; without it the backend is looked for on this
     * machine.
     */
    private static final String API_BASE_PROPERTY = "galdanix.api.base";
    private static final String DEFAULT_API_BASE = "http://127.0.0.1:8080/";

    /**
     * System property naming the cloud storage identity (the bucket that getCosUrl builds file
     * URLs from); without it the bucket COSUploadUtils uploads to.
     */
    private static final String COS_IDENTITY_PROPERTY = "galdanix.cos.identity";
    private static final String DEFAULT_COS_IDENTITY = "galdanix-YOUR_APP_ID";

    /**
     * The device type the backend is told: this client runs on Android.
     */
    private static final int DEVICE_TYPE_ANDROID = 1;

    /**
     * Manifest meta-data holding the social/analytics app key. Without it initUM does nothing.
     */
    private static final String UMENG_APPKEY_META = "UMENG_APPKEY";

    private static BaseApplication instance;

    /**
     * Live BaseActivity instances, oldest first; the last is the one most recently created or
     * resumed.
     */
    private final List<WeakReference<BaseActivity>> activities = new ArrayList<>();

    /*
     * The header and footer of every refresh layout: the layout finishes a refresh through its
     * header (without one, the list stays refreshing) and a load-more through its footer (without
     * one, finishing the last page calls itself without end), and the footer tells the user when
     * the list has no more.
     */
    static {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setText("刷新中…");
            return new RefreshHeaderWrapper(text);
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setText("加载中…");
            return new RefreshFooterWrapper(text) {
                @Override
                public boolean setNoMoreData(boolean noMoreData) {
                    text.setText(noMoreData ? "没有更多了" : "加载中…");
                    return true;
                }
            };
        });
    }

    private boolean apiInitialized = false;
    private boolean umInitialized = false;
    private String processName;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MMKVUtils.init(this);
        // Applies the storage root saved by an earlier run before any screen reads a path (the
        // game process never runs HomeActivity's setup).
        FileDirManager.getInstance().preInit();
        String process = getCurrentProcessName();
        boolean isMainProcess = getPackageName().equals(process);
        DownloadServiceManager.getInstance().init(this, process, isMainProcess);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        if (isGameProcess(process)) {
            // Game screens log and reach the backend too, but HomeActivity.init only runs in the
            // main process.
            PLogger.init(FileDirectoryManager.getInstance().getLogPath() + "/galdanix_game_log.txt");
            initAPI();
        }
    }

    private boolean isGameProcess(String process) {
        return process != null && process.equals(getPackageName() + GAME_PROCESS_SUFFIX);
    }

    /**
     * Sets up the backend bridge with the base URL (system property galdanix.api.base, else
     * http://127.0.0.1:8080/), the app version code, the cloud storage identity and the device
     * name. Runs once per process; later calls do nothing.
     */
    public synchronized void initAPI() {
        if (apiInitialized) {
            return;
        }
        String baseUrl = System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE);
        String cosIdentity = System.getProperty(COS_IDENTITY_PROPERTY, DEFAULT_COS_IDENTITY);
        String deviceName = Build.BRAND + " " + Build.MODEL;
        API.getInstance().init(baseUrl, DEVICE_TYPE_ANDROID, String.valueOf(getVersionCode()), cosIdentity, deviceName);
        apiInitialized = true;
    }

    private long getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts the social sign-in/share and analytics SDK with the app key from the manifest
     * meta-data UMENG_APPKEY and the app's channel. Without a key nothing is started. Runs once.
     */
    public synchronized void initUM(Context context) {
        if (umInitialized) {
            return;
        }
        String appKey = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appKey = info.metaData.getString(UMENG_APPKEY_META);
            }
        } catch (Exception e) {
            PLogger.error(TAG, "initUM: cannot read meta-data: " + e.getMessage());
        }
        if (TextUtils.isEmpty(appKey)) {
            PLogger.warn(TAG, "initUM: no " + UMENG_APPKEY_META + " in the manifest, sign-in/share SDK not started");
            return;
        }
        String channel = AppUtils.getChannelName(context);
        UMConfigure.preInit(context.getApplicationContext(), appKey, channel);
        UMConfigure.init(context.getApplicationContext(), appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        umInitialized = true;
    }

    /**
     * The app's screen the user sees (the BaseActivity most recently created or resumed that is
     * still alive), or null when none is.
     */
    @Nullable
    public BaseActivity getCurrentActivity() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                BaseActivity activity = activities.get(i).get();
                if (activity != null && !activity.isDestroyed()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * The name of this process: the package name for the main process, with ":game" appended for
     * the game process.
     */
    public String getCurrentProcessName() {
        if (processName != null) {
            return processName;
        }
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name)) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = getPackageName();
        }
        processName = name;
        return name;
    }

    /**
     * Ends the game process (":game") if it runs, so a new game starts in a fresh process. The
     * calling process is never killed, even when it is the game process itself.
     */
    public static void killGameProcess() {
        BaseApplication app = getInstance();
        if (app == null) {
            return;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        String gameProcess = app.getPackageName() + GAME_PROCESS_SUFFIX;
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (gameProcess.equals(info.processName) && info.pid != myPid) {
                PLogger.info(TAG, "killGameProcess: pid " + info.pid);
                Process.killProcess(info.pid);
            }
        }
    }

    /**
     * One "<storage volume>/GaldaNix" path for each mounted storage volume (the shared storage
     * first, then removable cards), the places the data root can be moved to.
     */
    public List<String> getSdCardPaths() {
        List<String> paths = new ArrayList<>();
        List<String> roots = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // Each volume's app directory is <volume>/Android/data/<package>/files.
        File[] appDirs = getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File dir : appDirs) {
                if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                if (index > 0) {
                    String root = path.substring(0, index);
                    if (!roots.contains(root)) {
                        roots.add(root);
                    }
                }
            }
        }
        for (String root : roots) {
            paths.add(root + "/GaldaNix");
        }
        return paths;
    }

    private final class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            moveToTop(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            moveToTop(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            remove(activity);
        }

        private void moveToTop(Activity activity) {
            if (!(activity instanceof BaseActivity)) {
                return;
            }
            synchronized (activities) {
                remove(activity);
                activities.add(new WeakReference<>((BaseActivity) activity));
            }
        }

        private void remove(Activity activity) {
            synchronized (activities) {
                Iterator<WeakReference<BaseActivity>> it = activities.iterator();
                while (it.hasNext()) {
                    BaseActivity a = it.next().get();
                    if (a == null || a == activity) {
                        it.remove();
                    }
                }
            }
        }
    }
}
