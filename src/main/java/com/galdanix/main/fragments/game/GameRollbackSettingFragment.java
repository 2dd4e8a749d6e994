/*
 * Edits the rewind settings (on/off, frame count and maximum length) with a switch and two seek
 * bars, starting from the "GameEmuConfig" argument. Edits are kept in fields rather than written
 * to the config. When the fragment is destroyed, the edits are compared with the values captured
 * at start, and the parent is notified only if something changed.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.views.SwitchView;

import de.dlyt.yanndroid.oneui.dialog.SeekBar;

public class GameRollbackSettingFragment extends BaseGameMenuFragment {
    SwitchView svGameRollBack;
    //倒带帧数
    SeekBar gameRollBackSeekBar;
    private TextView tvGameRollBackProgress;
    //最大倒带长度（进度 x 100）
    private SeekBar gameRollBackLenSeekBar;
    private TextView tvGameRollBackLenProgress;
    /**
     * Snapshot taken in onInitData; onDestroy compares the live fields against it.
     */
    private int origRollBackLimit;
    private int origRollBackLen;
    private boolean origIsOpen;
    private boolean isOpen;
    private int rollBackLen;
    private int rollBackLimit;
    EmuConfig emuConfig;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_rollback_set;
    }

    @Override
    public void onInitData() {
        // Uses the seek bars and text views, so onInitView must already have bound them or these
        // calls hit null fields.
        this.emuConfig = (EmuConfig) getArguments().getSerializable("GameEmuConfig");
        tvGameRollBackProgress.setText(String.valueOf(emuConfig.getRollBackFrameCount()));
        gameRollBackSeekBar.setProgress(emuConfig.getRollBackFrameCount());
        tvGameRollBackLenProgress.setText(String.valueOf(emuConfig.getMaxRollBackLen()));
        // The length bar moves in steps of 100; a stored 3000 becomes progress 30, and integer
        // division drops any remainder below 100.
        gameRollBackLenSeekBar.setProgress(emuConfig.getMaxRollBackLen()/100);
        svGameRollBack.setOpened(emuConfig.isUseRollBack());
        this.isOpen = emuConfig.isUseRollBack();
        this.rollBackLen = emuConfig.getMaxRollBackLen();
        this.rollBackLimit = emuConfig.getRollBackFrameCount();
        this.origIsOpen =isOpen;
        this.origRollBackLen = rollBackLen;
        this.origRollBackLimit= rollBackLimit;
    }

    @Override
    public void onInitView(View view, Bundle bundle) {
        gameRollBackSeekBar = (SeekBar) findViewById(R.id.gameRollBackSeekBar);
        gameRollBackSeekBar.setOverlapPointForDualColor(70);
        svGameRollBack = (SwitchView) findViewById(R.id.svGameRollBack);
        tvGameRollBackLenProgress = (TextView) findViewById(R.id.tvGameRollBackLenProgress);
        gameRollBackLenSeekBar = (SeekBar) findViewById(R.id.gameRollBackLenSeekBar);
        tvGameRollBackProgress = (TextView) findViewById(R.id.tvGameRollBackProgress);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        // Only the field changes here; nothing is applied until onDestroy.
        svGameRollBack.setOnStateListener(isOpen -> this.isOpen = isOpen);
        gameRollBackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvGameRollBackProgress.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Committed only when the drag ends; onProgressChanged just updates the label.
                rollBackLimit = seekBar.getProgress();

            }
        });
        gameRollBackLenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the scaled value, for example progress 25 displays 2500.
                tvGameRollBackLenProgress.setText(String.valueOf(progress*100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored in the same units as the config, progress times 100.
                rollBackLen = seekBar.getProgress()*100;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the live values to the parent only when at least one differs from the starting
        // snapshot.
        if(origIsOpen != isOpen || origRollBackLen != rollBackLen || origRollBackLimit != rollBackLimit){
            getParent().onRollBackSettingChange(isOpen,rollBackLimit,rollBackLen);
        }
    }
}
