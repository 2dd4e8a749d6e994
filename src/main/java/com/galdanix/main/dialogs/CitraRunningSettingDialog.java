/*
 * Shows the emulator core settings for the running game as a full-screen list, and writes the
 * changed values back when the dialog is dismissed. onInitView builds the adapter over
 * mCoreSettings. buildCoreRunningSetting loads the current native values into the fields and fills
 * the list with items whose getValue/setValue read and write those fields. The Adapter picks a row
 * layout by item type and sends user input to setValue. On dismiss, saveCoreSetting pushes all
 * seven keys to the native library and ConfigManager, but only if any field differs from the
 * native value. The font, CIA and Amiibo rows act on the native library at once and bypass the
 * fields.
 */
package com.galdanix.main.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.runtime.utils.ZipUtil;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;
import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.obsator.citra_emu.NativeLibrary;

public class CitraRunningSettingDialog extends BaseGameDialog {

    /**
     * Filled by buildCoreRunningSetting after the adapter has been constructed over it in
     * onInitView.
     */
    private final List<CitraRunningSettingItem<?, ?>> mCoreSettings = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private Adapter mAdapter;

    /**
     * Working copies of native settings: loaded by loadCoreSetting, changed by the list items, and
     * written back only in saveCoreSetting on dismiss.
     */
    private boolean isSkipSlowRendering = false;//跳过慢渲染
    private boolean isSkipCPUAccess = false;//跳过CPU访问
    private boolean isSkipTextureCopy = false;//跳过纹理复制

    private boolean isLinearFilter = false;//线性过滤
    private boolean isAccurateMultiply = false;//精确乘法

    /**
     * Resolution factor counted from 1; the choice dialog maps it to option position factor minus
     * one.
     */
    private int mInternalResolution = 0;//内部分辨率
    /**
     * Speed limit in percent, edited by a slider ranging from 1 to 200.
     */
    private int mFrameLimit = 0;//速度限制

    /**
     * Starting folder of the CIA file picker; File.getParent returns null for a path with no
     * parent.
     */
    private String romParentPath;

    public CitraRunningSettingDialog(String romPath) {
        romParentPath = new File(romPath).getParent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window exists only after super.onCreateDialog, so it is sized here to fill the
        // screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies the style when it builds the dialog, so it must be set in
        // onCreate, before onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_citra_running_setting, null, false);
        onInitView(rootView);
        return rootView;
    }

    /**
     * Lower-cases the native string and treats "1", "true", "yes" and "on" as true, so "TRUE"
     * gives true. Null, empty or any other text such as "0" gives false.
     */
    private boolean getBoolean(String key) {
        String value = NativeLibrary.getSettingValue(key);
        if (TextUtils.isEmpty(value))
            return false;
        value = value.toLowerCase();
        return "1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value);
    }

    /**
     * The type picks the row layout and binding in Adapter. T is what setValue takes and V what
     * getValue returns for display. List and action rows call setValue(null) to open a picker or
     * run an action. Progress rows return a "min|max|current" string.
     */
    abstract static class CitraRunningSettingItem<T, V> implements MultiItemEntity {
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_LIST = 2;
        public static final int TYPE_PROGRESS = 3;
        public static final int TYPE_ACTION = 4;

        public T value;
        public String name;
        public String desc;
        private int type;

        public CitraRunningSettingItem(int type, String name, String desc) {
            this.type = type;
            this.name = name;
            this.desc = desc;
        }

        @Override
        public int getItemType() {
            return type;
        }

        public abstract void setValue(T value);

        public abstract V getValue();
    }

    /**
     * 从配置文件加载设置
     */
    private void loadCoreSetting() {
        // Each call replaces all seven working copies with the values the native core holds now.
        isSkipSlowRendering = getBoolean("skip_slow_draw");
        isSkipCPUAccess = getBoolean("skip_cpu_write");
        isSkipTextureCopy = getBoolean("skip_texture_copy");
        isLinearFilter = getBoolean("filter_mode");
        isAccurateMultiply = getBoolean("shaders_accurate_mul");
        // resolution_factor and frame_limit must be integer strings; Integer.parseInt throws
        // NumberFormatException otherwise.
        mInternalResolution = Integer.parseInt(NativeLibrary.getSettingValue("resolution_factor"));
        mFrameLimit = Integer.parseInt(NativeLibrary.getSettingValue("frame_limit"));
    }

