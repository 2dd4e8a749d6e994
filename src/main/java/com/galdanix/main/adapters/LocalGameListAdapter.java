/*
 * Shows locally imported games in a list that runs in two modes, switched by onEdit. In normal
 * mode each row shows a start button that resolves the game's EmuSystem through GameListHelper,
 * prepares the ROM at the entry's file path and launches the game. A long press clears the game's
 * saved entry in the "game_system_record" MMKV store. In edit mode rows show a checkbox instead,
 * taps toggle membership in selectedList, and each change is reported to the listener together
 * with the total item count.
 */
package com.galdanix.main.adapters;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.main.fragments.IAdapterSelectedChangeListener;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalGameListAdapter extends BaseQuickAdapter<LocalGameImportEntity, BaseViewHolder> {

    /**
     * Read at bind time and again inside the click handlers; only onEdit changes it, and onEdit
     * then rebinds every row.
     */
    private boolean isEditMode = false;

    /**
     * Holds the selected entries in the order they were tapped; getSelectedList returns this same
     * list, so callers see later changes.
     */
    private List<LocalGameImportEntity> selectedList = new ArrayList<>();

    private IAdapterSelectedChangeListener listener;

    public List<LocalGameImportEntity> getSelectedList() {
        return selectedList;
    }

    public LocalGameListAdapter(IAdapterSelectedChangeListener listener) {
        super(R.layout.layout_local_game_import);
        this.listener = listener;
    }

    /**
     * Matches by getId rather than by object identity, so a reloaded entry with the same id still
     * counts as selected; it is a linear scan over the selection.
     */
    private boolean contains(LocalGameImportEntity iGameInfo) {
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i).getId() == iGameInfo.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, LocalGameImportEntity gameListItem) {
        ImageView icon = baseViewHolder.getView(R.id.ivIcon);
        TextView nameView = baseViewHolder.getView(R.id.tvName);
        TextView typeView = baseViewHolder.getView(R.id.tvType);
        TextView sizeView = baseViewHolder.getView(R.id.tvSize);
        sizeView.setText(FileUtil.formatFileSize(gameListItem.getSize()));
        if (gameListItem.getIcon() != null) {
            // The icon value is used as a local file path; the last argument is the corner radius
            // passed to the rounding helper.
            GlideImageUtils.loadImageFromLocalRound(mContext, new File(gameListItem.getIcon()), icon, 6);
        } else {
            GlideImageUtils.loadImageFromResourceRound(mContext, R.mipmap.icon_local_game_default, icon, 6);
        }
        nameView.setText(gameListItem.getName());
        typeView.setText(gameListItem.getEmulatorshortname());
        DownloadProgressButton downloadButton = baseViewHolder.getView(R.id.mDownloadProgressButton);
        ImageView checkbox = baseViewHolder.getView(R.id.ivCheckbox);
        if (isEditMode) {
            checkbox.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            if (contains(gameListItem)) {
                checkbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                checkbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }
            // This row listener is set only in edit mode and is not replaced in normal mode, so a
            // recycled row keeps it; the isEditMode check makes it do nothing once edit mode is
            // off.
            baseViewHolder.itemView.setOnClickListener(v -> {
                if (!isEditMode) {
                    return;
                }
                if (contains(gameListItem)) {
                    selectedList.remove(gameListItem);
                    checkbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
                } else {
                    selectedList.add(gameListItem);
                    checkbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
                }
                // Reports the whole selection and the item count, so the listener can tell 3 of 3
                // (all selected) from 2 of 3.
                listener.onSelected(selectedList, getData().size());
            });
        } else {
            checkbox.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            // Full progress makes the button show a finished action rather than a download in
            // progress.
            downloadButton.setProgress(100);
            downloadButton.setCurrentText("启动");
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameListHelper.getEmuSystem(gameListItem.getGameId(), gameListItem.getEmulatorshortname(), null, new CommonCallback<EmuSystem>() {
                        @Override
                        public void onCall(EmuSystem result) {
                            // A null EmuSystem means none could be resolved, so nothing is
                            // started.
                            if (result == null) {
                                return;
                            }

                            GameListHelper.prepareStartGame(result, gameListItem.getFilepath(), new GameListHelper.OnGameResReadyCallback() {
                                @Override
                                public void onReady(EmuSystem gameSystem, String romPath, String hash) {
                                    // Launches with the system and ROM path that prepareStartGame
                                    // hands back, not with the raw file path of the entry.
                                    GameListHelper.startGameActivity(gameSystem, romPath, null, gameListItem.getName(), gameListItem.getGameId(), null, true);
                                }

                                @Override
                                public boolean computeHash() {
                                    return false;
                                }

                                @Override
                                public boolean forceUpdateCore() {
                                    return false;
                                }
                            });
                        }
                    });
                }
            });

            // The long-click listener stays attached after switching to edit mode, hence the
            // isEditMode check; returning false leaves the press unconsumed.
            baseViewHolder.itemView.setOnLongClickListener(v -> {
                if (isEditMode) {
                    return false;
                }
                MMKV mmkv = MMKVUtils.MMKVWithName("game_system_record");
                // Only a game with a stored record is reset; without one the press is not consumed
                // and no vibration or toast happens.
                if (mmkv.getString(gameListItem.getGameId(), null) == null) {
                    return false;
                }
                // Writing null under the game id clears the recorded value for this game.
                mmkv.putString(gameListItem.getGameId(), null);
                Vibrator vibrator = (Vibrator) (v.getContext().getSystemService(Context.VIBRATOR_SERVICE));
                // A 70 ms vibration confirms that the reset happened.
                vibrator.vibrate(70);
                ToastUtils.showShortToast(mContext, "当前游戏所关联的模拟器核心已重置");
                return true;
            });
        }
    }

    /**
     * Switching mode does not clear selectedList, so entries chosen earlier are still checked when
     * edit mode is entered again.
     */
    public void onEdit(boolean b) {
        this.isEditMode = b;
        notifyDataSetChanged();
    }

    /**
     * Select-all copies every current item and deselect leaves the list empty; the listener is
     * called after the rebind in both cases.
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
