/*
 * A popup that offers a three-column grid of emulator system types for filtering local games. The
 * constructor configures the popup, inflates its layout and fills the adapter. A leading "all"
 * entry stands for no filter. The entry matching the current type, set through setCurrentType, is
 * highlighted. Tapping any entry passes its type to onSelected and then closes the popup.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.runtime.model.EmuSystemId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class LocalGameTypePopWindow extends PopupWindow {
    protected RecyclerView mRecyclerView;
    private Context mContext;
    private Adapter mAdapter;
    private EmuSystemId requestGameType = null;
    private final boolean hasJava;

    public LocalGameTypePopWindow(Context context, boolean hasJava) {
        super(context);
        mContext = context;
        this.hasJava=hasJava;

        // -2 and -1 are the wrap-content and match-parent layout values, so the popup spans the
        // full width and is as tall as its grid.
        setHeight(-2);
        setWidth((-1));
        setOutsideTouchable(true);
        setFocusable(true);
        // Gives the popup a fully transparent background drawable, so only the inflated layout is
        // visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        View view = LayoutInflater.from(context).inflate(R.layout.popwindow_local_game_type, null, false);
        setContentView(view);
        init(view);
    }

    private void init(View view) {
        setAnimationStyle(R.style.popwin_anim);
        mRecyclerView = view.findViewById(R.id.mRecyclerView);

        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        // Index 0 holds null, which stands for the "all" entry; every other slot holds one enum
        // constant in declaration order.
        List<EmuSystemId> list = new ArrayList<>(Arrays.asList(EmuSystemId.values()));
        list.add(0, null);
        if (!hasJava){
            // Without Java support the JAVA type is left out of the grid.
            list.remove(EmuSystemId.JAVA);
        }
        mAdapter.setNewData(list);
    }

    /**
     * 设置当前游戏类型
     */
    public void setCurrentType(EmuSystemId type){
        // Every item's highlight depends on requestGameType, so a change must redraw the whole
        // list; null selects the "all" entry.
        if (requestGameType!=type){//类型不一致则刷新
            requestGameType=type;
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Receives the tapped type, or null for "all", just before the popup dismisses itself.
     */
    public abstract void onSelected(EmuSystemId type);



    private class Adapter extends BaseQuickAdapter<EmuSystemId, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_local_game_type);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, EmuSystemId type) {
            TextView tvName = baseViewHolder.getView(R.id.tvName);
            if (type==null){
                tvName.setText("全部");
            }else {
                tvName.setText(type.getCustomName());
            }
            // Highlights the entry equal to the requested type; with no type requested, the null
            // "all" entry matches.
            if (type == requestGameType) {
                tvName.setBackgroundResource(R.drawable.shap_game_choose_bg_selected);
                tvName.setTextColor(Color.WHITE);
            } else {
                tvName.setBackgroundResource(R.drawable.shap_game_choose_bg);
                tvName.setTextColor(0xFF040000);
            }
            tvName.setOnClickListener(v -> {
                onSelected(type);
                LocalGameTypePopWindow.this.dismiss();
            });

        }
    }

}
