/*
 * Shows the GPU drivers the user can pick from. The list is a built-in default entry followed by
 * whatever GpuDriverHelper.getGpuDrivers returns, and the user can download, delete, import and
 * install drivers from it. loadData builds the list on a worker thread and finds the entry whose
 * file path equals the path stored in MMKV under "gpu_driver". On the main thread it then swaps
 * that result into gpuDriverMetadataList and selectIndex, which the adapter reads when binding
 * rows. Installing through a row's radio button writes the chosen path back to MMKV from the
 * install callback and reloads, so the stored path is what decides the selected row. Every row
 * except the default one is tied to a download task by a tag, and its status button starts, stops
 * or deletes that download depending on the task's current status.
 */
package com.galdanix.main.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.IDownloadProgressListener;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadStatusCallback;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.model.GpuDriverMetadata;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.GpuDriverHelper;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.runtime.utils.ZipUtil;
import com.tencent.mmkv.MMKV;

import de.dlyt.yanndroid.oneui.dialog.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GpuDriverFragment extends BaseFragment {

    /**
     * MMKV key for the file path of the driver in use. installDefaultDriver stores an empty string
     * here, and loadData compares the stored value with each entry's file path to choose
     * selectIndex.
     */
    private static final String GPU_DRIVER_KEY = "gpu_driver";
    /**
     * GPU驱动元数据配置信息文件名。
     */
    private static final String META_JSON_FILENAME = "meta.json";

    /**
     * Created in onInitView; loadData calls notifyDataSetChanged on it, and every row is bound by
     * its convert.
     */
    private GpuDriverAdapter gpuDriverAdapter;

    /**
     * Index of the row drawn with the checked radio image. It is written by the runnable loadData
     * posts to the main thread and read by convert while binding.
     */
    private int selectIndex = 0;
    /**
     * Handed to the adapter in onInitView. loadData clears and refills this same instance in
     * place, then calls notifyDataSetChanged.
     */
    private final List<GpuDriverMetadata> gpuDriverMetadataList = new ArrayList<>();

    /**
     * Assigned in onInitView. loadData's worker thread and the install callbacks read and write
     * it.
     */
    private MMKV mmkv;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_gpudriver;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        mmkv = MMKVUtils.defaultMMKV();

        // 初始化GPU驱动参数
        GpuDriverHelper.initializeDriverParameters(getContext(), null);

        gpuDriverAdapter = new GpuDriverAdapter();

        // The list is still empty here, so no rows show until loadData has run and posted its
        // result.
        gpuDriverAdapter.setNewData(gpuDriverMetadataList);
        final RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Raises the RecyclerView's off-screen view cache to 32767 items, so rows scrolled out of
        // view are kept bound instead of being returned to the recycled pool.
        mRecyclerView.setItemViewCacheSize(Short.MAX_VALUE);
        gpuDriverAdapter.bindToRecyclerView(mRecyclerView);
    }

    /**
     * Only the name and description are set on this entry. loadData always puts it at index 0, so
     * convert treats position 0 as the default driver, and onInstallDriver treats an empty file
     * path as a request to install the default.
     */
    private GpuDriverMetadata getDefault() {
        GpuDriverMetadata emptyMetadata = new GpuDriverMetadata();
        emptyMetadata.setName("默认驱动");
        emptyMetadata.setDescription("系统默认驱动");
        return emptyMetadata;
    }

    /**
     * Can be called from any thread. The list is built and searched on a worker thread, and only
     * the posted runnable touches the adapter, the shared list and selectIndex.
     */
    private void loadData() {
        ThreadManager.getInstance().execute(() -> {
            // 默认驱动 + 自定义驱动
            final List<GpuDriverMetadata> list = new ArrayList<>();
            list.add(getDefault());
            final List<GpuDriverMetadata> gpuDrivers =
                    Arrays.asList(GpuDriverHelper.getGpuDrivers());
            list.addAll(gpuDrivers);

            String gpuDriver = mmkv.getString(GPU_DRIVER_KEY, "");
            // 取当前正在使用的驱动
            int selectIndex = 0;
            // The first entry whose path matches wins. If nothing matches, selectIndex stays 0,
            // the default entry. For example, if the stored path equals the path of list index 2,
            // row 2 shows as selected.
            for (int i = 0; i < list.size(); i++) {
                GpuDriverMetadata gpuDriverMetadata = list.get(i);
                String filePath = gpuDriverMetadata.getFilePath();
                if (filePath.equals(gpuDriver)) {
                    selectIndex = i;
                    break;
                }
            }

            // The lambda below cannot capture the loop variable, which is reassigned, so its final
            // value is copied here first.
            final int selectIndexFinal = selectIndex;
            ThreadManager.getInstance().runOnMainThread(() -> {
                GpuDriverFragment.this.selectIndex = selectIndexFinal;
                gpuDriverMetadataList.clear();
                gpuDriverMetadataList.addAll(list);
                gpuDriverAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Reads meta.json out of the archive at uri and rejects the file when that content is empty.
     * Otherwise it copies the file into the Vulkan driver directory and reloads the list on
     * success. The check and the copy run on the calling thread.
     */
    public void importDriver(final String uri) {
        String jsonString = ZipUtil.getFileContent(uri, META_JSON_FILENAME);
        if (TextUtils.isEmpty(jsonString)) {
            ToastUtils.showShortToast(getContext(), "您导入的不是一个有效的GPU驱动文件");
            return;
        }

        // The copy keeps the source's own file name. Importing a file whose name matches an
        // existing driver therefore targets that driver's path.
        String uuid = FileUtil.getFileName(uri);
        String path = FileDirectoryManager.getInstance().getVulkanGpuDriverPath() + uuid;

        boolean copyFile = FileUtil.copyFile(uri, path);
        if (copyFile) {
            ToastUtils.showShortToast(getContext(), "导入驱动文件成功");
            loadData();
        } else {
            ToastUtils.showShortToast(getContext(), "导入驱动文件失败，IO异常");
        }
    }

    @Override
    public void onInitListener() {

    }

    @Override
    public void onInitData() {
        loadData();
    }

    /**
     * Binds one driver row. It sets the texts and the radio state, then wires the row's status
     * button to the DownloadServiceManager task keyed by the row tag.
     */
    public class GpuDriverAdapter extends BaseQuickAdapter<GpuDriverMetadata, BaseViewHolder> {
        public GpuDriverAdapter() {
            super(R.layout.item_gpudriver_metadata);
        }

        @Override
        protected void convert(BaseViewHolder helper, GpuDriverMetadata item) {

            // The holder's position is -1 (RecyclerView's NO_POSITION) when it is not attached to
            // the adapter. Positions beyond the data are skipped as well.
            int position = helper.getBindingAdapterPosition();
            if (position < 0 || position >= getData().size()) {
                return;
            }
            // Row key made from the name and the position, so "A" at position 3 gives "A3". The
            // same string keys the download listener, the task lookup and the progress bar's tag,
            // so moving or renaming an entry changes its key.
            String tag = item.getName() + position;

            helper.<TextView>getView(R.id.name).setText(item.getName());

            TextView textViewAuthor = helper.getView(R.id.author_package_version);
            ProgressBar progressBar = helper.getView(R.id.progressBar);
            progressBar.setMode(7);
            ProgressBar loadingBar = helper.getView(R.id.loadingBar);
            View btnStatus = helper.getView(R.id.btn_status);
            ImageView iconStatus = helper.getView(R.id.ivStatus);

            // The author line is shown when at least one of version and author is non-empty.
            if (!TextUtils.isEmpty(item.getPackageVersion()) || !TextUtils.isEmpty(item.getAuthor())) {
                textViewAuthor.setText("v" + item.getPackageVersion() + " by " + item.getAuthor());
                textViewAuthor.setVisibility(View.VISIBLE);
            } else {
                textViewAuthor.setVisibility(View.GONE);
            }

            TextView textViewDriverVersion = helper.getView(R.id.vendor_driver_version);
            // The driver-version line depends only on the driver version. The vendor is appended
            // without its own check.
            if (!TextUtils.isEmpty(item.getDriverVersion())) {
                textViewDriverVersion.setText("Driver: v" + item.getDriverVersion() + " • " + item.getVendor());
                textViewDriverVersion.setVisibility(View.VISIBLE);
            } else {
                textViewDriverVersion.setVisibility(View.GONE);
            }

            helper.<TextView>getView(R.id.description).setText(item.getDescription());

            // onProgress compares this tag with each update's tag. Because the tag is rewritten
            // whenever the view is rebound, updates meant for the row's earlier entry are dropped.
            progressBar.setTag(tag);

            ImageView radioButton = helper.getView(R.id.radio_button);
            if (position == selectIndex) {
                radioButton.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                radioButton.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }
            // Tapping the radio always starts an install, even on the row that is already
            // selected.
            radioButton.setOnClickListener(v -> onInstallDriver(item));

            // The default row returns before a listener is registered or a task is looked up, so
            // it has no download state.
            if (position == 0) {
                // 默认驱动隐藏按钮
                btnStatus.setVisibility(View.GONE);
                return;
            }

            // 注册下载监听
            DownloadListener downloadListener = DownloadListener.getInstance();

            downloadListener.registerDownloadListener(tag, new GpuDriverDownloadListener(tag, progressBar, loadingBar, iconStatus));
            DownloadTaskInfo taskInfo = DownloadServiceManager.getInstance()
                    .getDownloadTaskInfo(tag);
            // Brings the task state in line with the disk. If the driver file exists, the task is
            // marked FINISH at 100. If the file is missing but the task still says FINISH, it is
            // reset to NONE at 0. refresh then pushes the result to the listeners.
            if (taskInfo != null) {
                if (FileUtil.isFileExist(FileDirectoryManager.getInstance().getVulkanGpuDriverPath() + item.getFilePath())) {
                    taskInfo.setProgress(100);
                    taskInfo.setStatus(DownloadTaskStatus.FINISH);
                } else if (taskInfo.getStatus() == DownloadTaskStatus.FINISH) {
                    taskInfo.setStatus(DownloadTaskStatus.NONE);
                    taskInfo.setProgress(0);
                }
                downloadListener.refresh(taskInfo);
            }

            btnStatus.setOnClickListener(v -> {

                // The task info is fetched again at click time rather than reusing the one read
                // during binding.
                DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance()
                        .getDownloadTaskInfo(tag);
                if (downloadTaskInfo == null) {
                    return;
                }

                switch (downloadTaskInfo.getStatus()) {
                    case NONE:
                    case CANCEL:
                    case PAUSE:
                    // These statuses mean no download is active, so a tap configures the task and
                    // starts it.
                    case ERROR:
                        // 可以点击后开始
                        try {
                            IDownloadTask downloadTask = DownloadServiceManager.getInstance()
                                    .getDownloadTask(tag);
                            if (downloadTask == null) {
                                return;
                            }
                            downloadTask.setDisplayName(item.getName());
                            downloadTask.setUrl(item.getDownloadPath());
                            downloadTask.setSavePath(FileDirectoryManager.getInstance().getVulkanGpuDriverPath() + item.getFilePath());
                            downloadTask.setDownloadType(1);
                            // The callback forwards every status change, with all its arguments,
                            // to DownloadServiceManager.onDownloadStatusChanged.
                            downloadTask.setDownloadStatusChangedCallback(new IDownloadStatusCallback.Stub() {
                                @Override
                                public void onDownloadStatusChanged(long id, DownloadTaskStatus status, long saveSize, long totalSize, int progress, String url, String displayName, String savePath, IDownloadTask downloadTask) {
                                    DownloadServiceManager.getInstance().onDownloadStatusChanged(id, status, saveSize, totalSize, progress, url, displayName, savePath, downloadTask);
                                }
                            });
                            downloadTask.start();
                        } catch (Exception e) {
                            PLogger.error(TAG, e);
                        }
                        break;
                    // A tap on a finished driver deletes it. If the installed custom driver has
                    // the same name, the default is reinstalled first. The task is then cancelled,
                    // the file removed and the state reset to NONE at 0.
                    case FINISH:
                        // 完成的话，均可以点击后删除
                        // 检测已安装的是不是当前了，如果是则移除
                        String customDriverName = GpuDriverHelper.getCustomDriverName(getContext());
                        // Drivers are compared by name here, not by path, so any entry sharing the
                        // installed driver's name matches.
                        if (!TextUtils.isEmpty(customDriverName) && customDriverName.equals(item.getName())) {
                            // 移除到默认驱动
                            installDefaultDriver();
                        }
                        try {
                            IDownloadTask downloadTask = DownloadServiceManager.getInstance()
                                    .getDownloadTask(tag);
                            if (downloadTask != null) {
                                downloadTask.cancel();
                            }
                        } catch (Exception e) {
                            PLogger.error(TAG, e);
                        }
                        FileUtil.deleteFile(FileDirectoryManager.getInstance().getVulkanGpuDriverPath() + item.getFilePath());
                        // 重置
                        downloadTaskInfo.setStatus(DownloadTaskStatus.NONE);
                        downloadTaskInfo.setProgress(0);
                        downloadListener.refresh(downloadTaskInfo);
                        break;
                    case RUNNING:
                    case WAITING:
                    case START:
                    case LOAD_URL:
                    // These statuses count as an active download, so a tap stops the task.
                    case UPDATE_CHANNEL:
                        // 可以暂停
                        try {
                            IDownloadTask downloadTask = DownloadServiceManager.getInstance()
                                    .getDownloadTask(tag);
                            if (downloadTask != null) {
                                downloadTask.stop();
                            }
                        } catch (Exception e) {
                            PLogger.error(TAG, e);
                        }
                        break;
                }
            });
        }
    }

    /**
     * Goes back to the system's driver: the stored choice is cleared and the list reloaded.
     */
    private void installDefaultDriver() {
        // The stored choice is cleared and the list reloaded only inside the helper's callback. If
        // that callback is never invoked, MMKV keeps the previous driver.
        GpuDriverHelper.installDefaultDriver(getContext(), ((notification, progress, status, total, title) -> {
            mmkv.putString(GPU_DRIVER_KEY, "");
            loadData();
        }));
    }

    /**
     * Except for the default driver, requires the driver file to be downloaded already. Installs
     * on a worker thread. The callback stores this driver's path and reloads the list. hideLoading
     * is called on that worker thread once the install returns.
     */
    private void onInstallDriver(GpuDriverMetadata driverMetadata) {
        // An empty file path marks the default entry built by getDefault.
        if (TextUtils.isEmpty(driverMetadata.getFilePath())) {
            showLoading("正在安装...");
            ThreadManager.getInstance().execute(() -> {
                installDefaultDriver();
                hideLoading();
            });
            return;
        }
        String path = FileDirectoryManager.getInstance().getVulkanGpuDriverPath() + driverMetadata.getFilePath();
        if (!FileUtil.isFileExist(path)) {
            ToastUtils.showShortToast(getContext(), "请先下载该驱动");
            return;
        }
        showLoading("正在安装...");
        ThreadManager.getInstance().execute(() -> {
            GpuDriverHelper.installCustomDriver(getContext(), path, ((notification, progress, status, total, title) -> {
                // The stored value is the entry's own file path, not the full path built above.
                // loadData compares it against that same field.
                mmkv.putString(GPU_DRIVER_KEY, driverMetadata.getFilePath());
                loadData();
            }));
            hideLoading();
        });
    }

    /**
     * Drives one row's three status views. The progress bar, the loading bar and the status icon
     * are shown or hidden according to each task update.
     */
    private static class GpuDriverDownloadListener implements IDownloadProgressListener {

        String tag;
        ProgressBar progressBar;

        ProgressBar loadingBar;

        ImageView ivStatus;

        public GpuDriverDownloadListener(String tag, ProgressBar progressBar, ProgressBar loadingBar, ImageView ivStatus) {
            this.tag = tag;
            this.progressBar = progressBar;
            this.loadingBar = loadingBar;
            this.ivStatus = ivStatus;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public void onProgress(DownloadTaskInfo downloadTaskInfo) {
            // The row view may since have been rebound to another entry, so an update is applied
            // only while the bar's tag still matches the update's tag.
            String itemTag = (String) progressBar.getTag();
            if (!itemTag.equals(downloadTaskInfo.getTag())) {
                return;
            }
            // The idle and failed statuses show the download icon, RUNNING shows the determinate
            // progress bar and FINISH shows the delete icon. WAITING, START, LOAD_URL,
            // UPDATE_CHANNEL and any other status fall to the default branch, which shows the
            // indeterminate loading bar.
            switch (downloadTaskInfo.getStatus()) {
                case NONE:
                case CANCEL:
                case PAUSE:
                case ERROR:
                    // 可以继续
                    progressBar.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.mipmap.ic_cloud_download);

                    break;
                case RUNNING:
                    progressBar.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    ivStatus.setVisibility(View.GONE);
                    progressBar.setProgress(downloadTaskInfo.getProgress());
                    break;
                case FINISH:
                    progressBar.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.mipmap.icon_item_delete);
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    ivStatus.setVisibility(View.GONE);
            }
        }
    }
}
