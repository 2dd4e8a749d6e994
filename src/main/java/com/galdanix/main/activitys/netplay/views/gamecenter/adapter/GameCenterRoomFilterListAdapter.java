/*
 * Binds a filter list mixing game cards (view type 0) with summary rows (types 1 and 2) that show
 * only a room total. updateRoomGroupCountMap stores per-game counts and sums them into allCount,
 * then issues a payload rebind. The payload makes onBindViewHolder refresh only the count text
 * through updateCounts. Tapping any row calls onSelect with the game's id and name, or 0 and an
 * empty name when the wrapper has no game.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public abstract class GameCenterRoomFilterListAdapter extends BaseMultiItemQuickAdapter<GameCenterRoomFilterListAdapter.GameInfoWrapper, BaseViewHolder> {

    /**
     * Sum of every count in groupMap, shown by rows of type 1 and 2.
     */
    private int allCount = 0;
    private Map<Integer, Long> groupMap;

    public GameCenterRoomFilterListAdapter() {
        // Starts with no data. The addItemType calls map each wrapper type to its layout.
        super(null);
        addItemType(0, R.layout.item_game_center_game_choose_display);
        addItemType(1, R.layout.item_game_center_game_choose_type1);
        addItemType(2, R.layout.item_game_center_game_choose_type2);
    }

    public void updateRoomGroupCountMap(Map<Integer, Long> groupCountMap) {
        // Reset before summing so that repeated updates do not accumulate.
        allCount = 0;
        groupMap = groupCountMap;
        // groupCountMap must be non-null because keySet is called on it. For example, {3:2, 7:5}
        // gives allCount 7. Each Long is unboxed and narrowed into the int sum by compound
        // assignment.
        for (Integer integer : groupCountMap.keySet()) {
            allCount += groupMap.get(integer);
        }
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_COUNT);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Non-empty payloads refresh only the count text. Full binds go through convert.
        if (!payloads.isEmpty()) {
            GameInfoWrapper item = getItem(position);
            if (item != null) {
                updateCounts(holder, item);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private static final Object PAYLOAD_COUNT = new Object();

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, GameInfoWrapper item) {
        GameInfo gameListItem = item.gameInfo;
        //0 为游戏卡片，其他类型只显示房间总数

        if (baseViewHolder.getItemViewType() == 0) {
            ImageView ivIcon = (ImageView) baseViewHolder.getView(R.id.ivIcon);
            TextView tvName = (TextView) baseViewHolder.getView(R.id.tvName);
            GlideImageUtils.loadImageFromInternet(mContext, API.getInstance().getCosUrl(gameListItem.getIcon()), ivIcon);
            tvName.setText(gameListItem.getGamename());

            TextView tvType = (TextView) baseViewHolder.getView(R.id.tvType);
            // "citra" in any letter case is shown as "3DS". Every other short name is shown as it
            // is.
            String name = gameListItem.getEmulatorshortname().equalsIgnoreCase("citra") ? "3DS" : gameListItem.getEmulatorshortname();
            tvType.setText(MessageFormat.format("{0}丨{1}丨{2}", (gameListItem.getMaxPlayerCount() + "人"), gameListItem.getLanguage(), name));
        }

        // Runs for every view type. Type 0 rows need a non-null gameInfo here because updateCounts
        // parses its data id.
        updateCounts(baseViewHolder, item);

        baseViewHolder.getView(R.id.slContent).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Summary rows may wrap a null GameInfo. They then report id 0 and an empty name.
                onSelect(gameListItem != null ? Integer.parseInt(gameListItem.getDataId()) : 0, gameListItem != null ? gameListItem.getGamename() : "");
            }
        });
    }

    private void updateCounts(@NonNull BaseViewHolder baseViewHolder, GameInfoWrapper item) {
        TextView tvRoomCount = (TextView) baseViewHolder.getView(R.id.roomCount);
        GameInfo gameListItem = item.gameInfo;
        // Game cards show their own count, and other types show the overall total.
        if (baseViewHolder.getItemViewType() == 0) {
            int key = Integer.parseInt(gameListItem.getDataId());
            tvRoomCount.setText(MessageFormat.format("{0}房", (groupMap != null && groupMap.containsKey(key)) ? groupMap.get(key) : 0));
        } else {
            tvRoomCount.setText(MessageFormat.format("{0}房", allCount));
        }
    }

    public abstract void onSelect(int gameId, String gameName);


    /**
     * Pairs a GameInfo with a view type. getItemType returns that type, which selects the layout
     * registered in the constructor.
     */
    public static class GameInfoWrapper implements MultiItemEntity {
        public GameInfo gameInfo;
        public int type;

        public GameInfoWrapper(GameInfo info, int type) {
            this.gameInfo = info;
            this.type = type;
        }

        @Override
        public int getItemType() {
            return type;
        }
    }

}
