/*
 * Binds netplay room players to rows that show name, ping, a status icon and a ready label, and
 * lets callers change one player's ping or ready state in place. Player id 1 is handled apart: it
 * always gets the room-master icon and the ready label, and updateReadyStatus ignores it.
 */
package com.galdanix.main.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.runtime.netplay.model.NPPlayer;

public class NetRoomPlayerAdapter extends BaseQuickAdapter<NPPlayer, BaseViewHolder> {

    public NetRoomPlayerAdapter() {
        super(R.layout.item_room_player);
    }

    /**
     * Finds the first player with the given id, stores the ping and rebinds only that row; an
     * unknown id changes nothing.
     */
    public void updatePing(int playerId, int ping) {
        for (int i = 0; i < getData().size(); i++) {
            NPPlayer player = getData().get(i);
            if (player.getPlayerId() == playerId) {
                player.setPing(ping);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void updateReadyStatus(int playerId, boolean ready) {
        // Player 1 is always drawn as ready in convert, so its status is never changed here.
        if (playerId == 1) return;
        for (int i = 0; i < getData().size(); i++) {
            NPPlayer player = getData().get(i);
            if (player.getPlayerId() == playerId) {
                player.setPlayerStatus(ready ? NPPlayer.PlayerStatus.PLAYER_STATUS_READY : NPPlayer.PlayerStatus.PLAYER_STATUS_NOT_READY);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, NPPlayer item) {
        TextView textView = helper.getView(R.id.tvName);
        textView.setText(item.getPlayerName());

        ImageView vStatus = helper.getView(R.id.vStatus);
        TextView tvTimeOffset = helper.getView(R.id.tvTimeOffset);
        // A ping of -1 hides both the time text and the status icon; the icon is shown again below
        // for player 1.
        if (item.getPing() != -1) {
            tvTimeOffset.setVisibility(View.VISIBLE);
            vStatus.setVisibility(View.VISIBLE);
            tvTimeOffset.setText(String.format("%dms", item.getPing()));
        } else {
            vStatus.setVisibility(View.INVISIBLE);
            tvTimeOffset.setVisibility(View.INVISIBLE);
        }

        TextView tvStatus = helper.getView(R.id.tvStatus);

        if (item.getPlayerId() == 1) {
            vStatus.setVisibility(View.VISIBLE);
            vStatus.setImageResource(R.mipmap.icon_game_center_room_master);
        } else {
            if (item.getPlayerStatus() != NPPlayer.PlayerStatus.PLAYER_STATUS_UN_ACTIVE) {
                // Active players other than player 1 get one of three icons by ping: for example
                // 30 gives bzf, 75 gives bzh and 150 gives bz9.
                if (item.getPing() < 50) {
                    vStatus.setImageResource(R.mipmap.bzf);
                } else if (item.getPing() < 100) {
                    vStatus.setImageResource(R.mipmap.bzh);
                } else {
                    vStatus.setImageResource(R.mipmap.bz9);
                }
            } else {
                // Inactive players get their own icon and an empty time text, even when a ping is
                // known.
                vStatus.setImageResource(R.mipmap.bzb);
                tvTimeOffset.setText("");
            }
        }

        // Ready and gaming both count as ready; every other status, inactive included, gets the
        // not-ready label in red.
        if (item.getPlayerId() == 1 || item.getPlayerStatus() == NPPlayer.PlayerStatus.PLAYER_STATUS_READY || item.getPlayerStatus() == NPPlayer.PlayerStatus.PLAYER_STATUS_GAMING) {
            tvStatus.setText("已准备");
            // Text colors are given as opaque ARGB values.
            tvStatus.setTextColor(0xff01c27f);
            tvStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shap_game_center_room_ready_text_bg, null));
        } else {
            tvStatus.setText("未准备");
            tvStatus.setTextColor(0xffff0000);
            tvStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shap_game_center_room_unready_text_bg, null));
        }
    }
}
