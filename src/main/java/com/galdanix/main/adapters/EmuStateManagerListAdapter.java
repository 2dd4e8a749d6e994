/*
 * Shows a plain string list, with each string set as the tvName text of one item_emu_state_manager
 * row and no click handling here.
 */
package com.galdanix.main.adapters;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;

/**
 * 模拟器存档管理适配器
 */
public class EmuStateManagerListAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public EmuStateManagerListAdapter() {
        super(R.layout.item_emu_state_manager);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(item);
    }
}
