/*
 * Binds one tile of a horizontal game strip: a rounded icon, the name, a download button, and a
 * tap that opens GameDetailActivity for the game. The download button gets a
 * DownloadProgressListener keyed by the adapter's type plus the game id.
 * GameListHelper.initDownloadProgressButton connects that listener to the game.
 */
package com.galdanix.main.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameDetailActivity;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.impls.DownloadProgressListener;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;

public class GameGridAdapter extends BaseQuickAdapter<GameInfo, BaseViewHolder> {

    private String type;

    public GameGridAdapter(String type) {
        super(R.layout.item_game_all_common_grid);
        this.type = type;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, GameInfo gameListItem) {
        ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
        TextView tvName = baseViewHolder.getView(R.id.tvName);
        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon, 6);
        tvName.setText(gameListItem.getGamename());

        DownloadProgressButton mDownloadProgressButton = baseViewHolder.getView(R.id.mDownloadProgressButton);
        // A fresh listener on each bind ties the reused button to this tile's game. With keys from
        // GameAllListAdapter, the key looks like game_type_1_<gameid>.
        DownloadProgressListener mDownloadProgressListener = new DownloadProgressListener(mDownloadProgressButton, type + "_" + gameListItem.getGameid(), mContext);
        GameListHelper.initDownloadProgressButton(baseViewHolder.itemView, mDownloadProgressButton, mDownloadProgressListener, gameListItem);

        // Set again on every bind so a recycled tile opens the game it now shows.
        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameDetailActivity.start(gameListItem);
            }
        });
    }
}
