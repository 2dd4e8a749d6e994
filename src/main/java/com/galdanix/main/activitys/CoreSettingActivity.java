/*
 * Screen that shows and edits the emulator core options for one EmuSystem through a
 * CoreSettingHolder view. The system comes from the "emuSystem" intent extra written by start, the
 * holder is loaded once, every pause saves it, and a reset button clears either this system's
 * options or those of all games.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.CoreSettingHolder;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

/**
 * details:模拟器内核选项页面
 */
public class CoreSettingActivity extends BaseActivity {

    private static final String TAG = "CoreSettingActivity";
    /**
     * The holder view does the loading, saving and resetting; this activity only wires it to the
     * intent and lifecycle.
     */
    private CoreSettingHolder mCoreSettingHolder;


    @Override
    public int getLayoutId() {
        return R.layout.activity_core_setting;
    }

    @Override
    public void onInitData() {
        // The key matches the one start writes; null is passed as loadData's second argument.
        EmuSystem emuSystem = getIntent().getParcelableExtra("emuSystem");
        mCoreSettingHolder.loadData(emuSystem, null);
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        mCoreSettingHolder = findViewById(R.id.mCoreSettingHolder);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Both answers reset: "否" calls reset(false) for this emulator only, "是" calls reset(true)
        // for all games; each shows a matching toast.
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(ResourcesManager.getString(mContext, R.string.dialog_hint_title))
                    .setMessage("是否重置所有游戏设置?").setNegativeButton("否", (dialogInterface, i) -> {
                        mCoreSettingHolder.reset(false);
                        ToastUtils.showShortToast(getContext(), "模拟器设置已重置!");
                    }).setPositiveButton("是", (dialogInterface, i) -> {
                        mCoreSettingHolder.reset(true);
                        ToastUtils.showShortToast(getContext(), "所有游戏模拟器设置已重置!");
                    }).create();
            // A failing show is logged under TAG instead of crashing the screen.
            try {
                dialog.show();
            }catch (Exception e){
                PLogger.error(TAG,e);
            }
        });
    }

    @Override
    protected void onPause() {
        // Saving before super.onPause keeps edits and resets whenever the screen is left.
        mCoreSettingHolder.save();
        super.onPause();
    }

    public static void start(EmuSystem emuSystem) {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), CoreSettingActivity.class);
        // The cast picks the Parcelable overload of putExtra, matching getParcelableExtra in
        // onInitData.
        intent.putExtra("emuSystem", (Parcelable) emuSystem);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }
}
