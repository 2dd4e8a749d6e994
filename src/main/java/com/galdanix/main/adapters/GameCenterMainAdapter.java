/*
 * Binds game categories to cards that show an icon, a title and a room count, and leaves the click
 * action to subclasses through onItemClick. Room counts come from a map keyed by category code.
 * updateRoomGroupCountMap replaces that map and notifies every row with a payload.
 * onBindViewHolder then rewrites only the count text, without reloading the icon or rebinding the
 * card.
 */
package com.galdanix.main.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameCategory;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class GameCenterMainAdapter extends BaseQuickAdapter<GameCategory, BaseViewHolder> {

    /**
     * Marker object for count-only refreshes. onBindViewHolder treats any non-empty payload list
     * as a count refresh, whatever the payload is.
     */
    private static final Object PAYLOAD_COUNT = new Object();
    private Map<Integer, Long> roomGroupCountMap = new HashMap<>();

    public void updateRoomGroupCountMap(Map<Integer, Long> roomGroupCountMap) {
        // The caller's map is stored as given rather than copied, so later changes to it show up
        // on the next bind.
        this.roomGroupCountMap = roomGroupCountMap;
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_COUNT);
    }

    public GameCenterMainAdapter() {
        super(R.layout.item_game_center);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        // 部分刷新
        if (!payloads.isEmpty()) {
            GameCategory item = getItem(position);
            if (item != null) {
                updateRoomCount(holder, item);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, GameCategory item) {
        ImageView ivIcon = helper.getView(R.id.ivIcon);
        GlideImageUtils.loadImageFromInternet(mContext, item.getIcon(), ivIcon);
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(item.getTitle());
        updateRoomCount(helper, item);
        helper.getView(R.id.slContent).setOnClickListener(view -> onItemClick(item));
    }

    private void updateRoomCount(BaseViewHolder helper, GameCategory item) {
        TextView tvRoomCount = helper.getView(R.id.roomCount);
        long count = 0L;
        // A code missing from the map shows 0 (text "0房"). A code that maps to null makes
        // requireNonNull throw.
        if (roomGroupCountMap.containsKey(item.getCode())) {
            count = Objects.requireNonNull(roomGroupCountMap.get(item.getCode()));
        }
        tvRoomCount.setText(MessageFormat.format("{0}房", count));
    }

    public abstract void onItemClick(GameCategory item);
}
