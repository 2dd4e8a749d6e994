/*
 * Renders each NPPlayer as a grid cell with its role shown as "<role>P", a master marker, a shut
 * marker, and either a placeholder or the player's name and head image. A player id of -1 marks an
 * empty slot. The owner supplies click handling and the shut rule through the two abstract
 * methods. updateMasterId only stores the id, so rows already on screen change only when the
 * adapter rebinds them.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.model.NPPlayer;

import java.text.MessageFormat;

public abstract class GameRoomPlayerGridAdapter extends BaseQuickAdapter<NPPlayer, BaseViewHolder> {

    /**
     * Starts at 0, so a player whose id is 0 shows the master marker until updateMasterId is
     * called.
     */
    private int masterId;

    public GameRoomPlayerGridAdapter() {
        super(R.layout.gameroom_playerlist_grid_item);
    }

    public void updateMasterId(int pid) {
        masterId = pid;
    }

    /**
     * Runs on every bind, so each branch below sets both states explicitly; a recycled view holder
     * would otherwise keep the marker or image of the player it showed before.
     */
    @Override
    protected void convert(BaseViewHolder baseViewHolder, NPPlayer it) {
        ((TextView) baseViewHolder.getView(R.id.tvRoleInfo)).setText(MessageFormat.format("{0}P", it.getPlayerRole()));
        if (it.getPlayerId() == masterId) {
            baseViewHolder.getView(R.id.ivMaster).setVisibility(View.VISIBLE);
        } else {
            baseViewHolder.getView(R.id.ivMaster).setVisibility(View.GONE);
        }
        if(isShutPlayer(it)){
            baseViewHolder.getView(R.id.ivShut).setVisibility(View.VISIBLE);
        }else{
            baseViewHolder.getView(R.id.ivShut).setVisibility(View.GONE);
        }
        TextView tvPlayerName = baseViewHolder.getView(R.id.tvPlayerName);
        ImageView ivPlayer = baseViewHolder.getView(R.id.ivProfile);
        // An id of -1 stands for an unfilled slot, so no head image is loaded for it.
        if (it.getPlayerId() == -1) {
            tvPlayerName.setText("等待加入");
            ivPlayer.setImageResource(R.mipmap.icon_game_center_room_enpty);
        } else {
            tvPlayerName.setText(it.getPlayerName());
            GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(it.getPlayerId()), it.getHeadImgVersion(), ivPlayer);
        }

        // A new listener is set on each bind so the click reports the player this view shows now,
        // not the one it was first bound to.
        ivPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, it);
            }
        });
    }

    public abstract void onItemClick(View v, NPPlayer it);

    public abstract boolean isShutPlayer(NPPlayer it);
}
