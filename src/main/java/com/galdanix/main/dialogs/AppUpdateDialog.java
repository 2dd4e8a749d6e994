/*
 * Shows an app update prompt backed by a download task keyed by the version number. The arguments
 * supply the update info, the views are filled from it, and a progress listener registered under
 * the same tag keeps the button's label and progress in step with the task. A click starts or
 * resumes the download, or opens the installer once the task has finished. A finished download
 * also posts an EventApkUpdate event with the saved file. The dialog cannot be cancelled by the
 * back key or an outside touch, and the close button is hidden for mandatory updates.
 */
package com.galdanix.main.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.entitys.AppUpdateInfo;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.IDownloadProgressListener;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Objects;

public class AppUpdateDialog extends DialogFragment {
    private static final String TAG = "AppUpdateDialog";

    /**
     * Read from the "data" parcelable argument in onInitView and null until then.
     */
    private AppUpdateInfo appUpdateInfo;
    /**
     * Key shared by the progress listener and both download service lookups; for example, version
     * "2.3.1" gives "update_2.3.1".
     */
    private String tag;
    /**
     * Target APK path, such as <default save path>/APK/app-release2.3.1.apk for version "2.3.1".
     * It is also used by the FINISH event and the install intent.
     */
    private String savePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_app_update, null, false);
        onInitView(root);
        // With outside touches and back both disabled, btnClose is the only way to dismiss, and it
        // is hidden when the update is mandatory.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        setCancelable(false);
        return root;
    }

    private void onInitView(View root) {
        appUpdateInfo = getArguments().getParcelable("data");
        tag = "update_" + appUpdateInfo.getNo();

        View btnClose = root.findViewById(R.id.btnClose);
        TextView tvName = root.findViewById(R.id.tvName);
        btnClose.setOnClickListener(v -> dismiss());
        if (appUpdateInfo.isMust()) {
            btnClose.setVisibility(View.GONE);
        } else {
            btnClose.setVisibility(View.VISIBLE);
        }
        tvName.setText(appUpdateInfo.getName());
        TextView tvVersion = root.findViewById(R.id.tvVersion);
        tvVersion.setText(appUpdateInfo.getNo());
        TextView tvUpdateInfo = root.findViewById(R.id.tvUpdateInfo);
        // Turns literal backslash-n sequences in the content into real line breaks.
        tvUpdateInfo.setText(appUpdateInfo.getContent().replace("\\n", "\n"));
        savePath = FileDirectoryManager.getInstance().getDefaultSavePath() + "/APK/app-release" + appUpdateInfo.getNo() + ".apk";

        //下载进度回调
        DownloadProgressButton btnUpdate = root.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(v -> doAppUpdate());

        DownloadListener.getInstance().registerDownloadListener(tag, new IDownloadProgressListener() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public void onProgress(DownloadTaskInfo info) {
                // Ignores callbacks whose tag is not this dialog's.
                if (!info.getTag().equals(tag)) return;
                btnUpdate.setProgress(info.getProgress());
                switch (info.getStatus()) {
                    case PAUSE:
                        btnUpdate.setCurrentText("继续");
                        break;
                    case CANCEL:
                    case NONE:
                        btnUpdate.setCurrentText("立即更新");
                        break;
                    case FINISH:
                        btnUpdate.setCurrentText("安装更新");
                        // Posted every time this listener sees a FINISH status, not just once per
                        // download.
                        EventBus.getDefault().post(new Events.EventApkUpdate(new File(savePath)));
                        break;
                    case ERROR:
                        btnUpdate.setCurrentText("重试");
                        break;
                    default:
                        // Other statuses show the percentage; for example, progress 42 shows
                        // "42%".
                        btnUpdate.setCurrentText(info.getProgress() + "%");
                }
            }
        });
        DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(tag);
        if (downloadTaskInfo != null) {
            // A task marked finished whose APK has since disappeared is reset to NONE at 0%. A
            // later click then starts a fresh download instead of taking the FINISH branch and
            // installing a missing file.
            if (downloadTaskInfo.getStatus() == DownloadTaskStatus.FINISH && !FileUtil.isFileExist(savePath)) {
                downloadTaskInfo.setProgress(0);
                downloadTaskInfo.setStatus(DownloadTaskStatus.NONE);
            }
            //更新最新进度
            DownloadListener.getInstance().refresh(downloadTaskInfo);
        }
    }

    /**
     * Does nothing when no task info or no task exists for the tag. Statuses not listed below also
     * leave the click without effect.
     */
    private void doAppUpdate() {
        DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(tag);
        if (downloadTaskInfo == null) return;
        switch (downloadTaskInfo.getStatus()) {
            case NONE:
            case ERROR:
            case CANCEL:
            // For any unfinished state, the task is reconfigured with the name, URL and path and
            // then started; any exception is only logged.
            case PAUSE: {
                try {
                    IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(tag);
                    if (downloadTask == null) return;
                    downloadTask.setDisplayName("版本更新" + appUpdateInfo.getNo());
                    downloadTask.setUrl(appUpdateInfo.getUrl());
                    downloadTask.setSavePath(savePath);
                    downloadTask.setDownloadType(0);
                    downloadTask.start();
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
                return;
            }
            case FINISH: {
                startActivity(AppUtils.getAppInstallIntent(new File(savePath)));
                return;
            }
        }
    }
}
