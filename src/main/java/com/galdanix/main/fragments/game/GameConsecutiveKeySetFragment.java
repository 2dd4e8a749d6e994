package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.MacroKeyAddDialog;
import com.galdanix.main.dialogs.MacroKeyProperty;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.main.views.SwitchView;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Save format produced by commit is entries "key|frames" joined by commas, optionally followed by
 * "$", a 0/1 reverse flag and the interrupt mode digit; for example keys X (5 frames) and Y (3
 * frames) with reverse on and mode 2 give "X|5,Y|3$12".
 */
public class GameConsecutiveKeySetFragment extends BaseGameMacroKeySetFragment {

    /**
     * Grid of available keys; its data is also the lookup table used to decode saved values back
     * into display names.
     */
    private Adapter mAdapter;

    private EditText edName;
    /**
     * Null while creating a new combo; set by displayEditMode when an existing combo is loaded,
     * which switches commit from the add callback to updateMacroKey and stops automatic naming.
     */
    private GameMacrosKeyProperties editModel;

    /**
     * Bound to the main looper so the long-press repeat runnables run on the UI thread and can
     * touch the adapters directly.
     */
    private final Handler repeatHandler = new android.os.Handler(Looper.getMainLooper());


    private View btnKeyPlus, btnKeySubtract, btnKeyDelete;
    /**
     * Once true, onSelectedKeyChanged stops overwriting the name field with the generated default.
     */
    private boolean hasUserModifiedName = false;
    /**
     * Raised around programmatic setText calls; afterTextChanged fires synchronously inside
     * setText, so the watcher sees the flag and does not mark the name as user-typed.
     */
    private boolean suppressEdNameTextWatcher = false;

    /**
     * Null until a combo is loaded or the advanced dialog is confirmed; a null value is treated as
     * the defaults both when saving and when the dialog copies it.
     */
    private AdvancedSettings currentAdvancedSettings;

    private SelectedKeyAdapter mSelectedKeyAdapter;
    private RecyclerView rvSelectedKey;

    private LinearLayoutManager rvSelectedKeyLayoutManager;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_consecutive_key_set;
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        edName = findViewById(R.id.edName);
        edName.addTextChangedListener(edNameWatcher);
        btnKeyPlus = findViewById(R.id.btnKeyPlus);
        btnKeySubtract = findViewById(R.id.btnKeySubtract);
        btnKeyDelete = findViewById(R.id.btnKeyDelete);

