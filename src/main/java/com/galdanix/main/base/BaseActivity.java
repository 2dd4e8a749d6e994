package com.galdanix.main.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdanix.main.utils.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;

import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's screens. onCreate sets the layout from getLayoutId(), sets up the status bar
 * (setUpStatusBar), then calls onInitView with the inflated root, onInitListener and onInitData,
 * in that order. It also offers a loading dialog, runtime permission requests with a callback,
 * and posting to the main thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * This activity, for helpers and dialogs that need a Context or an Activity.
     */
    protected Activity mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mLoadingDialog;
    private View mRootView;
    private boolean mForeground = false;
    private final SparseArray<PermissionsResultListener> mPermissionListeners = new SparseArray<>();
    private final SparseArray<String[]> mPermissionRequests = new SparseArray<>();
    private final List<ActivityResultLauncher<Intent>> mLaunchers = new ArrayList<>();
    private final AtomicInteger mNextLauncherKey = new AtomicInteger();

    /**
     * Result of performRequestPermissions.
     */
    public interface PermissionsResultListener {
        /**
         * Every asked permission is granted (also when all were granted before the call).
         */
        void onPermissionAllGranted();

        /**
         * At least one asked permission was refused. grantResults holds one
         * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED per permission asked for.
         */
        void onPermissionGranted(int[] grantResults);
    }

    public abstract int getLayoutId();

    /**
     * @param root the view inflated from getLayoutId()
     */
    public abstract void onInitView(View root, Bundle savedInstanceState);

    public abstract void onInitListener();

    public abstract void onInitData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (getLayoutId() != 0) setContentView(getLayoutId());
        setUpStatusBar();
        ViewGroup content = findViewById(android.R.id.content);
        mRootView = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        onInitView(mRootView, savedInstanceState);
        onInitListener();
        onInitData();
    }

    /**
     * Light status bar with dark icons over the page. Screens with another look (full screen
     * games, transparent headers) override this.
     */
    protected void setUpStatusBar() {
        ImmersionBar.with(this)
                .statusBarColor(android.R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(android.R.color.white)
                .navigationBarDarkIcon(true)
                .fitsSystemWindows(true)
                .init();
    }

    public Context getContext() {
        return this;
    }

    /**
     * The view inflated from getLayoutId().
     */
    public View getRootView() {
        return mRootView;
    }

    /**
     * The main thread handler that runOnMainThread posts to.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * True while the activity is resumed (between onResume and onPause).
     */
    public boolean isForeground() {
        return mForeground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mForeground = true;
    }

    @Override
    protected void onPause() {
        mForeground = false;
        super.onPause();
    }

    /**
     * Shows a short toast. Safe to call from any thread.
     */
    public void showToast(String message) {
        ToastUtils.showShortToast(this, message);
    }

    /**
     * Posts the task to the main thread. Tasks still waiting when the activity is destroyed are
     * dropped.
     */
    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Posts the task to the main thread to run after delayMillis. Tasks still waiting when the
     * activity is destroyed are dropped.
     */
    public void runOnMainThread(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void showLoading() {
        showLoading(false, null);
    }

    public void showLoading(String message) {
        showLoading(false, message);
    }

    /**
     * Shows the loading dialog, or updates its message when it is already shown. Safe to call
     * from any thread (it is posted to the main thread); ignored once the activity is finishing.
     *
     * @param cancelable whether back dismisses it
     * @param message    the text, or null for "加载中..."
     */
    public void showLoading(boolean cancelable, String message) {
        runOnMainThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            String text = message == null ? "加载中..." : message;
            if (mLoadingDialog == null) {
                mLoadingDialog = new ProgressDialog(this);
                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadingDialog.setIndeterminate(true);
            }
            mLoadingDialog.setMessage(text);
            mLoadingDialog.setCancelable(cancelable);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        });
    }

    /**
     * Shows progress in the loading dialog: the message (which may carry the percentage itself)
     * and the percent, opening the dialog when it is not shown. Safe to call from any thread.
     */
    public void setLoadingDialogProgress(String message, int percent) {
        runOnMainThread(() -> {
            if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                showLoading(false, message);
                return;
            }
            mLoadingDialog.setMessage(message == null ? "加载中..." : message);
            mLoadingDialog.setProgress(Math.max(0, Math.min(100, percent)));
        });
    }

    /**
     * Closes the loading dialog if it is shown. Safe to call from any thread.
     */
    public void hideLoading() {
        runOnMainThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        });
    }

    /**
     * Asks for the runtime permissions not yet granted. The listener hears onPermissionAllGranted
     * at once when nothing is missing, otherwise once the user answered. Permissions granted at
     * install time (not runtime ones) can't be asked for and are not asked.
     */
    public void performRequestPermissions(String[] permissions, int requestCode, PermissionsResultListener listener) {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                        && isRuntimePermission(permission)) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionAllGranted();
            }
            return;
        }
        mPermissionListeners.put(requestCode, listener);
        mPermissionRequests.put(requestCode, permissions);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    /**
     * False only for a permission the system knows and grants at install time (normal or
     * signature level). An unknown permission counts as a runtime one and is asked for.
     */
    private boolean isRuntimePermission(String permission) {
        try {
            PermissionInfo info = getPackageManager().getPermissionInfo(permission, 0);
            int level = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getProtection()
                    : info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            return level == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * One result per asked permission, in the caller's order. Permissions that were not in the
     * system request keep their current state; install-time ones count as granted.
     */
    private int[] alignResults(String[] asked, String[] requested, int[] requestedResults) {
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            int found = -1;
            for (int j = 0; j < requested.length && j < requestedResults.length; j++) {
                if (asked[i] != null && asked[i].equals(requested[j])) {
                    found = j;
                    break;
                }
            }
            if (found >= 0) {
                results[i] = requestedResults[found];
            } else if (ContextCompat.checkSelfPermission(this, asked[i]) == PackageManager.PERMISSION_GRANTED
                    || !isRuntimePermission(asked[i])) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        return results;
    }

    /**
     * A launcher that starts an Intent for a result and hands the result to the callback. It can
     * be made at any time (not only while the activity is created) and is used once: it is
     * released when the result arrives, or when the activity is destroyed. Null once the activity
     * is finishing.
     */
    @Nullable
    public ActivityResultLauncher<Intent> getActivityLauncher(ActivityResultCallback<ActivityResult> callback) {
        if (isFinishing() || isDestroyed()) {
            return null;
        }
        String key = "base_activity_launcher#" + mNextLauncherKey.getAndIncrement();
        List<ActivityResultLauncher<Intent>> holder = new ArrayList<>(1);
        ActivityResultLauncher<Intent> launcher = getActivityResultRegistry().register(key,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (!holder.isEmpty()) {
                        ActivityResultLauncher<Intent> self = holder.get(0);
                        self.unregister();
                        mLaunchers.remove(self);
                    }
                    if (callback != null) {
                        callback.onActivityResult(result);
                    }
                });
        holder.add(launcher);
        mLaunchers.add(launcher);
        return launcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsResultListener listener = mPermissionListeners.get(requestCode);
        String[] asked = mPermissionRequests.get(requestCode);
        mPermissionRequests.remove(requestCode);
        if (listener == null) {
            return;
        }
        mPermissionListeners.remove(requestCode);
        // An empty result means the request was interrupted; it counts as refused.
        boolean allGranted = grantResults.length > 0;
        int[] results = asked != null ? alignResults(asked, permissions, grantResults) : grantResults;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            listener.onPermissionAllGranted();
        } else {
            listener.onPermissionGranted(results);
        }
    }

    @Override
    protected void onDestroy() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
        mHandler.removeCallbacksAndMessages(null);
        for (ActivityResultLauncher<Intent> launcher : new ArrayList<>(mLaunchers)) {
            launcher.unregister();
        }
        mLaunchers.clear();
        super.onDestroy();
    }
}
