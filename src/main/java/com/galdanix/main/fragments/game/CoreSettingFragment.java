/*
 * Page for editing an emulator core's settings for one game. It passes the "EmuSystem" and
 * "GameId" arguments to a CoreSettingHolder view and saves or resets through it on button taps.
 * The holder is looked up in onInitView and used by onInitData and by the listeners, so it must be
 * bound before either of them runs.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.CoreSettingHolder;
import com.galdanix.runtime.model.EmuSystem;

public class CoreSettingFragment extends BaseGameMenuFragment {

    private CoreSettingHolder mCoreSettingHolder;

    /**
     * Optional; when set, it is told after a save.
     */
    private ICoreSetting mICoreSetting;

    public void setICoreSetting(ICoreSetting listener) {
        this.mICoreSetting = listener;
    }

    @Override
    public void onInitData() {
        EmuSystem core = (EmuSystem) getArguments().getSerializable("EmuSystem");
        String gameId = getArguments().getString("GameId");
        mCoreSettingHolder.loadData(core, gameId); // 加载数据
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        mCoreSettingHolder = (CoreSettingHolder) findViewById(R.id.mCoreSettingHolder);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> doBack());
        // Saves first, then shows the toast, notifies the listener and leaves the page, so the
        // listener runs before doBack.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            mCoreSettingHolder.save();
            ToastUtils.showShortToast(getContext(), "保存成功,如果设置不生效，请退出后重启模拟器!");
            if(mICoreSetting != null){
                mICoreSetting.onComplete();
            }
            doBack();
        });
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            // Reset stays on the page and does not notify the listener.
            mCoreSettingHolder.reset(true);
            ToastUtils.showShortToast(getContext(), "模拟器设置已重置!");
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_core_setting;
    }
}
