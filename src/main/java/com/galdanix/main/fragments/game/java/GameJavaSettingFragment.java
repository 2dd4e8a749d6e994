/*
 * Shows the settings page for a running J2ME game: it reads the launch arguments, titles the page
 * with the ROM's file name and hands the same arguments to an embedded JavaCoreSettingFragment
 * that holds the actual parameters. Reset asks that child fragment to reload its parameters. Save,
 * after a confirmation dialog, stores them, closes the current game activity and relaunches it
 * with the same arguments, so the new values take effect on restart.
 */
package com.galdanix.main.fragments.game.java;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.game.J2MEGameActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.fragments.game.BaseGameMenuFragment;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.runtime.model.EmuSystem;

public class GameJavaSettingFragment extends BaseGameMenuFragment {
    private JavaCoreSettingFragment fragment;

    private String romPath;
    private String gameName;
    private String gameId;
    private boolean isLocalImport;
    private String dataId;
    private EmuSystem gameSystem;
    private TextView tvTitle;


    /**
     * Depends on onInitView having already found tvTitle and the child fragment, since both are
     * used below.
     */
    @Override
    public void onInitData() {
        romPath = getArguments().getString("RomPath");
        gameName = getArguments().getString("GameName");
        gameId = getArguments().getString("GameId");
        isLocalImport = getArguments().getBoolean("IsLocalImport");
        dataId = getArguments().getString("DataId");
        gameSystem = (EmuSystem) getArguments().getSerializable("EmuSystem");
        // Keeps only the text after the last slash, so "/sdcard/roms/game.jar" becomes "game.jar";
        // a path without a slash gives lastIndexOf -1, so the whole path is shown.
        tvTitle.setText(romPath.substring(romPath.lastIndexOf("/") + 1));
        // The child reads the same keys, so it is given this fragment's own arguments Bundle.
        fragment.setArguments(getArguments());
    }


    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        fragment = (JavaCoreSettingFragment) getChildFragmentManager().findFragmentById(R.id.javaConfigFragment);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.loadParams(true);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showTipsDialog(getContext(), ResourcesManager.getString(getContext(), R.string.dialog_hint_title),
                        "保存会重启游戏，是否保存？", null, new Runnable() {
                            @Override
                            public void run() {
                                // Only a J2MEGameActivity can be exited and relaunched here, so
                                // nothing is saved when the fragment is detached or hosted by
                                // another activity.
                                if (getActivity() == null || !(getActivity() instanceof J2MEGameActivity)) return;
                                fragment.saveParams();
                                ((J2MEGameActivity)getActivity()).exit(null);
                                // Relaunches from the application's current activity with the
                                // values captured in onInitData, passing an empty string and a
                                // fresh Bundle for the remaining parameters.
                                J2MEGameActivity.start(BaseApplication.getInstance().getCurrentActivity(), gameSystem, romPath,
                                        gameName, gameId, dataId, "", new Bundle(), isLocalImport);
                            }
                        });
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_java_set;
    }
}
