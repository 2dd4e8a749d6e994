/*
 * Lists the stored key plans held by the KeyPlanManager singleton and lets the user create,
 * rename, copy, delete, select and open them for editing. onInitView reads the "KeyConfiguration"
 * argument and wires the list and buttons. onInitData and any configuration change then call
 * reload, which sets the title and hands the manager's plan list to the adapter. Row actions
 * change plans through the manager or the database DAO and then refresh the adapter. The edit and
 * key-map screens get this fragment's own configuration for the current plan and a newly built one
 * for any other plan.
 */
package com.galdanix.main.fragments.game;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.EditTextDialog;
import com.galdanix.main.dialogs.GameKeyPlanCopyDialog;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.keys.KeyPlanManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class GameKeyPlanFragment extends BaseGameMenuFragment {
    /**
     * Assigned only in onInitView; reload dereferences both fields, so it depends on the view
     * having been initialised first.
     */
    private @NonNull Adapter mAdapter;
    private @NonNull TextView title;
    /**
     * Configuration passed in by the caller. It is handed on as is for the current plan, and
     * supplies the emulator system and net-play flag when a configuration is built for another
     * plan.
     */
    private BaseEmuKeysConfigure emuKeysConfigure;

    @Override
    public void onInitData() {
        reload();
    }

    private void reload() {
        title.setText("按键设置");
        loadData();
    }

    private void loadData() {
        // Later add, copy and delete handlers only call notifyDataSetChanged and never reload, so
        // their changes show up only if they appear in the list object handed over here.
        mAdapter.setNewData(KeyPlanManager.getInstance().getPlanList());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the title and plan list whenever the configuration changes while this fragment
        // is attached.
        reload();
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // Callers must supply an arguments Bundle holding a serializable under "KeyConfiguration";
        // without a Bundle this line throws, and the row handlers read this field later.
        emuKeysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        title = (TextView) findViewById(R.id.title);
        RecyclerView mRecyclerView = rootView.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(mRecyclerView);


        rootView.findViewById(R.id.btnAdd).setOnClickListener(v -> {
            CharSequence[] oneUISingleItems = new CharSequence[]{"全局", "当前游戏"};
            // The AtomicInteger lets the choice listener update a selection that the
            // positive-button lambda reads later, which a plain local could not do from inside a
            // lambda. Index 0 is preselected.
            AtomicInteger oneUISelectedItem = new AtomicInteger(0);
            new AlertDialog.Builder(requireContext())
                    .setTitle("新建配置")
                    .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                    .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok), (dialog, which) -> {
                        int orientation = requireContext().getResources().getConfiguration().orientation;
                        // Choice index 0, the first option, creates a plan with the global flag
                        // true; index 1 creates one that is not global.
                        KeyPlanManager.getInstance().obtainNewPlanItem(oneUISelectedItem.get() == 0);
                        mAdapter.notifyDataSetChanged();
                    })
                    .setSingleChoiceItems(oneUISingleItems, oneUISelectedItem.get(), (dialog, which) -> oneUISelectedItem.set(which))
                    .show();
        });

        rootView.findViewById(R.id.btnKeyTheme).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                getParent().showKeyThemeSetting();
            }
        });

        rootView.findViewById(R.id.btnBack).setOnClickListener(v -> doBack());

    }

    private void copyKeyPlan(KeyPlanItem item) {
        // The dialog callback returns the new name and the chosen global flag; an empty name only
        // shows a toast and leaves the plan list untouched.
        GameKeyPlanCopyDialog gameKeyPlanCopyDialog = new GameKeyPlanCopyDialog(requireContext(), "按键配置复制", "请输入新的按键配置名称", (itemName, global) -> {
            if (TextUtils.isEmpty(itemName)) {
                ToastUtils.showShortToast(getContext(), "配置名称不能为空");
                return;
            }
            KeyPlanManager.getInstance().copyPlanItem(item, itemName, global);
            mAdapter.notifyDataSetChanged();
        });
        gameKeyPlanCopyDialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_handle_plan;
    }

    @Override
    public void onInitListener() {

    }

    /**
     * Binds one row per KeyPlanItem. Every click handler is set again on each bind, so it always
     * captures the item currently shown in that row.
     */
    private class Adapter extends BaseQuickAdapter<KeyPlanItem, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_key_plan);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, KeyPlanItem item) {
            TextView name = helper.getView(R.id.tvName);
            // Only a plan named exactly "default" gets the fixed label and no rename icon; whether
            // it can be deleted is decided separately by isDefault() further down.
            boolean isDefault = item.getName().equals("default");
            final View tvGlobal = helper.getView(R.id.tvGlobal);
            // A gameId of "-1" marks a global plan, which shows the global badge.
            if (item.getGameId().equals("-1")) {
                tvGlobal.setVisibility(View.VISIBLE);
            } else {
                tvGlobal.setVisibility(View.GONE);
            }
            name.setText(isDefault ? "默认配置" : item.getName());
            // Captured at bind time and used by the rename callback to redraw just this row.
            final int bindingAdapterPosition = helper.getBindingAdapterPosition();
            final View lyName = helper.getView(R.id.lyName);
            final View ivEdit = helper.getView(R.id.ivEdit);
            if (!isDefault) {
                ivEdit.setVisibility(View.VISIBLE);
                ivEdit.setOnClickListener(v -> {
                    EditTextDialog customDialog = new EditTextDialog(requireContext(), "修改配置名称", "请输入新的配置名称", item.getName(), itemName -> {
                        if (TextUtils.isEmpty(itemName)) {
                            ToastUtils.showShortToast(getContext(), "配置名称不能为空");
                            return;
                        }
                        // The new name is set on the in-memory item first and then persisted
                        // through the DAO before the row is redrawn.
                        item.setName(itemName);
                        EmuControllerDatabase.getInstance(getContext())
                                .getEmuKeyPlanDao()
                                .update(item);
                        notifyItemChanged(bindingAdapterPosition);
                    });
                    customDialog.show();
                });
            } else {
                // Clears any listener a recycled row view might still hold; this method itself
                // never sets one on lyName.
                lyName.setOnClickListener(null);
                ivEdit.setVisibility(View.GONE);
            }
            View btnDelete = helper.getView(R.id.btnDelete);
            if (item.isDefault()) {
                btnDelete.setVisibility(View.GONE);
            } else {
                btnDelete.setVisibility(View.VISIBLE);
            }

            View vCurrentStatus = helper.getView(R.id.vCurrentStatus);
            if (item.isCurrent()) {
                vCurrentStatus.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same
                // layout whether current or not.
                vCurrentStatus.setVisibility(View.INVISIBLE);
            }

            View btnCopy = helper.getView(R.id.btnCopy);
            btnCopy.setVisibility(View.VISIBLE);
            btnCopy.setOnClickListener(v -> copyKeyPlan(item));
            helper.getView(R.id.btnDelete).setOnClickListener(v -> {
                // Removes the plan and also any turbo-key settings tied to it, then redraws the
                // whole list.
                KeyPlanManager.getInstance().deletePlanItem(item);
                TurboKeyUtil.getInstance().removeTurboKeyConfigForGame(item);
                mAdapter.notifyDataSetChanged();
            });
            helper.itemView.setOnClickListener(v -> {
                // A full refresh is needed because the previously current row must lose its marker
                // as well.
                KeyPlanManager.getInstance().setCurrent(item);
                mAdapter.notifyDataSetChanged();
            });
            helper.getView(R.id.btnEdit).setOnClickListener(v -> {
                GameKeyEditFragment gameKeyEditFragment = new GameKeyEditFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsCurrentKeyPlan", item.isCurrent());
                // The current plan edits the live configuration; any other plan gets a new
                // configuration built from its own emulator type.
                if (item.isCurrent()) {
                    bundle.putSerializable("KeyConfiguration", emuKeysConfigure);
                } else {
                    BaseEmuKeysConfigure baseEmuKeysConfigure = new BaseEmuKeysConfigure(getContext(), item.getEmuType(), item);
                    bundle.putSerializable("KeyConfiguration", baseEmuKeysConfigure);
                }
                gameKeyEditFragment.setArguments(bundle);
                getParent().show(gameKeyEditFragment);
            });

            helper.getView(R.id.ivKeyMap).setOnClickListener(v -> {
                GameHandlerSettingFragment gameHandlerSettingFragment = new GameHandlerSettingFragment();

                Bundle bundle1 = new Bundle();
                if (item.isCurrent()) {
                    bundle1.putSerializable("KeyConfiguration", emuKeysConfigure);
                } else {
                    BaseEmuKeysConfigure baseEmuKeysConfigure1 = new BaseEmuKeysConfigure(getContext(), item.getEmuType(), item);
                    // Unlike the edit path, this new configuration copies the emulator system and
                    // net-play flag from the live configuration.
                    baseEmuKeysConfigure1.setEmuSystem(emuKeysConfigure.getEmuSystem());
                    baseEmuKeysConfigure1.setIsNetPlay(emuKeysConfigure.isNetPlay());
                    bundle1.putSerializable("KeyConfiguration", baseEmuKeysConfigure1);
                }
                gameHandlerSettingFragment.setArguments(bundle1);
                getParent().show(gameHandlerSettingFragment);
            });


        }
    }
}
