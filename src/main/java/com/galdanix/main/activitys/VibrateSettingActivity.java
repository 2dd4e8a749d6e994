/*
 * Lets the user edit two independent vibration groups, "down" and "up". Each group has an on/off
 * switch plus an intensity choice and a length choice. onInitView loads the shared EmuConfig and
 * binds the views, and onInitData relies on those fields to copy the stored values into the
 * switches and labels. Every listener from onInitListener edits that same emuConfig object and
 * saves the whole config at once. finish posts the edited config on the default EventBus so
 * subscribers receive the new settings.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.dialogs.EmuConfigSingleDialog;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.main.views.SwitchView;
import com.galdanix.virtualpad.VibrateIntensityConfig;
import com.galdanix.virtualpad.VibrateLengthConfig;

import org.greenrobot.eventbus.EventBus;

public class VibrateSettingActivity extends BaseActivity {

    private SwitchView mRumbleVibrationDown;
    private SwitchView mRumbleVibrationUp;
    /**
     * The single config object that all handlers mutate and save, and that finish posts; it is
     * assigned in onInitView.
     */
    private EmuConfig emuConfig;
    private View lyDownVibrate;
    private View lyUpVibrate;
    private TextView tvVibrateDownIntensity;
    private TextView tvVibrateUpIntensity;
    private TextView tvVibrateDownLength;
    private TextView tvVibrateUpLength;

    /**
     * Launches from whichever activity BaseApplication reports as current, so callers need no
     * Context.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, VibrateSettingActivity.class);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }

    @Override
    public void onInitData() {
        // The switch is set from the stored flag before the layout refresh, so a disabled group
        // starts with its detail rows hidden.
        mRumbleVibrationDown.setOpened(emuConfig.isVibrationDownEnable());
        changeVibrationDownLayout();
        tvVibrateDownIntensity.setText(emuConfig.getVibrateIntensityDownConfig().getName());
        tvVibrateDownLength.setText(emuConfig.getVibrateLengthDownConfig().getName());


        mRumbleVibrationUp.setOpened(emuConfig.isVibrationUpEnable());
        changeVibrationUpLayout();
        tvVibrateUpIntensity.setText(emuConfig.getVibrateIntensityUpConfig().getName());
        tvVibrateUpLength.setText(emuConfig.getVibrateLengthUpConfig().getName());
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // This must be assigned before onInitData or any listener runs, because they all
        // dereference emuConfig.
        emuConfig = EmuConfigUtil.getInstance(this).getEmuConfig();
        mRumbleVibrationDown = findViewById(R.id.mRumbleVibrationDown);
        mRumbleVibrationUp = findViewById(R.id.mRumbleVibrationUp);
        lyDownVibrate = findViewById(R.id.lyDownVibrate);
        lyUpVibrate = findViewById(R.id.lyUpVibrate);
        tvVibrateDownIntensity = findViewById(R.id.tvVibrateDownIntensity);
        tvVibrateUpIntensity = findViewById(R.id.tvVibrateUpIntensity);
        tvVibrateDownLength = findViewById(R.id.tvVibrateDownLength);
        tvVibrateUpLength = findViewById(R.id.tvVibrateUpLength);
    }

    /**
     * Visibility follows the flag stored in emuConfig, not the switch widget, so callers must
     * update the config before calling this.
     */
    private void changeVibrationDownLayout() {
        if (emuConfig.isVibrationDownEnable()) {
            lyDownVibrate.setVisibility(View.VISIBLE);
        } else {
            lyDownVibrate.setVisibility(View.GONE);
        }
    }

    private void changeVibrationUpLayout() {
        if (emuConfig.isVibrationUpEnable()) {
            lyUpVibrate.setVisibility(View.VISIBLE);
        } else {
            lyUpVibrate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitListener() {
        // Each toggle writes the flag, persists the whole config at once, and then refreshes
        // visibility. The order matters because changeVibrationDownLayout reads the flag back from
        // emuConfig.
        mRumbleVibrationDown.setOnStateListener(opend -> {
            emuConfig.setVibrationDownEnable(opend);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
            changeVibrationDownLayout();
        });
        mRumbleVibrationUp.setOnStateListener(opend -> {
            emuConfig.setVibrationUpEnable(opend);
            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
            changeVibrationUpLayout();
        });
        // Opens a single-choice dialog over the VibrateIntensityConfig options and passes the
        // current name for the dialog to compare against. onChoice then updates the config, the
        // label and the saved copy together.
        findViewById(R.id.lyVibrateDownIntensity).setOnClickListener(v -> {
            EmuConfigSingleDialog.show(mContext,
                    "请选择震动强度",
                    emuConfig.getVibrateIntensityDownConfig().getName(),
                    VibrateIntensityConfig.class,
                    new EmuConfigSingleDialog.IEmuConfigSingleDialog<VibrateIntensityConfig>() {
                        @Override
                        public void onChoice(VibrateIntensityConfig selectConfig) {
                            emuConfig.setVibrateIntensityDownConfig(selectConfig);
                            tvVibrateDownIntensity.setText(selectConfig.getName());
                            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                        }
                    });
        });
        // Works like the intensity picker, but over VibrateLengthConfig for the down group.
        findViewById(R.id.lyVibrateDownLength).setOnClickListener(v -> {
            EmuConfigSingleDialog.show(mContext,
                    "请选择震动长度",
                    emuConfig.getVibrateLengthDownConfig().getName(),
                    VibrateLengthConfig.class,
                    new EmuConfigSingleDialog.IEmuConfigSingleDialog<VibrateLengthConfig>() {
                        @Override
                        public void onChoice(VibrateLengthConfig selectConfig) {
                            emuConfig.setVibrateLengthDownConfig(selectConfig);
                            tvVibrateDownLength.setText(selectConfig.getName());
                            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                        }
                    });
        });
        // Works like the down intensity picker, but writes the up-group intensity.
        findViewById(R.id.lyVibrateUpIntensity).setOnClickListener(v -> {
            EmuConfigSingleDialog.show(mContext,
                    "请选择震动强度",
                    emuConfig.getVibrateIntensityUpConfig().getName(),
                    VibrateIntensityConfig.class,
                    new EmuConfigSingleDialog.IEmuConfigSingleDialog<VibrateIntensityConfig>() {
                        @Override
                        public void onChoice(VibrateIntensityConfig selectConfig) {
                            emuConfig.setVibrateIntensityUpConfig(selectConfig);
                            tvVibrateUpIntensity.setText(selectConfig.getName());
                            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                        }
                    });
        });
        // Works like the down length picker, but writes the up-group length.
        findViewById(R.id.lyVibrateUpLength).setOnClickListener(v -> {
            EmuConfigSingleDialog.show(mContext,
                    "请选择震动长度",
                    emuConfig.getVibrateLengthUpConfig().getName(),
                    VibrateLengthConfig.class,
                    new EmuConfigSingleDialog.IEmuConfigSingleDialog<VibrateLengthConfig>() {
                        @Override
                        public void onChoice(VibrateLengthConfig selectConfig) {
                            emuConfig.setVibrateLengthUpConfig(selectConfig);
                            tvVibrateUpLength.setText(selectConfig.getName());
                            EmuConfigUtil.getInstance(mContext).saveEmuConfig(emuConfig);
                        }
                    });
        });

        // NoDoubleClickListener keeps repeated taps on the back button from each triggering
        // finish.
        findViewById(R.id.btnBack).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * Every call to finish, including the back button's, posts the current config. Subscribers
     * therefore get the final state even though each change was already saved.
     */
    @Override
    public void finish() {
        EventBus.getDefault().post(emuConfig);
        super.finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vibrate_setting;
    }
}
