/*
 * Lets the player choose which keys of one game act as turbo keys and set a frame interval for
 * each of them. onInitData reads the emulator system, game id and key configuration from the
 * fragment arguments, builds one row for each labelled normal key and each non-consecutive macro
 * key, and then marks the rows saved in the game's turbo configuration. Tapping a row toggles it,
 * and the interval field writes straight into that row's TurboKeyInfo. OK gathers the selected
 * rows' TurboKeyInfo, saves the configuration, notifies ITurboKeySet when one is set, and goes
 * back; onInitView must run first because onInitData fills the adapter it creates.
 */
package com.galdanix.main.fragments.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.core.utils.MacrosUtil;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameTurboKeyFragment extends BaseGameMenuFragment {

    private Adapter mAdapter;
    private EmuSystem gameSystem;
    private String gameId;

    /**
     * Optional; when it is null, OK still saves the configuration but tells no one.
     */
    private ITurboKeySet mITurboKeySet;

    /**
     * Turbo configuration loaded for the current key configuration; OK replaces its key list with
     * the rows selected at that moment.
     */
    TurboKeyUtil.TurboKeyConfig turboKeyConfigForGame;

    BaseEmuKeysConfigure emuKeysConfigure;

    public void setITurboKeySet(ITurboKeySet manager) {
        mITurboKeySet = manager;
    }

    @Override
    public void onInitData() {
        gameSystem = (EmuSystem) getArguments().getSerializable("EmuSystem");
        gameId = getArguments().getString("GameId");
        emuKeysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        turboKeyConfigForGame = TurboKeyUtil.getInstance().getTurboKeyConfigForGame(emuKeysConfigure);

        List<KeyWrapper> selectedKeys = new ArrayList<>();

        // 普通key
        List<EmuKeyProperties> normalKeyProperties = emuKeysConfigure.loadNormalKeyProperties();

        for (EmuKeyProperties keyProperties : normalKeyProperties) {
            // A key without text gets no row, so it can never be chosen as a turbo key.
            if (TextUtils.isEmpty(keyProperties.getKeyText())) {
                continue;
            }
            // Decodes the blank key image and makes a mutable ARGB_8888 copy, which is then passed
            // together with the key text to getKeyButtonDrawableByCustomTextDraw.
            Bitmap logo = BitmapFactory.decodeResource(requireContext().getResources(), R.mipmap.custom_key_empty)
                    .copy(Bitmap.Config.ARGB_8888, true);
            logo = emuKeysConfigure.getKeyButtonDrawableByCustomTextDraw(logo, keyProperties.getKeyText(), -1, 1.0f);
            // Only the first key code is used, and its decimal text becomes the row name that is
            // matched against saved keys, so key code 96 gives the name "96".
            int keyCode = keyProperties.getKeyCode()[0];
            selectedKeys.add(new KeyWrapper(logo, keyCode, String.valueOf(keyCode), true));
        }

        // 组合键
        List<GameMacrosKeyProperties> macrosKeyProperties = emuKeysConfigure.loadMacrosKeyProperties();
        for (GameMacrosKeyProperties macrosKeyProperty : macrosKeyProperties) {
            // Consecutive macro keys are left out of the list.
            if (macrosKeyProperty.isConsecutiveKey()) {
                continue;
            }
            // Built-in macro keys use the plain blank image and user-made ones use the
            // selected-style image.
            Bitmap logo = BitmapFactory.decodeResource(requireContext().getResources(),
                    macrosKeyProperty.isSystemInnerKey() ? R.mipmap.custom_key_empty : R.mipmap.custom_key_empty_selected)
                    .copy(Bitmap.Config.ARGB_8888, true);
            logo = emuKeysConfigure.getKeyButtonDrawableByCustomTextDraw(logo, macrosKeyProperty.getKeyText(), -1, 1.0f);
            int rectifyKeyValue = MacrosUtil.formatCustomKey(macrosKeyProperty.getValue());
            // The row name is the key text plus "+", so "AB" becomes "AB+"; macros already flagged
            // as turbo get canModify false, which blocks deselecting them.
            KeyWrapper keyWrapper = new KeyWrapper(logo, rectifyKeyValue, String.format("%s%s", macrosKeyProperty.getKeyText(), "+"), !macrosKeyProperty.isTurboKey());
            if (macrosKeyProperty.isSystemInnerKey()) {
                // Built-in macros show their value upper-cased with commas removed, so "a,b" shows
                // as "AB", or "AB+" when the macro is a turbo key.
                String keyDesc = macrosKeyProperty.getValue().toUpperCase(Locale.ROOT).replace(",", "");
                if (macrosKeyProperty.isTurboKey()) {
                    keyDesc += "+";
                }
                keyWrapper.desc = keyDesc;
            }
            selectedKeys.add(keyWrapper);
        }
        // setNewData has to come first because setSelectedList walks the adapter's current data.
        mAdapter.setNewData(selectedKeys);
        mAdapter.setSelectedList(turboKeyConfigForGame.getKeys());
    }

    @Override
    public void onInitView(View root, Bundle bundle) {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(mRecyclerView);

        findViewById(R.id.btnBack).setOnClickListener(v -> doBack());
        findViewById(R.id.btnOk).setOnClickListener(v -> {
            List<TurboKeyUtil.TurboKeyInfo> selectedKeys = mAdapter.getSelectedKeys();
            turboKeyConfigForGame.setKeys(selectedKeys);
            TurboKeyUtil.getInstance().saveConfig(turboKeyConfigForGame, gameSystem.getSystemId(), gameId, emuKeysConfigure);
            if (mITurboKeySet != null) {
                mITurboKeySet.onTurboKeySet(turboKeyConfigForGame);
            }
            doBack();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_tubrokey;
    }

    @Override
    public void onInitListener() {

    }

    private static class Adapter extends BaseQuickAdapter<KeyWrapper, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_tubrokey);
        }

        @Override
        protected void convert(BaseViewHolder helper, KeyWrapper item) {
            // The position is captured at bind time and reused by the click handler to redraw this
            // row.
            int adapterPosition = helper.getBindingAdapterPosition();
            ImageView ivIcon = helper.getView(R.id.ivIcon);
            ivIcon.setImageBitmap(item.res);
            ImageView btnStatus = helper.getView(R.id.btnStatus);

            EditText edFrameInterval = helper.getView(R.id.edFrameInterval);
            // The watcher from the row's previous bind is removed before setText; otherwise a
            // recycled view would write the new text into the old item's keyInfo, and watchers
            // would build up.
            Object oldWatcher = edFrameInterval.getTag(R.id.edFrameInterval);
            if (oldWatcher instanceof TextWatcher) {
                edFrameInterval.removeTextChangedListener((TextWatcher) oldWatcher);
            }
            // The text is set before the new watcher is attached, so showing the stored value does
            // not trigger it.
            edFrameInterval.setText(String.valueOf(item.keyInfo.frameInterval));
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty field leaves the previous interval in place.
                    if (!TextUtils.isEmpty(editable))
                        item.keyInfo.frameInterval = Integer.parseInt(editable.toString());
                }
            };
            edFrameInterval.addTextChangedListener(watcher);
            edFrameInterval.setTag(R.id.edFrameInterval, watcher);

            TextView tvDesc = helper.getView(R.id.tvDesc);
            if (!TextUtils.isEmpty(item.desc)) {
                tvDesc.setText(item.desc);
                tvDesc.setVisibility(View.VISIBLE);
            } else {
                tvDesc.setVisibility(View.GONE);
            }
            if (item.isSelected) {
                btnStatus.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                btnStatus.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }
            helper.itemView.setOnClickListener(v -> {
                // Rows for built-in turbo macros cannot be toggled; the tap only shows a toast.
                if (!item.canModify) {
                    ToastUtils.showShortToast(mContext, "内置连发按键无法取消!");
                    return;
                }
                item.isSelected = !item.isSelected;
                notifyItemChanged(adapterPosition);
            });
        }

        /**
         * Clears every row, then selects each row whose name equals a saved key and copies that
         * key's frame interval; saved keys with no matching row are ignored.
         */
        public void setSelectedList(List<TurboKeyUtil.TurboKeyInfo> selectedKeys) {
            List<KeyWrapper> data = getData();
            for (KeyWrapper keyWrapper : data) {
                keyWrapper.isSelected = false;
                for (TurboKeyUtil.TurboKeyInfo selectedKey : selectedKeys) {
                    if (keyWrapper.name.equals(selectedKey.key)) {
                        keyWrapper.isSelected = true;
                        keyWrapper.keyInfo.frameInterval = selectedKey.frameInterval;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the rows' own TurboKeyInfo objects in row order, so later interval edits still
         * reach the list that was handed to the config.
         */
        public List<TurboKeyUtil.TurboKeyInfo> getSelectedKeys(){
            List<TurboKeyUtil.TurboKeyInfo> selectedKeys = new ArrayList<>();
            for (KeyWrapper keyWrapper : getData()) {
                if (keyWrapper.isSelected)
                    selectedKeys.add(keyWrapper.keyInfo);
            }
            return selectedKeys;
        }
    }

    /**
     * One list row: the drawn key image, its key value, the display name used for matching, an
     * optional description, and the selection state.
     */
    public static class KeyWrapper {
        public Bitmap res;
        public int value;
        private boolean isSelected = false;
        public String desc;
        public String name;
        public boolean canModify = true;
        public TurboKeyUtil.TurboKeyInfo keyInfo;

        public KeyWrapper(Bitmap res, int value, String name, boolean canModify) {
            this.res = res;
            this.value = value;
            this.name = name;
            this.keyInfo = new TurboKeyUtil.TurboKeyInfo();
            // Sharing the name as the TurboKeyInfo key is what lets setSelectedList find the row
            // again when the saved config is loaded.
            this.keyInfo.key = name;
            this.canModify = canModify;
        }
    }

    /**
     * Receives the updated turbo configuration after it has been saved, before the fragment goes
     * back.
     */
    public interface ITurboKeySet {
        void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig);
    }
}
