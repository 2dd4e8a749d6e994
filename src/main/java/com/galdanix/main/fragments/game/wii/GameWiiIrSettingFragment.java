/*
 * Edits three infrared pointer settings of the running Wii game (pitch, yaw and vertical offset),
 * stored in the game's custom INI settings file under the Controls section. onInitView opens that
 * file for the current game ID, sets each 0 to 100 slider and its label from the stored value or a
 * default, and wires Reset and OK. Moving a slider only changes its label. Nothing is written
 * until Reset or OK, and both save the file and ask the native library to reload the Wiimote
 * configuration.
 */
package com.galdanix.main.fragments.game.wii;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.fragments.game.BaseGameMenuFragment;

import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import java.io.File;

import org.zalrorio.zalrorio.NativeLibrary;
import org.zalrorio.zalrorio.SettingsFile;
import org.zalrorio.zalrorio.utils.IniFile;

public class GameWiiIrSettingFragment extends BaseGameMenuFragment {

    /**
     * INI contents are loaded once in onInitView; edits stay in memory until save writes them to
     * mFile.
     */
    private IniFile mIni;
    private File mFile;

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // Settings are per game, so the file is chosen by the ID of the game currently running in
        // the native core.
        mFile = SettingsFile.getCustomGameSettingsFile(NativeLibrary.GetCurrentGameID());
        mIni = new IniFile(mFile);
        // Defaults when the key is absent are pitch 20, yaw 25 and vertical offset 10; Reset
        // relies on the same defaults, so they must stay in step.
        int irTotalPitch = mIni.getInt("Controls", "IRTotalPitch", 20);
        TextView text_slider_value_pitch = view.findViewById(R.id.text_ir_pitch);
        TextView textPitchUnits = view.findViewById(R.id.text_ir_pitch_units);
        SeekBar seekbar_pitch = view.findViewById(R.id.seekbar_pitch);
        text_slider_value_pitch.setText(String.valueOf(irTotalPitch));
        textPitchUnits.setText("前后俯仰");
        // The range is 0 to 100, and each key press moves the bar by 5.
        seekbar_pitch.setMax(100);
        seekbar_pitch.setProgress(irTotalPitch);
        seekbar_pitch.setKeyProgressIncrement(5);
        seekbar_pitch.setOverlapPointForDualColor(80);
        seekbar_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label holds the value of record: OK saves this text, not the bar's position.
                text_slider_value_pitch.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int IRTotalYaw = mIni.getInt("Controls", "IRTotalYaw", 25);
        TextView text_slider_value_yaw = view.findViewById(R.id.text_ir_yaw);
        TextView textYawUnits = view.findViewById(R.id.text_ir_yaw_units);
        SeekBar seekbar_width = view.findViewById(R.id.seekbar_width);
        text_slider_value_yaw.setText(String.valueOf(IRTotalYaw));
        textYawUnits.setText("左右旋转");
        seekbar_width.setMax(100);
        seekbar_width.setProgress(IRTotalYaw);
        seekbar_width.setKeyProgressIncrement(5);
        seekbar_width.setOverlapPointForDualColor(80);
        seekbar_width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_slider_value_yaw.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int IRVerticalOffset = mIni.getInt("Controls", "IRVerticalOffset", 10);
        TextView text_slider_value_vertical_offset = view.findViewById(R.id.text_ir_vertical_offset);
        TextView textYawVerticalOffsetUnits = view.findViewById(R.id.text_ir_vertical_offset_units);
        SeekBar seekbar_vertical_offset = view.findViewById(R.id.seekbar_vertical_offset);
        text_slider_value_vertical_offset.setText(String.valueOf(IRVerticalOffset));
        textYawVerticalOffsetUnits.setText("垂直偏移");
        seekbar_vertical_offset.setMax(100);
        seekbar_vertical_offset.setProgress(IRVerticalOffset);
        seekbar_vertical_offset.setKeyProgressIncrement(5);
        seekbar_vertical_offset.setOverlapPointForDualColor(80);
        seekbar_vertical_offset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_slider_value_vertical_offset.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Deleting the keys first makes the getInt calls below fall back to the defaults, so the
        // bars return to 10, 25 and 20 and the file is saved without any custom IR values.
        view.findViewById(R.id.btnReset).setOnClickListener(v -> {
            mIni.deleteKey("Controls", "IRTotalPitch");
            mIni.deleteKey("Controls", "IRTotalYaw");
            mIni.deleteKey("Controls", "IRVerticalOffset");

            seekbar_vertical_offset.setProgress(mIni.getInt("Controls", "IRVerticalOffset", 10));
            seekbar_width.setProgress(mIni.getInt("Controls", "IRTotalYaw", 25));
            seekbar_pitch.setProgress(mIni.getInt("Controls", "IRTotalPitch", 20));

            mIni.save(mFile);
            NativeLibrary.ReloadWiimoteConfig();
        });

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            // Writes the label text as strings, such as "35", which are read back through getInt
            // the next time the page opens.
            mIni.setString("Controls", "IRTotalPitch", text_slider_value_pitch.getText().toString());
            mIni.setString("Controls", "IRTotalYaw", text_slider_value_yaw.getText().toString());
            mIni.setString("Controls", "IRVerticalOffset", text_slider_value_vertical_offset.getText().toString());
            mIni.save(mFile);
            NativeLibrary.ReloadWiimoteConfig();
            doBack();
        });
    }

    /**
     * Only the back button is wired here; the sliders and the Reset and OK buttons are set up in
     * onInitView because they need its local views.
     */
    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_wii_ir_set;
    }
}
