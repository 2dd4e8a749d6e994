/*
 * Settings screen that shows the image-cache size and the current save root, clears cached data,
 * moves the save root to another SD card path, logs the user out and checks for app updates. The
 * save-path button first runs a storage-permission flow: handleSavePathClick either opens the path
 * chooser at once, explains and asks again, sends the user to system settings, or starts a first
 * system request. onRequestPermissionsResult routes the answer to the same three outcomes. The
 * MMKV flag "save_path_perm_requested" tells a first request from a permanent denial, and
 * awaitingSettingsReturn lets onResume retry after the settings page. A migration checks free
 * space, copies on a worker thread with a cancellable progress dialog, rewrites stored paths on
 * success, then offers to delete the source and restart.
 */
package com.galdanix.main.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.AppUpdateDialog;
import com.galdanix.main.dialogs.SingleStringListDialog;
import com.galdanix.main.entitys.AppUpdateInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.DataCleanManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.RestartReceiver;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;
import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * details:常规设置页面
 */
public class CommonSettingActivity extends BaseActivity {

    /**
     * One request code is used by both requestPermissions calls, so onRequestPermissionsResult can
     * pick out their results.
     */
    private static final int REQUEST_SAVE_PATH_PERMS = 31;

    private View btnExit, btnDestroy;
    private TextView tvCache, tvPath;
    /**
     * Both dialog fields are kept only so the show methods can skip opening a second copy while
     * one is still showing.
     */
    private AlertDialog permRationaleDialog;
    private AlertDialog permSettingDialog;
    // 跳转系统设置页时标记，返回后在 onResume 中自动重试选择路径
    private boolean awaitingSettingsReturn = false;

