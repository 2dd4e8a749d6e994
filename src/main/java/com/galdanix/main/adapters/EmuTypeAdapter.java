/*
 * Binds emulator-type tiles and lets the user reorder them by dragging. A click opens the game
 * list for the tile's system ID; a tile without one opens the type display screen instead. During
 * a drag, onMove shifts the item through adjacent swaps. onFinish then saves the whole list as
 * JSON in MMKV and posts an event announcing that the order changed.
 */
package com.galdanix.main.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.EmuTypeDisplayActivity;
import com.galdanix.main.activitys.GameListActivity;
import com.galdanix.main.entitys.EmuTypes;
import com.galdanix.main.utils.ItemTouchCallBack;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 游戏类型Adapter
 */
public class EmuTypeAdapter extends BaseQuickAdapter<EmuTypes, BaseViewHolder> implements ItemTouchCallBack.OnItemTouchListener {

    Gson gson = new Gson();
    /**
     * The default MMKV instance, where onFinish stores the order under "emu_type_display_1.2".
     */
    MMKV mmkv = MMKVUtils.defaultMMKV();

    public EmuTypeAdapter(List<EmuTypes> data) {
        super(R.layout.item_emu_type, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EmuTypes item) {
        ImageView ivIcon = helper.getView(R.id.ivIcon);
        ivIcon.setImageResource(mContext.getResources().getIdentifier(item.getIcon(), "mipmap", mContext.getPackageName()));
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(item.getName());
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null system ID marks the tile that opens the type display screen rather than a
                // game list.
                if (item.getSystemID() != null) {
                    GameListActivity.start(item.getSystemID(), item.getName());
                } else {
                    EmuTypeDisplayActivity.start();
                }
            }
        });
    }

    @Override
    public void onMove(int srcPosition, int targetPosition) {
        // Adjacent swaps shift the items in between. Moving index 1 to 3 in [A,B,C,D] swaps (1,2)
        // and then (2,3), giving [A,C,D,B].
        if (srcPosition < targetPosition) {
            for (int i = srcPosition; i < targetPosition; i++) {
                Collections.swap(getData(), i, i + 1);
            }
        } else {
            for (int i = srcPosition; i > targetPosition; i--) {
                Collections.swap(getData(), i, i - 1);
            }
        }
        notifyItemMoved(srcPosition, targetPosition);
    }

    @Override
    public void onFinish() {
        // The whole current order is serialized every time a drag ends, overwriting the previous
        // value.
        String str = gson.toJson(getData());
        mmkv.putString("emu_type_display_1.2", str);
        EventBus.getDefault().post(new Events.EmuTypeShortChange());
    }

}
