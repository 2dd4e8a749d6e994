/*
 * Binds each emulator plugin row and drives a download button that installs, updates, stops or
 * uninstalls that plugin's core file. On every bind a DownloadProgressListener is registered under
 * the item's tag, and it turns task status and progress into the button label. Installed items
 * have their cached task info forced to FINISH, with an update flag in the extra field, before the
 * first refresh. A click decides its action from the task status the DownloadServiceManager holds.
 * Starting a download first tries installFromLocal. If that does not apply, the service's existing
 * IDownloadTask is configured and started. Its callback unzips a finished archive before passing
 * the final status on to the service.
 */
package com.galdanix.main.adapters;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.activitys.CoreSettingActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.EmuPluginItem;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.DownloadProgressListener;
import com.galdanix.main.utils.CoreFileManager;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadStatusCallback;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.runtime.utils.ZipUtil;

/**
 * 模拟器插件管理Adapter
 */
public class EmuPluginManagerAdapter extends BaseQuickAdapter<EmuPluginItem, BaseViewHolder> {
    private static final String TAG = "EmuPluginManagerAdapter";

    public EmuPluginManagerAdapter() {
        super(R.layout.item_emu_plugin_manager);
    }

    @Override
    protected void convert(BaseViewHolder helper, EmuPluginItem item) {
        ImageView ivIcon = helper.getView(R.id.ivIcon);
        // The icon is looked up by name among mipmap resources. getIdentifier returns 0 when no
        // resource has that name.
        ivIcon.setImageResource(mContext.getResources().getIdentifier(item.getEmuSystem().getIcon(), "mipmap", mContext.getPackageName()));
        helper.itemView.setOnClickListener(v -> {
            CoreSettingActivity.start(item.getEmuSystem());
        });
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(item.getEmuSystem().getTitle());
        TextView tvInfo = helper.getView(R.id.tvInfo);
        tvInfo.setText(item.getCoreInfo());
        // The button tag joins core name and item tag, so core "x" with tag "y" gives "x_y".
        // onProgress compares against it because a recycled button may now belong to another row.
        final String tag = item.getEmuSystem().getCoreName() + "_" + item.getTag();
        final DownloadProgressButton mDownloadProgressButton = helper.getView(R.id.mDownloadProgressButton);
        mDownloadProgressButton.setTag(tag);
        mDownloadProgressButton.setEnabled(true);
        DownloadListener downloadListener = DownloadListener.getInstance();
        // A listener is registered under the item tag on every bind. What happens to a listener
        // registered earlier for the same tag is up to DownloadListener.
        downloadListener.registerDownloadListener(item.getTag(), new DownloadProgressListener(mDownloadProgressButton, tag, mContext) {
            @Override
            public void onProgress(DownloadTaskInfo downloadTaskInfo) {
                // The button is matched by tag, so progress for this plugin is not drawn onto a
                // row that has since been rebound to a different plugin.
                if (!downloadButton.getTag().equals(getTag())) return;
                downloadButton.setProgress(downloadTaskInfo.getProgress());
                switch (downloadTaskInfo.getStatus()) {
                    case PAUSE:
                        downloadButton.setCurrentText("继续");
                        break;
                    case CANCEL:
                    case NONE:
                        downloadButton.setCurrentText("安装");
                        break;
                    case ERROR:
                        downloadButton.setCurrentText("重试");
                        break;
                    case FINISH:
                        // On FINISH the extra field holds a Boolean meaning a newer version
                        // exists, and null counts as false. True shows "更新" (update); anything
                        // else shows "卸载" (uninstall).
                        Boolean b = (Boolean) downloadTaskInfo.getExtra();
                        if (b != null && b) {
                            downloadButton.setCurrentText("更新");
                        } else {
                            downloadButton.setCurrentText("卸载");
                        }
                        break;
                    default:
                        // Any other status shows the numeric progress; for example, progress 42
                        // shows "42%".
                        downloadButton.setCurrentText(downloadTaskInfo.getProgress() + "%");
                        break;
                }
            }
        });
        // Only tags the download service already knows get an initial refresh. With no task info,
        // the button keeps its current text.
        final DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(item.getTag());
        if (downloadTaskInfo != null) {
            // An installed item overrides the stored progress and status, so the button offers
            // update or uninstall rather than a stale download state. The extra field carries
            // whether a newer version is needed.
            if (item.isInstalled()) {
                downloadTaskInfo.setProgress(100);
                downloadTaskInfo.setStatus(DownloadTaskStatus.FINISH);
                downloadTaskInfo.setExtra(item.isNeedUpdate());
            }
            downloadListener.refresh(downloadTaskInfo);
        }
        //核心下载
        mDownloadProgressButton.setOnClickListener((View v) -> {
            // With no core file info there is nothing to download or remove, so the click is
            // ignored. A tag without task info is ignored as well.
            if (item.getCoreFileInfo() == null) return;
            final DownloadTaskInfo downloadTaskInfo1 = DownloadServiceManager.getInstance().getDownloadTaskInfo(item.getTag());
            if (downloadTaskInfo1 != null) {
                switch (downloadTaskInfo1.getStatus()) {
                    case LOAD_URL:
                    case START:
                    case RUNNING:
                    case UPDATE_CHANNEL:
                    // A transfer in progress is stopped. The next status the service reports
                    // decides what the button shows.
                    case WAITING: {
                        try {
                            final IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(item.getTag());
                            if (downloadTask != null) {
                                downloadTask.stop();
                            }
                        } catch (Exception e) {
                            PLogger.error(TAG, "cancel download task error: " + e.getMessage());
                        }
                    }
                    break;
                    case ERROR:
                    case NONE:
                    case CANCEL:
                    // Idle, failed, cancelled or paused tasks are (re)started. startDownload may
                    // install a local copy instead of downloading.
                    case PAUSE: {
                        try {
                            startDownload(mContext, item);
                        } catch (Exception e) {
                            PLogger.error(TAG, "start download task error: " + e.getMessage());
                        }
                    }
                    break;
                    // FINISH means the core is installed, so the click uninstalls it.
                    case FINISH: {
                        // 取消任务
                        try {
                            final IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(item.getTag());
                            if (downloadTask != null) {
                                downloadTask.cancel();
                            }
                        } catch (Exception e) {
                            PLogger.error(TAG, "cancel download task error: " + e.getMessage());
                        }
                        // The core file is deleted and the task info is reset to NONE and 0, so
                        // the button returns to "安装" (install). The core's config entry is then
                        // removed.
                        FileUtil.deleteFile(item.getCorePath());
                        downloadTaskInfo1.setStatus(DownloadTaskStatus.NONE);
                        downloadTaskInfo1.setProgress(0);
                        downloadListener.refresh(downloadTaskInfo1);
                        CoreFileManager.removeCoreFileConfig(mContext, item.getCoreFileInfo());
                        // The update flag is read after the reset, so an update click uninstalls
                        // the old core first and then downloads the new one.
                        Boolean newVersion = (Boolean) downloadTaskInfo1.getExtra();
                        if (newVersion != null && newVersion) {
                            try {
                                startDownload(mContext, item);
                            } catch (Exception e) {
                                PLogger.error(TAG, "start download task error: " + e.getMessage());
                            }
                        }
                        // The flag is cleared afterwards, so a later FINISH without a fresh flag
                        // offers uninstall.
                        downloadTaskInfo1.setExtra(false);
                        break;
                    }
                    default: {
                    }
                    break;
                }
            }
        });
    }

