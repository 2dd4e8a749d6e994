/*
 * Shows one grid cell per card slot, two to a row, and lets only the slot whose 1-based position
 * equals playerRole create a card, pick a .bin file to insert, or eject an inserted card. Those
 * actions go to the OnCardInjectListener; with none set, they do nothing. The dialog is registered
 * on EventBus from construction until onDismiss. While registered, each incoming
 * MameCardInfoWrapper replaces the equal entry in the list and redraws just that cell.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.MameCardInfoWrapper;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.utils.FileDirectoryManager;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

//卡片管理
public class NPMameCardDialog extends CommonCustomViewDialog {
    /**
     * Created with the field so the constructor can hand it data before any view exists;
     * getCustomView binds it to the RecyclerView later.
     */
    private final Adapter mAdapter = new Adapter();
    /**
     * Compared both with a cell's 1-based position, to pick the highlighted slot, and with the
     * slot's player role, to decide which cells react to clicks.
     */
    private final int playerRole;
    private OnCardInjectListener mOnCardInjectListener;
    private final boolean isOnline;

    /**
     * The list is set before the view is built, and the EventBus registration here is paired with
     * the unregister in onDismiss.
     */
    public NPMameCardDialog(List<MameCardInfoWrapper> cardInfoList, int playerRole, boolean isOnline) {
        this.mAdapter.setNewData(cardInfoList);
        this.playerRole = playerRole;
        this.isOnline = isOnline;
        EventBus.getDefault().register(this);
    }

    @Override
    protected View getCustomView() {
        // The list is built in code; the 12 margins are raw pixels, because
        // FrameLayout.LayoutParams margins are pixel values.
        RecyclerView recyclerView = new RecyclerView(requireContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin=12;
        params.rightMargin=12;
        recyclerView.setLayoutParams(params);
        // Two columns, so positions 0 and 1 (shown as 1P and 2P) share the first row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter.bindToRecyclerView(recyclerView);
        return recyclerView;
    }

    @Subscribe
    public void onEvent(MameCardInfoWrapper mameCardInfoWrapper) {
        // indexOf matches through MameCardInfoWrapper.equals, so an event that equals no slot is
        // ignored and nothing is redrawn.
        int index = mAdapter.getData().indexOf(mameCardInfoWrapper);
        if (index != -1) {
            mAdapter.getData().set(index, mameCardInfoWrapper);
            mAdapter.notifyItemChanged(index);
        }
    }

    @Override
    protected String getTitle() {
        return "卡片管理";
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Undoes the registration made in the constructor so that events stop reaching this dialog
        // once it is gone.
        EventBus.getDefault().unregister(this);
    }

    public void setOnCardInjectListener(OnCardInjectListener onCardInjectListener) {
        mOnCardInjectListener = onCardInjectListener;
    }

    /**
     * Inner, non-static class so that convert can read playerRole, isOnline and the current
     * listener from the dialog.
     */
    private class Adapter extends BaseQuickAdapter<MameCardInfoWrapper, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_mame_card_info);
        }

        @Override
        protected void convert(BaseViewHolder helper, MameCardInfoWrapper item) {
            View vSelect = helper.getView(R.id.vSelect);
            ImageView ivAvatar = helper.getView(R.id.ivAvatar);
            TextView tvRole = helper.getView(R.id.tvRole);
            TextView tvName = helper.getView(R.id.tvName);
            TextView tvCard = helper.getView(R.id.tvCard);
            TextView tvDate = helper.getView(R.id.tvDate);
            TextView tvStatus = helper.getView(R.id.tvStatus);
            ImageView ivStatus = helper.getView(R.id.ivStatus);
            View btnCreate = helper.getView(R.id.btnCreate);
            // Labels by position: position 0 shows "1P", position 1 shows "2P".
            tvRole.setText(String.format("%dP", helper.getBindingAdapterPosition() + 1));

            // With playerRole 2, only the cell at position 1 is highlighted and gets the create
            // button. The else branch clears the click listener because recycled views keep the
            // previous binding.
            if (playerRole == helper.getBindingAdapterPosition() + 1) {
                vSelect.setBackgroundResource(R.drawable.shap_port_change_selected);
                btnCreate.setVisibility(View.VISIBLE);
                btnCreate.setOnClickListener(v -> {
                    // The entered name goes to onCreateCard together with the slot card's instance
                    // name and brief instance name.
                    new EditTextDialog(requireContext(), "创建卡片", "请输入卡片名称", value -> {
                        if (mOnCardInjectListener != null) {
                            mOnCardInjectListener.onCreateCard(item.getCard().getInstanceName(),item.getCard().getBriefInstanceName(),value);
                        }
                    }).show();
                });
            } else {
                vSelect.setBackgroundResource(R.drawable.shap_port_change_un_selected);
                btnCreate.setVisibility(View.GONE);
                btnCreate.setOnClickListener(null);
            }

            // A slot with no player hides its detail rows, drops any click handler and returns
            // early, so the getPlayer() calls below never see null.
            if (item.getPlayer() == null) {
                helper.getView(R.id.lyDate).setVisibility(View.GONE);
                helper.getView(R.id.lyAvatar).setVisibility(View.GONE);
                helper.getView(R.id.lyCard).setVisibility(View.GONE);
                tvName.setText("");
                helper.itemView.setOnClickListener(null);
                tvStatus.setText("未插卡");
                ivStatus.setImageResource(R.mipmap.icon_mame_card_uninsert);
                return;
            }

            // Online cells show the player's name and a head image looked up by player id and head
            // image version; offline cells use a fixed avatar and hide the name.
            if (isOnline) {
                helper.getView(R.id.lyAvatar).setVisibility(View.VISIBLE);
                tvName.setText(item.getPlayer().getPlayerName());
                GlideImageUtils.loadUserHeadImage(
                        mContext,
                        String.valueOf(item.getPlayer().getPlayerId()),
                        item.getPlayer().getHeadImgVersion(),
                        ivAvatar
                );
            } else {
                helper.getView(R.id.lyAvatar).setVisibility(View.VISIBLE);
                ivAvatar.setImageResource(R.mipmap.uc_avatar_boy);
                tvName.setVisibility(View.GONE);
            }

            if (item.isMasterPlayer()) {
                helper.getView(R.id.ivMaster).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.ivMaster).setVisibility(View.GONE);
            }


            // The click does something only on the player's own slot. With no save path, it opens
            // a chooser rooted at the card save directory. With a save path, it reports an empty
            // path, which the status text presents as removing the card.
            helper.itemView.setOnClickListener(v -> {
                if (playerRole == item.getPlayer().getPlayerRole()) {
                    if (TextUtils.isEmpty(item.getCard().getSavePath())) {
                        FileSelectorDialogCenter center = new FileSelectorDialogCenter(FileDirectoryManager.getInstance().getMameCardSavePath(), file -> {
                            String name = file.getName().toLowerCase();
                            // The name is lower-cased, so ".BIN" also matches; directories pass
                            // the filter as well.
                            return file.isDirectory() || name.endsWith(".bin");
                        });
                        center.setOnSelectedCallback(fileName -> {
                            if (mOnCardInjectListener != null) {
                                mOnCardInjectListener.onCardInject(fileName);
                            }
                        });
                        center.show(getChildFragmentManager(), "file_select_dialog");
                    } else {
                        if (mOnCardInjectListener != null) {
                            mOnCardInjectListener.onCardInject("");
                        }
                    }
                }
            });

            // Status wording depends on two things: whether a card is inserted and whether the
            // slot is the local player's. Only the local player's inserted card shows its path and
            // date.
            if (TextUtils.isEmpty(item.getCard().getSavePath())) {
                if (playerRole == item.getPlayer().getPlayerRole()) {
                    tvStatus.setText("点击选择卡片或右上角点击创建卡片!");
                } else {
                    tvStatus.setText("未插卡");
                }
                ivStatus.setImageResource(R.mipmap.icon_mame_card_uninsert);
                helper.getView(R.id.lyCard).setVisibility(View.GONE);
                helper.getView(R.id.lyDate).setVisibility(View.GONE);
            } else {
                if (playerRole == item.getPlayer().getPlayerRole()) {
                    helper.getView(R.id.lyCard).setVisibility(View.VISIBLE);
                    helper.getView(R.id.lyDate).setVisibility(View.VISIBLE);
                    tvCard.setText(item.getCard().getSavePath());
                    tvStatus.setText("已插卡,点击移除卡片");
                    ivStatus.setImageResource(R.mipmap.icon_mame_card_inserted);
                    // %tF and %tT render the file's last-modified milliseconds as date and time.
                    // File.lastModified returns 0 for a missing file, so a missing file shows the
                    // epoch.
                    tvDate.setText(String.format("%tF %tT", new File(item.getCard().getSavePath()).lastModified(), new File(item.getCard().getSavePath()).lastModified()));
                } else {
                    helper.getView(R.id.lyCard).setVisibility(View.GONE);
                    helper.getView(R.id.lyDate).setVisibility(View.GONE);
                    tvStatus.setText("已插卡");
                    ivStatus.setImageResource(R.mipmap.icon_mame_card_inserted);
                }
            }

        }
    }

    /**
     * onCardInject receives either the chosen file name or an empty string; onCreateCard receives
     * the slot's instance names plus the name the user typed.
     */
    public interface OnCardInjectListener {
        void onCardInject(String path);

        void onCreateCard(String saveState,String briefInstanceName,String saveName);
    }

}
