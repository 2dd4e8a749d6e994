/*
 * Hosts the in-game menu. It keeps a stack of sub-menu fragments in the R.id.content container and
 * passes the user's choices to an IGameOperationCallback or IWiiSettingCallback. Those callbacks
 * are read from the argument Bundle under "GameOptHandler" and "WiiSettingHandler". setArguments
 * stores the Bundle and restarts the stack with a GameOperationFragment. Most sub-menus are given
 * that same Bundle, so they see the same "EmuSystem", "KeyConfiguration" and handlers. The state,
 * core-setting and turbo-key sub-menus call back into this fragment, which passes their events on
 * to the game callback.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.dialogs.callback.IGameOperationCallback;
import com.galdanix.main.dialogs.callback.IOperationGameStateCallback;
import com.galdanix.main.dialogs.callback.IWiiSettingCallback;
import com.galdanix.main.entitys.CustomKeyEntity;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.fragments.game.java.GameJavaSettingFragment;
import com.galdanix.main.fragments.game.wii.GameControllerSetFragment;
import com.galdanix.main.fragments.game.wii.GameWiiIrSettingFragment;
import com.galdanix.main.fragments.game.wii.GameWiiMotionSensingSettingFragment;
import com.galdanix.main.fragments.game.wii.GameWiiSensorSettingFragment;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 游戏菜单界面
 */
public class GameMenuFragment extends BaseFragment implements IOperationGameStateCallback, ICoreSetting, GameTurboKeyFragment.ITurboKeySet {

    /**
     * Built lazily by getGameMenuFragmentManager, because setArguments needs it and can run before
     * the view exists.
     */
    private GameMenuFragmentManager gameMenuFragmentManager;

    /**
     * Every method goes through this getter instead of the field, so the manager is created on
     * first use and bound to the child FragmentManager and the content container of
     * fragment_game_menu.
     */
    public GameMenuFragmentManager getGameMenuFragmentManager() {
        if (gameMenuFragmentManager == null)
            gameMenuFragmentManager = new GameMenuFragmentManager(getChildFragmentManager(), R.id.content);
        return gameMenuFragmentManager;
    }

