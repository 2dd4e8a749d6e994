/*
 * Binds NPPlayer rows for a list of players, showing name and head image, a master marker and a
 * shut marker. A player id of -1 is drawn as an "add" entry with fixed text instead of a real
 * player. Click handling and the shut rule come from the abstract methods. updateMaster only
 * stores the id and does not refresh rows already drawn.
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

public abstract class GameRoomPlayerListAdapter extends BaseQuickAdapter<NPPlayer, BaseViewHolder> {

    /**
     * Defaults to 0 until updateMaster is called, so a player with id 0 matches it before then.
     */
    private int masterId;

    public GameRoomPlayerListAdapter() {
        super(R.layout.gameroom_playerlist_item);
    }

    public void updateMaster(int pid) {
        masterId = pid;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, NPPlayer it) {
        ImageView ivProfile = baseViewHolder.getView(R.id.ivProfile);
        ImageView ivMaster = baseViewHolder.getView(R.id.ivMaster);
        TextView tvName = baseViewHolder.getView(R.id.tvName);
        // The -1 entry gets the add icon rather than a Glide head-image load.
        if (it.getPlayerId() == -1) {
            tvName.setText("加入观战");
            ivProfile.setImageResource(R.mipmap.icon_game_center_room_add);
        } else {
            tvName.setText(it.getPlayerName());
            GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(it.getPlayerId()), it.getHeadImgVersion(), ivProfile);
        }

        // Both visibility states are set every time because view holders are reused across rows.
        if(it.getPlayerId() == masterId){
            ivMaster.setVisibility(View.VISIBLE);
        } else {
            ivMaster.setVisibility(View.GONE);
        }

        if(isShutPlayer(it)){
            baseViewHolder.getView(R.id.ivShut).setVisibility(View.VISIBLE);
        }else{
            baseViewHolder.getView(R.id.ivShut).setVisibility(View.GONE);
        }

        // Re-attached per bind so the callback receives the player currently bound to this row.
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, it);
            }
        });
    }

    public abstract void onItemClick(View v, NPPlayer it);

    public abstract boolean isShutPlayer(NPPlayer it);
}
