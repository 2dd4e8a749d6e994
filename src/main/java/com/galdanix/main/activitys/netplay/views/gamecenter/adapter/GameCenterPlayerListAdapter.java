/*
 * Binds a list of online players, showing each one's head image and name. A status line with room
 * and game appears when the player has a game name. An invite button appears only when invites are
 * enabled and the game name is empty. Taps on the invite button go to the abstract onClickInvite.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.model.NPPlayer;

import java.text.MessageFormat;

public abstract class GameCenterPlayerListAdapter extends BaseQuickAdapter<NPPlayer, BaseViewHolder> {

    /**
     * Fixed at construction. When false, the invite button stays hidden for every row.
     */
    private final boolean enablePlayerInvite;

    public GameCenterPlayerListAdapter(boolean enablePlayerInvite) {
        super(R.layout.item_gamecenter_playerlist);
        this.enablePlayerInvite = enablePlayerInvite;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, NPPlayer npPlayer) {
        ImageView ivProfile = (ImageView) baseViewHolder.getView(R.id.ivProfile);
        GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(npPlayer.getPlayerId()), npPlayer.getHeadImgVersion(), ivProfile);

        TextView tvName = (TextView) baseViewHolder.getView(R.id.tvName);
        tvName.setText(npPlayer.getPlayerName());

        View llStatus = baseViewHolder.getView(R.id.llStatus);
        // True when the player's game name is empty. In that case the status line is hidden and
        // the player can be offered an invite.
        boolean inTheGame = TextUtils.isEmpty(npPlayer.getGameName());
        if (inTheGame) {
            llStatus.setVisibility(View.GONE);
        } else {
            llStatus.setVisibility(View.VISIBLE);

            TextView tvStatus = (TextView) baseViewHolder.getView(R.id.tvStatus);
            // The room id goes through String.valueOf so MessageFormat adds no grouping
            // separators. For example, room 12345 in game X gives "房间:12345/X - 游戏中".
            tvStatus.setText(MessageFormat.format("{0}/{1} - 游戏中", MessageFormat.format("房间:{0}", String.valueOf(npPlayer.getRoomId())), npPlayer.getGameName()));
        }
        View inv = baseViewHolder.getView(R.id.btnInvite);

        // The listener is set only when the button is shown. The GONE branch leaves any listener
        // from a recycled view, but a GONE view cannot be clicked.
        if (enablePlayerInvite && inTheGame) {
            inv.setVisibility(View.VISIBLE);
            inv.setOnClickListener(v -> onClickInvite(npPlayer));
        } else {
            inv.setVisibility(View.GONE);
        }
    }

    public abstract void onClickInvite(NPPlayer npPlayer);
}
