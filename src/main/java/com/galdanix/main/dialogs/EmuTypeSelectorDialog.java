/*
 * Shows a bottom sheet that lists the default emulator systems from EmuSystemManager and lets the
 * user pick one. setUpView fills the inner adapter once. Clicking a row passes its EmuSystem to
 * the registered IEmuTypeSelectorDialog and then closes the sheet, while the cancel button only
 * closes it. The listener is read at click time, so it may be set any time before the user taps a
 * row.
 */
package com.galdanix.main.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;

import java.util.Arrays;

public class EmuTypeSelectorDialog extends BaseBottomSheetFragment {

    private RecyclerView mRecyclerView;
    private EmuTypeChooseAdapter mEmuTypeChooseAdapter;

    public void setIEmuTypeSelectorDialog(IEmuTypeSelectorDialog IEmuTypeSelectorDialog) {
        this.mIEmuTypeSelectorDialog = IEmuTypeSelectorDialog;
    }

    private IEmuTypeSelectorDialog mIEmuTypeSelectorDialog;


    @Override
    protected void setUpView(View rootView) {
        mRecyclerView = rootView.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mEmuTypeChooseAdapter = new EmuTypeChooseAdapter();
        mEmuTypeChooseAdapter.bindToRecyclerView(mRecyclerView);
        mEmuTypeChooseAdapter.setNewData(Arrays.asList(EmuSystemManager.getInstance().getDefaultEmuSystems()));

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    protected void setListener() {

    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_emu_type_selector;
    }


    @Override
    protected boolean isFullScreen() {
        return false;
    }


    /**
     * Binds each EmuSystem to an item_emu_plugin_manager row; as an inner class it reads the
     * dialog's listener and calls the dialog's dismiss.
     */
    public class EmuTypeChooseAdapter extends BaseQuickAdapter<EmuSystem, BaseViewHolder> {

        public EmuTypeChooseAdapter() {
            super(R.layout.item_emu_plugin_manager);
        }

        @Override
        protected void convert(BaseViewHolder helper, final EmuSystem item) {
            ImageView iv = helper.getView(R.id.ivIcon);
            // The icon string is looked up as a mipmap name in this app's package; getIdentifier
            // returns 0 when no such resource exists.
            int resId = mContext.getResources().getIdentifier(item.getIcon(), "mipmap", mContext.getPackageName());
            iv.setImageResource(resId);
            helper.<TextView>getView(R.id.tvName).setText(item.getTitle());
            helper.<TextView>getView(R.id.tvInfo).setText(item.getName());
            DownloadProgressButton btn = helper.getView(R.id.mDownloadProgressButton);
            // Every row gets the same fixed label and a progress of 100, whatever the item.
            btn.setCurrentText("选择");
            btn.setProgress(100.0f);
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing listener is skipped but the sheet still closes; the callback
                    // always runs before dismiss.
                    if (mIEmuTypeSelectorDialog != null) {
                        mIEmuTypeSelectorDialog.onSelected(item);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Receives the EmuSystem chosen from the list.
     */
    public interface IEmuTypeSelectorDialog {
        void onSelected(EmuSystem emuSystem);
    }
}
