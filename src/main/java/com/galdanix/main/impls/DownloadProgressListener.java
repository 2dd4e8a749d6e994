/*
 * Binds one download button to download updates. onProgress sets the button's progress and label
 * from the task status, remembers the latest task, and passes channel details to the
 * onDownloadStatusChanged hook that subclasses override. The high-speed switch acts on that
 * remembered task, so it only has a task to work on after at least one matching update. Clicking a
 * view wired to onClickListener shows a tips dialog and then loads a reward ad, with the channel
 * switch passed along as the ad's callback.
 */
package com.galdanix.main.impls;

import android.content.Context;
import android.view.View;

import com.luck.picture.lib.utils.ToastUtils;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.GroMoreAdHelper;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadTask;

public class DownloadProgressListener<T extends IDownloadProgressButton> implements IDownloadProgressListener {
    /**
     * On each update its tag is compared with this listener's tag, and the update is ignored when
     * they differ.
     */
    protected T downloadButton;
    private final String tag;
    /**
     * Null until the first matching onProgress call; onChangeHighSpeed reads it.
     */
    private IDownloadTask downloadTask;
    Context mContext;

    public DownloadProgressListener(T downloadButton, String tag, Context context) {
        this.downloadButton = downloadButton;
        this.tag = tag;
        this.mContext = context;
    }

    // Switches the task to its last download channel (the high-speed line)
    private void onChangeHighSpeed(){
        try {
            // With a channel count of 3 this selects index 2. A null task ends up in the catch and
            // is only logged.
            downloadTask.setCurrentDownloadChannel(downloadTask.getDownloadChannelCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Subclasses attach this only while a faster channel is offered; the last string is a key
    * passed to the dialog helper.
    */
   protected final View.OnClickListener onClickListener = v -> {
    DialogUtils.showNoAskAgTipsDialog(v.getContext(),"观看广告免费切换加速线路",null,new Runnable() {
        @Override
        public void run() {
            showAdSupport(DownloadProgressListener.this::onChangeHighSpeed);
        }
    },"download_game_ad_support");
};

    /**
     * Loads a reward ad on the current activity with runnable as its callback, and shows a retry
     * toast if loading fails.
     */
    public void showAdSupport(Runnable runnable) {
        GroMoreAdHelper.getInstance(mContext).loadRewardAd(BaseApplication.getInstance().getCurrentActivity(),runnable,()->ToastUtils.showToast(mContext,"加载广告失败,请重试!"));
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void onProgress(DownloadTaskInfo info) {
        // getTag on the button returns Object and is compared with equals, so the button must
        // carry a non-null tag.
        if (downloadButton.getTag().equals(getTag())) {
            this.downloadTask = info.getTask();
            downloadButton.setProgress(info.getProgress());
            switch (info.getStatus()) {
                case NONE:
                case CANCEL:
                    downloadButton.setCurrentText("获取");
                    break;
                case PAUSE:
                    downloadButton.setCurrentText("继续");
                    break;
                case ERROR:
                    downloadButton.setCurrentText("重试");
                    break;
                case FINISH:
                    downloadButton.setCurrentText("启动");
                    break;
                default:
                    // The remaining statuses, such as RUNNING, WAITING or VERIFY, show the number,
                    // e.g. progress 37 becomes "37%".
                    downloadButton.setCurrentText(info.getProgress() + "%");
                    break;
            }
            try {
                // Both stay 0 unless a task is present and RUNNING, so the hook sees channel count
                // 0 for every other status.
                int downloadChannelCount = 0;
                int currentDownloadChannel = 0;
                if (info.getTask() != null && info.getStatus() == DownloadTaskStatus.RUNNING) {
                    downloadChannelCount = info.getTask().getDownloadChannelCount();
                    currentDownloadChannel = info.getTask().getCurrentDownloadChannel();
                }
                onDownloadStatusChanged(info, downloadChannelCount, currentDownloadChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onDownloadStatusChanged(DownloadTaskInfo info, int channelCount,int currentDownloadChannel) throws Exception {

    }
}
