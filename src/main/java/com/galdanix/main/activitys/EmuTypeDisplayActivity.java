/*
 * Shows the emulator types in a four-column grid that the user reorders by dragging. The list from
 * EmuTypes.loadDisplayList feeds an EmuTypeAdapter, and an ItemTouchHelper built on
 * ItemTouchCallBack passes drag events to that adapter as its touch listener. onInitData shows a
 * one-page guide at most once for the "emu_type_display" label.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuTypeAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.EmuTypes;
import com.galdanix.main.utils.ItemTouchCallBack;

import java.util.List;

/**
 * 模拟器类型排序
 */
public class EmuTypeDisplayActivity extends BaseActivity {
    RecyclerView mRecyclerView;

    public static void start() {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), EmuTypeDisplayActivity.class);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    @Override
    public void onInitData() {
        // Because alwaysShow is false and the show count is 1, the guide appears only on the first
        // visit for this label.
        NewbieGuide.with(mContext)
                .setLabel("emu_type_display")
                .alwaysShow(false)
                .setShowCounts(1)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_game_emu_short_guide))
                .show();
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        // The grid opens in the order this list returns.
        List<EmuTypes> emuTypesList = EmuTypes.loadDisplayList();
        mRecyclerView = findViewById(R.id.mRecyclerView);
        // Nested scrolling is off, so the grid does not pass its scroll to an outer scrolling
        // parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        EmuTypeAdapter emuTypeAdapter = new EmuTypeAdapter(emuTypesList);
        emuTypeAdapter.bindToRecyclerView(mRecyclerView);
        ItemTouchHelper.Callback callback = new ItemTouchCallBack();
        ((ItemTouchCallBack)callback).setOnItemTouchListener(emuTypeAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        // Attaching enables drag gestures on the grid.
        helper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emu_display;
    }
}
