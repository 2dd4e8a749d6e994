/*
 * Edits four sensitivity factors for either Wii swing or tilt motion, per game, kept in the
 * default MMKV store. onInitView reads the game ID argument, loads the factors for the chosen type
 * into params and finds the views; onInitData turns params into slider positions and labels;
 * onInitListener wires the sliders to update params live. Nothing is stored until OK, which writes
 * params back to MMKV and posts a WiiSensorChangeEvent. Reset only restores the defaults on
 * screen.
 */
package com.galdanix.main.fragments.game.wii;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.fragments.game.BaseGameMenuFragment;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import org.greenrobot.eventbus.EventBus;

public class GameWiiSensorSettingFragment extends BaseGameMenuFragment {

    private TextView text_p1_f;
    private TextView text_p2_f;
    private TextView text_p3_f;
    private TextView text_p4_f;
    private SeekBar s_p1;
    private SeekBar s_p2;
    private SeekBar s_p3;
    private SeekBar s_p4;
    // 0: swing, 1: tilt
    private int type;
    private MMKV mmkv;
    private String gameId;
    /**
     * Sensitivity factors in the order up/forward, down/backward, left, right; 1.0 is the default,
     * and every path that writes them keeps them at 0.1 or above.
     */
    private float[] params = new float[]{1.f, 1.f, 1.f, 1.f};

    /**
     * Any type other than 0 is handled as tilt, since every check tests only type == 0.
     */
    public GameWiiSensorSettingFragment(int type) {
        this.type = type;
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // gameId prefixes every MMKV key, so the factors are stored separately for each game.
        gameId = getArguments().getString("GameId");
        mmkv = MMKVUtils.defaultMMKV();
        // Order matters: params are loaded before the views are found, and both must be done
        // before onInitData and onInitListener use them.
        initByType();
        setUpView();
    }

    /**
     * Labels depend on type: swing uses up and down, tilt uses forward and backward, and both use
     * left and right for the last pair.
     */
    private void setUpView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(type == 0? "挥动灵敏度": "倾斜灵敏度");
        ((TextView) findViewById(R.id.text_p1)).setText(type == 0 ? "上" : "前");
        ((TextView) findViewById(R.id.text_p2)).setText(type == 0 ? "下" : "后");
        ((TextView) findViewById(R.id.text_p3)).setText("左");
        ((TextView) findViewById(R.id.text_p4)).setText("右");
        text_p1_f = (TextView) findViewById(R.id.text_p1_f);
        text_p2_f = (TextView) findViewById(R.id.text_p2_f);
        text_p3_f = (TextView) findViewById(R.id.text_p3_f);
        text_p4_f = (TextView) findViewById(R.id.text_p4_f);
        s_p1 = (SeekBar) findViewById(R.id.s_p1);
        s_p2 = (SeekBar) findViewById(R.id.s_p2);
        s_p3 = (SeekBar) findViewById(R.id.s_p3);
        s_p4 = (SeekBar) findViewById(R.id.s_p4);

        s_p1.setOverlapPointForDualColor(80);
        s_p2.setOverlapPointForDualColor(80);
        s_p3.setOverlapPointForDualColor(80);
        s_p4.setOverlapPointForDualColor(80);
    }

    /**
     * A missing key yields 1.0, and a stored value below 0.1, such as 0, is raised to 0.1.
     */
    private void initByType() {
        if (type == 0) {
            params[0] = Math.max(mmkv.getFloat(gameId + "_SWING_UP", 1.0f), 0.1f);
            params[1] = Math.max(mmkv.getFloat(gameId + "_SWING_DOWN", 1.0f), 0.1f);
            params[2] = Math.max(mmkv.getFloat(gameId + "_SWING_LEFT", 1.0f), 0.1f);
            params[3] = Math.max(mmkv.getFloat(gameId + "_SWING_RIGHT", 1.0f), 0.1f);
        } else {
            params[0] = Math.max(mmkv.getFloat(gameId + "_TILT_FORWARD", 1.0f), 0.1f);
            params[1] = Math.max(mmkv.getFloat(gameId + "_TILT_BACKWARD", 1.0f), 0.1f);
            params[2] = Math.max(mmkv.getFloat(gameId + "_TILT_LEFT", 1.0f), 0.1f);
            params[3] = Math.max(mmkv.getFloat(gameId + "_TILT_RIGHT", 1.0f), 0.1f);
        }

    }

    /**
     * Writes all four factors under the same keys initByType reads, chosen by type, so swing and
     * tilt values never overwrite each other.
     */
    private void save() {
        if (type == 0) {
            mmkv.putFloat(gameId + "_SWING_UP", params[0]);
            mmkv.putFloat(gameId + "_SWING_DOWN", params[1]);
            mmkv.putFloat(gameId + "_SWING_LEFT", params[2]);
            mmkv.putFloat(gameId + "_SWING_RIGHT", params[3]);
        } else {
            mmkv.putFloat(gameId + "_TILT_FORWARD", params[0]);
            mmkv.putFloat(gameId + "_TILT_BACKWARD", params[1]);
            mmkv.putFloat(gameId + "_TILT_LEFT", params[2]);
            mmkv.putFloat(gameId + "_TILT_RIGHT", params[3]);
        }

    }


    @Override
    public void onInitData() {
        // Maps a factor of 0.1 to 2.0 onto progress 5 to 100: 1.0 becomes 50, 2.0 becomes 100 and
        // 0.1 becomes 5; the cast drops any fraction.
        int param1 = (int) (params[0] * 100 / 2.0f);
        int param2 = (int) (params[1] * 100 / 2.0f);
        int param3 = (int) (params[2] * 100 / 2.0f);
        int param4 = (int) (params[3] * 100 / 2.0f);


        s_p1.setProgress(param1);
        s_p2.setProgress(param2);
        s_p3.setProgress(param3);
        s_p4.setProgress(param4);

        text_p1_f.setText(String.valueOf(param1));
        text_p2_f.setText(String.valueOf(param2));
        text_p3_f.setText(String.valueOf(param3));
        text_p4_f.setText(String.valueOf(param4));

    }


    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().doBack();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the array is enough because the slider listeners read the params field
                // on each change; the sliders show the defaults at 50, but they are stored only if
                // OK is pressed.
                params = new float[]{1.f, 1.f, 1.f, 1.f};
                onInitData();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the values before posting the event, so a subscriber that reads MMKV on
                // WiiSensorChangeEvent sees the new values.
                save();
                EventBus.getDefault().post(new Events.WiiSensorChangeEvent());
                ToastUtils.showShortToast(getContext(), "保存成功");
                getParent().doBack();
            }
        });

        // p1 上/前
        s_p1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_p1_f.setText(String.valueOf(progress));
                // This is the inverse of the mapping in onInitData: progress 37 gives 0.74, while
                // progress 0 or 4 would give 0 or 0.08, so the floor of 0.1 applies.
                params[0] = Math.max(2 * (float)progress / 100, 0.1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // p2 下/后
        s_p2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_p2_f.setText(String.valueOf(progress));
                // Uses the same mapping and 0.1 floor as the first slider, for the second factor.
                params[1] = Math.max(2 * (float)progress / 100, 0.1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // p3 左
        s_p3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_p3_f.setText(String.valueOf(progress));
                params[2] = Math.max(2 * (float)progress / 100, 0.1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // p4 右
        s_p4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_p4_f.setText(String.valueOf(progress));
                params[3] = Math.max(2 * (float)progress / 100, 0.1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_wii_sensing_fa_set;
    }
}
