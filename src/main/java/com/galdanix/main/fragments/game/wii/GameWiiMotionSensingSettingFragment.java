/*
 * Motion-sensing menu for Wii games: five buttons ask the parent menu to open the IR, joystick,
 * swing, tilt and sensor setting pages, and two switches toggle re-centering and IR input. The
 * switch states are not stored here. They are read from and written to an IWiiSettingCallback,
 * which the host must supply through setWiiSettingCallBack before onInitData runs.
 */
package com.galdanix.main.fragments.game.wii;

import android.os.Bundle;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.callback.IWiiSettingCallback;
import com.galdanix.main.fragments.game.BaseGameMenuFragment;
import com.galdanix.main.views.SwitchView;

public class GameWiiMotionSensingSettingFragment extends BaseGameMenuFragment {
    /**
     * Owns the re-center and IR flags; this fragment only mirrors them on its switches.
     */
    private IWiiSettingCallback mIWiiSettingCallback;
    SwitchView ivReCenter;
    SwitchView ivIrEnable;

    /**
     * Needs both the switches found in onInitView and the callback, because it copies the
     * callback's current flags onto the switches.
     */
    @Override
    public void onInitData() {
        ivIrEnable.setOpened(mIWiiSettingCallback.isIrEnable());
        ivReCenter.setOpened(mIWiiSettingCallback.isReCenter());
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        ivReCenter = (SwitchView) findViewById(R.id.ivReCenter);
        ivIrEnable = (SwitchView) findViewById(R.id.ivIrEnable);

    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        // 红外设置
        findViewById(R.id.btnIRSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().setIRSensitivity();
            }
        });

        // 摇杆设置
        findViewById(R.id.btnJokstickSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().showJoystickSettings();
            }
        });

        // 挥动设置
        findViewById(R.id.btnSwingSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().showSwingSetting();
            }
        });

        // 倾斜设置
        findViewById(R.id.btnTiltSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().showTiltSetting();
            }
        });

        // 传感器设置
        findViewById(R.id.btnSensorSetting).setOnClickListener(v -> getParent().showSensorSettings());

        // Each toggle is passed straight to the callback, so the change applies without a separate
        // save step.
        ivReCenter.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean open) {
                mIWiiSettingCallback.setRenCenter(open);
            }
        });

        ivIrEnable.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean open) {
                mIWiiSettingCallback.setIrEnable(open);
            }
        });
    }


    /**
     * Must be called before the fragment's data and listeners are initialized; the listeners read
     * the field on every toggle, so a later call affects only later toggles.
     */
    public void setWiiSettingCallBack(IWiiSettingCallback callBack) {
        mIWiiSettingCallback = callBack;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_wii_sensing_set;
    }
}
