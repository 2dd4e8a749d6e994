/*
 * Binds a full game row for any IGameInfo type. The row shows the size, an online badge, language
 * tags, the name, an emulator and category label, and a download button. The download listener
 * receives the type label, progress, speed icon and status views along with a per-game key. The
 * online flag is read from an MMKV store named game_net_info, opened once when the adapter is
 * built. Tapping the row opens GameDetailActivity.
 */
package com.galdanix.main.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameDetailActivity;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.impls.GameListDownloadProgressListener;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.text.MessageFormat;

public class GameListAdapter<T extends IGameInfo> extends BaseQuickAdapter<T, BaseViewHolder> {

    /**
     * Prefix for the per-game download key built in convert.
     */
    private final String type;
    MMKV mmkv;

    public GameListAdapter(String type) {
        super(R.layout.adapter_item_game_list);
        this.type = type;
        this.mmkv = MMKVUtils.MMKVWithName("game_net_info");
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, T gameListItem) {
        ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
        TextView tvName = baseViewHolder.getView(R.id.tvName);
        TextView tvType = baseViewHolder.getView(R.id.tvType);
        TextView tvSize = baseViewHolder.getView(R.id.tvSize);
        TextView tvlg = baseViewHolder.getView(R.id.tvlg);
        try {
            // An empty size counts as 0. A size Long cannot parse throws inside the try, and the
            // size text is then cleared, because row views are reused.
            tvSize.setText(FileUtil.formatFileSize(TextUtils.isEmpty(gameListItem.getNeedsize()) ? 0L : Long.valueOf(gameListItem.getNeedsize().trim())));
        } catch (Exception e) {
            tvSize.setText("");
        }
        View tvOnline = baseViewHolder.getView(R.id.tvOnline);

        // The badge shows when the store holds true under the item's data id, or when the item
        // reports isOnline 1. A missing key or any other value hides it. Both branches set
        // visibility because rows are reused.
        if (mmkv.getBoolean(gameListItem.getDataId(), false) || gameListItem.getIsOnline() == 1) {
            tvOnline.setVisibility(View.VISIBLE);
        } else {
            tvOnline.setVisibility(View.GONE);
        }

        String language = gameListItem.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            // Pipes become a wide divider, so "中文|English" shows as "中文 丨 English". trim removes
            // the padding when a pipe sits at either end: "|EN" becomes "丨 EN".
            tvlg.setText(language.replace("|", " 丨 ").trim());
        } else {
            tvlg.setText("");
        }
        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon, 6);
        String gameName = gameListItem.getGamename();
        tvName.setText(TextUtils.isEmpty(gameName) ? "" : gameName.trim());
        String emulatorshortname = gameListItem.getEmulatorshortname();
        String categoryshortname = gameListItem.getCategoryshortname();
        // The label is built from the names that are present. With both, citra and RPG give "3DS 丨
        // RPG"; with one, that name alone; with none, an empty string. Only "citra", in any letter
        // case, is replaced by 3DS.
        if (!TextUtils.isEmpty(emulatorshortname) && !TextUtils.isEmpty(categoryshortname)) {
            tvType.setText(MessageFormat.format("{0} 丨 {1}", emulatorshortname.equalsIgnoreCase("citra") ? "3DS" : emulatorshortname, categoryshortname));
        } else if (!TextUtils.isEmpty(emulatorshortname)) {
            tvType.setText(emulatorshortname.equalsIgnoreCase("citra") ? "3DS" : emulatorshortname);
        } else if (!TextUtils.isEmpty(categoryshortname)) {
            tvType.setText(categoryshortname);
        } else {
            tvType.setText("");
        }

        // Same key form as the other adapters: type, underscore, game id.
        String key = type + "_" + gameListItem.getGameid();
        DownloadProgressButton mDownloadProgressButton = baseViewHolder.getView(R.id.mDownloadProgressButton);
        GameListDownloadProgressListener mDownloadProgressListener = new GameListDownloadProgressListener(mDownloadProgressButton, tvType, baseViewHolder.getView(R.id.progress), baseViewHolder.getView(R.id.ivSpeed), baseViewHolder.getView(R.id.lyStatus), key, mContext);
        GameListHelper.initDownloadProgressButton(baseViewHolder.itemView, mDownloadProgressButton, mDownloadProgressListener, gameListItem);

        baseViewHolder.itemView.setOnClickListener(v -> GameDetailActivity.start(gameListItem));
    }


}
