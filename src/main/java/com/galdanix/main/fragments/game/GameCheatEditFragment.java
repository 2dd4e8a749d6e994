/*
 * Adds or edits one cheat made of one or more name/code items, all held in cheatItems. The
 * RecyclerView adapter and its row text watchers read and write that same list, and the save
 * button reads it too. In single edit the top name and code fields stand for item 0; in multi edit
 * the list rows hold each item and the top name field holds the cheat's overall name. Save
 * validates the items and passes them to CheatManager.addCheat with mCheatIndex. It then persists
 * with saveCheat, hands the result to the callback and goes back.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.utils.CheatManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameCheatEditFragment extends BaseGameMenuFragment {
    private final CheatInfo mCheatInfo;
    private final IResultCallback mResultCallback;

    /**
     * Passed unchanged to addCheat and echoed back through the callback.
     */
    private final int mCheatIndex;
    private EditText edCheatName;
    private EditText edCheatCode;
    private CheatItemAdapter mAdapter;
    private RecyclerView rvChildCheatList;
    /**
     * The adapter is built on this same list instance, so every add or remove here must be
     * followed by a matching notify call.
     */
    public List<CheatEditChildEntity> cheatItems = new ArrayList<>();
    /**
     * When true, save and the add-item button copy the top fields into item 0 before using the
     * list.
     */
    private boolean isSingleEdit = false;

    /**
     * Fields start as empty strings rather than null, so the isEmpty checks below work on a fresh
     * entity.
     */
    public static class CheatEditChildEntity {
        public String name = "";
        public String code = "";
    }

    /**
     * 传入null代表是添加
     */
    public GameCheatEditFragment(CheatInfo cheatInfo, int cheatIndex, IResultCallback resultCallback) {
        this.mCheatIndex = cheatIndex;
        this.mCheatInfo = cheatInfo;
        this.mResultCallback = resultCallback;
    }

    /**
     * Loads item 0 into the top fields; with an empty list it clears them instead.
     */
    private void switch2SingleEdit() {
        isSingleEdit = true;
        rvChildCheatList.setVisibility(View.GONE);
        edCheatCode.setVisibility(View.VISIBLE);
        if (!cheatItems.isEmpty()) {
            edCheatName.setText(cheatItems.get(0).name);
            edCheatCode.setText(cheatItems.get(0).code);
        } else {
            edCheatCode.setText("");
            edCheatName.setText("");
        }
    }

    /**
     * Only toggles visibility and leaves the top name field's text as it is.
     */
    private void switch2MultiEdit() {
        isSingleEdit = false;
        rvChildCheatList.setVisibility(View.VISIBLE);
        edCheatCode.setVisibility(View.GONE);
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        TextView tvTitle = findViewById(R.id.tvTitle);
        edCheatName = findViewById(R.id.edCheatName);
        edCheatCode = findViewById(R.id.edCheatCode);
        edCheatCode.setHint(CheatManager.getInstance().getVerifyHint());
        rvChildCheatList = findViewById(R.id.rvChildCheatList);
        rvChildCheatList.setLayoutManager(new LinearLayoutManager(getContext()));

        //编辑模式
        if (mCheatInfo != null) {
            for (int i = 0; i < mCheatInfo.getCheatItems().size(); i++) {
                CheatInfo.CheatItem item = mCheatInfo.getCheatItems().get(i);
                // Items with an empty display code are dropped, so cheatItems can be shorter than
                // the cheat's own item list.
                if (item.getDisplayCode().isEmpty()) {
                    continue;
                }
                CheatEditChildEntity cheatItem = new CheatEditChildEntity();
                // The test uses the original index. For a cheat with items [A with code "", B with
                // code "X"], A is skipped and B is kept under the cheat's name, leaving one entry
                // and therefore single edit.
                if (i == 1 && mCheatInfo.getCheatItems().size() == 2) { //共两项时，第二项使用金手指名称
                    cheatItem.name = mCheatInfo.getName();
                } else {
                    cheatItem.name = item.getName();
                }
                cheatItem.code = item.getDisplayCode();
                cheatItems.add(cheatItem);
            }
            edCheatName.setText(mCheatInfo.getName());
            tvTitle.setText("编辑金手指");

            // Exactly one kept item gives single edit. Zero or two or more kept items give multi
            // edit.
            if (cheatItems.size() == 1) {
                switch2SingleEdit();
            } else {
                switch2MultiEdit();
            }
        } else { //添加模式
            // A blank entity is added so that save has an item 0 to fill. switch2SingleEdit is not
            // called, so visibility stays as the layout defines it.
            isSingleEdit = true;
            tvTitle.setText("添加金手指");
            cheatItems.add(new CheatEditChildEntity());
        }

        // Created after cheatItems is filled, so the first binding already shows every row.
        mAdapter = new CheatItemAdapter();
        mAdapter.bindToRecyclerView(rvChildCheatList);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // In both modes the top name field is required. In multi mode it is the overall
                // cheat name passed to addCheat.
                if (TextUtils.isEmpty(edCheatName.getText().toString().trim())) {
                    ToastUtils.showLongToast(getContext(), "请输入金手指名称!");
                    return;
                }

                if (isSingleEdit) {
                    // Newlines become "+", so "AB\nCD" is stored as "AB+CD".
                    cheatItems.get(0).code = edCheatCode.getText().toString().trim().replace("\n", "+");
                    cheatItems.get(0).name = edCheatName.getText().toString().trim();
                }
                //检查每一项是否填写
                if (!checkAllChiLdItem()) {
                    return;
                }

                AbstractMap.SimpleEntry[] items = new AbstractMap.SimpleEntry[cheatItems.size()];
                for (int i = 0; i < cheatItems.size(); i++) {
                    // Codes are normalized again here because row watchers in multi edit only
                    // trim, leaving newlines in place.
                    items[i] = new AbstractMap.SimpleEntry<>(cheatItems.get(i).name, cheatItems.get(i).code.trim().replace("\n", "+"));
                }
                CheatInfo cheatInfo;
                try {
                    // Any exception from addCheat is shown with its message and the screen stays
                    // open.
                    cheatInfo = CheatManager.getInstance().addCheat(mCheatIndex, edCheatName.getText().toString().trim(), items);
                } catch (Exception e) {
                    ToastUtils.showLongToast(getContext(), "保存失败," + e.getMessage());
                    return;
                }
                // The callback and doBack run only when addCheat returns non-null and saveCheat
                // returns true. Every other outcome shows a failure toast.
                if (cheatInfo != null) {
                    if (CheatManager.getInstance().saveCheat()) {
                        mResultCallback.onResult(cheatInfo, mCheatIndex);
                        ToastUtils.showShortToast(getContext(), "保存成功!");
                        doBack();
                    } else {
                        ToastUtils.showLongToast(getContext(), "保存失败!");
                    }
                } else {
                    ToastUtils.showLongToast(getContext(), "保存失败!");
                }
            }
        });

        View btnAddItem = findViewById(R.id.btnAddItem);
        // The add-item button exists only when CheatManager allows more than one item per cheat.
        if (CheatManager.getInstance().supportMultiItem()) {
            btnAddItem.setVisibility(View.VISIBLE);
            btnAddItem.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (checkHasSomeEmptyItem()) {
                        ToastUtils.showShortToast(getContext(), "当前尚有子项未编辑完成,无法添加新项!");
                        return;
                    }

                    if (checkHasSomeNameRepeat()) {
                        ToastUtils.showShortToast(getContext(), "子项名称重复,请修改!");
                        return;
                    }

                    // In multi edit, one blank row is appended and scrolled into view.
                    if (!isSingleEdit) {
                        cheatItems.add(new CheatEditChildEntity());
                        mAdapter.notifyItemInserted(cheatItems.size() - 1);
                        rvChildCheatList.scrollToPosition(cheatItems.size() - 1);
                    } else {
                        // In single edit, the first press copies the top fields into item 0
                        // without newline conversion and clears the name field so it can take the
                        // overall cheat name. No row is appended on this press; a further press
                        // adds the blank row.
                        cheatItems.get(0).name = edCheatName.getText().toString().trim();
                        cheatItems.get(0).code = edCheatCode.getText().toString().trim();
                        edCheatName.setText("");
                    }

                    switch2MultiEdit();
                }
            });
        } else {
            btnAddItem.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false in single edit with one item, since that item is filled from the top fields
     * only later, in the save or add handler.
     */
    private boolean checkHasSomeEmptyItem() {
        if (isSingleEdit && cheatItems.size() == 1) {
            return false;
        }

        for (CheatEditChildEntity item : cheatItems) {
            if (item.name.isEmpty() || item.code.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * HashSet.add returns false for a name already seen. Names ["a","b","a"] return true on the
     * third entry, and the match is exact and case-sensitive.
     */
    private boolean checkHasSomeNameRepeat() {
        if (isSingleEdit && cheatItems.size() == 1) {
            return false;
        }

        Set<String> nameSet = new HashSet<>();

        for (CheatEditChildEntity item : cheatItems) {
            if (!nameSet.add(item.name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With exactly one item, only its code is checked, because the name check happened earlier on
     * the top field. With more items, each row must have a name and a code that passes
     * verifyCheatCode. The first failure shows a toast with a 1-based position, so i = 0 reads as
     * item 1.
     */
    private boolean checkAllChiLdItem() {
        //单条
        if (cheatItems.size() == 1) {
            if (cheatItems.get(0).code.isEmpty()) {
                ToastUtils.showShortToast(getContext(), "请输入金手指代码!");
                return false;
            }

            if (!CheatManager.getInstance().verifyCheatCode(cheatItems.get(0).code)) {
                ToastUtils.showLongToast(getContext(), "金手指代码格式不匹配!");
                return false;
            }
            return true;
        }

        for (int i = 0; i < cheatItems.size(); i++) {
            if (cheatItems.get(i).name.isEmpty()) {
                ToastUtils.showShortToast(getContext(), "请输入第" + (i + 1) + "子项的名称!");
                return false;
            }
            // This normalized copy is used only for checking; the entity keeps its raw text.
            String code = cheatItems.get(i).code.trim().replace("\n", "+");
            if (code.isEmpty()) {
                ToastUtils.showShortToast(getContext(), "请输入子项 " + cheatItems.get(i).name + " 的金手指代码!");
                return false;
            }
            if (!CheatManager.getInstance().verifyCheatCode(code)) {
                ToastUtils.showLongToast(getContext(), "子项 " + cheatItems.get(i).name + " 的金手指代码格式不匹配!");
                return false;
            }
        }

        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_cheat_edit;
    }

    @Override
    public void onInitData() {

    }

    /**
     * Each row's watchers write trimmed text straight into the entity currently bound to that row.
     * cheatItem stays null until the first update, so text events before that are ignored.
     */
    private static class CheatItemViewHolder extends BaseViewHolder {
        private final EditText edCheatName;
        private final EditText edCheatCode;
        private CheatEditChildEntity cheatItem;

        public CheatItemViewHolder(@NonNull View itemView) {
            super(itemView);

            edCheatName = getView(R.id.edCheatName);
            TextWatcher textWatcher1 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (cheatItem != null) {
                        cheatItem.name = s.toString().trim();
                    }
                }
            };
            edCheatName.removeTextChangedListener(textWatcher1);
            edCheatName.addTextChangedListener(textWatcher1);

            edCheatCode = getView(R.id.edCheatCode);
            TextWatcher textWatcher2 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (cheatItem != null) {
                        cheatItem.code = s.toString().trim();
                    }
                }
            };
            edCheatCode.removeTextChangedListener(textWatcher2);
            edCheatCode.addTextChangedListener(textWatcher2);
        }


        public void update(CheatEditChildEntity cheatItem) {
            // The entity is assigned before setText, so the watchers fired by setText write back
            // into this same entity rather than the row's previous one.
            this.cheatItem = cheatItem;
            edCheatName.setText(cheatItem.name);
            edCheatCode.setText(cheatItem.code);
        }
    }

    private class CheatItemAdapter extends BaseQuickAdapter<CheatEditChildEntity, CheatItemViewHolder> {
        public CheatItemAdapter() {
            super(R.layout.item_cheat_edit, cheatItems);
        }

        @Override
        protected void convert(CheatItemViewHolder helper, CheatEditChildEntity item) {
            helper.update(item);
            ImageView ivDelete = helper.getView(R.id.ivDelete);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last remaining row is never removed; instead the screen switches to
                    // single edit, loading item 0 into the top fields.
                    if (cheatItems.size() <= 1) {
                        switch2SingleEdit();
                    } else {
                        int position = helper.getBindingAdapterPosition();
                        // During layout changes the position can be NO_POSITION, and the click is
                        // then ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        cheatItems.remove(position);
                        notifyItemRemoved(position);
                    }


                }
            });
        }

    }

    /**
     * Receives the CheatInfo returned by addCheat and the same index the screen was opened with.
     */
    public interface IResultCallback {
        void onResult(CheatInfo cheatInfo, int cheatIndex);
    }

}
