/*
 * Binds a game the user has shared, showing its size, languages, type label and a review status
 * badge, and leaves the row action to subclasses through onGameItemClick. Statuses 0, 1 and 2 each
 * get their own text, colour and background. Only status 2 with a non-empty remark shows a button
 * that opens a dialog with that remark. Tapping the row calls onGameItemClick unless the status is
 * 1.
 */
package com.galdanix.main.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameShareItem;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.utils.FileUtil;

public abstract class GameShareListAdapter extends BaseQuickAdapter<GameShareItem, BaseViewHolder> {

    public GameShareListAdapter() {
        super(R.layout.item_game_share_list);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, GameShareItem gameListItem) {
        ImageView ivIcon = baseViewHolder.getView(R.id.ivIcon);
        TextView tvName = baseViewHolder.getView(R.id.tvName);
        TextView tvType = baseViewHolder.getView(R.id.tvType);
        TextView tvSize  = baseViewHolder.getView(R.id.tvSize);
        TextView tvlg  = baseViewHolder.getView(R.id.tvlg);

        // An empty size counts as "0". A size that Long.valueOf cannot parse throws out of
        // convert, because nothing catches it here.
        tvSize.setText(FileUtil.formatFileSize(Long.valueOf(TextUtils.isEmpty(gameListItem.getNeedsize()) ? "0" : gameListItem.getNeedsize())));
        // getLanguage must not return null. Pipes become " 丨 " and the ends are trimmed.
        tvlg.setText(gameListItem.getLanguage().replace("|", " 丨 ").trim());
        GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon, 6);
        tvName.setText(gameListItem.getGamename());
        // The emulator name is compared ignoring case, so "CITRA" with "RPG" gives "3DS 丨 RPG".
        tvType.setText((gameListItem.getEmulatorshortname().equalsIgnoreCase("citra") ? "3DS" : gameListItem.getEmulatorshortname()) + " 丨 " + gameListItem.getCategoryshortname());

        TextView tvStatusInfo = baseViewHolder.getView(R.id.tvStatusInfo);
        View btnRemark= baseViewHolder.getView(R.id.btnRemark);
        // Hidden first on every bind, so a reused row does not keep the button from an earlier
        // status-2 item.
        btnRemark.setVisibility(View.GONE);
        // A status other than 0, 1 or 2 matches no case, and the badge keeps whatever text and
        // colours the reused row last had.
        switch (gameListItem.getStatus()){
            case 0:
                tvStatusInfo.setText("正在审核");
                tvStatusInfo.setTextColor(0xFFF5AF33);
                tvStatusInfo.setBackgroundResource(R.drawable.shap_game_item_text_bg);
                break;
            case 1:
                tvStatusInfo.setText("审核通过");
                tvStatusInfo.setTextColor(0xFFFE3D81);
                tvStatusInfo.setBackgroundResource(R.drawable.shap_game_item_text_bg_ffb442);
                break;
            case 2:
                tvStatusInfo.setText("审核未通过");
                tvStatusInfo.setTextColor(0xFFFD7B78);
                tvStatusInfo.setBackgroundResource(R.drawable.shap_game_item_text_bg_ff4a4a);
                if (!TextUtils.isEmpty(gameListItem.getRemark())) {
                    btnRemark.setVisibility(View.VISIBLE);
                    btnRemark.setOnClickListener(v -> DialogUtils.showTipsDialog(mContext,"审核未通过原因", gameListItem.getRemark(), null, null));
                }
                break;
        }
        // Tapping the badge toasts the remark whenever one is present, for any status; an empty
        // remark does nothing.
        tvStatusInfo.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(gameListItem.getRemark())) {
                ToastUtils.showShortToast(mContext, gameListItem.getRemark());
            }

        });
        baseViewHolder.itemView.setOnClickListener(v -> {
            // Rows with status 1 ignore taps. Statuses 0 and 2, and any other value, reach
            // onGameItemClick.
            if (gameListItem.getStatus() != 1) {
                onGameItemClick(gameListItem);
            }
        });
    }


    public abstract void onGameItemClick(GameShareItem gameListItem);
}
