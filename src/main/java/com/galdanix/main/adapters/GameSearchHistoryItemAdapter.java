/*
 * Shows each saved search key as a row whose root view is itself the text view.
 */
package com.galdanix.main.adapters;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameSearchHistoryKey;

public class GameSearchHistoryItemAdapter extends BaseQuickAdapter<GameSearchHistoryKey, BaseViewHolder> {

    public GameSearchHistoryItemAdapter() {
        super(R.layout.item_game_search_history);
    }

    @Override
    protected void convert(BaseViewHolder helper, GameSearchHistoryKey item) {
        // The cast requires the root of item_game_search_history to be a TextView; otherwise
        // binding throws ClassCastException.
        TextView textView = (TextView) helper.itemView;
        textView.setText(item.getData());
    }

}