    /**
     * Returns true only when a local core file exists whose versionCode is at least the server's;
     * for example local 3 and server 3 give true, while local 2 and server 3 give false. True
     * means an install was started on a worker thread, not that it succeeded. False tells the
     * caller to download.
     */
    private static boolean installFromLocal(Context context, EmuPluginItem info) {
        CoreFileInfo coreFileInfoLocal = CoreFileManager.getLocalCoreFileInfo(context, info.getCoreFileInfo().getFileName());
        String extension = FileUtil.getFileExtension(info.getCoreFileInfo().getFileUrl());
        // This is the same archive path startDownload would save to, so any leftover download is
        // deleted once the local install succeeds.
        String filePath = info.getCorePath() + "." + extension;
        if (coreFileInfoLocal != null && coreFileInfoLocal.getVersionCode() >= info.getCoreFileInfo().getVersionCode()) {
            // The loading indicator shown here is hidden on both the success and failure paths
            // inside the worker.
            BaseApplication.getInstance().getCurrentActivity().showLoading("正在安装核心文件...");
            ThreadManager.getInstance().execute(() -> {
                boolean isOk = CoreFileManager.installLocalCoreFile(context, info.getCoreFileInfo().getFileName());
                // 安装成功 移除下载记录
                if (isOk) {
                    try {
                        final IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(info.getTag());
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                        // Once the record is removed, the lookup below may return null. In that
                        // case the button is not refreshed and only an error is logged.
                        DownloadServiceManager.getInstance().removeDownloadInfo(info.getTag(), false);
                    } catch (Exception e) {
                        PLogger.error(TAG, "cancel download task error: " + e.getMessage());
                    }
                    FileUtil.deleteFile(filePath);
                    BaseApplication.getInstance().getCurrentActivity().hideLoading();

                    // 获取当前下载任务信息
                    DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(info.getTag());
                    if (downloadTaskInfo != null) {
                        downloadTaskInfo.setProgress(100);
                        downloadTaskInfo.setStatus(DownloadTaskStatus.FINISH);
                        DownloadListener.getInstance().refresh(downloadTaskInfo);
                    } else {
                        PLogger.error(TAG, "installFromLocal: downloadTaskInfo is null for tag: " + info.getTag());
                    }
                    // Returning here skips the second hideLoading call below.
                    return;
                }
                // On failure only the loading indicator is hidden. The caller already received
                // true, so no network download follows.
                BaseApplication.getInstance().getCurrentActivity().hideLoading();
            });
            return true;
        }
        return false;
    }

