/*
 * Lets the user switch the emulated FDS disc side while a game runs. A shared AtomicBoolean is set
 * when the dialog is built. It is cleared on dismissal, or after the delayed insert when a side
 * was picked, so the caller can tell a swap is pending. Rows come from the core's total side
 * count. Tapping a non-current row ejects the disc, schedules the chosen side's insertion 1.5
 * seconds later, reports it through IOsdMessageHandler and closes the dialog. A switch also stores
 * the auto-swap preference.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fds游戏碟切换对话框
 */
public class FdsDiscChangeDialog extends CommonCustomViewDialog {
    private Adapter adapter;
    private int totalCount;
    /**
     * Set once a side is picked, so onDismiss leaves the shared flag for the delayed insert to
     * clear.
     */
    private boolean isSwapingNow = false;
    private IOsdMessageHandler messageHandler;
    private EmulatorCore core;
    private final AtomicBoolean isSwapping;

    public FdsDiscChangeDialog(EmulatorCore core, AtomicBoolean isSwapping, IOsdMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
        this.core = core;
        this.isSwapping = isSwapping;
        this.isSwapping.set(true);
    }

    @Override
    protected View getCustomView() {
        // Read each time the view is built; getDiscList and the insert message both depend on it.
        this.totalCount = core.getFceuxEnvHandler().getTotalDiscCount();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fds_disc_change, null, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new Adapter(getDiscList());
        adapter.bindToRecyclerView(recyclerView);
        // 自动切换的开关
        boolean autoSwap = MMKVUtils.defaultMMKV().getBoolean("fceux_auto_swap_disk", true);
        SwitchView autoSwapSwitch = view.findViewById(R.id.switch_auto_swap);
        autoSwapSwitch.setOpened(autoSwap);
        // Written under the same key it is read from; the default of true applies until the user
        // first toggles it.
        autoSwapSwitch.setOnStateListener(isOpen -> MMKVUtils.defaultMMKV().putBoolean("fceux_auto_swap_disk", isOpen));
        return view;
    }

    private List<String> getDiscList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < totalCount; i++) {
            // 偶数为A面，奇数为B面
            String slide = (i & 1) != 0 ? "B" : "A";
            // Two sides per disk: i >> 1 gives the disk and the low bit the side. With totalCount
            // 3 the rows are Disk 1 Slide A, Disk 1 Slide B and Disk 2 Slide A.
            list.add(String.format("Disk %d Slide %s", (i >> 1) + 1, slide));
        }
        return list;
    }

    @Override
    protected String getTitle() {
        return "换碟";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isSwapingNow) {
            return;
        }
        this.isSwapping.set(false);
    }

    private class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {


        public Adapter(List<String> data) {
            super(R.layout.item_disc_info, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.<TextView>getView(R.id.tvName).setText(item);
            helper.<TextView>getView(R.id.tvPath).setVisibility(View.GONE);
            View view = helper.getView(R.id.ivCurrent);
            // Row positions map one-to-one to side indices, in the order getDiscList built them.
            int position = helper.getBindingAdapterPosition();
            if (position == core.getFceuxEnvHandler().getCurrentDisc()) {
                view.setVisibility(View.VISIBLE);
                // Recycled holders can keep an older click listener, so the current side's row
                // clears it.
                helper.itemView.setOnClickListener(null);
                return;
            }

            view.setVisibility(View.GONE);
            helper.itemView.setOnClickListener(view1 -> {
                // Checked again at click time because the current side may have changed since the
                // row was bound.
                if (position == core.getFceuxEnvHandler().getCurrentDisc()) {
                    return;
                }
                isSwapingNow = true;
                core.getFceuxEnvHandler().setDiscEjectStatus(true);
                // 间隔1.5秒进行一次排碟操作，模拟硬件操作
                view1.postDelayed(() -> {
                    // 在间隔后的时间在进行一次换碟的操作
                    core.getFceuxEnvHandler().setCurrentDisc(position);
                    core.getFceuxEnvHandler().setDiscEjectStatus(false);
                    // 提示换碟的消息
                    messageHandler.showMessage(String.format("Disk inserted: Disk %d of %d Slide %s", (position >> 1) + 1, (totalCount + 1) >> 1, ((position & 1) != 0 ? "B" : "A")));
                    isSwapping.set(false);
                }, 1500);
                dismiss();
            });
        }
    }

    public interface IOsdMessageHandler {
        void showMessage(String message);
    }
}
