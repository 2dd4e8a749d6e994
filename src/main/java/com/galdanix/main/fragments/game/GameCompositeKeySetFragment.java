/*
 * Lets the user build a composite key by tapping keys in a six-column grid, which appends copies
 * to an ordered horizontal selection strip, and then naming and saving it. Each change to the
 * selection goes through onSelectedKeyChanged, which fills in a generated name until the user
 * types one and shows the delete button only while keys are selected. On commit, the selected
 * keys' values are joined with commas and either written back through the "KeyConfiguration"
 * argument when an existing key is being edited, or passed to macroKeySetCallback as a new key.
 * The manager button lists the saved composite keys so one can be loaded for editing or deleted.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.MacroKeyProperty;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class GameCompositeKeySetFragment extends BaseGameMacroKeySetFragment {
    /**
     * Grid adapter holding every key that can be picked, filled from obtainKeyProperties.
     */
    private Adapter mAdapter;
    /**
     * Ordered strip of picked keys; item order is the order written into the saved value.
     */
    private SelectedKeyAdapter mSelectedKeyAdapter;
    private EditText edName;
    private View btnKeyDelete;
    /**
     * Non-null only after displayEditMode loads a saved key; it switches commit from adding a new
     * key to updating this one.
     */
    private GameMacrosKeyProperties editModel;
    /** 用户是否手动修改过按键名；编辑已有组合键时也置为 true */
    private boolean hasUserModifiedName = false;
    /**
     * Raised around programmatic setText calls so the watcher does not mistake generated text for
     * a user edit.
     */
    private boolean suppressEdNameTextWatcher = false;
    private final TextWatcher edNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (suppressEdNameTextWatcher) {
                return;
            }
            hasUserModifiedName = true;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_composite_key_set;
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        edName = findViewById(R.id.edName);
        edName.addTextChangedListener(edNameWatcher);
        btnKeyDelete = findViewById(R.id.btnKeyDelete);
        RecyclerView keyboardRecyclerView = findViewById(R.id.mRecyclerView);
        keyboardRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        mAdapter = new Adapter();
        mAdapter.setNewData(obtainKeyProperties());
        mAdapter.bindToRecyclerView(keyboardRecyclerView);
        RecyclerView selectedKeyRecyclerView = findViewById(R.id.rvSelectedKey);
        mSelectedKeyAdapter = new SelectedKeyAdapter();
        selectedKeyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mSelectedKeyAdapter.bindToRecyclerView(selectedKeyRecyclerView);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> this.doBack());
        findViewById(R.id.btnCommit).setOnClickListener(v -> {
            // Empty names are rejected before any other check.
            if (TextUtils.isEmpty(edName.getText())) {
                ToastUtils.showShortToast(getContext(), "请输入按键名称");
                return;
            }
            EmuKeyProperties keyProperties = isKeyNameAlreadyInUse(edName.getText().toString());
            // A clash is ignored when the matching key has the same id as the key being edited, so
            // saving an edit under its own name is allowed.
            if (keyProperties != null && (editModel == null || editModel.getId() != keyProperties.getId())) {
                ToastUtils.showShortToast(getContext(), "按键名重复!");
                return;
            }
            // Joins key values in strip order, e.g. selected keys with values A, B, X give
            // "A,B,X", with no trailing comma.
            StringBuilder newKeyValue = new StringBuilder();
            for (int i = 0; i < mSelectedKeyAdapter.getItemCount(); i++) {
                newKeyValue.append(Objects.requireNonNull(mSelectedKeyAdapter.getItem(i)).key);
                if (i != mSelectedKeyAdapter.getItemCount() - 1) newKeyValue.append(",");
            }
            // With no keys selected, the click does nothing and shows no message.
            if (TextUtils.isEmpty(newKeyValue)) return;
            String newKeyName = edName.getText().toString();

            if (editModel != null) {
                BaseEmuKeysConfigure configuration = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
                if (configuration == null) {
                    ToastUtils.showShortToast(getContext(), "配置获取失败，无法保存!");
                    return;
                }
                // Editing updates the stored key in place, then the parent controller is refreshed
                // so the overlay shows the change before leaving.
                configuration.updateMacroKey(editModel, newKeyName, newKeyValue.toString());
                getParent().refreshController();
                doBack();
            } else {
                // For a new key the fragment is left first, then the callback receives false with
                // the name and joined value.
                doBack();
                macroKeySetCallback.onAddMacroKey(false, newKeyName, newKeyValue.toString());
            }
        });
        btnKeyDelete.setOnClickListener(v -> {
            if (mSelectedKeyAdapter.getItemCount() > 0) {
                // Only the last selected key is removed, so the strip works like a backspace.
                mSelectedKeyAdapter.remove(mSelectedKeyAdapter.getItemCount() - 1);
                onSelectedKeyChanged();
            }
        });
        findViewById(R.id.btnManager).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showCompositeKeyListDialog();
            }
        });
    }

    @Override
    public void onInitData() {

    }

    /**
     * Rebuilds the selection from a saved key's comma-separated value by finding the grid key
     * whose value equals each part; parts with no matching grid key are dropped. Nothing changes
     * if the grid is empty or the value is empty. Copies are added so the strip never shares
     * objects with the grid.
     */
    private void displayEditMode(GameMacrosKeyProperties gameMacrosKeyProperties) {
        List<MacroKeyProperty> allKeys = mAdapter.getData();
        if (allKeys.isEmpty()) return;

        String compositeKeyValue = gameMacrosKeyProperties.getValue();
        if (TextUtils.isEmpty(compositeKeyValue)) return;
        String[] keys = compositeKeyValue.split(",");
        if (keys.length == 0) return;
        editModel = gameMacrosKeyProperties;
        List<MacroKeyProperty> selectedKeys = new ArrayList<>();
        for (String key : keys) {
            for (MacroKeyProperty keyProperty : allKeys) {
                if (keyProperty.key.equals(key)) {
                    selectedKeys.add(new MacroKeyProperty(keyProperty));
                    break;
                }
            }
        }
        mSelectedKeyAdapter.setNewData(selectedKeys);
        editModel = gameMacrosKeyProperties;
        suppressEdNameTextWatcher = true;
        // The saved name is set without counting as a user edit, and hasUserModifiedName is then
        // forced true so later selection changes keep this name.
        edName.setText(gameMacrosKeyProperties.getKeyText());
        suppressEdNameTextWatcher = false;
        hasUserModifiedName = true;
        onSelectedKeyChanged();
    }

    private void showCompositeKeyListDialog() {
        if (getArguments() == null) return;
        BaseEmuKeysConfigure configuration = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        if (configuration == null) return;

        // Only keys that are neither consecutive keys nor system inner keys are listed, so those
        // kinds cannot be edited or deleted from this dialog.
        List<GameMacrosKeyProperties> allKeys = configuration.loadMacrosKeyProperties().stream().filter(properties -> !properties.isConsecutiveKey() && !properties.isSystemInnerKey()).collect(Collectors.toList());
        if (allKeys.isEmpty()) {
            ToastUtils.showShortToast(getContext(), "尚未添加过组合键!");
            return;
        }
        List<String> singleChoiceItems = new ArrayList<>();
        for (GameMacrosKeyProperties gameMacrosKeyProperties : allKeys) {
            singleChoiceItems.add(gameMacrosKeyProperties.getKeyText());
        }
        // One-element array so the click lambda can change it; it starts at 0 to match the item
        // shown as checked.
        final int[] checkedItemPosition = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("选择组合键");
        builder.setSingleChoiceItems(singleChoiceItems.toArray(new CharSequence[]{}), 0, (dialogInterface, i) -> checkedItemPosition[0] = i);
        builder.setNegativeButton(getString(R.string.str_cancel), null);
        builder.setNeutralButton(getString(R.string.str_cancel), null);
        builder.setPositiveButton("编辑", (dialogInterface, i) -> {
            int position = checkedItemPosition[0];
            // Guards the index against the filtered list before using it.
            if (position < 0 || position >= allKeys.size()) return;
            GameMacrosKeyProperties gameMacrosKeyProperties = allKeys.get(position);
            displayEditMode(gameMacrosKeyProperties);
        });
        // The confirmation step means a single tap on the outer dialog does not delete anything;
        // on confirm, the key is removed from the configuration and the controller is refreshed.
        builder.setNegativeButton("删除", (dialogInterface, i) -> {
            int position = checkedItemPosition[0];
            if (position < 0 || position >= allKeys.size()) return;
            GameMacrosKeyProperties gameMacrosKeyProperties = allKeys.get(position);
            new AlertDialog.Builder(requireContext())
                    .setTitle("删除组合键")
                    .setMessage("确定要删除此组合键吗？")
                    .setNegativeButton(getString(R.string.str_cancel), null)
                    .setPositiveButton(getString(R.string.str_ok), (dialogInterface1, i1) -> {
                        configuration.deleteMacroKey(gameMacrosKeyProperties);
                        getParent().refreshController();
                        ToastUtils.showShortToast(getContext(), "组合键已删除!");
                    }).show();
        });
        builder.create().show();
    }

    /**
     * Concatenates the display names of at most the first four selected keys with no separator,
     * e.g. five keys L, R, A, B, X give "LRAB".
     */
    private String getSelectedKeyName() {
        int keyCount = mSelectedKeyAdapter.getItemCount();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keyCount && i < 4; i++) {
            builder.append(Objects.requireNonNull(mSelectedKeyAdapter.getItem(i)).displayName);
        }
        return builder.toString();
    }

    /**
     * Method description:调整组合键的选择之后的按键变化
     */
    public void onSelectedKeyChanged() {
        // Count is read before the name is regenerated and is used for the delete button's
        // visibility.
        int selectedKeyCount = mSelectedKeyAdapter.getItemCount();
        // An automatic name is written only when adding a new key and the user has not typed one.
        if (editModel == null && !hasUserModifiedName) {
            String selectedKeyName = getSelectedKeyName();
            suppressEdNameTextWatcher = true;
            edName.setText(selectedKeyName);
            suppressEdNameTextWatcher = false;
            // Moves the cursor to the end of the generated text.
            edName.setSelection(Math.max(edName.getText().length(), 0));
        }
        btnKeyDelete.setVisibility(selectedKeyCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Class description:该Adapter负责所有按键的显示,通过点击事件向选择的按键中添加新的按键；
     */
    class Adapter extends BaseQuickAdapter<MacroKeyProperty, BaseViewHolder> {
        /**
         * Each grid cell uses the item_custom_key layout.
         */
        public Adapter() {
            super(R.layout.item_custom_key);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, MacroKeyProperty item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.displayName);
            // Tapping a grid key adds a copy of it to the strip; contains relies on
            // MacroKeyProperty equality, because the strip holds copies rather than the grid's own
            // objects.
            tvName.setOnClickListener(v -> {
                if (mSelectedKeyAdapter.getData().contains(item)) {
                    ToastUtils.showLongToast(mContext, "该按键已被添加,组合键无需重复添加!");
                    return;
                }
                mSelectedKeyAdapter.addData(new MacroKeyProperty(item));
                onSelectedKeyChanged();
            });
        }
    }

    /**
     * Shows the selected keys by display name; the frame-interval label in this row layout is
     * always hidden here.
     */
    static class SelectedKeyAdapter extends BaseQuickAdapter<MacroKeyProperty, BaseViewHolder> {

        public SelectedKeyAdapter() {
            super(R.layout.item_custom_key_selected);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, MacroKeyProperty item) {
            TextView keyCode = helper.getView(R.id.tvName);
            keyCode.setText(item.displayName);
            TextView tvFrameInterval = helper.getView(R.id.tvFrameInterval);
            tvFrameInterval.setVisibility(View.GONE);
        }
    }
}
