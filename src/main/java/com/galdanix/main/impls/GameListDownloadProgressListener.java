/*
 * Extends the button binding to a game list row, where a status text, a loading indicator and a
 * high-speed badge follow each update. The status text's starting content is saved at construction
 * and shown again whenever the download is finished, cancelled or not started. The badge and its
 * click handler appear only while a multi-channel task runs on its first channel.
 */
package com.galdanix.main.impls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;

public class GameListDownloadProgressListener<T extends IDownloadProgressButton> extends DownloadProgressListener<T> {
    /**
     * Read from tvStatus in the constructor, so the view must already show its idle text at that
     * point.
     */
    private String normalText;
    private TextView tvStatus;
    private View loadingView;
    private View highSpeed;
    private View clickbleView;

    public GameListDownloadProgressListener(T downloadButton, TextView tvStatus, View loadingView, View highSpeed, View clickbleView, String tag, Context context) {
        super(downloadButton, tag, context);
        this.normalText = tvStatus.getText().toString();
        this.tvStatus = tvStatus;
        this.loadingView = loadingView;
        this.highSpeed = highSpeed;
        this.clickbleView = clickbleView;
        // Starts in the default opaque ARGB colour, which each update restores unless a running
        // task is on a non-zero channel.
        tvStatus.setTextColor(0xFF8FA394);
    }

    @Override
    public void onDownloadStatusChanged(DownloadTaskInfo info, int channelCount,int currentDownloadChannel) throws Exception {
        if (info.getStatus() == DownloadTaskStatus.FINISH || info.getStatus() == DownloadTaskStatus.NONE || info.getStatus() == DownloadTaskStatus.CANCEL) {
            tvStatus.setText(normalText);
        } else {
            tvStatus.setText(info.getStatusInfo());
        }
        // Example: with 2 channels and channel 0 running, the badge shows and clicks open the ad
        // prompt. After switching to channel 1 it hides and the click handler is cleared.
        if (channelCount > 1 && currentDownloadChannel == 0 && info.getStatus() == DownloadTaskStatus.RUNNING) {
            highSpeed.setVisibility(View.VISIBLE);
            clickbleView.setOnClickListener(onClickListener);
        } else {
            highSpeed.setVisibility(View.GONE);
            clickbleView.setOnClickListener(null);
        }
        // A non-zero channel can only come from a present running task, since the base class reads
        // channels only then.
        if (info.getStatus() == DownloadTaskStatus.RUNNING && info.getTask()!=null &&  currentDownloadChannel != 0) {
            tvStatus.setTextColor(0xFFFD6C00);
        } else {
            tvStatus.setTextColor(0xFF8FA394);
        }
        // The loading indicator shows only for these five statuses; RUNNING, PAUSE, ERROR and the
        // end states hide it.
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
    }
}
