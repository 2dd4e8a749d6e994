/*
 * Dialog showing one row per card slot reported by the core's MAME environment handler. The user
 * can select a slot, create a new card file, insert an existing one or remove the inserted one.
 * Every change goes through core.getMameEnvHandler(), after which the adapter data is replaced
 * with a fresh getMameCardStatus() result, so rows reflect the handler rather than local edits.
 * The selected slot is held in the static currentPlayerIndex, which all instances share and which
 * survives closing the dialog.
 */
package com.galdanix.main.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;

import java.io.File;

public class MameCardDialog extends CommonCustomViewDialog {

    private final EmulatorCore core;
    /**
     * Static, so the last selected slot is remembered between openings; it starts at 0, the first
     * row.
     */
    private static int currentPlayerIndex;
    private final Adapter mAdapter;

    public MameCardDialog(EmulatorCore core) {
        this.core = core;
        mAdapter = new Adapter();
    }

    @Override
    protected View getCustomView() {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        // -1 is MATCH_PARENT; the margins of 12 are raw pixels, not dp.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(-1, -1);
        param.leftMargin = 12;
        param.rightMargin = 12;
        recyclerView.setLayoutParams(param);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Binds the adapter built in the constructor, whose rows were read from the handler at
        // construction time.
        mAdapter.bindToRecyclerView(recyclerView);
        return recyclerView;
    }

    @Override
    protected String getTitle() {
        return "卡片管理";
    }

    private class Adapter extends BaseQuickAdapter<EmulatorCore.MameEnvHandler.MameCardStatus, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_mame_card_info, core.getMameEnvHandler().getMameCardStatus());
        }

        @Override
        protected void convert(BaseViewHolder helper, EmulatorCore.MameEnvHandler.MameCardStatus item) {
            // Position captured at bind time; the click listeners below compare it with
            // currentPlayerIndex. Row 0 is labelled 1P, row 1 2P.
            final int index = helper.getBindingAdapterPosition();
            helper.getView(R.id.lyAvatar).setVisibility(View.GONE);
            helper.getView(R.id.tvName).setVisibility(View.GONE);
            View btnCreate = helper.getView(R.id.btnCreate);
            View vSelect = helper.getView(R.id.vSelect);
            TextView tvRole = helper.getView(R.id.tvRole);
            TextView tvStatus = helper.getView(R.id.tvStatus);
            ImageView ivStatus = helper.getView(R.id.ivStatus);
            TextView tvCard = helper.getView(R.id.tvCard);
            TextView tvDate = helper.getView(R.id.tvDate);
            tvRole.setText(String.format("%dP", helper.getBindingAdapterPosition() + 1));
            if (index == currentPlayerIndex) {
                vSelect.setBackgroundResource(R.drawable.shap_port_change_selected);
                btnCreate.setVisibility(View.VISIBLE);
                // Create is offered only on the selected row. The typed name gets .bin appended
                // and is placed in the card save directory, so the name slot1 gives slot1.bin
                // there. An existing file is refused before anything is created.
                btnCreate.setOnClickListener(v -> new EditTextDialog(MameCardDialog.this.requireContext(), "创建新卡片", "请输入卡片名称", s -> {
                    String cartName = s + ".bin";
                    String filePath = FileDirectoryManager.getInstance().getMameCardSavePath() + "/" + cartName;
                    if (FileUtil.isFileExist(filePath)) {
                        ToastUtils.showLongToast(MameCardDialog.this.getContext(), "卡片已存在!");
                        return;
                    }

                    // Parent directories are made before the handler is asked to create the card
                    // for this slot; a false result leaves the list as it was.
                    FileUtil.createFullPath(filePath);
                    if (core.getMameEnvHandler().createMameCard(item.instanceName, item.briefInstanceName, filePath)) {
                        setNewData(core.getMameEnvHandler().getMameCardStatus());
                        ToastUtils.showLongToast(MameCardDialog.this.getContext(), "创建卡片成功!");
                    } else {
                        ToastUtils.showLongToast(MameCardDialog.this.getContext(), "创建卡片失败!");
                    }
                }).show());
            } else {
                vSelect.setBackgroundResource(R.drawable.shap_port_change_un_selected);
                btnCreate.setVisibility(View.GONE);
                btnCreate.setOnClickListener(null);
            }
            // A tap on an unselected row only selects it and redraws every row. A tap on the
            // selected row removes the inserted card if baseName is set; otherwise it opens the
            // file picker.
            helper.itemView.setOnClickListener(v -> {
                if (index != currentPlayerIndex) {
                    currentPlayerIndex = index;
                    notifyDataSetChanged();
                    return;
                }

                if (!TextUtils.isEmpty(item.baseName)) {
                    core.getMameEnvHandler().unLoadMameCard(item.instanceName, item.briefInstanceName);
                    setNewData(core.getMameEnvHandler().getMameCardStatus());
                    return;
                }

                FileSelectorDialogCenter fileSelectorDialog = getFileSelectorDialog(item);

                fileSelectorDialog.show(MameCardDialog.this.getChildFragmentManager(), "file_select_dialog");
            });

            // An empty baseName means no card is inserted. The selected row prompts the user to
            // pick or create a card, other rows show the not-inserted text, and the card and date
            // lines are hidden.
            if (TextUtils.isEmpty(item.baseName)) {
                if (index == currentPlayerIndex) {
                    tvStatus.setText("点击选择卡片或右上角点击创建卡片!");
                } else {
                    tvStatus.setText("未插卡");
                }
                ivStatus.setImageResource(R.mipmap.icon_mame_card_uninsert);
                helper.getView(R.id.lyCard).setVisibility(View.GONE);
                helper.getView(R.id.lyDate).setVisibility(View.GONE);
            } else {
                helper.getView(R.id.lyCard).setVisibility(View.VISIBLE);
                helper.getView(R.id.lyDate).setVisibility(View.VISIBLE);
                tvCard.setText(item.fileName);
                tvStatus.setText("已插卡,点击移除卡片");
                ivStatus.setImageResource(R.mipmap.icon_mame_card_inserted);
                File file = new File(item.fileName);
                // Shows the modification time of fileName as an ISO date followed by a 24-hour
                // time; %tF and %tT each consume one argument, hence the value twice.
                tvDate.setText(String.format("%tF %tT", file.lastModified(), file.lastModified()));
            }
        }

        private FileSelectorDialogCenter getFileSelectorDialog(EmulatorCore.MameEnvHandler.MameCardStatus item) {
            // Lists directories, for navigation, and .bin files only, matched case-insensitively.
            FileSelectorDialogCenter fileSelectorDialog = new FileSelectorDialogCenter(FileDirectoryManager.getInstance().getMameCardSavePath(), file -> {
                String filePath = file.getName().toLowerCase();
                return file.isDirectory() || filePath.endsWith(".bin");
            });
            fileSelectorDialog.setOnSelectedCallback(filePath -> {
                long fileSize = FileUtil.getFileSize(filePath);
                // Only files of exactly 264 or 2048 bytes are accepted. Any other size shows an
                // invalid-card toast and nothing is loaded.
                if (fileSize != 264 && fileSize != 2048) {
                    ToastUtils.showLongToast(MameCardDialog.this.getContext(), "您选择的卡片不是有效的卡片文件!");
                    return;
                }

                core.getMameEnvHandler().loadMameCard(item.instanceName, item.briefInstanceName, filePath);
                setNewData(core.getMameEnvHandler().getMameCardStatus());
            });
            return fileSelectorDialog;
        }
    }
}