    public static void start() {
        // The current activity must be non-null here; it is used as both the Context and the
        // starter of the new screen.
        Activity currentActivity = BaseApplication.getInstance().getCurrentActivity();
        currentActivity.startActivity(new Intent(currentActivity, CommonSettingActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_setting;
    }

    @Override
    public void onInitData() {
        // Fills the cache-size label from Glide and the path label from FileDirManager's current
        // save root.
        tvCache.setText(GlideImageUtils.getCacheSize(mContext));
        tvPath.setText(FileDirManager.getInstance().getDefaultSaveRootPath(mContext));
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        btnExit = findViewById(R.id.btnExit);
        btnDestroy = findViewById(R.id.btnDestroy);
        tvCache = findViewById(R.id.tvCache);
        tvPath = findViewById(R.id.tvPath);
        // Logout and account-removal buttons appear only when a stored cookie exists; INVISIBLE
        // keeps the logout button's space, while GONE collapses the removal button.
        UserCookie userCookie = UserCookie.load();
        if (userCookie != null) {
            btnExit.setVisibility(View.VISIBLE);
            btnDestroy.setVisibility(View.VISIBLE);
        } else {
            btnExit.setVisibility(View.INVISIBLE);
            btnDestroy.setVisibility(View.GONE);
        }
    }

    /**
     * All clearing runs on a ThreadManager worker; only the loading UI and the label go back to
     * the main thread.
     */
    private void cleanCache() {
        showLoading();
        ThreadManager.getInstance().execute(() -> {
            // This clears the same default MMKV that holds "save_path_perm_requested", so after a
            // cache clean the permission flow treats the next request as a first one.
            MMKVUtils.defaultMMKV().clear();//清除MMKV缓存数据
            FileUtil.deleteDir(getContext().getFilesDir().getAbsolutePath() + "/mmkv");//清除MMKV文件
            DataCleanManager.cleanApplicationData(mContext);//清除应用缓存
            runOnMainThread(() -> {
                hideLoading();
                // The label is set to a fixed zero value rather than measured again.
                tvCache.setText("0.0M");
                ToastUtils.showShortToast(mContext, "清除成功");
            });
        });
    }

    private void showSdCardChoose() {
        // Lists the app's SD card paths with the current save root preselected; the callback gets
        // the chosen path string itself, not an index.
        SingleStringListDialog.show(getContext(),
                "选择SD卡路径",
                BaseApplication.getInstance().getSdCardPaths(),
                FileDirManager.getInstance().getDefaultSaveRootPath(mContext),
                position -> {
                    String srcPath = FileDirManager.getInstance().getDefaultSaveRootPath(mContext);
                    String targetPath = position;
                    if (targetPath.equals(srcPath)) {
                        ToastUtils.showShortToast(mContext, "当前路径与原路径相同!");
                        return;
                    }
                    // 复制前先做空间预校验
                    long freeSpace = FileUtil.getFreeSpace(targetPath);
                    // The whole source tree must fit: e.g. 2 GB free on the target against a 3 GB
                    // source stops here, before any file is touched.
                    long needSize = FileUtil.getDirSize(srcPath);
                    if (freeSpace < needSize) {
                        ToastUtils.showShortToast(mContext, "SD卡空间不足!");
                        return;
                    }
                    DialogUtils.showTipsDialog(mContext,
                            ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                            "切换SD卡路径会进行数据迁移,过程中请尽量不要退出.",
                            null,
                            () -> {
                                // Downloads are stopped before copying; their recorded paths are
                                // remapped from srcPath to targetPath in onCopyFinish.
                                DownloadServiceManager.getInstance().stopAll();
                                // 在子线程处理文件操作
                                AtomicBoolean isCancel = new AtomicBoolean(false);
                                ProgressDialog progressDialog = new ProgressDialog(mContext);
                                progressDialog.setIndeterminate(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // With cancelling and outside touches off, the Cancel button is
                                // the only way to stop the copy from the dialog.
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setTitle("文件移动");
                                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> isCancel.set(true));
                                ThreadManager.getInstance().execute(() -> {
                                    // Each listener callback wraps its UI work in runOnMainThread,
                                    // since the copy runs on the worker thread.
                                    FileUtil.copyDir(srcPath, targetPath, true, new FileUtil.OnCopyListener() {
                                        @Override
                                        public void onCopyStart() {
                                            runOnMainThread(progressDialog::show);
                                        }

                                        @Override
                                        public boolean onCopyProgress(String srcPath, String targetPath, int progress, boolean isDir) {
                                            runOnMainThread(() -> {
                                                progressDialog.setMessage("正在移动文件 " + srcPath + " 到 " + targetPath);
                                                progressDialog.setProgress(progress);
                                            });
                                            return !isCancel.get();
                                        }

                                        @Override
                                        public void onCopyFinish() {
                                            // On success the new root is stored in both
                                            // FileDirManager and FileDirectoryManager, download
                                            // records are remapped, and game-state rows in the
                                            // database are rewritten from srcPath to targetPath
                                            // before the label is refreshed.
                                            runOnMainThread(() -> {
                                                progressDialog.dismiss();
                                                FileDirManager.getInstance().setDefaultSavePath(position);
                                                FileDirectoryManager.getInstance().setCurrentDir(position);
                                                DownloadServiceManager.getInstance().updateFilePath(srcPath, targetPath);
                                                //更新游戏存档数据库记录位置
                                                GameInfoDatabase.createInstance(mContext);
                                                GameInfoDatabase.getInstance(mContext).getGameStateListDao().updateFilePath(srcPath, targetPath);
                                                tvPath.setText(FileDirManager.getInstance().getDefaultSaveRootPath(mContext));
                                                // The first action, the slot left null in the cache
                                                // dialog, keeps the source and goes straight to the
                                                // restart prompt; the second deletes the source
                                                // first.
                                                DialogUtils.showTipsDialog(mContext,
                                                        ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                                        "数据迁移已完成，是否删除源目录?",
                                                        () -> restartAap(),
                                                        () -> {
                                                            // 删除源目录可能阻塞主线程，放到子线程处理并显示 loading
                                                            showLoading(false, "正在删除源文件");
                                                            ThreadManager.getInstance().execute(() -> {
                                                                // Deletion runs on a worker thread; the restart
                                                                // prompt follows whether or not it succeeded.
                                                                boolean del = FileUtil.deleteDir(srcPath);
                                                                hideLoading();
                                                                if (!del) {
                                                                    ToastUtils.showShortToast(mContext, "删除源文件失败");
                                                                }
                                                                runOnMainThread(() -> restartAap());
                                                            });
                                                        });
                                            });
                                        }

                                        @Override
                                        public void onCanceled() {
                                            // A cancelled copy removes the partly filled target;
                                            // the save root and all stored paths stay on the
                                            // source.
                                            FileUtil.deleteDir(targetPath);
                                            runOnMainThread(progressDialog::dismiss);
                                        }
                                    });
                                });
                            });
                });
    }

    private void restartAap() {
        // Confirming sends an explicit broadcast to RestartReceiver; closing the dialog in any
        // other way leaves the app running with the new path.
        DialogUtils.showTipsOkDialog(
                mContext,
                ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                "请重启应用以确保设置生效.",
                () -> {
                    Intent intent = new Intent(mContext, RestartReceiver.class);
                    mContext.sendBroadcast(intent);
                }
        );
    }

    // ==================== 保存路径存储权限授权流程 ====================

    /**
     * 弹出权限说明对话框（发起系统权限请求的入口）
     */
    private void showRationaleDialog() {
        // Returns early if the explanation dialog is already on screen.
        if (permRationaleDialog != null && permRationaleDialog.isShowing()) return;
        AlertDialog.Builder ob = new AlertDialog.Builder(this);
        ob.setTitle("申请权限")
                .setMessage("需要文件存储权限才能切换/迁移游戏数据，请授权后继续。")
                .setPositiveButton("重新授权", (d, which) -> {
                    d.dismiss();
                    // Always asks for both permissions, even if one is already granted; the answer
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            REQUEST_SAVE_PATH_PERMS
                    );
                })
                .setNegativeButton("取消", (d, which) -> d.dismiss());
        permRationaleDialog = ob.create();
        permRationaleDialog.setCanceledOnTouchOutside(false);
        permRationaleDialog.show();
    }

    /**
     * 弹出前往系统设置的引导对话框（用户选了「不再询问」或系统已拒绝时）
     */
    private void showGoSettingDialog() {
        // Returns early if the settings dialog is already on screen.
        if (permSettingDialog != null && permSettingDialog.isShowing()) return;
        AlertDialog.Builder ob = new AlertDialog.Builder(this);
        ob.setTitle("权限被永久拒绝")
                .setMessage("您勾选了不再询问或系统已拒绝存储权限。请前往系统设置手动授予存储权限，否则无法切换路径。")
                .setPositiveButton("去设置", (d, which) -> {
                    d.dismiss();
                    try {
                        // Set before leaving, so onResume on return knows to check permissions
                        // again.
                        awaitingSettingsReturn = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: URI opens this app's own detail page in system settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.showShortToast(this, "打开设置失败: " + e.getMessage());
                    }
                })
                .setNegativeButton("取消", (d, which) -> d.dismiss());
        permSettingDialog = ob.create();
        permSettingDialog.setCanceledOnTouchOutside(false);
        permSettingDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SAVE_PATH_PERMS) {
            // A denied permission with no rationale to show counts as "don't ask again". Example:
            // READ denied with rationale, WRITE granted gives the explanation dialog again; any
            // denied permission without rationale gives the settings dialog.
            boolean allGranted = true;
            boolean neverAskAgain = false;
            // With an empty permissions array the loop does nothing, allGranted stays true and the
            // path chooser opens.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // 系统已拒绝且不再询问 → 只能去设置
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        neverAskAgain = true;
                    }
                }
            }
            if (allGranted) {
                showSdCardChoose();
            } else if (neverAskAgain) {
                showGoSettingDialog();
            } else {
                showRationaleDialog();
            }
        }
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAboutUs).setOnClickListener(v -> AboutUsActivity.start());
        findViewById(R.id.btnCleanCache).setOnClickListener(v -> {
            DialogUtils.showTipsDialog(mContext, "清除缓存", "您确定清除缓存吗?", null, this::cleanCache);
        });
        findViewById(R.id.btnSavePath).setOnClickListener(v -> handleSavePathClick());
        // Logout clears the cookie, posts EventUserInfoChange so listeners refresh user state, and
        // closes the screen.
        btnExit.setOnClickListener(v -> {
            UserCookie.clear();
            EventBus.getDefault().post(new Events.EventUserInfoChange());
            finish();
        });
        btnDestroy.setOnClickListener(v -> {
            showLoading("正在注销");
            // Same steps as logout, run on the main thread after a 1000 ms loading delay.
            ThreadManager.getInstance().runOnMainThread(() -> {
                hideLoading();
                UserCookie.clear();
                EventBus.getDefault().post(new Events.EventUserInfoChange());
                finish();
            }, 1000);
        });
        findViewById(R.id.btnUpdate).setOnClickListener(v -> checkAppUpdate());
    }

    private void checkAppUpdate() {
        API.getInstance().checkUpdate(new ResponseCallback<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo data) {
                // A returned code above 511 opens AppUpdateDialog with the data passed as the
                // "data" argument; any other code counts as up to date.
                if (data.getCode() > 511) {
                    AppUpdateDialog df = new AppUpdateDialog();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", data);
                    df.setArguments(bundle);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(df, "app_update")
                            .commitAllowingStateLoss();
                } else {
                    ToastUtils.showShortToast(mContext, "您当前已经是最新版本");
                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    // ==================== 保存路径存储权限授权流程 ====================

    /**
     * 检查保存路径所需的读写存储权限
     * 写操作（迁移）依赖 WRITE，读取/列目录依赖 READ，二者均需批准
     */
    private boolean hasAllSavePathPermissions() {
        // Returns true only when both WRITE and READ are granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 点击「选择路径」：已授权直接弹出 SD 卡选择；
     * 未授权则发起权限请求，仅当曾请求过且系统不再弹出授权框时才引导去设置
     */
    private void handleSavePathClick() {
        if (hasAllSavePathPermissions()) {
            showSdCardChoose();
            return;
        }
        // 挑出尚未授予的权限
        ArrayList<String> needRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        boolean hasRationale = false;
        // Rules per missing permission: no rationale with the flag set means permanent denial, so
        // go to settings. First click: no rationale and no flag, fall through. After one denial:
        // rationale true, explain first. A no-rationale permission met before a rationale one
        // still wins.
        for (String p : needRequest) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, p);
            // 曾发起过请求且系统不再弹出授权框 → 引导去设置
            if (!rationale && MMKVUtils.defaultMMKV().getBoolean("save_path_perm_requested", false)) {
                showGoSettingDialog();
                return;
            }
            if (rationale) hasRationale = true;
        }
        if (hasRationale) {
            // 曾有拒绝行为，先对用户做解释再请求一次
            showRationaleDialog();
            return;
        }
        // 首次申请：直接拉起系统授权弹窗（标记已向系统发起过请求）
        MMKVUtils.defaultMMKV().putBoolean("save_path_perm_requested", true);
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                REQUEST_SAVE_PATH_PERMS
        );
    }

    /**
     * 从系统设置页返回后自动重试：检测到授权立即弹出 SD 卡选择
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (awaitingSettingsReturn) {
            // Cleared first so later resumes, such as returning from other screens, do not retry.
            awaitingSettingsReturn = false;
            if (hasAllSavePathPermissions()) {
                showSdCardChoose();
            } else {
                PLogger.info("CommonSettingActivity", "检查到存储权限仍未授权");
            }
        }
    }
}