    /**
     * Does the same as showFragment: the fragment is pushed and becomes the visible menu.
     */
    public void show(BaseGameMenuFragment baseGameMenuFragment) {
        getGameMenuFragmentManager().show(baseGameMenuFragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_menu;
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onInitListener() {

    }

    /**
     * Each call clears the whole menu stack and starts it again with a new GameOperationFragment
     * holding the same args. Passing new arguments therefore resets the menu to its root. The
     * change is committed at once with commitNow.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        GameOperationFragment gameOperationFragment = new GameOperationFragment();
        gameOperationFragment.setArguments(args);
        getGameMenuFragmentManager().replace(gameOperationFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Returns null when no arguments are set, and callers then do nothing. A "GameOptHandler"
     * entry of another type makes the cast throw ClassCastException.
     */
    private IGameOperationCallback getGameOperationCallback() {
        if (getArguments() == null)
            return null;
        return (IGameOperationCallback) getArguments().getSerializable("GameOptHandler");
    }

    /**
     * Same lookup for the Wii handler. The Wii methods below return early when it is null.
     */
    private IWiiSettingCallback getWiiSettingCallback() {
        if (getArguments() == null)
            return null;
        return (IWiiSettingCallback) getArguments().getSerializable("WiiSettingHandler");
    }

    /**
     * The stack is cleared first and onClose is sent afterwards. The stack is cleared even when
     * there is no game callback.
     */
    public void close() {
        getGameMenuFragmentManager().removeAll();
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onClose();
        }
    }

    public void exitGame() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.exitGame();
        }
    }

    /**
     * onClose is sent only when the stack is empty after the pop, for example after backing out of
     * the root GameOperationFragment. Popping an already empty stack changes nothing but still
     * sends onClose.
     */
    public void doBack() {
        getGameMenuFragmentManager().pop();
        if (getGameMenuFragmentManager().getStackSize() == 0) {
            IGameOperationCallback callback = getGameOperationCallback();
            if (callback != null) {
                callback.onClose();
            }
        }
    }

    public void showFragment(BaseGameMenuFragment fragment) {
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * onClose is called before onRestartGame. Unlike close, the fragment stack is left as it is.
     */
    public void restart() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onClose();
            callback.onRestartGame();
        }
    }

    /**
     * The state fragment calls back through this fragment's save, load, remove and replace
     * methods, which pass each request on to the game callback.
     */
    public void showStateView() {
        GameStateFragment fragment = new GameStateFragment();
        fragment.setArguments(getArguments());
        fragment.setCallBack(this);
        getGameMenuFragmentManager().show(fragment);
    }

    public void showCheatView() {
        GameCheatFragment fragment = new GameCheatFragment();
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * A changed turbo-key setup comes back through onTurboKeySet.
     */
    public void showTurboKeySetView() {
        GameTurboKeyFragment fragment = new GameTurboKeyFragment();
        fragment.setITurboKeySet(this);
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * Shows a single-choice dialog instead of pushing a fragment. defaultIndex comes from
     * List.indexOf, so text that is not in the list gives -1 and no row is preselected. Example:
     * with [A, B, C] and default "B", picking C and pressing OK calls onSelectCallback(2), while
     * picking B again or cancelling calls nothing.
     */
    public void showCommonSelectFragment(String title, List<String> dataSource, String defaultText, IGameCommonSelectFragment listener) {
        int defaultIndex = dataSource.indexOf(defaultText);
        CharSequence[] stringChoice = new CharSequence[dataSource.size()];
        for (int i = 0; i < dataSource.size(); i++) {
            stringChoice[i] = dataSource.get(i);
        }
        // Holds the pending choice: the lambdas can only capture effectively final variables, and
        // the item listener has to update it.
        AtomicInteger choice = new AtomicInteger(defaultIndex);
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton(
                        ResourcesManager.getString(getContext(), R.string.str_ok),
                        (dialog, which) -> {
                            int choiceIndex = choice.get();
                            // The listener is called only when the choice differs from the
                            // starting index, so pressing OK without a change causes no update.
                            if (choiceIndex != defaultIndex) {
                                listener.onSelectCallback(choice.get());
                            }
                        })
                .setSingleChoiceItems(stringChoice, defaultIndex, (dialog, which) -> choice.set(which))
                .show();
    }

    /**
     * Nothing happens without a game callback. For every system other than JAVA, the game callback
     * decides when CoreSettingFragment opens: it receives a Runnable that builds and shows the
     * fragment, and the fragment reports completion through onComplete. JAVA systems open
     * GameJavaSettingFragment directly.
     */
    public void showCoreSetting() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback == null)
            return;
        // The Bundle must hold an "EmuSystem" entry. If it is missing, getSystemId throws
        // NullPointerException.
        EmuSystem emuSystem = (EmuSystem) getArguments().getSerializable("EmuSystem");
        if (emuSystem.getSystemId() != EmuSystemId.JAVA) {
            callback.onCoreSetting(() -> {
                CoreSettingFragment fragment = new CoreSettingFragment();
                fragment.setArguments(getArguments());
                fragment.setICoreSetting(this);
                getGameMenuFragmentManager().show(fragment);
            });
        } else {
            GameJavaSettingFragment fragment = new GameJavaSettingFragment();
            fragment.setArguments(getArguments());
            getGameMenuFragmentManager().show(fragment);
        }

    }

    /**
     * 连续按键设置
     */
    public void showConsecutiveKeySet() {
        // The setup fragment reports a new macro key through this callback.
        GameConsecutiveKeySetFragment fragment = new GameConsecutiveKeySetFragment();
        fragment.setMacroKeySetCallback((isConsecutiveKey, keyName, commands) -> {
            // The new key is wrapped in a CustomKeyEntity and passed to a GameKeyEditFragment
            // pushed on top. Its fresh Bundle holds only the current "KeyConfiguration", the
            // entity and "IsCurrentKeyPlan" = true, not the menu arguments.
            CustomKeyEntity customKeyEntity = new CustomKeyEntity(isConsecutiveKey, keyName, commands);
            GameKeyEditFragment keyEditFragment = new GameKeyEditFragment();
            BaseEmuKeysConfigure keysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsCurrentKeyPlan", true);
            bundle.putSerializable("KeyConfiguration", keysConfigure);
            bundle.putParcelable("CustomKeyEntity", customKeyEntity);
            keyEditFragment.setArguments(bundle);
            getGameMenuFragmentManager().show(keyEditFragment);
        });
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * 组合按键设置
     */
    public void showCompositeKeySet() {
        GameCompositeKeySetFragment fragment = new GameCompositeKeySetFragment();
        // Same flow as showConsecutiveKeySet, written as an anonymous class. isConsecutiveKey is
        // whatever the composite fragment reports.
        fragment.setMacroKeySetCallback(new IMacroKeySetCallback() {
            @Override
            public void onAddMacroKey(boolean isConsecutiveKey, String keyName, String commands) {
                CustomKeyEntity customKeyEntity = new CustomKeyEntity(isConsecutiveKey, keyName, commands);
                GameKeyEditFragment keyEditFragment = new GameKeyEditFragment();
                BaseEmuKeysConfigure keysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsCurrentKeyPlan", true);
                bundle.putSerializable("KeyConfiguration", keysConfigure);
                bundle.putParcelable("CustomKeyEntity", customKeyEntity);
                keyEditFragment.setArguments(bundle);
                getGameMenuFragmentManager().show(keyEditFragment);
            }
        });
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * The caller's listener receives the shader choice. updateShaderFilter is what passes a shader
     * setup on to the game.
     */
    public void shaderSetting(GameShaderFragment.IShaderChoose listener) {
        GameShaderFragment fragment = new GameShaderFragment();
        fragment.setArguments(getArguments());
        fragment.setIShaderChoose(listener);
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * Passes the shader list and the linear-filter flag to the game callback unchanged.
     */
    protected void updateShaderFilter(List<ShaderConfigBase> shaderConfigs, boolean linerFilter) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onShaderFilterSet(shaderConfigs, linerFilter);
        }
    }

    /**
     * 开关声音
     *
     * @param isOpen true 开启音效 false 静音
     */
    public void onSoundEnable(boolean isOpen) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onAudioSet(isOpen);
        }
    }

    /**
     * 控制虚拟按键
     *
     * @param isOpen 是否开启
     */
    public void onVirtualPadShow(boolean isOpen) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onVirtualPadStatusChange(isOpen);
        }
    }

    /**
     * 振动开关
     */
    public void onVibrationEnable(boolean isOpen) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null) {
            callback.onShakeSet(isOpen);
        }
    }

    /**
     * When there is no game callback, this class never runs completeCallback, so callers waiting
     * on it get no signal.
     */
    @Override
    public void onSaveGameState(Runnable completeCallback) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onSaveGameState(completeCallback);
    }

    /**
     * "IsNetPlay" defaults to false. When it is true, the load is refused with a toast and
     * completeCallback is not run. Only loading is blocked; save, remove and replace are still
     * passed on.
     */
    @Override
    public void onLoadGameState(StateEntity stateEntity, String filePath, Runnable completeCallback) {
        boolean isNetWorkPlay = getArguments().getBoolean("IsNetPlay", false);
        if (isNetWorkPlay) {
            ToastUtils.showShortToast(getContext(), "联机模式下不支持读取存档！");
        } else {
            IGameOperationCallback callback = getGameOperationCallback();
            if (callback != null)
                callback.onLoadGameState(stateEntity, filePath, completeCallback);
        }
    }

    @Override
    public void onRemoveState(StateEntity stateEntity, Runnable completeCallback) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onRemoveState(stateEntity, completeCallback);
    }

    @Override
    public void onReplaceState(StateEntity currentStateEntity, Runnable completeCallback) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onReplaceState(currentStateEntity, completeCallback);
    }

    /**
     * Returns null when no game callback is set.
     */
    @Override
    public StateEntity getQuickSaveStateEntity() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            return callback.getQuickSaveStateEntity();
        else
            return null;
    }

    /**
     * Returns null when no game callback is set.
     */
    @Override
    public EmuSystem getCurrentRunningSystem() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            return callback.getCurrentRunningSystem();
        else
            return null;
    }

    /**
     * Called by CoreSettingFragment through ICoreSetting once its settings are done.
     */
    @Override
    public void onComplete() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onCoreSettingComplete();
    }

    @Override
    public void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onTurboKeySet(turboKeyConfig);
    }

    public void refreshController() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.refreshController();
    }

    public void updateScreen(EmuConfig.ScreenOrientationConfig screenOrientationConfig) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onRotatingScreen(screenOrientationConfig);
    }

    /**
     * Unlike most sub-menus, this fragment is given no arguments.
     */
    public void onMemoryCardSetting() {
        GameMemoryCardSettingFragment fragment = new GameMemoryCardSettingFragment();
        getGameMenuFragmentManager().show(fragment);
    }

    public void showKeyThemeSetting() {
        GameKeyThemeSetFragment fragment = new GameKeyThemeSetFragment();
        fragment.setArguments(getArguments());
        fragment.setIKeyThemeSetListener(() -> {
            IGameOperationCallback callback = getGameOperationCallback();
            if (callback != null) {
                callback.onKeyThemeChange();
            }
        });
        getGameMenuFragmentManager().show(fragment);
    }

    public void showKeyPlanManager() {
        GameKeyPlanFragment fragment = new GameKeyPlanFragment();
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    public void onRollBackSettingChange(boolean isEnable, int rollbackInterval, int maxRollbackCount) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onRollBackSettingChange(isEnable, rollbackInterval, maxRollbackCount);
    }

    public void onFrameSpeedRangeChange(int[] rangeArray) {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback != null)
            callback.onFrameSpeedRangeChange(rangeArray);
    }

    //region Wii游戏

    public void handlerChoose() {
        // This fragment is shown without arguments or a callback.
        GameControllerSetFragment fragment = new GameControllerSetFragment();
        getGameMenuFragmentManager().show(fragment);
    }

    /**
     * getCurrentControllerIndex must lie within the controllersEntries array, otherwise list.get
     * throws. The index the user picks goes straight to setCurrentControllerIndex.
     */
    public void showGameControllerChoose() {
        IWiiSettingCallback callback = getWiiSettingCallback();
        if (callback == null)
            return;
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.controllersEntries));
        showCommonSelectFragment("选择手柄", list, list.get(callback.getCurrentControllerIndex()), callback::setCurrentControllerIndex);
    }

    /**
     * This fragment gets the Wii callback through a setter rather than the Bundle, so it only
     * opens when a handler exists.
     */
    public void showMotionSensing() {
        IWiiSettingCallback callback = getWiiSettingCallback();
        if (callback == null) return;
        GameWiiMotionSensingSettingFragment fragment = new GameWiiMotionSensingSettingFragment();
        fragment.setWiiSettingCallBack(callback);
        getGameMenuFragmentManager().show(fragment);
    }

    public void onRollBackSetting() {
        GameRollbackSettingFragment fragment = new GameRollbackSettingFragment();
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    public void setIRSensitivity() {
        // Shown with no arguments.
        GameWiiIrSettingFragment fragment = new GameWiiIrSettingFragment();
        getGameMenuFragmentManager().show(fragment);
    }

    public void showSwingSetting() {
        if (getArguments() == null) return;
        // The swing screen passes 0 to the sensor fragment and the tilt screen passes 1. Both get
        // the menu arguments.
        GameWiiSensorSettingFragment fragment = new GameWiiSensorSettingFragment(0);
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    public void showTiltSetting() {
        if (getArguments() == null) return;
        GameWiiSensorSettingFragment fragment = new GameWiiSensorSettingFragment(1);
        fragment.setArguments(getArguments());
        getGameMenuFragmentManager().show(fragment);
    }

    public void showJoystickSettings() {
        IWiiSettingCallback callback = getWiiSettingCallback();
        if (callback == null)
            return;
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.wiiJoystickSettings));
        // getJoyStickSetting must be a valid position in wiiJoystickSettings, otherwise list.get
        // throws.
        showCommonSelectFragment("模拟摇杆", list, list.get(callback.getJoyStickSetting()), callback::setJoyStickSetting);
    }

    public void showSensorSettings() {
        IWiiSettingCallback callback = getWiiSettingCallback();
        if (callback == null)
            return;
        List<String> list;
        // NGC systems list gcSensorSettings and every other system lists wiiSensorSettings. In
        // both cases getCurrentSensor must be a valid position in the chosen list.
        EmuSystem emuSystem = (EmuSystem) getArguments().getSerializable("EmuSystem");
        if (emuSystem.getSystemId() == EmuSystemId.NGC)
            list = Arrays.asList(getResources().getStringArray(R.array.gcSensorSettings));
        else
            list = Arrays.asList(getResources().getStringArray(R.array.wiiSensorSettings));
        showCommonSelectFragment("重力感应", list, list.get(callback.getCurrentSensor()), callback::setCurrentSensor);
    }
    //endregion

    /**
     * 屏幕画面布局
     */
    public void layoutScreen() {
        // Nothing happens without a game callback. Cancel changes nothing.
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback == null)
            return;
        // The current mode is used directly as the preselected row, so it is expected to be 0 to
        // 3.
        int mode = callback.getCurrentScreenMode();
        CharSequence[] stringChoice = new CharSequence[]{"默认", "单屏", "大屏", "并排"};
        AtomicInteger choice = new AtomicInteger(mode);

        new AlertDialog.Builder(requireContext())
                .setTitle("屏幕布局")
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton(
                        ResourcesManager.getString(getContext(), R.string.str_ok),
                        (dialog, which) -> callback.setScreenMode(choice.get()))
                .setSingleChoiceItems(stringChoice, mode, (dialog, which) -> choice.set(which))
                .show();
    }

    /**
     * 画面比例变化
     */
    public void layoutAspectRatioChange() {
        IGameOperationCallback callback = getGameOperationCallback();
        if (callback == null)
            return;
        int mode = callback.getCurrentScreenMode();
        // The four labels are fixed in this order. OK passes the picked position, 0 to 3, to the
        // callback.
        CharSequence[] stringChoice = new CharSequence[]{"自适应", "4:3", "16:9", "全屏"};
        AtomicInteger choice = new AtomicInteger(mode);

        new AlertDialog.Builder(requireContext())
                .setTitle("画面比例")
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton(
                        ResourcesManager.getString(getContext(), R.string.str_ok),
                        (dialog, which) -> callback.setScreenMode(choice.get()))
                .setSingleChoiceItems(stringChoice, mode, (dialog, which) -> choice.set(which))
                .show();
    }
}
