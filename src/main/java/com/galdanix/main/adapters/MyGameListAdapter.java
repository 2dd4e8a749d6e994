/*
 * Lists the user's games from a network catalogue, with the same edit mode and selection reporting
 * as the local list but matched by game id string. Each bind formats the needed size and the
 * language text. It shows an online marker read from the "game_net_info" MMKV store by data id,
 * loads the icon through API.getCosUrl and builds an emulator and category label. Outside edit
 * mode GameListHelper wires the row's download button to a GameListDownloadProgressListener keyed
 * by "LOCAL_" plus the game id, and a tap on the row opens GameDetailActivity.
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
import com.galdanix.main.fragments.IAdapterSelectedChangeListener;
import com.galdanix.main.impls.GameListDownloadProgressListener;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class MyGameListAdapter extends BaseQuickAdapter<IGameInfo, BaseViewHolder> {

    /**
     * Used as the prefix of the download-progress key built in convert, for example LOCAL_123 for
     * game id 123.
     */
    private final String type = "LOCAL";

    private boolean isEditMode = false;

    /**
     * Holds one boolean per data id; true shows the online marker on that row, and a missing key
     * counts as false.
     */
    MMKV mmkv = MMKVUtils.MMKVWithName("game_net_info");

    private List<IGameInfo> selectedList = new ArrayList<>();
    private IAdapterSelectedChangeListener listener;

    public List<IGameInfo> getSelectedList() {
        return selectedList;
    }

    public MyGameListAdapter(IAdapterSelectedChangeListener listener) {
        super(R.layout.adapter_item_my_game_list);
        this.listener = listener;
    }

    /**
     * Compares getGameid with equals, so two different objects for the same game match.
     */
    private boolean contains(IGameInfo iGameInfo) {
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i).getGameid().equals(iGameInfo.getGameid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, IGameInfo gameListItem) {
        ImageView icon = baseViewHolder.getView(R.id.ivIcon);
        TextView nameView = baseViewHolder.getView(R.id.tvName);
        TextView typeView = baseViewHolder.getView(R.id.tvType);
        TextView sizeView = baseViewHolder.getView(R.id.tvSize);
        TextView tvLg = baseViewHolder.getView(R.id.tvlg);
        String needsize = gameListItem.getNeedsize();
        // An empty or null size string is shown as 0; any other value is parsed as a long for
        // formatFileSize.
        long size = TextUtils.isEmpty(needsize) ? 0 : Long.parseLong(needsize);
        sizeView.setText(FileUtil.formatFileSize(size));

        if (!TextUtils.isEmpty(gameListItem.getLanguage())) {
            // A value like "en|ja" becomes "en 丨 ja": each bar is replaced by the wider separator
            // with a space on each side.
            String text = gameListItem.getLanguage().replace("|", " 丨 ").trim();
            tvLg.setText(text);
        } else {
            tvLg.setText("");
        }
        View online =  baseViewHolder.getView(R.id.tvOnline);
        boolean toplay = mmkv.getBoolean(gameListItem.getDataId(),false);
        if (toplay){
            online.setVisibility(View.VISIBLE);
        }else {
            online.setVisibility(View.GONE);
        }

        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), icon, 6);
        nameView.setText(gameListItem.getGamename().trim());
        // The emulator short name citra is shown as 3DS in any letter case, so CITRA with category
        // RPG gives "3DS 丨 RPG".
        typeView.setText(MessageFormat.format("{0} 丨 {1}", gameListItem.getEmulatorshortname().equalsIgnoreCase("citra") ? "3DS" : gameListItem.getEmulatorshortname(), gameListItem.getCategoryshortname()));
        DownloadProgressButton downloadButton = baseViewHolder.getView(R.id.mDownloadProgressButton);
        ImageView checkBox = baseViewHolder.getView(R.id.ivCheckbox);
        if (isEditMode) {
            checkBox.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            if (contains(gameListItem)) {
                checkBox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                checkBox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }
            // This listener needs no edit-mode check, because the normal-mode branch replaces it
            // with the detail opener on every bind.
            baseViewHolder.itemView.setOnClickListener(v -> {
                if (contains(gameListItem)) {
                    selectedList.remove(gameListItem);
                    checkBox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
                } else {
                    selectedList.add(gameListItem);
                    checkBox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
                }
                listener.onSelected(selectedList, getData().size());
            });
            // Clears the long-click handler, so rows in edit mode react only to taps.
            baseViewHolder.itemView.setOnLongClickListener(null);
        } else {
            checkBox.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            // The progress listener is handed this row's button, type label, progress, speed and
            // status views, plus the key, for example LOCAL_42.
            GameListHelper.initDownloadProgressButton(baseViewHolder.itemView, downloadButton, new GameListDownloadProgressListener(downloadButton, typeView, baseViewHolder.getView(R.id.progress), baseViewHolder.getView(R.id.ivSpeed), baseViewHolder.getView(R.id.lyStatus), type + "_" + gameListItem.getGameid(), mContext), gameListItem);
            baseViewHolder.itemView.setOnClickListener(v -> GameDetailActivity.start( gameListItem));
        }

    }


    public void onEdit(boolean b) {
        this.isEditMode = b;
        notifyDataSetChanged();
    }

    /**
     * Select-all copies every current item and deselect empties the list; in both cases the rows
     * are rebound before the listener is told.
     */
    public void onSelectAll(boolean b) {
        selectedList.clear();
        if (b) {
            selectedList.addAll(getData());
        }
        notifyDataSetChanged();
        listener.onSelected(selectedList, getData().size());
    }
}
