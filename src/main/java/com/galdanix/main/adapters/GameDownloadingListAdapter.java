/*
 * Binds a row for a game that is being downloaded, showing its icon, trimmed name, size, speed and
 * progress. Each bind creates a new GameListDownloadingProgressListener that receives the size,
 * speed and progress views together with a per-game key. That listener, the row view and the
 * button are then passed to GameListHelper.initDownloadProgressButton for this game.
 */
package com.galdanix.main.adapters;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.impls.GameListDownloadingProgressListener;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;

public class GameDownloadingListAdapter extends BaseQuickAdapter<IGameInfo, BaseViewHolder> {

    /**
     * Prefix for download keys, so the same game gets different keys in adapters built with
     * different types.
     */
    private String type;
    public GameDownloadingListAdapter(String type) {
        super(R.layout.adapter_item_game_downloading_list);
        this.type = type;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, IGameInfo gameListItem) {
        ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
        TextView tvName = baseViewHolder.getView(R.id.tvName);
        TextView tvSize  = baseViewHolder.getView(R.id.tvSize);
        TextView tvSpeed  = baseViewHolder.getView(R.id.tvSpeed);
        ProgressBar pbProgress  = baseViewHolder.getView(R.id.pbProgress);
        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon, 6);
        // getGamename must not return null here, because it is trimmed without a check.
        tvName.setText(gameListItem.getGamename().trim());
        DownloadProgressButton mDownloadProgressButton = baseViewHolder.getView(R.id.mDownloadProgressButton);
        // The key is the type, an underscore and the game id; for example, type "down" and id 42
        // give "down_42".
        String key = type + "_" + gameListItem.getGameid();
        // A new listener is built on every bind, so the reused row's views are tied to the game
        // now bound to it.
        GameListDownloadingProgressListener mDownloadProgressListener = new GameListDownloadingProgressListener(mDownloadProgressButton, tvSize, tvSpeed, baseViewHolder.getView(R.id.ivSpeed), baseViewHolder.itemView, pbProgress, baseViewHolder.getView(R.id.progress), key, mContext);
        GameListHelper.initDownloadProgressButton(baseViewHolder.itemView, mDownloadProgressButton, mDownloadProgressListener, gameListItem);
    }
}