    private static void startDownload(Context context, EmuPluginItem item) throws Exception {
        boolean isOk = installFromLocal(context, item);

        // A successful local version match ends here and the network is not used.
        if (isOk) return;

        //必须先存在该下载链接实类才能继续
        final IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(item.getTag());
        // Only a download task the service already holds for this tag can be configured and
        // started. Otherwise the call does nothing.
        if (downloadTask == null) return;

        //根据url获取后缀
        String extension = FileUtil.getFileExtension(item.getCoreFileInfo().getFileUrl());
        // The save path is the core path plus the URL's extension; for example, extension "zip"
        // gives corePath + ".zip".
        String saveFilePath = item.getCorePath() + "." + extension;

        //download ui展示的标题
        downloadTask.setDisplayName(item.getEmuSystem().getTitle());
        //download下载地址
        downloadTask.setUrl(item.getCoreFileInfo().getFileUrl());
        //download文件保存地址
        downloadTask.setSavePath(saveFilePath);
        downloadTask.setDownloadType(1);
        //设置下载状态监听
        downloadTask.setDownloadStatusChangedCallback(new IDownloadStatusCallback.Stub() {
            @Override
            public void onDownloadStatusChanged(final long id, DownloadTaskStatus status, long progress, long max, int historySpeed, String speedString, String progressString, String percent, IDownloadTask downloadTask) throws RemoteException {
                //下载完成
                if (status == DownloadTaskStatus.FINISH) {
                    // The archive is extracted into the runtime core directory. The service sees
                    // FINISH only after a successful unzip and config update, and sees ERROR if
                    // extraction fails, so the button never offers uninstall before the files
                    // exist.
                    ZipUtil.unZipFileAsync(saveFilePath, FileDirectoryManager.getInstance().getCorePath(BaseApplication.getInstance()), new ZipUtil.OnZipListener() {
                        @Override
                        public boolean onProgress(int process) {
                            return true;
                        }

                        @Override
                        public void onFinish(boolean isSucceed) {
                            DownloadTaskStatus downloadTaskStatus = DownloadTaskStatus.FINISH;
                            if (!isSucceed) {
                                downloadTaskStatus = DownloadTaskStatus.ERROR;
                            } else {
                                CoreFileManager.updateCoreFileConfig(context, item.getCoreFileInfo());
                            }
                            DownloadServiceManager.getInstance().onDownloadStatusChanged(id, downloadTaskStatus, progress, max, historySpeed, speedString, progressString, percent, downloadTask);
                        }
                    });
                } else {
                    // Every status other than FINISH is forwarded to the service unchanged.
                    DownloadServiceManager.getInstance().onDownloadStatusChanged(id, status, progress, max, historySpeed, speedString, progressString, percent, downloadTask);
                }
            }
        });
        // start is called only after URL, save path, type and callback are all set.
        downloadTask.start();
    }
}
