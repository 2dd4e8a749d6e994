/*
 * Menu page for Wii controllers: back returns to the previous menu, two buttons ask the parent
 * menu to open the controller chooser and the motion-sensing page, and refresh calls the native
 * library to rescan Wiimotes and confirms with a short toast.
 */
package com.galdanix.main.fragments.game.wii;

import android.os.Bundle;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.fragments.game.BaseGameMenuFragment;
import com.galdanix.main.utils.ToastUtils;

import org.zalrorio.zalrorio.NativeLibrary;

public class GameControllerSetFragment extends BaseGameMenuFragment {
    /**
     * There is no data or view to prepare; all behaviour is wired in onInitListener.
     */
    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        // 选择手柄
        findViewById(R.id.btnHandlerChoose).setOnClickListener(v -> getParent().showGameControllerChoose());
        // 体感设置
        findViewById(R.id.btnWiiSetting).setOnClickListener(v -> getParent().showMotionSensing());
        // 手柄刷新
        findViewById(R.id.btnHandlerRefresh).setOnClickListener(v -> {
            NativeLibrary.RefreshWiimotes();
            ToastUtils.showShortToast(getContext(), "手柄已刷新");
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_controller_set;
    }
}
