/*
 * Lists an emulator core's FBNeo DIP switch variables, those whose key starts with
 * "fbneo-dipswitch", and lets the user change each one. Tapping a row opens a single-choice dialog
 * of that variable's options; confirming writes the chosen option to the core with overrideConfig
 * and rebuilds the list from the core's variables, so the row shows the new value.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.EmulatorCore.Variable;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class GameFbneoDipSwitchSetDialog extends CommonCustomViewDialog {

    /**
     * Supplies the variables shown and receives every override.
     */
    private final EmulatorCore _core;

    public GameFbneoDipSwitchSetDialog(EmulatorCore core) {
        _core = core;
    }

    private Adapter _adapter;

    @Override
    protected View getCustomView() {
        RecyclerView rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The adapter has to exist before setupData, which writes into it.
        _adapter = new Adapter();
        _adapter.bindToRecyclerView(rv);

        setupData();

        return rv;
    }

    private void setupData() {

        List<Variable> variables = _core.getVariables();
        // With no variables, or none matching the prefix, setNewData is skipped and the adapter
        // keeps whatever data it already had.
        if (variables.isEmpty()) {
            return;
        }

        List<Variable> collect = variables.stream().filter(variable -> variable.getKey().startsWith("fbneo-dipswitch")).collect(Collectors.toList());
        if (collect.isEmpty()) return;

        _adapter.setNewData(collect);
    }

    @Override
    protected String getTitle() {
        return "DIP菜单";
    }

    public class Adapter extends BaseQuickAdapter<Variable, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_core_setting_list);
        }

        @Override
        protected void convert(BaseViewHolder helper, Variable item) {
            // Name and value text are forced to black, and the info line is hidden.
            TextView textView = helper.getView(R.id.tvName);
            textView.setTextColor(0xff000000);
            helper.getView(R.id.tvInfo).setVisibility(View.GONE);
            TextView tvValue = helper.getView(R.id.tvValue);
            tvValue.setTextColor(0xff000000);

            textView.setText(item.getName());
            // The value column shows the option at the variable's selected index.
            tvValue.setText((CharSequence) item.getOptions().get(item.getSelected()));

            helper.itemView.setOnClickListener(v -> {

                int selected = item.getSelected();
                // Starts at the current selection, so pressing OK without choosing writes the
                // current option back; AtomicInteger only serves as a mutable holder that the
                // listeners can write to.
                AtomicInteger chooseIndex = new AtomicInteger(selected);

                new AlertDialog.Builder(requireContext())
                        .setTitle(item.getName())
                        .setNegativeButton(ResourcesManager.getString(GameFbneoDipSwitchSetDialog.this.getContext(), R.string.str_cancel), null)
                        .setPositiveButton(ResourcesManager.getString(GameFbneoDipSwitchSetDialog.this.getContext(), R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Writes the option string, not its index, then re-reads the
                                // core's variables so the row reflects the change.
                                _core.overrideConfig(item.getKey(), (String) item.getOptions().get(chooseIndex.get()));
                                setupData();
                            }
                        })
                        .setSingleChoiceItems(item.getOptions().toArray(new String[0]), selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only records the choice; nothing is applied until the positive
                                // button is pressed.
                                chooseIndex.set(which);
                            }
                        })
                        .show();
            });
        }
    }
}
