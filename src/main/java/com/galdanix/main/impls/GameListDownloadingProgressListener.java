/*
 * Binds a row of the downloading list. Besides the button, it keeps a size label, a speed/status
 * label, a progress bar, a loading indicator and a high-speed badge in step with each update. It
 * follows the same channel and colour rules as the game-list variant, but always shows
 * getStatusInfo and has no idle text to restore. T must be the concrete DownloadProgressButton,
 * not just the interface.
 */
package com.galdanix.main.impls;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;

public class GameListDownloadingProgressListener<T extends DownloadProgressButton> extends DownloadProgressListener<T> {
    private final TextView tvSize;
    private final TextView tvSpeed;
    private final ProgressBar progressBar;
    private final View loadingView;
    private final View highSpeed;
    private final View clickbleView;

    public GameListDownloadingProgressListener(T downloadButton, TextView tvSize, TextView tvSpeed,
            View highSpeed, View clickbleView, ProgressBar progressBar, View loadingView, String tag, Context context) {
        super(downloadButton, tag, context);
        this.tvSize = tvSize;
        this.tvSpeed = tvSpeed;
        this.progressBar = progressBar;
        this.loadingView = loadingView;
        this.highSpeed = highSpeed;
        this.clickbleView = clickbleView;
        // The speed text starts in the default colour; updates switch it to the highlight colour
        // only while a running task uses a non-zero channel.
        tvSpeed.setTextColor(0xFF8FA394);
    }

    @Override
    public void onDownloadStatusChanged(DownloadTaskInfo info,int channelCount,int currentDownloadChannel) throws Exception {
        // The indicator shows only for the preparing statuses listed; every other status hides it.
        switch (info.getStatus()) {
            case WAITING:
            case START:
            case LOAD_URL:
            case UPDATE_CHANNEL:
            case VERIFY:
                loadingView.setVisibility(View.VISIBLE);
                break;
            default:
                loadingView.setVisibility(View.GONE);
                break;
        }
        // With a channel count above 1 on channel 0 while running, the badge shows and the row
        // click offers the ad prompt. Any other case hides the badge and clears the click handler.
        if (channelCount > 1 && currentDownloadChannel == 0 && info.getStatus() == DownloadTaskStatus.RUNNING) {
            highSpeed.setVisibility(View.VISIBLE);
            clickbleView.setOnClickListener(onClickListener);
        } else {
            highSpeed.setVisibility(View.GONE);
            clickbleView.setOnClickListener(null);
        }
        if (info.getStatus() == DownloadTaskStatus.RUNNING && info.getTask()!=null &&  currentDownloadChannel != 0) {
            tvSpeed.setTextColor(0xFFFD6C00);
        } else {
            tvSpeed.setTextColor(0xFF8FA394);
        }
        // Size, progress bar and speed text are rewritten for every status, including paused and
        // finished, so they show the latest values from the downloader.
        tvSize.setText(info.getSizeInfo());
        progressBar.setProgress(info.getProgress());
        tvSpeed.setText(info.getStatusInfo());
    }
}
