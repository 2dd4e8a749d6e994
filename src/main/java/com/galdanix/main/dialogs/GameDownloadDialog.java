/*
 * Dialog that shows a game's download progress and launches the game once the download finishes.
 * The constructor inflates the progress row, wires a progress listener into GameListHelper, and
 * starts or resumes the download at once when it is not already running. Dismissing unregisters
 * that same listener, so it stops updating the row's views. The negative button also deletes the
 * download and the game's stored records on a background thread, while the positive button only
 * closes the dialog and the download carries on.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.GameListDownloadingProgressListener;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.db.EmuControllerDatabase;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class GameDownloadDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Per-game tag, for example "gamecenter_downloadialog_42" for game id 42, passed to the
     * progress listener.
     */
    private final String tag;
    private GameInfo gameListItem;
    /**
     * Kept as a field so the dismiss listener can unregister the exact instance that was
     * registered.
     */
    private GameListDownloadingProgressListener<DownloadProgressButton> downloadingProgressListener;

    public GameDownloadDialog(Context context, GameInfo gameInfo, String emulatorCore, GameListHelper.OnGameResReadyCallback callback) {
        super(context, resolveDialogTheme(context));
        gameListItem = gameInfo;
        tag = "gamecenter_downloadialog_" + gameInfo.getGameid();
        View inflate = LayoutInflater.from(context).inflate(R.layout.adapter_item_game_downloading_list, null, false);
        // 12dp padding on the left, top and right, and 32dp at the bottom around the progress row.
        setView(inflate, DpPxConvertUtil.dip2px(context, 12), DpPxConvertUtil.dip2px(context, 12), DpPxConvertUtil.dip2px(context, 12), DpPxConvertUtil.dip2px(context, 32));
        initView(inflate, gameInfo, emulatorCore, callback);
        setTitle("获取游戏");
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, "后台下载", this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Neither back nor an outside touch closes it; only the two buttons or a finished download
        // do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(di -> {
            DownloadListener.getInstance().unregisterDownloadListener(String.valueOf(gameInfo.getGameid()), downloadingProgressListener);
        });
    }

    private void initView(View inflate, GameInfo gameInfo, String emulatorCore, GameListHelper.OnGameResReadyCallback callback) {

        ImageView ivIcon = inflate.findViewById(R.id.ivIcon);
        TextView tvName = inflate.findViewById(R.id.tvName);
        TextView tvSize = inflate.findViewById(R.id.tvSize);
        TextView tvSpeed = inflate.findViewById(R.id.tvSpeed);
        ProgressBar mDownloadProgressBar = inflate.findViewById(R.id.pbProgress);

        GlideImageUtils.loadImageFromInternetRound(getContext(), API.getInstance().getCosUrl(gameInfo.getIcon()), ivIcon, 6);
        tvName.setText(gameInfo.getGamename().trim());

        DownloadProgressButton bProgressButton = inflate.findViewById(R.id.mDownloadProgressButton);

        // The listener is created and stored in the field in one expression, so the dismiss
        // listener later sees this same instance.
        GameListHelper.initDownloadProgressButton(null, bProgressButton, downloadingProgressListener = new GameListDownloadingProgressListener<DownloadProgressButton>(bProgressButton, tvSize, tvSpeed, inflate.findViewById(R.id.ivSpeed), inflate, mDownloadProgressBar, inflate.findViewById(R.id.progress), tag, getContext()) {
            @Override
            public void onDownloadStatusChanged(DownloadTaskInfo downloadTaskInfo, int channel, int cIndex) throws Exception {
                super.onDownloadStatusChanged(downloadTaskInfo, channel, cIndex);
                // The base class updates the views first; on FINISH the dialog closes and the game
                // starts from its save path with the given core and callback.
                if (downloadTaskInfo.getStatus() == DownloadTaskStatus.FINISH) {
                    GameDownloadDialog.this.dismiss();
                    GameListHelper.executeStartGame(gameInfo, gameInfo.getEmulatorshortname(), emulatorCore, GameListHelper.getGameSavePath(gameInfo).getAbsolutePath(), callback);
                }
            }
        }, gameInfo, emulatorCore, callback);

        // NONE, CANCEL, PAUSE and ERROR mean nothing is downloading, so a simulated click on the
        // progress button starts or resumes it; any other status is left as it is.
        DownloadTaskStatus downloadStatus = GameListHelper.getGameDownloadStatus(gameInfo);
        try {

            switch (downloadStatus) {
                case NONE:
                case CANCEL:
                case PAUSE:
                case ERROR:
                    bProgressButton.performClick();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PLogger.error("GameDownloadDialog", e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removes the download task, the game row, its controller key configuration and its
        // download-list entry off the main thread, then posts an event so download lists refresh.
        if (which == BUTTON_NEGATIVE) {//取消下载
            ThreadManager.getInstance().execute(() -> {
                DownloadServiceManager.getInstance().removeDownloadInfo(gameListItem.getGameid());
                GameInfoDatabase.getInstance(getContext()).getGameListDao().delete(gameListItem.getGameid());
                EmuControllerDatabase.getInstance(getContext()).cleanupGameKeyConfig(gameListItem.getGameid());
                GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameDownloadListDao().deleteGameListItem(gameListItem.getGameid());
                EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
            });
        }
    }
}