    /**
     * Sets both the native override and ConfigManager's core value, so the two stay in step for
     * the same key.
     */
    private void saveConfig(String key, String value) {
        NativeLibrary.overrideConfig(key, value);
        ConfigManager.getInstance().setCoreConfigValue(key, value);
    }

    /**
     * Parses each native value the same way loadCoreSetting does, and returns true as soon as any
     * one working copy differs.
     */
    private boolean isCoreSettingChanged() {
        return !(isSkipSlowRendering == getBoolean("skip_slow_draw")
                && isSkipCPUAccess == getBoolean("skip_cpu_write")
                && isSkipTextureCopy == getBoolean("skip_texture_copy")
                && isLinearFilter == getBoolean("filter_mode")
                && isAccurateMultiply == getBoolean("shaders_accurate_mul")
                && mInternalResolution == Integer.parseInt(NativeLibrary.getSettingValue("resolution_factor"))
                && mFrameLimit == Integer.parseInt(NativeLibrary.getSettingValue("frame_limit"))
        );
    }

    /**
     * Booleans become "1" or "0", a form getBoolean reads back as true or false. Other values use
     * String.valueOf, so 2 becomes "2".
     */
    private <T> String getValue(T v) {
        if (v instanceof Boolean) {
            return (boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }

    /**
     * 保存配置到配置文件
     */
    private void saveCoreSetting() {
        // Without this check, dismissing the dialog with no edits would still re-apply and save
        // the config.
        if (!isCoreSettingChanged())
            return;
        saveConfig("skip_slow_draw", getValue(isSkipSlowRendering));
        saveConfig("skip_cpu_write", getValue(isSkipCPUAccess));
        saveConfig("skip_texture_copy", getValue(isSkipTextureCopy));
        saveConfig("filter_mode", getValue(isLinearFilter));
        saveConfig("shaders_accurate_mul", getValue(isAccurateMultiply));
        saveConfig("resolution_factor", getValue(mInternalResolution));
        saveConfig("frame_limit", getValue(mFrameLimit));
        // Runs only after all seven overrides are written, so the core applies them together, and
        // ConfigManager saves last.
        NativeLibrary.applyConfig();
        NativeLibrary.applySettings();
        ConfigManager.getInstance().saveConfig();
    }

    /**
     * loadCoreSetting runs first so the items show current values. clear keeps repeated calls from
     * adding each row twice.
     */
    public void buildCoreRunningSetting() {
        loadCoreSetting();
        mCoreSettings.clear();

        // Each boolean row reads and writes one working field, so a toggle takes effect only when
        // the dialog is dismissed.
        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "跳过慢渲染", "提升游戏运行速度，卡顿情况下可开启") {
            @Override
            public Boolean getValue() {
                return isSkipSlowRendering;
            }

            @Override
            public void setValue(Boolean value) {
                isSkipSlowRendering = value;
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "跳过CPU访问", "") {
            @Override
            public Boolean getValue() {
                return isSkipCPUAccess;
            }

            @Override
            public void setValue(Boolean value) {
                isSkipCPUAccess = value;
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "跳过纹理复制", "") {
            @Override
            public Boolean getValue() {
                return isSkipTextureCopy;
            }

            @Override
            public void setValue(Boolean value) {
                isSkipTextureCopy = value;
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "线性过滤", "开启后，游戏视觉效果会更加平滑。") {
            @Override
            public Boolean getValue() {
                return isLinearFilter;
            }

            @Override
            public void setValue(Boolean value) {
                isLinearFilter = value;
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "精确乘法", "在硬件着色器中使用更加精确的乘法运算，这可能会修复一些图形错误。启用后，性能将有所降低") {
            @Override
            public Boolean getValue() {
                return isAccurateMultiply;
            }

            @Override
            public void setValue(Boolean value) {
                isAccurateMultiply = value;
            }
        });

        //内部分辨率
        mCoreSettings.add(new CitraRunningSettingItem<Boolean, String>(CitraRunningSettingItem.TYPE_LIST, "内部分辨率", "指定渲染使用的分辨率。高分辨率将大大提高视觉质量，但也会对性能造成很大影响，并可能导致某些应用出现故障") {
            // Renders the factor with an x suffix, so 2 shows as "2x".
            @Override
            public String getValue() {
                return mInternalResolution + "x";
            }

            @Override
            public void setValue(Boolean bMax) {
                // Ignores its argument and opens a single-choice dialog over the resolution
                // options stored in ConfigManager.
                CoreConfig.ConfigValue[] inputOptions = ConfigManager.getInstance().getCoreConfigValues("resolution_factor");
                // With no configured options, no dialog opens and the factor stays unchanged.
                if (inputOptions.length == 0)
                    return;

                // A mutable holder, so both lambdas can share the selected index; a captured local
                // int would have to stay effectively final. For factor 3 the third option is
                // preselected.
                AtomicInteger index = new AtomicInteger(mInternalResolution - 1);

                CharSequence[] items = new CharSequence[inputOptions.length];
                for (int i = 0; i < inputOptions.length; i++) {
                    // Labels use the option's description, falling back to its raw value when the
                    // description is empty.
                    items[i] = TextUtils.isEmpty(inputOptions[i].getDesc()) ? inputOptions[i].getValue() : inputOptions[i].getDesc();
                }

                new AlertDialog.Builder(getContext())
                        .setTitle(name)
                        .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                        .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok), (dd, ii) -> {
                            // Only OK commits the selection, so Cancel leaves the factor
                            // unchanged. Picking the first entry stores 1, and the refresh redraws
                            // the "Nx" text.
                            mInternalResolution = index.get() + 1;
                            mAdapter.notifyDataSetChanged();
                        })
                        .setSingleChoiceItems(items, index.get(), (dd, ii) -> index.set(ii))
                        .show();
            }
        });


        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "安装ACG字库", "可解决部分游戏中文乱码，安装后需要重启游戏") {
            @Override
            public Boolean getValue() {
                // Read from the native library on each bind, so the switch shows the real
                // installed state, not a working field.
                return NativeLibrary.isInstalledSharedFont();
            }

            @Override
            public void setValue(Boolean value) {
                if (value) {
                    // Unzips the bundled font asset into the native user directory at once; this
                    // row's change is not deferred to dismiss.
                    ZipUtil.unZipFileFromAssert(getContext(), "acgfont.zip", NativeLibrary.getUserDirectory(), null, false);
                    ToastUtils.showShortToast(getContext(), "ACG字库已安装");
                } else {
                    NativeLibrary.unInstallSharedFont();
                    ToastUtils.showShortToast(getContext(), "ACG字库已卸载");
                }
                // Rebinding makes the switch show the native state as it is after the install or
                // uninstall.
                mAdapter.notifyDataSetChanged();
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Object, Object>(CitraRunningSettingItem.TYPE_ACTION, "安装CIA", null) {
            @Override
            public Object getValue() {
                // Action rows never read their value; the adapter binds only a click handler for
                // them.
                return null;
            }

            @Override
            public void setValue(Object value) {
                FileSelectorDialogCenter selector = new FileSelectorDialogCenter(romParentPath, new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Shows folders for navigation and files whose lower-cased name ends in
                        // ".cia", so "GAME.CIA" also matches.
                        return pathname.isDirectory() || (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".cia"));
                    }
                });
                selector.setOnSelectedCallback((path) -> {
                    // Checks the chosen file against the current game before any install work or
                    // loading dialog starts.
                    if (!NativeLibrary.isValidDLC(path)) {
                        ToastUtils.showShortToast(getContext(), "您选择的不是有效的DLC文件或与当前游戏不匹配");
                        return;
                    }
                    // The host activity must be a BaseActivity, since the loading dialog and its
                    // progress come from it.
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    baseActivity.showLoading("正在安装...");
                    // The install runs as a task on ThreadManager, not in the picker callback,
                    // with progress reported through the loading dialog.
                    ThreadManager.getInstance().execute(() -> {
                        int result = NativeLibrary.installCIA(path, (progress, current, total) -> {
                            // Float division keeps the fraction, so 512 of 2048 gives 25; integer
                            // division would give 0 until the end.
                            int percentage = (int) ((current / (float) total) * 100);
                            baseActivity.setLoadingDialogProgress("正在安装\n" + percentage + "%", percentage);
                        });
                        // The loading dialog is hidden before the result is checked, so it closes
                        // on both success and failure.
                        baseActivity.hideLoading();
                        // 0 means the install succeeded
                        if (result != 0) {
                            ToastUtils.showShortToast(baseActivity, "安装失败");
                            return;
                        }
                        ToastUtils.showShortToast(baseActivity, "安装成功");
                    });
                });
                Bundle bundle = new Bundle();
                bundle.putString("title", "安装CIA");
                selector.setArguments(bundle);
                selector.show(getChildFragmentManager(), "FileSelectorDialogCenter");
            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Object, Object>(CitraRunningSettingItem.TYPE_ACTION, "卸载CIA", null) {
            @Override
            public Object getValue() {
                return null;
            }

            @Override
            public void setValue(Object value) {
                // Both checks run before any background work, and only the kinds found installed
                // are removed below.
                boolean hasInstalledDLC = NativeLibrary.hasInstalledDLC();
                boolean hasInstalledUpdated = NativeLibrary.hasInstalledUpdated();
                // With neither a DLC nor an update installed, only a toast appears and nothing
                // runs.
                if (!(hasInstalledDLC || hasInstalledUpdated)) {
                    ToastUtils.showShortToast(getContext(), "没有安装任何DLC或更新");
                    return;
                }

                ThreadManager.getInstance().execute(() -> {
                    if (hasInstalledDLC)
                        NativeLibrary.unInstallDLC();
                    if (hasInstalledUpdated)
                        NativeLibrary.unInstallUpdated();
                    ToastUtils.showShortToast(getContext(), "卸载成功");
                });

            }
        });

        mCoreSettings.add(new CitraRunningSettingItem<Boolean, Boolean>(CitraRunningSettingItem.TYPE_BOOLEAN, "Amiibo", null) {
            @Override
            public Boolean getValue() {
                // The switch follows the native Amiibo state rather than a working field.
                return NativeLibrary.isLoadedAmiibo();
            }

            @Override
            public void setValue(Boolean value) {
                if (value) {
                    FileSelectorDialogCenter selector = new FileSelectorDialogCenter();
                    selector.setOnSelectedCallback((path) -> {
                        // An empty path ends the callback with no message.
                        if (TextUtils.isEmpty(path))
                            return;
                        // The suffix check is case-sensitive, unlike the CIA filter, so "x.BIN" is
                        // rejected.
                        if (!path.endsWith(".bin")) {
                            ToastUtils.showShortToast(getContext(), "请选择正确的Amiibo文件");
                            return;
                        }
                        if (!NativeLibrary.loadAmiibo(path)) {
                            ToastUtils.showShortToast(getContext(), "加载Amiibo失败");
                            return;
                        }
                        ToastUtils.showShortToast(getContext(), "加载Amiibo成功");
                    });
                    // Refreshes on every close of the picker, so the switch falls back to off if
                    // nothing was loaded or loading failed.
                    selector.setOnDismissListener(() -> mAdapter.notifyDataSetChanged());
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "加载Amiibo");
                    selector.setArguments(bundle);
                    selector.show(getChildFragmentManager(), "FileSelectorDialogCenter");
                } else {
                    // Turning the switch off removes the Amiibo at once.
                    NativeLibrary.removeAmiibo();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        //速度限制[1,200]
        mCoreSettings.add(new CitraRunningSettingItem<Integer, String>(CitraRunningSettingItem.TYPE_PROGRESS, "速度限制", "限制CPU运行速度") {
            @Override
            public String getValue() {
                // Packs slider bounds and current value for the adapter, so a limit of 100 gives
                // "1|200|100".
                return "1" + "|" + "200" + "|" + mFrameLimit;
            }

            @Override
            public void setValue(Integer value) {
                // Receives the slider position when the user lifts their finger.
                mFrameLimit = value;
            }
        });
    }

    /**
     * The adapter is created over mCoreSettings, the list is then filled, and only then is the
     * adapter bound to the RecyclerView.
     */
    private void onInitView(View rootView) {
        rootView.findViewById(R.id.btnClose).setOnClickListener((v) -> dismiss());

        mRecyclerView = rootView.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new Adapter(mCoreSettings);
        buildCoreRunningSetting();
        mAdapter.bindToRecyclerView(mRecyclerView);

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal is the only point where the working copies reach the native core and
        // ConfigManager.
        saveCoreSetting();
    }

    /**
     * ACTION rows reuse the list row layout but get only a click handler and no value text.
     */
    private class Adapter extends BaseMultiItemQuickAdapter<CitraRunningSettingItem<?, ?>, BaseViewHolder> {
        public Adapter(List<CitraRunningSettingItem<?, ?>> data) {
            super(data);
            addItemType(CitraRunningSettingItem.TYPE_BOOLEAN, R.layout.item_core_setting_boolean);
            addItemType(CitraRunningSettingItem.TYPE_LIST, R.layout.item_core_setting_list);
            addItemType(CitraRunningSettingItem.TYPE_PROGRESS, R.layout.item_running_progress);
            addItemType(CitraRunningSettingItem.TYPE_ACTION, R.layout.item_core_setting_list);
        }

        @Override
        protected void convert(BaseViewHolder helper, CitraRunningSettingItem item) {
            ((TextView) helper.getView(R.id.tvName)).setText(item.name);
            TextView tvInfo = helper.getView(R.id.tvInfo);
            if (TextUtils.isEmpty(item.desc)) {
                tvInfo.setVisibility(View.GONE);
            } else {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(item.desc);
            }

            switch (item.getItemType()) {
                case CitraRunningSettingItem.TYPE_BOOLEAN:
                    SwitchView mSwitchView = helper.getView(R.id.mSwitchView);
                    // Boolean rows must return a Boolean from getValue. Each bind sets a new state
                    // listener that forwards the switch state to setValue.
                    mSwitchView.setOpened((Boolean) item.getValue());
                    mSwitchView.setOnStateListener(item::setValue);
                    break;
                case CitraRunningSettingItem.TYPE_LIST: {
                    TextView tvValue = helper.getView(R.id.tvValue);
                    tvValue.setText(item.getValue().toString());
                    helper.itemView.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        protected void onNoDoubleClick(View v) {
                            // The argument is ignored; setValue opens the choice dialog.
                            item.setValue(null);
                        }
                    });
                    break;
                }
                case CitraRunningSettingItem.TYPE_PROGRESS:
                    TextView tvProgress = helper.getView(R.id.tvProgress);

                    // value format: "min|max|current"
                    String[] progress = item.getValue().toString().split("\\|");
                    int min = Integer.parseInt(progress[0]);
                    int max = Integer.parseInt(progress[1]);
                    int value = Integer.parseInt(progress[2]);

                    // The label shows the raw value as a percent, so 100 reads "100%".
                    tvProgress.setText(value + "%");

                    SeekBar seekBar = helper.getView(R.id.seekBar);
                    seekBar.setMin(min);
                    seekBar.setMax(max);
                    seekBar.setProgress(value);

                    // With max 200 this gives 101.
                    seekBar.setOverlapPointForDualColor(max / 2 + 1);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int newProgress, boolean fromUser) {
                            // Dragging updates only the label; the setting is not touched yet.
                            tvProgress.setText(newProgress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                            // The value is committed once, on release, not on every step of the
                            // drag.
                            item.setValue(bar.getProgress());
                        }

                    });
                    break;
                case CitraRunningSettingItem.TYPE_ACTION:
                    helper.itemView.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        protected void onNoDoubleClick(View v) {
                            // Runs the row's action; the value passed is unused.
                            item.setValue(null);
                        }
                    });
                    break;
            }
        }
    }
}
