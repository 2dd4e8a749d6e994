/*
 * Shows a grid or list of game cards, each with an icon, a name, a "players丨language丨system" tag
 * line and a room count, and passes taps to the abstract onItemClick. Room counts come from a map
 * keyed by each game's numeric data id. updateRoomGroupCountMap replaces that map and triggers a
 * payload rebind. onBindViewHolder sees the payload and refreshes only the count text through
 * updateRoomCount, skipping the full convert with its image load and listener setup.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.model.EmuSystemId;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public abstract class GameCenterGameListAdapter extends BaseQuickAdapter<GameInfo, BaseViewHolder> {

    /**
     * Room count per game data id. It is null until the first updateRoomGroupCountMap call, and
     * until then every row shows 0 rooms.
     */
    private Map<Integer, Long> groupMap;

    public GameCenterGameListAdapter() {
        super(R.layout.item_game_center_game_choose);
    }

    public void updateRoomGroupCountMap(Map<Integer, Long> groupCountMap) {
        groupMap = groupCountMap;
        // Passing PAYLOAD_COUNT makes each visible row take the count-only branch of
        // onBindViewHolder instead of a full convert.
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_COUNT);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Any non-empty payload list takes this path, not only PAYLOAD_COUNT, so other payloads
        // would also refresh just the count.
        if (!payloads.isEmpty()) {
            GameInfo item = getItem(position);
            if (item != null) {
                updateRoomCount(holder, item);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Marker object that is compared only by identity. Its presence in the payload list signals a
     * count-only refresh.
     */
    private static final Object PAYLOAD_COUNT = new Object();

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, GameInfo gameListItem) {
        ImageView ivIcon = (ImageView) baseViewHolder.getView(R.id.ivIcon);
        TextView tvName = (TextView) baseViewHolder.getView(R.id.tvName);
        GlideImageUtils.loadImageFromInternet(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon);
        tvName.setText(gameListItem.getGamename());

        TextView tvType = (TextView) baseViewHolder.getView(R.id.tvType);
        // valueOf throws IllegalArgumentException if the emulator short name does not match an
        // EmuSystemId constant name exactly.
        final String customName = EmuSystemId.valueOf(gameListItem.getEmulatorshortname()).getCustomName();
        // For example, 4 max players yields "4人丨<language>丨<custom system name>".
        tvType.setText(MessageFormat.format("{0}丨{1}丨{2}", (gameListItem.getMaxPlayerCount() + "人"), gameListItem.getLanguage(), customName));

        baseViewHolder.getView(R.id.roomCount).setVisibility(View.VISIBLE);
        updateRoomCount(baseViewHolder, gameListItem);

        baseViewHolder.getView(R.id.slContent).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                onItemClick(gameListItem);
            }
        });
    }

    private void updateRoomCount(@NonNull BaseViewHolder baseViewHolder, GameInfo gameListItem) {
        TextView tvRoomCount = (TextView) baseViewHolder.getView(R.id.roomCount);
        // The data id must parse as an int, or a NumberFormatException is thrown. If the key is
        // missing from the map, the row shows 0.
        int key = Integer.parseInt(gameListItem.getDataId());
        // MessageFormat formats numbers with locale grouping, so a count of 1200 renders as
        // "1,200房" in an English locale.
        tvRoomCount.setText(MessageFormat.format("{0}房", (groupMap != null && groupMap.containsKey(key)) ? groupMap.get(key) : 0));
    }


    public abstract void onItemClick(GameInfo gameListItem);
}
