/*
 * Shows a ranked list of hot search terms, with a numbered badge on each row.
 */
package com.galdanix.main.adapters;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.views.RoundView;

public class GameSearchHotAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public GameSearchHotAdapter() {
        super(R.layout.item_game_search_hot);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        RoundView rdIndex = helper.getView(R.id.rdIndex);
        // The rank is the adapter position plus one. Positions 0 to 2 (ranks 1 to 3) get a red
        // badge with white text, and later rows get a light grey badge with dark text. Both
        // branches set the colours because rows are reused.
        rdIndex.setText(String.valueOf(helper.getAdapterPosition() + 1));
        if (helper.getAdapterPosition() < 3) {
            rdIndex.setBgColor(0xFFFF492A);
            rdIndex.setTextColor(Color.WHITE);
        } else {
            rdIndex.setBgColor(0xFFF7F7F7);
            rdIndex.setTextColor(0xFF575757);
        }
        TextView textView = helper.getView(R.id.tvName);
        textView.setText(item);

    }

}
