package com.galdanix.main.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.core.entitys.CoreSettingBean;
import com.galdanix.core.entitys.CoreValue;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.dialogs.ISelectCallback;
import com.galdanix.main.dialogs.RangeChooseDialog;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

/**
 * The option list of one emulator core, for all games (gameId null) or for one game, read from
 * and written to ConfigManager. Options are listed under their group titles: on/off options with
 * a switch, list options open a choice dialog, range options a wheel, and action options run the
 * core's action with a loading dialog. Changes stay in ConfigManager until save().
 */
public class CoreSettingHolder extends FrameLayout {

    private static final String TAG = "CoreSettingHolder";

    private static final int VIEW_TYPE_GROUP = 0;

    private final RecyclerView mRecyclerView;
    private final TextView mEmptyView;
    private final SettingAdapter mAdapter = new SettingAdapter();
    private final List<Object> mRows = new ArrayList<>();

    private String mCoreName;
    private String mGameId;
    private boolean mLoaded = false;

    public CoreSettingHolder(Context context) {
        this(context, null);
    }

    public CoreSettingHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoreSettingHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mAdapter);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(0xFF999999);
        mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mEmptyView.setText("该模拟器没有可设置的选项");
        mEmptyView.setVisibility(GONE);
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the options of the core of emuSystem; gameId null edits the core's settings for all
     * games, otherwise the settings of that game.
     */
    public void loadData(EmuSystem emuSystem, String gameId) {
        mCoreName = emuSystem == null || emuSystem.getCoreName() == null ? null : emuSystem.getCoreName().name();
        mGameId = gameId;
        mLoaded = false;
        if (mCoreName != null) {
            try {
                mLoaded = ConfigManager.getInstance().loadCoreConfigs(mCoreName, mGameId);
            } catch (Exception e) {
                PLogger.error(TAG, e);
            }
        }
        refresh();
    }

    /**
     * Writes the edited options.
     */
    public void save() {
        if (!mLoaded) {
            return;
        }
        ConfigManager.getInstance().saveConfig();
    }

    /**
     * Puts the options back to their defaults and shows them; all is passed on to
     * ConfigManager.resetConfig (true also resets the settings saved per game).
     */
    public void reset(boolean all) {
        if (mCoreName == null) {
            return;
        }
        ConfigManager.getInstance().resetConfig(all);
        mLoaded = ConfigManager.getInstance().loadCoreConfigs(mCoreName, mGameId);
        refresh();
    }

    /**
     * Rebuilds the rows from ConfigManager's current values.
     */
    private void refresh() {
        mRows.clear();
        CoreConfig[] configs = mLoaded ? ConfigManager.getInstance().getCoreConfigs() : null;
        if (configs != null) {
            Integer lastGroup = null;
            for (CoreConfig config : configs) {
                if (lastGroup == null || lastGroup != config.getGroup()) {
                    lastGroup = config.getGroup();
                    String groupName = ConfigManager.getInstance().getGroupName(config.getGroup());
                    if (!TextUtils.isEmpty(groupName)) {
                        mRows.add(groupName);
                    }
                }
                mRows.add(toBean(config));
            }
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mRows.isEmpty() ? VISIBLE : GONE);
    }

    private static CoreSettingBean toBean(CoreConfig config) {
        CoreConfig.ConfigValue[] configValues = config.getValues();
        CoreValue[] values = new CoreValue[configValues.length];
        CoreValue current = new CoreValue(config.getValue());
        for (int i = 0; i < configValues.length; i++) {
            values[i] = new CoreValue(configValues[i].getValue(), configValues[i].getDesc());
            if (configValues[i].getValue() != null && configValues[i].getValue().equals(config.getValue())) {
                current = values[i];
            }
        }
        int type;
        if (config.getType() == CoreConfig.CoreConfigType.CORE_CONFIG_TYPE_BOOLEAN.ordinal()) {
            type = CoreSettingBean.TYPE_BOOLEAN;
        } else if (config.getType() == CoreConfig.CoreConfigType.CORE_CONFIG_TYPE_RANGE.ordinal()) {
            type = CoreSettingBean.TYPE_RANGE;
        } else if (config.getType() == CoreConfig.CoreConfigType.CORE_CONFIG_TYPE_ACTION.ordinal()) {
            type = CoreSettingBean.TYPE_INSTALL;
        } else {
            type = CoreSettingBean.TYPE_LIST;
        }
        String title = TextUtils.isEmpty(config.getName()) ? config.getKey() : config.getName();
        return new CoreSettingBean(type, config.getKey(), current, title, config.getDesc(), values);
    }

    private static int indexOfValue(CoreValue[] values, String key) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].getKey() != null && values[i].getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isOnValue(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        return "1".equals(v) || "true".equals(v) || "enabled".equals(v) || "on".equals(v) || "yes".equals(v);
    }

    /**
     * The value string meaning "off" for the same spelling as current, e.g. "True" gives "False".
     */
    private static String toggledValue(String current, boolean opened) {
        String[][] pairs = {{"enabled", "disabled"}, {"true", "false"}, {"on", "off"}, {"yes", "no"}, {"1", "0"}};
        String lower = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
        for (String[] pair : pairs) {
            if (pair[0].equals(lower) || pair[1].equals(lower)) {
                String value = opened ? pair[0] : pair[1];
                if (!lower.isEmpty() && Character.isUpperCase(current.trim().charAt(0))) {
                    value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
                }
                return value;
            }
        }
        return opened ? "1" : "0";
    }

    private void onSwitchChanged(CoreSettingBean bean, boolean opened) {
        CoreValue[] values = bean.getValues();
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (isOnValue(values[i].getKey()) == opened) {
                index = i;
                break;
            }
        }
        if (index < 0 && values.length == 2) {
            // Two values that don't spell on/off: the one not selected now.
            int current = indexOfValue(values, bean.getValue().getKey());
            index = current == 0 ? 1 : 0;
        }
        if (index >= 0) {
            ConfigManager.getInstance().setCoreConfigValue(bean.getKey(), index);
        } else {
            ConfigManager.getInstance().setCoreConfigValue(bean.getKey(), toggledValue(bean.getValue().getKey(), opened));
        }
        refresh();
    }

    private void showListChooser(CoreSettingBean bean) {
        CoreValue[] values = bean.getValues();
        if (values.length == 0) {
            return;
        }
        CharSequence[] items = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            items[i] = values[i].getDesc();
        }
        int checked = indexOfValue(values, bean.getValue().getKey());
        new AlertDialog.Builder(getContext())
                .setTitle(bean.getTitle())
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    ConfigManager.getInstance().setCoreConfigValue(bean.getKey(), which);
                    dialog.dismiss();
                    refresh();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void showRangeChooser(CoreSettingBean bean) {
        if (bean.getValues().length == 0) {
            return;
        }
        ISelectCallback<CoreValue> callback = data -> {
            int index = indexOfValue(bean.getValues(), data.getKey());
            if (index >= 0) {
                ConfigManager.getInstance().setCoreConfigValue(bean.getKey(), index);
                refresh();
            }
        };
        new RangeChooseDialog(getContext(), bean.getTitle(), bean.getValue().getKey(), bean, (ISelectCallback) callback).show();
    }

    /**
     * Runs the core's action off the main thread behind the activity's loading dialog.
     */
    private void runAction(CoreSettingBean bean) {
        final BaseActivity activity = getContext() instanceof BaseActivity ? (BaseActivity) getContext() : null;
        if (activity != null) {
            activity.showLoading(bean.getTitle());
        }
        ThreadManager.getInstance().execute(() -> ConfigManager.getInstance().actionCoreConfigValue(bean.getKey(),
                new ConfigManager.CoreConfigActionCallback() {
                    @Override
                    public boolean onProgress(int max, String message) {
                        if (activity != null && !TextUtils.isEmpty(message)) {
                            activity.showLoading(message);
                        }
                        // Never cancelled from here.
                        return true;
                    }

                    @Override
                    public void onSuccess(String message) {
                        post(() -> {
                            if (activity != null) {
                                activity.hideLoading();
                            }
                            ToastUtils.showShortToast(getContext(), TextUtils.isEmpty(message) ? "操作成功" : message);
                            refresh();
                        });
                    }

                    @Override
                    public void onFail(String message) {
                        post(() -> {
                            if (activity != null) {
                                activity.hideLoading();
                            }
                            ToastUtils.showShortToast(getContext(), TextUtils.isEmpty(message) ? "操作失败" : message);
                        });
                    }
                }));
    }

    private class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            Object row = mRows.get(position);
            if (row instanceof CoreSettingBean) {
                return ((CoreSettingBean) row).getItemType();
            }
            return VIEW_TYPE_GROUP;
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == VIEW_TYPE_GROUP) {
                TextView title = new TextView(parent.getContext());
                int padH = dp(16);
                title.setPadding(padH, dp(16), padH, dp(6));
                title.setTextColor(0xFF01C27F);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = title;
            } else if (viewType == CoreSettingBean.TYPE_BOOLEAN) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_core_setting_boolean, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_core_setting_list, parent, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (!(row instanceof CoreSettingBean)) {
                ((TextView) holder.itemView).setText((String) row);
                return;
            }
            CoreSettingBean bean = (CoreSettingBean) row;
            View itemView = holder.itemView;
            ((TextView) itemView.findViewById(R.id.tvName)).setText(bean.getTitle());
            TextView tvInfo = itemView.findViewById(R.id.tvInfo);
            if (TextUtils.isEmpty(bean.getDesc())) {
                tvInfo.setVisibility(View.GONE);
            } else {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(bean.getDesc());
            }

            if (bean.getType() == CoreSettingBean.TYPE_BOOLEAN) {
                SwitchView switchView = itemView.findViewById(R.id.mSwitchView);
                switchView.setOnStateListener(null);
                switchView.setOpened(isOnValue(bean.getValue().getKey()));
                switchView.setOnStateListener(isOpened -> onSwitchChanged(bean, isOpened));
                itemView.setOnClickListener(v -> switchView.performClick());
                return;
            }

            TextView tvValue = itemView.findViewById(R.id.tvValue);
            if (bean.getType() == CoreSettingBean.TYPE_INSTALL) {
                tvValue.setText("");
                itemView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        runAction(bean);
                    }
                });
            } else {
                tvValue.setText(bean.getValue().getDesc());
                itemView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (bean.getType() == CoreSettingBean.TYPE_RANGE) {
                            showRangeChooser(bean);
                        } else {
                            showListChooser(bean);
                        }
                    }
                });
            }
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
