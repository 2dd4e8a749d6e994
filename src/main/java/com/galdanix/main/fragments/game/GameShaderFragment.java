/*
 * Lets the player pick one shader for each of three post-processing slots (HQ, special effect,
 * LUT), tune the chosen shader's uniforms with sliders, and toggle linear filtering. onInitData
 * seeds the selections and adapters from a copy of the incoming EmuShaderConfig. Picking a shader
 * in a dialog fetches that shader's override list, or a list built from its defaults, and stores
 * that same list in shaderUniformsOverride. Slider edits then change those stored entries in
 * place. When the fragment is destroyed, it packs everything into a new config and passes it to
 * the listener only if it differs from the original.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.main.R;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuShaderConfig;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ShaderManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;
import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GameShaderFragment extends BaseGameMenuFragment {

    private static final String TAG = "GameShaderFragment";

    private TextView tvShader1;
    private TextView tvShader2;
    private TextView tvShader3;

    private SwitchView mLinerEnable;

    private List<String> data1;
    private List<String> data2;
    private List<String> data3;

    /**
     * The current pick in each slot, as a position in data1..data3, where 0 is the placeholder
     * entry added in onInitData. These values are written into the new config in onDestroy.
     */
    private int selectIndex;
    private int selectIndex2;
    private int selectIndex3;

    /**
     * The starting indices read from the incoming config; the selectIndex fields begin equal to
     * these.
     */
    private int defaultIndex;
    private int defaultIndex2;
    private int defaultIndex3;

    /**
     * Mirrors the switch state, is updated by the listener set in onInitListener, and is saved as
     * 1 or 0.
     */
    private boolean linerFilter;

    private EmuShaderConfig emuShaderConfig;
    private RecyclerView rvShader1, rvShader2, rvShader3;
    /**
     * One adapter per slot, showing the uniforms of that slot's chosen shader. Its rows edit those
     * entry objects directly.
     */
    private UniformAdapter uniformAdapter1 = new UniformAdapter();
    private UniformAdapter uniformAdapter2 = new UniformAdapter();
    private UniformAdapter uniformAdapter3 = new UniformAdapter();

    // 先一级索引，表示类型（HQ, SPECIAL, LUT），再二级索引表示具体的shader（0是无，1是特殊1~）
    private List<List<ShaderManager.UniformEntry>>[] shaderUniformsOverride = new ArrayList[3];

    /**
     * Receives the new shader config from onDestroy; when null, nothing is reported.
     */
    public IShaderChoose mIShaderChoose;

    public void setIShaderChoose(IShaderChoose listener) {
        mIShaderChoose = listener;
    }

    @Override
    public void onInitData() {

        // Assumes onInitView has already bound mLinerEnable and the shader text views, and that
        // the arguments carry both serialized objects.
        EmuSystem emuSystem = (EmuSystem) getArguments().getSerializable("EmuSystem");
        EmuConfig config = (EmuConfig) getArguments().getSerializable("GameEmuConfig");
        emuShaderConfig = config.getShaderConfig();

        // A value of -1 means no stored choice, so the default is derived from the emulated
        // system. Otherwise 1 means on and any other value means off.
        if (emuShaderConfig.getShaderLinerFilter() == -1) {
            linerFilter = emuShaderConfig.generateShaderLinearFilter(emuSystem);
        } else {
            linerFilter = emuShaderConfig.getShaderLinerFilter() == 1;
        }
        mLinerEnable.setOpened(linerFilter);

        data1 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getHQShaderNames()));
        // Inserting the placeholder at position 0 lines list positions up with the stored indices,
        // where 0 means no shader. For example, the first HQ name from ShaderManager ends up at
        // position 1.
        data1.add(0, "无");
        data2 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getSpecialEffectShaderNames()));
        data2.add(0, "无");
        data3 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getLutShaderNames()));
        data3.add(0, "无");

        defaultIndex = emuShaderConfig.getHqShaderIndex();
        defaultIndex2 = emuShaderConfig.getSpecialEffectShaderIndex();
        defaultIndex3 = emuShaderConfig.getLutShaderIndex();

        selectIndex = defaultIndex;
        selectIndex2 = defaultIndex2;
        selectIndex3 = defaultIndex3;

        // The stored indices must be below each list's size, or get throws.
        tvShader1.setText(data1.get(selectIndex));
        tvShader2.setText(data2.get(selectIndex2));
        tvShader3.setText(data3.get(selectIndex3));

        // 初始化adapter
        Gson gson = new Gson();
        try {
            // Serializing and parsing back builds a separate object graph. Slider edits therefore
            // change this fragment's lists and not the objects inside emuShaderConfig, which
            // onDestroy compares against.
            String jsonOverride = gson.toJson(emuShaderConfig.getShaderUniformsOverride());
            shaderUniformsOverride = gson.fromJson(jsonOverride, new TypeToken<List<List<ShaderManager.UniformEntry>>[]>() {}.getType());
        } catch (Exception e) {
            PLogger.error(TAG, " parse shader uniforms override error: " + e.getMessage());
        }
        // A failed parse leaves the field null, so fall back to three empty type slots.
        if(shaderUniformsOverride==null) {
            shaderUniformsOverride = new ArrayList[3];
        }

        // The lookup runs before the index check, so even for index 0 it may store a default list
        // at slot 0. The adapter stays empty in that case.
        List<ShaderManager.UniformEntry> shaderUniformsOverride1 = getShaderUniformsOverride(0, selectIndex);
        if(shaderUniformsOverride1!=null && selectIndex!=0)
            uniformAdapter1.setNewData(shaderUniformsOverride1);
        List<ShaderManager.UniformEntry> shaderUniformsOverride2 = getShaderUniformsOverride(1, selectIndex2);
        if(shaderUniformsOverride2!=null && selectIndex2!=0)
            uniformAdapter2.setNewData(shaderUniformsOverride2);
        List<ShaderManager.UniformEntry> shaderUniformsOverride3 = getShaderUniformsOverride(2, selectIndex3);
        if(shaderUniformsOverride3!=null && selectIndex3!=0)
            uniformAdapter3.setNewData(shaderUniformsOverride3);
    }

    /**
     * Converts ShaderManager's name-to-value map into UniformEntry objects, in the map's iteration
     * order. Returns null when ShaderManager has no uniforms for that shader.
     */
    private List<ShaderManager.UniformEntry> getDefaultShaderUniforms(int type, int shaderIndex) {
        Map<String, Float> uniforms = ShaderManager.getInstance().getDefaultShaderUniforms(type, shaderIndex);
        if (uniforms == null) {
            return null;
        }
        List<ShaderManager.UniformEntry> entries = new ArrayList<>();
        for(Map.Entry<String, Float> entry : uniforms.entrySet()) {
            entries.add(new ShaderManager.UniformEntry(entry.getKey(), entry.getValue()));
        }
        return entries;
    }

    /**
     * Returns the editable uniforms for a shader: the stored override if present, otherwise a
     * fresh list built from the defaults. The type is 0 for HQ, 1 for special effect and 2 for
     * LUT. The returned list is also stored, so the adapter and shaderUniformsOverride share the
     * same entry objects.
     */
    public List<ShaderManager.UniformEntry> getShaderUniformsOverride(int type, int shaderIndex) {
        List<ShaderManager.UniformEntry> shaderUniforms = getShaderUniformsOverrideInternal(type, shaderIndex);
        // no override , use default
        if (shaderUniforms == null) {
            shaderUniforms = getDefaultShaderUniforms(type, shaderIndex);
        }
        if (shaderUniforms != null) {
            // 确保覆盖值存储在对象内，以便后续更改修改此值
            setShaderUniformsOverride(type, shaderIndex, shaderUniforms);
        }
        return shaderUniforms;
    }

    /**
     * Returns null when the type slot is absent or shaderIndex is past its end. A padded slot can
     * also hold null, which the caller treats as no override.
     */
    public List<ShaderManager.UniformEntry> getShaderUniformsOverrideInternal(int type, int shaderIndex) {
        final List<List<ShaderManager.UniformEntry>> hqShaderUniformsOverride = shaderUniformsOverride[type];
        if (hqShaderUniformsOverride == null) {
            return null;
        }

        // index 超出范围
        if (hqShaderUniformsOverride.size() <= shaderIndex) {
            return null;
        }

        return shaderUniformsOverride[type].get(shaderIndex);
    }

    /**
     * Creates the type slot if needed and pads it with nulls up to shaderIndex. For example, with
     * size 1 and shaderIndex 3, nulls go into positions 1 to 3, and position 3 is then replaced.
     */
    public void setShaderUniformsOverride(int type, int shaderIndex, List<ShaderManager.UniformEntry> uniformEntries) {
        if (shaderUniformsOverride[type] == null) {
            shaderUniformsOverride[type] = new ArrayList<>();
        }

        List<List<ShaderManager.UniformEntry>> hqShaderUniformsOverride = shaderUniformsOverride[type];

        // index 超出范围, 先填充数组空间
        for (int i = hqShaderUniformsOverride.size(); i <= shaderIndex; ++i) {
            hqShaderUniformsOverride.add(null);
        }

        hqShaderUniformsOverride.set(shaderIndex, uniformEntries);
    }

    private void showShaderChooseDialog(int initIndex, List<String> data, int shaderIndex, ShaderItemChoose itemChoose) {
        // The dialog API takes an array, so the names are copied into one.
        CharSequence[] lists = new CharSequence[data.size()];
        for (int i = 0; i < data.size(); i++) {
            lists[i] = data.get(i);
        }
        // Holds the highlighted row and is updated on every tap; the lambdas can only capture
        // effectively final locals.
        AtomicInteger choice = new AtomicInteger(initIndex);
        // Both buttons only close the dialog. The pick comes from the dismiss listener, so
        // onChoose receives the last tapped row, or initIndex if none was tapped, however the
        // dialog closes.
        new AlertDialog.Builder(requireContext())
                .setTitle("后处理效果#" + shaderIndex)
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok), null)
                .setSingleChoiceItems(lists, choice.get(), (dialog, which) -> choice.set(which))
                .setOnDismissListener(dialog1 -> itemChoose.onChoose(choice.get()))
                .show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_shader;
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        mLinerEnable = (SwitchView) findViewById(R.id.mLinerEnable);
        tvShader1 = (TextView) findViewById(R.id.tvShader1);
        tvShader2 = (TextView) findViewById(R.id.tvShader2);
        tvShader3 = (TextView) findViewById(R.id.tvShader3);
        rvShader1 = (RecyclerView) findViewById(R.id.rvShader1);
        rvShader1.setLayoutManager(new LinearLayoutManager(getContext()));
        // Binding each adapter here lets onInitData call setNewData later.
        uniformAdapter1.bindToRecyclerView(rvShader1);
        rvShader2 = (RecyclerView) findViewById(R.id.rvShader2);
        rvShader2.setLayoutManager(new LinearLayoutManager(getContext()));
        uniformAdapter2.bindToRecyclerView(rvShader2);
        rvShader3 = (RecyclerView) findViewById(R.id.rvShader3);
        rvShader3.setLayoutManager(new LinearLayoutManager(getContext()));
        uniformAdapter3.bindToRecyclerView(rvShader3);

        findViewById(R.id.shaderChoose1).setOnClickListener((view) -> {
            // The dialog title number is 1-based, while the type passed to
            // getShaderUniformsOverride is 0-based: slot 1 uses type 0, slot 2 type 1 and slot 3
            // type 2.
            showShaderChooseDialog(selectIndex, data1, 1, (selectIndex) -> {
                this.selectIndex = selectIndex;
                tvShader1.setText(data1.get(selectIndex));
                // Picking the placeholder clears the sliders, but the previous shader's stored
                // list stays in shaderUniformsOverride.
                if(this.selectIndex == 0) {
                    uniformAdapter1.setNewData(new ArrayList<>());
                    return;
                }
                List<ShaderManager.UniformEntry> shaderUniformsOverride1 = getShaderUniformsOverride(0, this.selectIndex);
                // When neither an override nor defaults exist, the previously shown rows stay on
                // screen.
                if(shaderUniformsOverride1!=null)
                    uniformAdapter1.setNewData(shaderUniformsOverride1);
            });
        });
        findViewById(R.id.shaderChoose2).setOnClickListener((view) -> {
            showShaderChooseDialog(selectIndex2, data2, 2, (selectIndex2) -> {
                this.selectIndex2 = selectIndex2;
                tvShader2.setText(data2.get(selectIndex2));
                if(this.selectIndex2 == 0) {
                    uniformAdapter2.setNewData(new ArrayList<>());
                    return;
                }
                List<ShaderManager.UniformEntry> shaderUniformsOverride1 = getShaderUniformsOverride(1, this.selectIndex2);
                if(shaderUniformsOverride1!=null)
                    uniformAdapter2.setNewData(shaderUniformsOverride1);
            });
        });
        findViewById(R.id.shaderChoose3).setOnClickListener((view) -> {
            showShaderChooseDialog(selectIndex3, data3, 3, (selectIndex3) -> {
                this.selectIndex3 = selectIndex3;
                tvShader3.setText(data3.get(selectIndex3));
                if(this.selectIndex3 == 0) {
                    uniformAdapter3.setNewData(new ArrayList<>());
                    return;
                }
                List<ShaderManager.UniformEntry> shaderUniformsOverride1 = getShaderUniformsOverride(2, this.selectIndex3);
                if(shaderUniformsOverride1!=null)
                    uniformAdapter3.setNewData(shaderUniformsOverride1);
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Builds a config from this fragment's state; the listener fires only if equals reports a
        // difference from the config passed in.
        if (mIShaderChoose != null) {
            EmuShaderConfig config = new EmuShaderConfig();
            config.setHqShaderIndex(selectIndex);
            config.setSpecialEffectShaderIndex(selectIndex2);
            config.setLutShaderIndex(selectIndex3);
            config.setShaderLinerFilter(linerFilter ? 1 : 0);
            // Hands over the live list structure, including slider edits and the defaults filled
            // in while browsing shaders.
            config.setShaderUniformsOverride(shaderUniformsOverride);

            if (!emuShaderConfig.equals(config)) {
                mIShaderChoose.onShaderSelected(config);
            }
        }
    }

    @Override
    public void onInitListener() {
        mLinerEnable.setOnStateListener((boolean isOpened) -> linerFilter=isOpened);
        findViewById(R.id.btnBack).setOnClickListener((view) -> doBack());

    }

    /**
     * Each row maps a uniform value to a percentage: 0.75 becomes progress 75 and the label "75%".
     * The int cast truncates, so 0.337 shows as 33.
     */
    static class UniformAdapter extends BaseQuickAdapter<ShaderManager.UniformEntry, BaseViewHolder> {
        public UniformAdapter() {
            super(R.layout.item_shader_uniform);
        }

        @Override
        protected void convert(BaseViewHolder helper, ShaderManager.UniformEntry item) {
            helper.<TextView>getView(R.id.tvName).setText(item.displayName);
            final SeekBar sbValue = helper.getView(R.id.sbValue);
            sbValue.setProgress((int)(item.value*100));
            final TextView tvValue = helper.getView(R.id.tvValue);
            tvValue.setText((int)(item.value*100) + "%");
            // Rows are recycled, so the listener is replaced on each bind to point at the current
            // item.
            sbValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; the value is stored when the touch ends.
                    tvValue.setText(seekBar.getProgress() + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Writes straight into the shared entry; for example, progress 40 stores 0.4.
                    // This is how slider edits reach shaderUniformsOverride without any further
                    // call.
                    item.value = seekBar.getProgress()/(float)100;
                }
            });
        }
    }

    /**
     * Receives the row index picked in showShaderChooseDialog.
     */
    private interface ShaderItemChoose {
        void onChoose(int index);
    }

    public interface IShaderChoose {
        void onShaderSelected(EmuShaderConfig shaderConfig);
    }
}
