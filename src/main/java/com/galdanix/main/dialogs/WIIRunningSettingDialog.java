/*
 * Shows the running settings of the native core as a full-screen list of switches, choice rows and
 * a slider. When the list is built, the current values come from
 * NativeLibrary.getRunningSettings() as an int array, and one RunningSettingBean is made per array
 * slot. Each row edits its bean in place. On dismiss, the beans are read back in order into a new
 * array. If any slot differs, that array goes to NativeLibrary.setRunningSettings and is also
 * written as named key/value pairs through ConfigManager.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.RunningSettingBean;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.utils.ConfigManager;

import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zalrorio.zalrorio.NativeLibrary;

/**
 * Holds the snapshot read from native code in runningSettings, so that onDismiss can tell whether
 * anything was changed.
 */
public class WIIRunningSettingDialog extends BaseGameDialog {
    /**
     * Backing list for the adapter; it is cleared and refilled on each buildCoreRunningSetting
     * call.
     */
    private final List<RunningSettingBean> mCoreSettings = new ArrayList<>();
    private Adapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_citra_running_setting, null, false);
        onInitView(v);
        return v;
    }

    /**
     * Values as read from native code at build time; null when the native call returned null, and
     * onDismiss then saves nothing.
     */
    int[] runningSettings;

    // Each entry's index matches its position in the native running settings array
    public void buildCoreRunningSetting() {
        // Clearing first means a repeated call replaces the entries instead of appending
        // duplicates.
        mCoreSettings.clear();
        runningSettings = NativeLibrary.getRunningSettings();
        if (runningSettings == null)
            return;
        // The value taken for each entry is runningSettings[n], where n is also the fifth
        // constructor argument, so the array must hold at least ten slots.
        mCoreSettings.add(new RunningSettingBean(1, 31, "跳过CPU访问",
                "忽略来自CPU的任何读取/写入EFB的请求", 0, runningSettings[0]));
        mCoreSettings.add(new RunningSettingBean(1, 31, "只将EFB复制到纹理",
                "只将EFB保存在GPU，在少数游戏中会造成显示问题。如果不确定，请选中此复选框", 1, runningSettings[1]));

        mCoreSettings.add(new RunningSettingBean(1, 31, "忽略格式更改",
                "忽略EFB格式的任何更改", 2, runningSettings[2]));
        mCoreSettings.add(new RunningSettingBean(1, 31, "特殊多级纹理检测",
                "某些游戏需要该功能修正显示，可能导致内部分辨率增加时纹理模糊，禁用此功能可以减少频繁加载新纹理的游戏中的卡顿", 3, runningSettings[3]));
        mCoreSettings.add(new RunningSettingBean(1, 31, "立即呈现",
                "立即显示XFB而不等待扫描，在少数游戏中会造成显示问题，但减少了延迟。如果不确定，请不要勾选此选项", 4, runningSettings[4]));

        // For this choice row, the stored value is an index into the display array, so 0 shows
        // "1x" and 7 shows "8x".
        mCoreSettings.add(new RunningSettingBean(2, 31, "内部分辨率",
                "调整游戏内部分辨率提升画质，需要较强大的GPU支持，否则会影响游戏速度", 5, runningSettings[5],
                new String[]{"1x", "2x", "3x", "4x", "5x", "6x", "7x", "8x"}));

        mCoreSettings.add(new RunningSettingBean(1, 31, "同步GPU线程",
                "保证CPU和GPU同步执行。取消可以提升性能，但部分游戏会有问题", 6, runningSettings[6]));
        mCoreSettings.add(new RunningSettingBean(1, 31, "覆盖模拟CPU速度",
                "对于可变帧率游戏，更高的值可以使游戏运行在更高的帧率，较低的值使游戏运行在较低的帧速率", 7, runningSettings[7]));
        // Slider row whose value is an integer shown with a percent sign; saveCoreConfig turns it
        // into a decimal factor.
        mCoreSettings.add(new RunningSettingBean(3, 31, "模拟CPU速度",
                "如果启用“覆盖模拟CPU速度”，则调整模拟CPU的时钟频率", 8, runningSettings[8]));

        mCoreSettings.add(new RunningSettingBean(1, 31, "JIT分支优化",
                "JIT分支优化可以提升性能，但部分游戏会有问题", 9, runningSettings[9]));
    }

    /**
     * The adapter is created over mCoreSettings before that list is filled. The list is built
     * before bindToRecyclerView, so the entries are there when the rows are first bound.
     */
    private void onInitView(View root) {
        root.findViewById(R.id.btnClose).setOnClickListener(v -> this.dismiss());
        RecyclerView mRecyclerView = root.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter(mCoreSettings);
        buildCoreRunningSetting();
        mAdapter.bindToRecyclerView(mRecyclerView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A null snapshot means the list was never filled, so there is nothing to compare or save.
        if (runningSettings == null) {
            super.onDismiss(dialog);
            return;
        }
        // The rebuilt array keeps the native array's length, so the slots line up with the indices
        // native code expects.
        int[] mewSettings = new int[runningSettings.length];
        List<RunningSettingBean> coreSettingList = getCoreSettingList();
        // The bean at list position i is taken as slot i. If the counts differ, for example ten
        // native values against nine listed beans, nothing is saved.
        if (mewSettings.length != coreSettingList.size()) {
            super.onDismiss(dialog);
            return;
        }
        boolean hasModified = false;
        // 检查修改前和修改后的设置数组是否完全相同
        for (int i = 0; i < runningSettings.length; i++) {
            // Every slot is copied even after the first difference, because the whole array is
            // sent if any slot changed.
            mewSettings[i] = coreSettingList.get(i).getValue();
            if (mewSettings[i] != runningSettings[i])
                hasModified = true;
        }
        if (hasModified) {
            // 保存内部修改
            NativeLibrary.setRunningSettings(mewSettings);
            // 保存外部文件修改
            saveCoreConfig(mewSettings);
        }
        super.onDismiss(dialog);
    }

    /**
     * Maps a choice index to a scale factor as text: index 2 gives "3.0", and index 7 gives "8.0".
     * Any index not listed, including 0, keeps the default and gives "1.0".
     */
    private String getInternalResolutionString(int efb_scale_index) {
        float resolution = 1.0f;
        switch (efb_scale_index) {
            case 1:
                resolution = 2.0f;
                break;
            case 2:
                resolution = 3.0f;
                break;
            case 3:
                resolution = 4.0f;
                break;
            case 4:
                resolution = 5.0f;
                break;
            case 5:
                resolution = 6.0f;
                break;
            case 6:
                resolution = 7.0f;
                break;
            case 7:
                resolution = 8.0f;
                break;
        }
        return String.valueOf(resolution);
    }

    /**
     * Slots 0 to 4, 6, 7 and 9 are switch values; only 1 becomes "True", and any other value
     * becomes "False". All keys are set before a single saveConfig call writes them out.
     */
    private void saveCoreConfig(int[] mewSettings) {
        ConfigManager.getInstance().setCoreConfigValue("EFBAccessEnable", mewSettings[0] == 1 ? "True" : "False");
        ConfigManager.getInstance().setCoreConfigValue("EFBToTextureEnable", mewSettings[1] == 1 ? "True" : "False");
        ConfigManager.getInstance().setCoreConfigValue("EFBEmulateFormatChanges", mewSettings[2] == 1 ? "True" : "False");
        ConfigManager.getInstance().setCoreConfigValue("ArbitraryMipmapDetection", mewSettings[3] == 1 ? "True" : "False");
        ConfigManager.getInstance().setCoreConfigValue("ImmediateXFBEnable", mewSettings[4] == 1 ? "True" : "False");
        String internalResolutionString = getInternalResolutionString(mewSettings[5]);
        ConfigManager.getInstance().setCoreConfigValue("InternalResolution", internalResolutionString);
        ConfigManager.getInstance().setCoreConfigValue("SyncOnSkipIdle", mewSettings[6] == 1 ? "True" : "False");
        ConfigManager.getInstance().setCoreConfigValue("OverclockEnable", mewSettings[7] == 1 ? "True" : "False");
        // The percent value becomes a factor with one decimal place. For example, 150 / 10f =
        // 15.0, which rounds to 15 and then divides to 1.5. A value of 155 becomes 15.5, which
        // rounds to 16 and gives 1.6.
        ConfigManager.getInstance().setCoreConfigValue("Overclock", String.valueOf(Math.round(mewSettings[8] / 10f) / 10f));
        ConfigManager.getInstance().setCoreConfigValue("JITFollowBranch", mewSettings[9] == 1 ? "True" : "False");
        ConfigManager.getInstance().saveConfig();
    }

    /**
     * Only items whose setting type is 31 are returned, and their adapter order is kept, because
     * onDismiss matches them to array slots by position.
     */
    private List<RunningSettingBean> getCoreSettingList() {
        List<RunningSettingBean> list = new ArrayList<>();
        for (int i = 0; i < mAdapter.getData().size(); i++) {
            if (mAdapter.getData().get(i).getSettingType() == 31) {
                list.add(mAdapter.getData().get(i));
            }
        }
        return list;
    }

    /**
     * Picks a row layout from each bean's item type, and binds the values and listeners in
     * convert.
     */
    private class Adapter extends BaseMultiItemQuickAdapter<RunningSettingBean, BaseViewHolder> {
        public Adapter(List<RunningSettingBean> data) {
            super(data);
            // Types 2 and 4 share the list row layout.
            addItemType(1, R.layout.item_core_setting_boolean);
            addItemType(2, R.layout.item_core_setting_list);
            addItemType(3, R.layout.item_running_progress);
            addItemType(4, R.layout.item_core_setting_list);
        }

        @Override
        protected void convert(BaseViewHolder helper, RunningSettingBean item) {
            // The listeners below capture the position as it was at bind time, and use it later to
            // find the bean to update.
            int bindingAdapterPosition = helper.getBindingAdapterPosition();
            ((TextView) helper.getView(R.id.tvName)).setText(item.getName());
            TextView view = helper.getView(R.id.tvInfo);
            if (TextUtils.isEmpty(item.getDesc())) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(item.getDesc());
            }
            switch (item.getItemType()) {
                case 1:
                    SwitchView view1 = helper.getView(R.id.mSwitchView);
                    if (item.getValue() == 0)
                        view1.setOpened(false);
                    else
                        view1.setOpened(true);
                    // Toggling stores 1 or 0 in the bean and rebinds the row, so the switch
                    // redraws from the stored value.
                    view1.setOnStateListener(isOpened -> {
                        getData().get(bindingAdapterPosition).setValue(isOpened ? 1 : 0);
                        notifyItemChanged(bindingAdapterPosition);
                    });
                    break;
                case 2:
                    // The stored value is used directly as an index, so it must lie within the
                    // bounds of the display array.
                    String currentValue = item.getDisplay()[item.getValue()];
                    ((TextView) helper.getView(R.id.tvValue)).setText(currentValue);
                    helper.itemView.setOnClickListener(v -> {
                        // Tapping the row opens a single-choice dialog with the current index
                        // preselected. The host context is cast to AppCompatActivity to reach its
                        // fragment manager.
                        CommonListSingleChooseDialog.show(((AppCompatActivity) WIIRunningSettingDialog.this.getContext()).getSupportFragmentManager(),
                                item.getName(), new ArrayList<>(Arrays.asList(item.getDisplay())), item.getValue(), new CommonListSingleChooseDialog.ICommonListSingleChooseDialog() {
                                    @Override
                                    public void onSelected(int index) {
                                        item.setValue(index);
                                        notifyItemChanged(bindingAdapterPosition);
                                    }
                                });
                    });
                    break;
                case 3:
                    ((TextView) helper.getView(R.id.tvName)).setText(item.getName());
                    TextView view2 = helper.getView(R.id.tvInfo);
                    if (TextUtils.isEmpty(item.getDesc())) {
                        view2.setVisibility(View.GONE);
                    } else {
                        view2.setText(item.getDesc());
                    }
                    final TextView tvProgress = helper.getView(R.id.tvProgress);
                    // The label is refreshed live while the slider is dragged, in
                    // onProgressChanged below.
                    tvProgress.setText(item.getValue() + "%");
                    SeekBar view3 = helper.getView(R.id.seekBar);
                    view3.setProgress(item.getValue());
                    view3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvProgress.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The bean is updated only when the drag ends, so intermediate
                            // positions are never stored.
                            getData().get(bindingAdapterPosition).setValue(seekBar.getProgress());
                        }
                    });
                    break;
            }
        }
    }
}
