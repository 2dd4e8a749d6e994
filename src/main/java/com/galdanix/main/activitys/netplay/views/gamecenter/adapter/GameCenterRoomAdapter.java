/*
 * Binds the seats of a game room, where a player id of -1 marks an empty seat. Each occupied seat
 * shows a status badge (ready, gaming or not ready), a head image, a crown for the room master,
 * and a remove button. The remove button is shown only to the master, and only on other occupied
 * seats. Tapping an empty seat reports a 1-based role index through onRoleUpdate. The master is
 * set with updateMasterId, which does not refresh rows, so the caller must trigger a rebind.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.model.NPPlayer;

public abstract class GameCenterRoomAdapter extends BaseQuickAdapter<NPPlayer, BaseViewHolder> {

    /**
     * Id of the local player, used to decide whether this user is the master and to hide the
     * remove button on their own seat.
     */
    private final int playerId;
    /**
     * Defaults to 0 until updateMasterId is called.
     */
    private int masterId;

    public GameCenterRoomAdapter(int playerId) {
        super(R.layout.item_game_room_player);
        this.playerId = playerId;
    }

    /**
     * There is no notify call here, so rows that are already bound keep their old crown and remove
     * state until they are rebound.
     */
    public void updateMasterId(int masterId) {
        this.masterId = masterId;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, NPPlayer npPlayer) {
        // Captured at bind time and used later by the seat click listener below.
        int bindingAdapterPosition = helper.getBindingAdapterPosition();
        TextView tvStatus = helper.getView(R.id.tvStatus);
        // READY and GAMING share the same green text and background. Every other status falls to
        // the red "not ready" style.
        if (npPlayer.getPlayerStatus() == NPPlayer.PlayerStatus.PLAYER_STATUS_READY) {
            tvStatus.setText("已准备");
            tvStatus.setTextColor(0xFF01C27F);
            tvStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shap_game_center_room_ready_text_bg, null));
        } else if (npPlayer.getPlayerStatus() == NPPlayer.PlayerStatus.PLAYER_STATUS_GAMING) {
            tvStatus.setText("游戏中");
            tvStatus.setTextColor(0xFF01C27F);
            tvStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shap_game_center_room_ready_text_bg, null));
        } else {
            tvStatus.setText("未准备");
            tvStatus.setTextColor(0xFFFF0000);
            tvStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shap_game_center_room_unready_text_bg, null));
        }

        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(npPlayer.getPlayerName());

        ImageView ivHead = helper.getView(R.id.ivHead);
        // An empty seat hides the status badge and shows a placeholder icon instead of loading a
        // head image.
        if (npPlayer.getPlayerId() == -1) {
            tvStatus.setVisibility(View.INVISIBLE);
            ivHead.setImageResource(R.mipmap.icon_game_center_room_enpty);
        } else {
            tvStatus.setVisibility(View.VISIBLE);
            GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(npPlayer.getPlayerId()), npPlayer.getHeadImgVersion(), ivHead);
        }

        View ivMaster = helper.getView(R.id.ivMaster);
        // This runs after the visibility step above, so the master's status badge is always
        // hidden, even for an occupied seat.
        if (npPlayer.getPlayerId() == masterId) {
            ivMaster.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.INVISIBLE);
        } else {
            ivMaster.setVisibility(View.INVISIBLE);
        }

        View removeView = helper.getView(R.id.btnRemove);
        // The button shows only when the local player is master, the seat is occupied, and the
        // seat is not the local player's own.
        if (playerId == masterId && npPlayer.getPlayerId() != -1 && npPlayer.getPlayerId() != playerId) {
            removeView.setVisibility(View.VISIBLE);
        } else {
            removeView.setVisibility(View.INVISIBLE);
        }
        // The listener is attached even when the button is hidden. INVISIBLE views do not receive
        // clicks, so a hidden button never fires it.
        removeView.setOnClickListener(v -> onRemovePlayer(npPlayer));

        helper.itemView.setOnClickListener(v -> {
            if (npPlayer.getPlayerId() == -1) {
                // Converts the position to 1-based. For example, an empty seat at position 2
                // reports role index 3.
                onRoleUpdate(bindingAdapterPosition + 1);
            }
        });
    }

    public abstract void onRemovePlayer(NPPlayer npPlayer);

    public abstract void onRoleUpdate(int roleIndex);
}
