/*
 * A focusable popup 200 dp wide that lists the strings of R.array.player_entitys. Tapping one
 * passes it to the subclass's onSelected and then dismisses the popup. Because it is
 * outside-touchable and has a background drawable, a touch outside also closes it.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;

import java.util.Arrays;

public abstract class HandlePlayerChoosePopWindow extends PopupWindow {
    private Context mContext;
    protected RecyclerView mRecyclerView;
    private Adapter mAdapter;

    public HandlePlayerChoosePopWindow(Context context) {
        super(context);
        this.mContext = context;
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converting from dp keeps the same physical width across screen densities.
        setWidth(DpPxConvertUtil.dip2px(mContext, 200.0f));
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_player_handle_chhose, null, false);
        setContentView(contentView);
        //初始化
        init(contentView);
    }

    private void init(View view) {
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);
        // The entries are loaded once, at construction.
        mAdapter.setNewData(Arrays.asList(mContext.getResources().getStringArray(R.array.player_entitys)));
    }

    /**
     * Receives the chosen entry's text exactly as it appears in the string array.
     */
    public abstract void onSelected(String selectHandle);

    private class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_handle_choose);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView textView = helper.getView(R.id.tvName);
            textView.setText(item);
            // onSelected runs before dismiss, so the subclass gets the choice while the popup is
            // still showing.
            textView.setOnClickListener(v -> {
                onSelected(item);
                dismiss();
            });
        }
    }
}