        RecyclerView rv = findViewById(R.id.mRecyclerView);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 6));
        mAdapter = new Adapter();
        List<MacroKeyProperty> keys = obtainKeyProperties();
        keys.add(new MacroKeyProperty("=", "="));
        keys.add(new MacroKeyProperty());

        mAdapter.setNewData(keys);
        mAdapter.bindToRecyclerView(rv);

        rvSelectedKey = findViewById(R.id.rvSelectedKey);
        mSelectedKeyAdapter = new SelectedKeyAdapter();
        rvSelectedKeyLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rvSelectedKey.setLayoutManager(rvSelectedKeyLayoutManager);
        mSelectedKeyAdapter.bindToRecyclerView(rvSelectedKey);

        findViewById(R.id.btnBack).setOnClickListener(v -> doBack());

        // Commit validates the name, serialises the sequence and then either updates the existing
        // key or hands the new one to the callback; with an empty sequence the string stays empty
        // and the click does nothing.
        findViewById(R.id.btnCommit).setOnClickListener(v -> {
            if (TextUtils.isEmpty(edName.getText())) {
                ToastUtils.showShortToast(getContext(), "请输入按键名称");
                return;
            }
            EmuKeyProperties same = isKeyNameAlreadyInUse(edName.getText().toString());
            if (same != null) {
                // A name that already exists is accepted only when it belongs to the key being
                // edited, so renaming a combo to its own name still saves.
                if (editModel == null || editModel.getId() != same.getId()) {
                    ToastUtils.showShortToast(getContext(), "按键名重复!");
                    return;
                }
            }
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < mSelectedKeyAdapter.getItemCount(); i++) {
                value.append(Objects.requireNonNull(mSelectedKeyAdapter.getItem(i)).key);
                value.append("|");
                value.append(Objects.requireNonNull(mSelectedKeyAdapter.getItem(i)).frameInterval);
                // The comma goes only between entries, so two entries produce "a|n,b|m" with no
                // trailing separator for the loader's split to turn into an empty entry.
                if (i != mSelectedKeyAdapter.getItemCount() - 1) {
                    value.append(",");
                }
            }
            if (!TextUtils.isEmpty(value)) {
                // 构造完主体 value 后，追加高级设置（allowAutoReverseDirection, interruptMode）
                if (!isDefaultAdvancedSettings(currentAdvancedSettings)) {
                    appendAdvancedSettingsToValueString(value, currentAdvancedSettings);
                }
                if (editModel != null) {
                    // The configuration must come from the fragment arguments under
                    // "KeyConfiguration"; without it the edit cannot be applied and the screen
                    // stays open.
                    Bundle args = getArguments();
                    if (args == null) {
                        ToastUtils.showShortToast(getContext(), "配置获取失败，无法保存!");
                        return;
                    }
                    Serializable serializable = args.getSerializable("KeyConfiguration");
                    if (!(serializable instanceof BaseEmuKeysConfigure)) {
                        ToastUtils.showShortToast(getContext(), "配置获取失败，无法保存!");
                        return;
                    }
                    ((BaseEmuKeysConfigure) serializable).
                            updateMacroKey(editModel, edName.getText().toString(), value.toString());
                    // refreshController runs after the update so the controller shows the renamed
                    // or changed combo.
                    getParent().refreshController();
                    doBack();
                } else {
                    // In add mode the screen is left first and the new name and value are then
                    // reported through the base class callback with true as the first argument.
                    doBack();
                    macroKeySetCallback.onAddMacroKey(true, edName.getText().toString(), value.toString());
                }
            }
        });

        // Plus and minus use touch listeners instead of click listeners so that a hold keeps
        // stepping the interval.
        attachRepeatTouch(btnKeyPlus, true);
        attachRepeatTouch(btnKeySubtract, false);

        // Delete removes the current entry, or the last one when nothing is selected, and moves
        // the selection to the entry before it.
        btnKeyDelete.setOnClickListener(v -> {
            int count = mSelectedKeyAdapter.getItemCount();
            if (count <= 0) return;
            int idx = (mSelectedKeyAdapter.currentIndex >= 0) ? mSelectedKeyAdapter.currentIndex : count - 1;
            mSelectedKeyAdapter.getData().remove(idx);

            int newCount = mSelectedKeyAdapter.getItemCount();
            if (newCount == 0) {
                mSelectedKeyAdapter.currentIndex = -1;
                mSelectedKeyAdapter.notifyItemRemoved(idx);
            } else {
                // New selection is the previous entry, clamped to the list; removing index 0 of
                // three selects the new index 0, removing index 2 of three selects index 1.
                int newIndex = idx - 1;
                if (newIndex < 0) newIndex = 0;
                if (newIndex >= newCount) newIndex = newCount - 1;
                mSelectedKeyAdapter.currentIndex = newIndex;
                mSelectedKeyAdapter.notifyItemRemoved(idx);
                if (newIndex >= 0) mSelectedKeyAdapter.notifyItemChanged(newIndex);

                if (rvSelectedKey != null && rvSelectedKeyLayoutManager != null) {
                    rvSelectedKeyLayoutManager.scrollToPositionWithOffset(newIndex, 0);
                }
            }

            onSelectedKeyChanged();
        });
    }

    /**
     * With interruptMode in 1 to 3 this writes exactly two characters after "$", e.g. reverse on
     * and mode 3 gives "$13", which is the width displayEditMode reads back.
     */
    private void appendAdvancedSettingsToValueString(StringBuilder value, AdvancedSettings settings) {
        value.append("$");
        value.append(settings.allowAutoReverseDirection ? "1" : "0");
        value.append(settings.interruptMode);
    }

    /**
     * A press schedules a runnable for 400 ms; if it fires it steps the interval and reschedules
     * itself every 120 ms, so a one-second hold gives roughly six steps. Release or cancel before
     * 400 ms cancels it and applies a single step instead.
     */
    private void attachRepeatTouch(View target, final boolean isPlus) {
        // One-element arrays give the lambda and the anonymous runnable mutable state shared for
        // the current gesture.
        final Runnable[] repeatRunnableHolder = new Runnable[1];
        final boolean[] longPressTriggered = new boolean[1];
        target.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下时记录并开始长按计时
                    longPressTriggered[0] = false;
                    repeatRunnableHolder[0] = new Runnable() {
                        @Override
                        public void run() {
                            longPressTriggered[0] = true;
                            // 长按期间周期性更新
                            updateCurrentSelectedKeyFrameInterval(isPlus);
                            // 长按期间每 120ms 重复一次
                            repeatHandler.postDelayed(this, 120);
                        }
                    };
                    // 延迟启动长按（400ms 后开始重复触发）
                    repeatHandler.postDelayed(repeatRunnableHolder[0], 400);
                    // Stops a scrolling parent from taking over the gesture mid-hold, which would
                    // deliver CANCEL and end the repetition.
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 抬起/取消时停止长按计时
                    if (repeatRunnableHolder[0] != null) {
                        repeatHandler.removeCallbacks(repeatRunnableHolder[0]);
                        // 若未发生长按则当作短按执行一次更新（点按处理）
                        if (!longPressTriggered[0]) {
                            updateCurrentSelectedKeyFrameInterval(isPlus);
                            // performClick keeps accessibility click handling consistent with the
                            // tap, since the listener consumes every event itself.
                            v.performClick();
                        }
                    }
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;
            }
            return true; // 由我们自己处理 touch，防止父级滚动
        });
    }


    /**
     * Any text change not made under the suppress flag counts as the user naming the combo.
     */
    private final TextWatcher edNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (suppressEdNameTextWatcher) return;
            hasUserModifiedName = true;
        }
    };

    @Override
    public void onInitData() {
    }

    @Override
    public void onInitListener() {
        // Both buttons use NoDoubleClickListener so a quick second tap does not open a second
        // dialog.
        findViewById(R.id.btnManager).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showGameConsecutiveKeyListDialog();
            }
        });
        findViewById(R.id.btnAdvanceSetting).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showAdvancedSettingsDialog();
            }
        });
    }

    /**
     * Grid adapter with two view types: type 0 shows a key that inserts itself when tapped, type 1
     * shows a tile that opens the multi-key picker.
     */
    class Adapter extends BaseMultiItemQuickAdapter<MacroKeyProperty, BaseViewHolder> {

        public Adapter() {
            super(null);
            addItemType(0, R.layout.item_custom_key);
            addItemType(1, R.layout.item_custom_key_add);
        }

        @Override
        protected void convert(BaseViewHolder helper, MacroKeyProperty item) {
            switch (helper.getItemViewType()) {
                case 0: {
                    TextView tvName = helper.getView(R.id.tvName);
                    tvName.setText(item.displayName);
                    // A new MacroKeyProperty built from the item is inserted, so later interval
                    // changes act on the sequence entry and not on the grid's object.
                    tvName.setOnClickListener(v -> insertSelectedKey(new MacroKeyProperty(item)));
                    break;
                }
                case 1:
                    // The picker's chosen keys become one simultaneous entry: keys A and B give
                    // key "[A&B]" with their display names concatenated.
                    helper.itemView.setOnClickListener(v -> {
                        MacroKeyAddDialog dialog = new MacroKeyAddDialog(GameConsecutiveKeySetFragment.this.obtainKeyProperties());
                        dialog.setMacroKeyAddDialogListener(macroKeyPropertyList -> {
                            // An empty selection returns before building, so a "[]" entry is never
                            // inserted.
                            if (macroKeyPropertyList.isEmpty()) return;
                            StringBuilder name = new StringBuilder();
                            StringBuilder key = new StringBuilder();
                            key.append("[");
                            for (MacroKeyProperty o : macroKeyPropertyList) {
                                name.append(o.displayName);
                                key.append(o.key).append("&");
                            }
                            // Removes the "&" left after the last key so the bracketed list splits
                            // cleanly on load.
                            if (key.charAt(key.length() - 1) == '&') {
                                key.deleteCharAt(key.length() - 1);
                            }
                            key.append("]");
                            MacroKeyProperty keyProperty = new MacroKeyProperty(key.toString(), name.toString());
                            insertSelectedKey(keyProperty);
                        });
                        dialog.show(getChildFragmentManager(), "GroupKeyAddDialog");
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Linear scan of the grid data for the first entry with an equal key; returns null when none
     * matches, which makes displayEditMode try the bracketed multi-key form.
     */
    private MacroKeyProperty queryMacroKeyPropertyByKey(String key) {
        for (MacroKeyProperty o : mAdapter.getData()) {
            if (TextUtils.equals(o.key, key)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Decodes a saved value into the sequence list, restores advanced settings, and fills the name
     * field without counting it as a user edit.
     */
    private void displayEditMode(GameMacrosKeyProperties keyProperties) {
        if (mAdapter.getData().isEmpty()) {
            return;
        }
        String value = keyProperties.getValue();
        if (TextUtils.isEmpty(value)) return;

        // 兼容：value 可能包含主体和高级设置，通过 $ 分割
        String[] valueSplit = value.split("\\$"); // split by $ (escaped)
        String mainValue = valueSplit[0];
        if (valueSplit.length > 1) {
            String advancedPart = valueSplit[1];
            AdvancedSettings adv = new AdvancedSettings();
            // Only the first two characters of the advanced part are read. A shorter part loads as
            // the defaults (auto-reverse off, mode 1). Without a "$" part, the defaults are used.
            if (advancedPart.length() >= 2) {
                adv.allowAutoReverseDirection = advancedPart.charAt(0) == '1';
                adv.interruptMode = Character.getNumericValue(advancedPart.charAt(1));
            }
            currentAdvancedSettings = adv;
        } else {
            currentAdvancedSettings = new AdvancedSettings();
        }

        // editModel is set only after the value has passed its empty checks, so a combo with an
        // empty value leaves the screen in add mode.
        String[] split = mainValue.split(",");
        if (split.length == 0) return;
        editModel = keyProperties;
        List<MacroKeyProperty> list = new ArrayList<>();
        for (String str : split) {
            // Each entry is "key|frames"; the frame count is parsed before the key is looked up.
            String[] key = str.split("\\|");
            MacroKeyProperty property = new MacroKeyProperty();
            property.frameInterval = Integer.parseInt(key[1]);
            MacroKeyProperty realProperty = queryMacroKeyPropertyByKey(key[0]);
            if (realProperty != null) {
                property.key = realProperty.key;
                property.displayName = realProperty.displayName;
                list.add(property);
            } else {
                //兼容模式，兼容多连按的体系
                String multi = key[0].replace("[", "");
                multi = multi.replace("]", "");
                if (TextUtils.isEmpty(multi)) {
                    continue;
                }
                String[] realKeys = multi.split("&");
                if (realKeys.length == 0) continue;
                StringBuilder name = new StringBuilder();
                for (String s : realKeys) {
                    realProperty = queryMacroKeyPropertyByKey(s);
                    if (realProperty != null) {
                        name.append(realProperty.displayName);
                    }
                }
                if (TextUtils.isEmpty(name)) continue;
                property.key = key[0];
                property.displayName = name.toString();
                list.add(property);
            }
        }
        // With no selection the next insert appends at the end and the view scrolls to the last
        // entry.
        mSelectedKeyAdapter.currentIndex = -1;
        mSelectedKeyAdapter.setNewData(list);
        if (rvSelectedKey != null && rvSelectedKeyLayoutManager != null) {
            int idx = mSelectedKeyAdapter.currentIndex >= 0
                    ? mSelectedKeyAdapter.currentIndex
                    : mSelectedKeyAdapter.getItemCount() - 1;
            if (idx >= 0) rvSelectedKeyLayoutManager.scrollToPositionWithOffset(idx, 0);
        }

        //程序赋值时不视为用户修改了名称
        suppressEdNameTextWatcher = true;
        edName.setText(editModel.getKeyText());
        suppressEdNameTextWatcher=false;
        // Marking the name as modified keeps onSelectedKeyChanged from replacing the loaded name.
        hasUserModifiedName = true;
        onSelectedKeyChanged();
    }

    /**
     * Lists the consecutive, non-system macro keys from the configuration and offers to load one
     * for editing or delete it after a confirmation.
     */
    private void showGameConsecutiveKeyListDialog() {
        Bundle args = getArguments();
        if (args == null) return;
        Serializable serializable = args.getSerializable("KeyConfiguration");
        if (!(serializable instanceof BaseEmuKeysConfigure)) {
            return;
        }
        BaseEmuKeysConfigure keysConfigure = (BaseEmuKeysConfigure) serializable;
        List<GameMacrosKeyProperties> keyProperties = keysConfigure.loadMacrosKeyProperties()
                .stream()
                .filter(keyProperties1 -> keyProperties1.isConsecutiveKey() && !keyProperties1.isSystemInnerKey())
                .collect(Collectors.toList());

        if (keyProperties.isEmpty()) {
            ToastUtils.showShortToast(getContext(), "尚未添加过连招键!");
            return;
        }

        List<String> keyNames = new ArrayList<>();
        for (GameMacrosKeyProperties prop : keyProperties) {
            keyNames.add(prop.getKeyText());
        }

        // Starts at 0 to match the item pre-checked in the single-choice list, so pressing a
        // button without touching the list acts on the first key.
        final int[] selectedIndex = {0};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("选择连招键");
        builder.setSingleChoiceItems(keyNames.toArray(new CharSequence[0]), 0, (dialog, which) -> selectedIndex[0] = which);
        builder.setNegativeButton(getString(R.string.str_cancel), null);
        builder.setNeutralButton(getString(R.string.str_cancel), null);
        builder.setPositiveButton("编辑", (dialog, which) -> {
            int idx = selectedIndex[0];
            if (idx >= 0 && idx < keyProperties.size()) {
                GameMacrosKeyProperties selected = keyProperties.get(idx);
                displayEditMode(selected);
            }
        });
        builder.setNegativeButton("删除", (dialog, which) -> {
            int idx = selectedIndex[0];
            if (idx >= 0 && idx < keyProperties.size()) {
                GameMacrosKeyProperties selected = keyProperties.get(idx);
                new AlertDialog.Builder(requireContext())
                        .setTitle("删除连招键")
                        .setMessage("确定要删除此连招键吗？")
                        .setNegativeButton(getString(R.string.str_cancel), null)
                        .setPositiveButton(getString(R.string.str_ok), (d, w) -> {
                            // Deletion goes straight to the configuration and refreshes the
                            // controller; the sequence on screen is left as it is.
                            keysConfigure.deleteMacroKey(selected);
                            getParent().refreshController();
                            ToastUtils.showShortToast(getContext(), "连招键已删除!");
                        })
                        .show();
            }
        });
        builder.create().show();
    }

    /**
     * Defaults are auto-reverse off and interrupt mode 1; null also counts as default.
     */
    private boolean isDefaultAdvancedSettings(AdvancedSettings settings) {
        return settings == null || (!settings.allowAutoReverseDirection && settings.interruptMode == 1);
    }

    private void showAdvancedSettingsDialog() {
        // 初始化 local copy，用新的 advSettings 来保存用户在这次打开期间的修改
        AdvancedSettings advSettings = new AdvancedSettings(currentAdvancedSettings);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("高级设置");

        // 自定义内容布局
        View contentView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_consecutive_key_advance_setting, null, false);

        builder.setView(contentView);
        setupContentView(contentView, advSettings);

        builder.setNegativeButton(getString(R.string.str_cancel), null);
        builder.setPositiveButton(getString(R.string.str_ok), (dialog, which) -> {
            // 使用 local copy 应用
            currentAdvancedSettings = advSettings;
        });
        builder.show();
    }


    /**
     * The index into this array is interruptMode minus one, so the modes are 1, 2 and 3.
     */
    public String[] getInterruptModeOptions() {
        return new String[]{"不中断", "再次按下时中断", "抬起时立即中断"};
    }

    /**
     * Binds the switch and mode picker to the given settings object, which is the dialog's copy;
     * interruptMode must be 1 to 3 to index the label array.
     */
    private void setupContentView(View contentView, AdvancedSettings advancedSettings) {
        SwitchView sv = contentView.findViewById(R.id.swAllowAutoReverseDirection);
        sv.setOpened(advancedSettings.allowAutoReverseDirection);
        sv.setOnStateListener(isChecked -> advancedSettings.allowAutoReverseDirection = isChecked);

        View btnInterruptMode = contentView.findViewById(R.id.btnInterruptMode);
        TextView tvInterruptMode = contentView.findViewById(R.id.tvInterruptMode);
        tvInterruptMode.setText(getInterruptModeOptions()[advancedSettings.interruptMode - 1]);

        btnInterruptMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle("选择中断模式");
                // The picker starts on the current mode and writes back only on OK, converting the
                // zero-based choice to the one-based mode.
                final int[] selectedMode = {advancedSettings.interruptMode - 1};
                builder.setSingleChoiceItems(getInterruptModeOptions(), selectedMode[0],
                        (dialog, which) -> selectedMode[0] = which
                );
                builder.setNegativeButton(getString(R.string.str_cancel), null);
                builder.setPositiveButton(getString(R.string.str_ok), (dialog, which) -> {
                    advancedSettings.interruptMode = selectedMode[0] + 1;
                    tvInterruptMode.setText(getInterruptModeOptions()[selectedMode[0]]);
                });
                builder.show();
            }
        });
    }


    /**
     * Sequence adapter whose currentIndex of -1 means no selection, in which case interval changes
     * and deletion act on the last entry and inserts append.
     */
    static class SelectedKeyAdapter extends BaseQuickAdapter<MacroKeyProperty, BaseViewHolder> {
        int currentIndex = -1;

        public SelectedKeyAdapter() {
            super(R.layout.item_custom_key_selected);
        }

        @Override
        protected void convert(BaseViewHolder helper, MacroKeyProperty item) {
            final int position = helper.getBindingAdapterPosition();
            View keyItemView = helper.itemView;

            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.displayName);
            if (position != currentIndex) {
                tvName.setBackgroundResource(R.drawable.shap_macro_key_bg);
            } else {
                tvName.setBackgroundResource(R.drawable.shap_macro_key_current_bg);
            }
            TextView tvFrameInterval = helper.getView(R.id.tvFrameInterval);
            int frameInterval;
            // Shows frames as approximate milliseconds at 16.6 ms per frame, truncated: 3 frames
            // shows "49ms".
            frameInterval = (int) (item.frameInterval * 16.6);
            tvFrameInterval.setText(frameInterval + "ms");

            keyItemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // The position is read again at click time because the one captured at bind
                    // time goes stale after inserts or removals.
                    int adapterPosition = helper.getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        if (currentIndex == adapterPosition) return;
                        int prev = currentIndex;
                        currentIndex = adapterPosition;
                        // Rebinds both the old and new rows so only one entry keeps the
                        // highlighted background.
                        if (prev >= 0) notifyItemChanged(prev);
                        notifyItemChanged(currentIndex);
                    }
                }
            });
        }
    }

    /**
     * For a new combo that the user has not named, the name becomes the display names of the first
     * four entries, and the edit buttons are hidden while the sequence is empty.
     */
    public void onSelectedKeyChanged() {
        int count = mSelectedKeyAdapter.getItemCount();
        if (editModel == null && !hasUserModifiedName) {
            StringBuilder defaultName = new StringBuilder();
            int limit = Math.min(count, 4);
            for (int i = 0; i < limit; i++) {
                defaultName.append(Objects.requireNonNull(mSelectedKeyAdapter.getItem(i)).displayName);
            }
            //程序设置名称时不视为用户修改
            suppressEdNameTextWatcher = true;
            edName.setText(defaultName.toString());
            suppressEdNameTextWatcher = false;
            edName.setSelection(Math.max(edName.getText().length(), 0));
        }
        int visibility = (count > 0) ? View.VISIBLE : View.GONE;
        btnKeyPlus.setVisibility(visibility);
        btnKeySubtract.setVisibility(visibility);
        btnKeyDelete.setVisibility(visibility);
    }


    /**
     * 调整当前选中按键的帧间隔
     *
     * @param isPlus true 为增加帧间隔，false 为减少
     */
    public void updateCurrentSelectedKeyFrameInterval(boolean isPlus) {
        // Targets the selected entry or, with none selected, the last one; an empty sequence does
        // nothing.
        int idx = (mSelectedKeyAdapter.currentIndex >= 0) ? mSelectedKeyAdapter.currentIndex : mSelectedKeyAdapter.getItemCount() - 1;
        if (idx < 0) return;
        MacroKeyProperty v = mSelectedKeyAdapter.getItem(idx);
        if (v == null) return;
        if (isPlus) {
            v.frameInterval++;
            // Intervals are kept within 1 to 65535 frames; stepping down from 1 gives 0, which is
            // raised back to 1.
            if (v.frameInterval >= 65535) v.frameInterval = 65535;
        } else {
            v.frameInterval--;
            if (v.frameInterval <= 0) v.frameInterval = 1;
        }
        mSelectedKeyAdapter.notifyItemChanged(idx);
    }

    /**
     * Inserts right after the selected entry, or at the end when none is selected, then selects
     * the new entry so repeated taps build the sequence in order.
     */
    private void insertSelectedKey(MacroKeyProperty macroKeyProperty) {
        int insertPos = (mSelectedKeyAdapter.currentIndex >= 0)
                ? mSelectedKeyAdapter.currentIndex + 1
                : mSelectedKeyAdapter.getItemCount();
        if (insertPos < 0) insertPos = 0;
        if (insertPos > mSelectedKeyAdapter.getItemCount()) insertPos = mSelectedKeyAdapter.getItemCount();

        mSelectedKeyAdapter.addData(insertPos, macroKeyProperty);

        int prev = mSelectedKeyAdapter.currentIndex;
        mSelectedKeyAdapter.currentIndex = insertPos;
        // If entry 1 of three is selected, the new key goes to index 2, the old entries from 2
        // shift right, and the highlight moves from 1 to 2.
        if (prev >= 0 && prev != insertPos) mSelectedKeyAdapter.notifyItemChanged(prev);
        mSelectedKeyAdapter.notifyItemChanged(insertPos);

        if (rvSelectedKey != null && rvSelectedKeyLayoutManager != null) {
            rvSelectedKeyLayoutManager.scrollToPositionWithOffset(insertPos, 0);
        }
        onSelectedKeyChanged();
    }


    /**
     * Advanced options carried in the "$" suffix; the copy constructor with null yields the
     * defaults, so a null current value still opens the dialog.
     */
    private static class AdvancedSettings {
        public boolean allowAutoReverseDirection = false;
        public int interruptMode = 1;

        public AdvancedSettings() {
            // 默认构造
        }

        public AdvancedSettings(AdvancedSettings other) {
            if (other != null) {
                this.allowAutoReverseDirection = other.allowAutoReverseDirection;
                this.interruptMode = other.interruptMode;
            }
        }
    }
}
