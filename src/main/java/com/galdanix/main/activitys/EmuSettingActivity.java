/*
 * Settings screen for the emulator: it shows the stored configuration in text fields and switches,
 * and every change is written back to storage at once. onInitView looks up the views, and
 * onInitData fills them and then takes a deep copy of the loaded configuration as a snapshot. When
 * the screen closes, finish compares screen orientation, voice, vibration and shader against that
 * snapshot. If any of them changed, it asks whether to apply the changes to all emulators. A
 * configuration posted on the EventBus replaces the one the listeners edit.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galdanix.Constant;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.config.EmuShaderConfig;
import com.galdanix.main.dialogs.EmuConfigSingleDialog;
import com.galdanix.main.dialogs.ShaderChooseDialog;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.utils.MMKVUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EmuSettingActivity extends BaseActivity {

    private SwitchView mRumbleVibration, mShowSystemInfo, mVoice;
    private SwitchView svShowGameMenuOnBack;
    private SwitchView swVirtualKeyEnabled, swAutoHideWithPhysicalInputDevice, svAutoHideWithoutInput;
    private TextView tvScreen, tvEmuType, tvDisplay;
    private View lyVibrateSetting;

    /**
     * The live configuration edited and saved by every listener; onEvent can replace it.
     */
    EmuConfig emuConfig;
    /**
     * Deep copy of emuConfig taken at load time; finish compares against it to detect changes.
     */
    private EmuConfig emuConfigClone;

    public static void start() {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), EmuSettingActivity.class);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emu_setting;
    }

    /**
     * Uses views looked up in onInitView, so that method must run first.
     */
    @Override
    public void onInitData() {
        emuConfig = EmuConfigUtil.getInstance(mContext).getEmuConfig();
        tvScreen.setText(emuConfig.getScreenOrientation().getName());
        tvEmuType.setText(emuConfig.getAspectRatio().getName());
        tvDisplay.setText(emuConfig.getShaderConfig().getDisplay());

        mVoice.setOpened(emuConfig.isVoiceEnable());
        svAutoHideWithoutInput.setOpened(emuConfig.isAutoHideWithoutInput());
        swVirtualKeyEnabled.setOpened(emuConfig.isVirtualKeyEnabled());
        swAutoHideWithPhysicalInputDevice.setOpened(emuConfig.isAutoHideWithPhysicalInputDevice());
        mRumbleVibration.setOpened(emuConfig.isVibrationEnable());
        svShowGameMenuOnBack.setOpened(emuConfig.isShowGameMenuOnPressBack());
        mShowSystemInfo.setOpened(emuConfig.isShowSystemInfo());

        // Shows or hides the vibration detail row to match the loaded setting.
        changeVibrationLayout();

        // A Gson round trip gives a copy that shares no objects with emuConfig, so later setters
        // on emuConfig leave the snapshot untouched.
        emuConfigClone = new Gson().fromJson(new Gson().toJson(emuConfig), EmuConfig.class);
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        tvScreen = findViewById(R.id.tvScreen);
        tvEmuType = findViewById(R.id.tvEmuType);
        tvDisplay = findViewById(R.id.tvDisplay);
        mVoice = findViewById(R.id.mVoice);
        lyVibrateSetting = findViewById(R.id.lyVibrateSetting);
        mRumbleVibration = findViewById(R.id.mRumbleVibration);
        svAutoHideWithoutInput = findViewById(R.id.svAutoHideWithoutInput);
        swVirtualKeyEnabled = findViewById(R.id.swVirtualKeyEnabled);
        swAutoHideWithPhysicalInputDevice = findViewById(R.id.swAutoHideWithPhysicalInputDevice);
        svShowGameMenuOnBack = findViewById(R.id.svShowGameMenuOnBack);
        mShowSystemInfo = findViewById(R.id.mShowSystemInfo);
    }

    /**
     * The vibration detail row is visible only while vibration is on; both loading and the
     * vibration switch call this.
     */
    private void changeVibrationLayout() {
        if (emuConfig.isVibrationEnable()) {
            lyVibrateSetting.setVisibility(View.VISIBLE);
        } else {
            lyVibrateSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the stored configuration through EmuConfigUtil; callers reload or save afterwards.
     */
    private void resetConfig() {
        EmuConfigUtil.getInstance(this).clear();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // After resetting, onInitData reloads the views and retakes the snapshot, so finish then
        // sees no change.
        findViewById(R.id.btnReSetting).setOnClickListener(v -> DialogUtils.showTipsDialog(mContext, "重置设置",
                "该操作会重置所有模拟器设置，您确定重置吗?", null, () -> {
                    resetConfig();
                    onInitData();
                }));

        // Saves the chosen orientation right away and updates its label.
        findViewById(R.id.lyScreen).setOnClickListener(v -> EmuConfigSingleDialog.show(mContext,
                "请选择屏幕方向", emuConfig.getScreenOrientation().getName(),
                EmuConfig.ScreenOrientationConfig.class, (EmuConfigSingleDialog.IEmuConfigSingleDialog<EmuConfig.ScreenOrientationConfig>) config -> {
                    emuConfig.setScreenOrientation(config);
                    tvScreen.setText(config.getName());
                    EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                }));

        findViewById(R.id.lyEmuType).setOnClickListener(v -> EmuConfigSingleDialog.show(mContext,
                "请选择画面比例", emuConfig.getAspectRatio().getName(),
                EmuConfig.AspectRatioConfig.class, (EmuConfigSingleDialog.IEmuConfigSingleDialog<EmuConfig.AspectRatioConfig>) config -> {
                    // Only a choice different from the current ratio prompts; confirming also
                    // clears all saved custom layouts before saving.
                    if (config != emuConfig.getAspectRatio()) {
                        // The last argument is the key handed to the dialog for its
                        // do-not-ask-again choice.
                        DialogUtils.showNoAskAgTipsDialog(mContext, "更改画面比例会重置自定义布局，是否更改?",
                                null, () -> {
                                    MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).clearAll();
                                    emuConfig.setAspectRatio(config);
                                    tvEmuType.setText(config.getName());
                                    EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                                }, "game_update_aspect_tips");
                    }
                }));

        // Stores the chosen shader config and shows its display text.
        findViewById(R.id.lyDisplay).setOnClickListener(v ->
                new ShaderChooseDialog(mContext, "滤镜", emuConfig.getShaderConfig(), new ShaderChooseDialog.IShaderChooseDialog<EmuShaderConfig>() {
                    @Override
                    public void onSelected(EmuShaderConfig shaderConfig) {
                        tvDisplay.setText(shaderConfig.getDisplay());
                        emuConfig.setShaderConfig(shaderConfig);
                        EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                    }
                }).show());

        // Each switch below sets its flag on emuConfig and saves the whole configuration
        // immediately.
        mShowSystemInfo.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean on) {
                emuConfig.setShowSystemInfo(on);
                EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
            }
        });

        mVoice.setOnStateListener(on -> {
            emuConfig.setVoiceEnable(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
        });

        svAutoHideWithoutInput.setOnStateListener(on -> {
            emuConfig.setAutoHideWithoutInput(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
        });

        swVirtualKeyEnabled.setOnStateListener(on -> {
            emuConfig.setVirtualKeyEnabled(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
        });

        swAutoHideWithPhysicalInputDevice.setOnStateListener(on -> {
            emuConfig.setAutoHideWithPhysicalInputDevice(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
        });

        // Saves first, then re-evaluates whether the vibration detail row should show.
        mRumbleVibration.setOnStateListener(on -> {
            emuConfig.setVibrationEnable(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
            changeVibrationLayout();
        });

        // Opens vibration details; NoDoubleClickListener handles the click through
        // onNoDoubleClick.
        lyVibrateSetting.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                VibrateSettingActivity.start();
            }
        });

        svShowGameMenuOnBack.setOnStateListener(on -> {
            emuConfig.setShowGameMenuOnPressBack(on);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
        });
    }

    @Override
    public void finish() {
        // A null snapshot means onInitData never completed, so the screen closes without asking.
        if (emuConfigClone != null && isValueChange()) {
            // The first callback only closes. The second clears the stored configuration and the
            // saved custom layouts, then saves the in-memory emuConfig so that it is what remains
            // stored, and closes.
            DialogUtils.showTipsDialog(mContext, "重置设置",
                    "检测到设置已修改，是否应用到所有的模拟器?", () ->
                            super.finish(), () -> {
                        resetConfig();
                        //清除自定义布局
                        MMKVUtils.MMKVWithName(Constant.CUSTOM_LAYOUT_KEY).clearAll();
                        EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                        EmuSettingActivity.super.finish();
                    });
        } else {
            super.finish();
        }
    }

    /**
     * Replaces the configuration the listeners edit; the snapshot stays as first loaded, so finish
     * compares the new object against it.
     */
    @Subscribe
    public void onEvent(EmuConfig event) {
        emuConfig = event;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onInitView so the bus drops this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only orientation, voice, vibration and shader count as changes here; edits to aspect ratio,
     * the auto-hide, virtual key, game menu and system info switches alone close the screen
     * without the prompt. Enum-like fields compare by reference, the shader config by equals.
     */
    private boolean isValueChange() {
        if (emuConfig.getScreenOrientation() != emuConfigClone.getScreenOrientation()) {
            return true;
        }
        if (emuConfig.isVoiceEnable() != emuConfigClone.isVoiceEnable()) {
            return true;
        }
        if (emuConfig.isVibrationEnable() != emuConfigClone.isVibrationEnable()) {
            return true;
        }
        return !emuConfig.getShaderConfig().equals(emuConfigClone.getShaderConfig());
    }
}
