/*
 * Builds the in-game operation menu as a wrapping grid of icon tiles and turns each tap into an
 * action on the parent game screen. update() reads the system, config and key configuration from a
 * Bundle. It filters the shared static menu list against the system's menu bitmask, and also
 * against netplay rules. It then adds the controller-mapping tile, plus the stick/d-pad tile when
 * the key configuration allows it. The adapter binds each tile and routes clicks to
 * executeCommand(), which opens sub-screens or dialogs, or flips a toggle, saves emuConfig and
 * asks the adapter to redraw that tile.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.galdanix.main.R;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.VirtualPadStatusHelper;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.NetplayMode;
import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.ShaderManager;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameOperationFragment extends BaseGameMenuFragment {
    /**
     * Each positive id is a distinct single bit, so update() can test an item with one AND against
     * the system's menu mask.
     */
    private static final int OPERATION_MENU_RESTART = 2; // 重新开始
    private static final int OPERATION_MENU_STATES = 4; // 存档
    private static final int OPERATION_MENU_CHEAT = 8; // 金手指
    private static final int OPERATION_MENU_SHADER_FILTER = 1 << 4; // 滤镜
    private static final int OPERATION_MENU_TURBO_KEY_SETTING = 1 << 5; // 连发设置
    private static final int OPERATION_MENU_SCREEN_ORIENTATION = 1 << 6; // 屏幕方向（竖屏/横屏/反向横屏/自动）
    private static final int OPERATION_MENU_CORE_SETTING = 1 << 7; // 模拟器设置
    private static final int OPERATION_MENU_CONSECUTIVE_KEY_SETTING = 1 << 8; // 一键大招
    private static final int OPERATION_MENU_COMPOSITE_KEY_SETTING = 1 << 9; // 组合键
    private static final int OPERATION_MENU_GAMEPAD_KEY_SETTING = 1 << 10; // 按键设置
    private static final int OPERATION_MENU_SCREEN_LAYOUT = 1 << 11; // 屏幕布局
    private static final int OPERATION_MENU_SCREEN_RATIO = 1 << 12; // 画面比例
    private static final int OPERATION_MENU_WII_CONTROLLER_SETTING = 1 << 13; // WII控制器设置
    private static final int OPERATION_MENU_ROLLBACK_SETTING = 1 << 14; // 倒带设置
    private static final int OPERATION_MENU_FRAME_SKIP_SETTING = 1 << 15; // 加速设置
    private static final int OPERATION_MENU_PCSX2_MEMORY_CARD_SETTING = 1 << 16; // 记忆卡设置
    private static final int OPERATION_MENU_SOUND_TURN_ON_OFF = 1 << 17; // 游戏声音开/关
    private static final int OPERATION_MENU_VIRTUAL_KEY_SHOW_HIDE = 1 << 18; // 虚拟按键显示/隐藏
    private static final int OPERATION_MENU_VIRTUAL_KEY_VIBRATE_TURN_ON_OFF= 1 << 19; // 虚拟按键震动开/关
    /**
     * Negative ids are never tested against the mask; update() inserts these tiles itself.
     */
    private static final int OPERATION_MENU_HANDLE_MAPPING = -1; // 手柄映射
    private static final int CMD_STICK_PAD_CHAGNE = -2; // 摇杆按键模式切换
    /**
     * Static, so the same item objects, including their toggle values, are shared by every
     * instance of this fragment; list order is the order tiles appear in.
     */
    public static List<GameOperationMenuItem> gameOperationMenuItems = new ArrayList<>();
    static {
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_RESTART, R.mipmap.iv_restart,"重新开始"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_STATES, R.mipmap.iv_state,"存档"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_CHEAT, R.mipmap.iv_cheats,"金手指"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_SHADER_FILTER, R.mipmap.iv_shader,"滤镜"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_TURBO_KEY_SETTING, R.mipmap.iv_tubrokey,"连发设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_SCREEN_ORIENTATION, R.mipmap.iv_screen_change,"屏幕方向"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_CORE_SETTING, R.mipmap.iv_coresetting,"模拟器设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_CONSECUTIVE_KEY_SETTING, R.mipmap.icon_consecutivekey,"一键大招"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_COMPOSITE_KEY_SETTING, R.mipmap.iv_customkey,"组合键"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_GAMEPAD_KEY_SETTING, R.mipmap.icon_game_keyset,"按键设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_SCREEN_LAYOUT, R.mipmap.iv_screenlayout,"屏幕布局"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_SCREEN_RATIO, R.mipmap.iv_screenlayout,"画面比例"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_WII_CONTROLLER_SETTING, R.mipmap.icon_wii_controller,"WII控制器设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_ROLLBACK_SETTING, R.drawable.ic_s_undo,"倒带设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_FRAME_SKIP_SETTING, R.mipmap.icon_speed_set,"加速设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_PCSX2_MEMORY_CARD_SETTING, R.mipmap.icon_sdcard,"记忆卡设置"));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_SOUND_TURN_ON_OFF, R.mipmap.iv_sound,"游戏声音", GameOperationMenuItem.TYPE_BOOL));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_VIRTUAL_KEY_SHOW_HIDE, R.mipmap.ic_s_virtualkey,"虚拟按键", GameOperationMenuItem.TYPE_BOOL));
        gameOperationMenuItems.add(new GameOperationMenuItem(OPERATION_MENU_VIRTUAL_KEY_VIBRATE_TURN_ON_OFF, R.mipmap.iv_vibrate,"按键震动", GameOperationMenuItem.TYPE_BOOL));
    }

    private EmuConfig emuConfig;
    private EmuSystem emuSystem;
    private GameOperationMenuItemAdapter adapter;
    /**
     * Set from the bundle in update(); it hides the netplay-restricted items and changes the
     * restart prompt text.
     */
    private boolean isNetPlay;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_operation;
    }

    @Override
    public void onInitData() {
        // With no arguments the adapter keeps no data, so the grid stays empty.
        Bundle bundle = getArguments();
        if(bundle != null){
            update(bundle);
        }
    }

    @Override
    public void onInitView(View view, Bundle bundle) {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        adapter = new GameOperationMenuItemAdapter();
        // A row-direction flexbox lays tiles left to right and wraps them onto new rows, centring
        // each tile vertically within its row.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.CENTER);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter must be bound before update() calls setNewData, so onInitView has to run
        // first.
        adapter.bindToRecyclerView(mRecyclerView);
        findViewById(R.id.btnBack).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                doBack();
            }
        });
        findViewById(R.id.btnExit).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                getParent().exitGame();
            }
        });
    }

    @Override
    public void onInitListener() {

    }

    /**
     * Requires "EmuSystem", "GameEmuConfig" and "KeyConfiguration" in the bundle; a missing entry
     * makes the dereferences below throw. It can be called again to rebuild the menu for new
     * arguments.
     */
    public void update(Bundle bundle) {
        emuSystem = (EmuSystem) bundle.getSerializable("EmuSystem");
        emuConfig = (EmuConfig) bundle.getSerializable("GameEmuConfig");
        int systemMenuCmd = emuSystem.getGameMenuOps();
        isNetPlay = bundle.getBoolean("IsNetPlay");
        if(isNetPlay){
            int netPlayMenuCmd;
            // Hosting a session hides cheats, core settings and frame-skip settings; joining hides
            // only cheats. Example: a mask of 8|4|2 = 14 as server gives 14 & ~(8|128|32768) = 6,
            // leaving restart and save states.
            if(emuSystem.netplayMode() == NetplayMode.SERVER){
                netPlayMenuCmd= ~(OPERATION_MENU_CHEAT | OPERATION_MENU_CORE_SETTING | OPERATION_MENU_FRAME_SKIP_SETTING);
            }else {
                netPlayMenuCmd= ~OPERATION_MENU_CHEAT;
            }
            systemMenuCmd &= netPlayMenuCmd;
            // Rewind settings are hidden in every netplay session, whether hosting or joining.
            systemMenuCmd&=~OPERATION_MENU_ROLLBACK_SETTING;
        }
        List<GameOperationMenuItem> menuItems = new ArrayList<>();
        for (GameOperationMenuItem menuItem : gameOperationMenuItems) {
            // Skips any item whose bit is not set in the mask.
            if((menuItem.cmd & systemMenuCmd) == 0) continue;
            if(menuItem.type != GameOperationMenuItem.TYPE_BOOL){
                menuItems.add(menuItem);
                continue;
            }
            // Toggle items are refreshed from the current config or virtual-pad status on each
            // rebuild, because their stored value belongs to the shared static item.
            if(menuItem.cmd == OPERATION_MENU_SOUND_TURN_ON_OFF){
                menuItem.setValue(emuConfig.isVoiceEnable());
            }else if(menuItem.cmd == OPERATION_MENU_VIRTUAL_KEY_SHOW_HIDE){
                menuItem.setValue(VirtualPadStatusHelper.getInstance(getContext()).isCurrentVirtualPadStatusActive());
            }else if(menuItem.cmd == OPERATION_MENU_VIRTUAL_KEY_VIBRATE_TURN_ON_OFF){
                menuItem.setValue(emuConfig.isVibrationEnable());
            }
            menuItems.add(menuItem);
        }
        // The extra tiles go just before the sound toggle, or at the end when that toggle was
        // filtered out.
        int index = menuItems.indexOf(menuItems.stream().filter(m -> m.cmd == OPERATION_MENU_SOUND_TURN_ON_OFF).findFirst().orElse(null));
        if(index == -1) index = menuItems.size();

        menuItems.add(index,new GameOperationMenuItem(OPERATION_MENU_HANDLE_MAPPING, R.mipmap.icons_game_controller,"手柄映射"));
        BaseEmuKeysConfigure baseEmuKeysConfigure = (BaseEmuKeysConfigure) bundle.getSerializable("KeyConfiguration");
        // Inserted at the same index after the mapping tile, so it pushes that tile back and ends
        // up ahead of it.
        if(baseEmuKeysConfigure.canExchangeDpad2Joystick())
            menuItems.add(index,new GameOperationMenuItem(CMD_STICK_PAD_CHAGNE, R.mipmap.iv_joystickpad,"摇杆十字键"));
        adapter.setNewData(menuItems);
    }

    /**
     * position is the adapter index captured when the tile was bound; only the three toggle cases
     * use it, to redraw the tile.
     */
    private void executeCommand(int position, GameOperationMenuItem commandInfo) {
        switch (commandInfo.cmd){
            case OPERATION_MENU_CHEAT:
                getParent().showCheatView();
                break;
            case OPERATION_MENU_RESTART:
                // Nothing happens unless the user confirms; only then is restart requested from
                // the parent.
                DialogUtils.showTipsDialog(getActivity(), ResourcesManager.getString(getContext(), R.string.dialog_hint_title), isNetPlay ? "联机中重新开始游戏需要征求所有玩家同意，是否请求重新开始游戏？" : "是否重新开始游戏?", null,() ->
                        getParent().restart());
                break;
            case OPERATION_MENU_HANDLE_MAPPING:
                GameHandlerSettingFragment fragment = new GameHandlerSettingFragment();
                // The mapping screen gets this fragment's own arguments, so it sees the same
                // system, config and key configuration.
                fragment.setArguments(getArguments());
                getParent().show(fragment);
                break;
            case OPERATION_MENU_STATES:
                getParent().showStateView();
                break;
            case OPERATION_MENU_SHADER_FILTER:
                // The callback saves the chosen filter into emuConfig, then builds shader configs
                // from its three indices and uniform overrides and applies them. A linear-filter
                // value of 1 turns on linear filtering, and any other value leaves it off.
                getParent().shaderSetting(screenFilterConfig -> {
                    emuConfig.setShaderConfig(screenFilterConfig);
                    EmuConfigUtil.getInstance(getContext()).saveEmuConfig(emuConfig,emuSystem.getSystemId());
                    List<ShaderConfigBase> shaderConfigs = ShaderManager.getInstance().buildShaderConfigs(screenFilterConfig.getHqShaderIndex(), screenFilterConfig.getSpecialEffectShaderIndex(),
                            screenFilterConfig.getLutShaderIndex(),
                            screenFilterConfig.getShaderUniformsOverride());
                    getParent().updateShaderFilter(shaderConfigs,screenFilterConfig.getShaderLinerFilter() == 1);
                });
                break;
            case OPERATION_MENU_TURBO_KEY_SETTING:
                getParent().showTurboKeySetView();
                break;
            case OPERATION_MENU_SCREEN_ORIENTATION:
                // The enum ordinal is used as the list index, so the four labels must stay in
                // ScreenOrientationConfig's declaration order.
                int emuOrientation = emuConfig.getScreenOrientation().ordinal();
                CharSequence[] items = new CharSequence[]{"竖屏", "横屏","反向横屏", "自动"};
                // A mutable holder is needed because the lambdas may only capture effectively
                // final locals; it tracks the radio choice until OK is pressed.
                AtomicInteger selectItem = new AtomicInteger(emuOrientation);
                new AlertDialog.Builder(requireContext())
                        .setTitle("屏幕方向")
                        .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel),null)
                        .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok),(dialog, which) -> {
                            // Confirming the unchanged choice neither saves nor updates the
                            // screen.
                            if(selectItem.get() != emuOrientation){
                                EmuConfig.ScreenOrientationConfig screenOrientationConfig = EmuConfig.ScreenOrientationConfig.values()[selectItem.get()];
                                emuConfig.setScreenOrientation(screenOrientationConfig);
                                EmuConfigUtil.getInstance(getContext()).saveEmuConfig(emuConfig,emuSystem.getSystemId());
                                getParent().updateScreen(screenOrientationConfig);
                            }
                        })
                        .setSingleChoiceItems(items,emuOrientation,(dialog, which) -> selectItem.set(which))
                        .show();
                break;
            case OPERATION_MENU_CORE_SETTING:
                getParent().showCoreSetting();
                break;
            case OPERATION_MENU_CONSECUTIVE_KEY_SETTING:
                getParent().showConsecutiveKeySet();
                break;
            case OPERATION_MENU_COMPOSITE_KEY_SETTING:
                getParent().showCompositeKeySet();
                break;
            case OPERATION_MENU_GAMEPAD_KEY_SETTING:
                getParent().showKeyPlanManager();
                break;
            case OPERATION_MENU_SCREEN_LAYOUT:
                getParent().layoutScreen();
                break;
            case OPERATION_MENU_SCREEN_RATIO:
                getParent().layoutAspectRatioChange();
                break;
            case OPERATION_MENU_WII_CONTROLLER_SETTING:
                getParent().handlerChoose();
                break;
            case OPERATION_MENU_ROLLBACK_SETTING:
                getParent().onRollBackSetting();
                break;
            case OPERATION_MENU_FRAME_SKIP_SETTING:
                CharSequence[] itemsTemp = FrameSpeedManager.defaultRangeName(emuSystem.getSystemId());
                int[] frameSpeedRangeTemp = FrameSpeedManager.defaultRange(emuSystem.getSystemId());
                int[] savedFrameSpeedRange = FrameSpeedManager.loadFrameSpeedRange(emuSystem.getSystemId());
                boolean[] checkedItems = new boolean[frameSpeedRangeTemp.length];
                // Pre-checks each default speed that appears in the saved range; saved values that
                // are not in the default list simply get no checkbox.
                for (int i = 0; i < frameSpeedRangeTemp.length; i++) {
                    checkedItems[i] = false;
                    for(int v : savedFrameSpeedRange){
                        if(v == frameSpeedRangeTemp[i]){
                            checkedItems[i] = true;
                            break;
                        }
                    }
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle("加速设置")
                        .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel),null)
                        .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok),(dialog, which) -> {
                            List<Integer> checkedSpeeds = new ArrayList<>();
                            for (int i = 0; i < checkedItems.length; i++) {
                                if(checkedItems[i])checkedSpeeds.add(frameSpeedRangeTemp[i]);
                            }
                            // An empty selection is refused with a toast and nothing is saved, so
                            // at least one speed always stays in the range.
                            if(checkedSpeeds.isEmpty()){
                                ToastUtils.showShortToast(getContext(), "不能全部取消");
                                return;
                            }
                            int[] frameSpeedRange = new int[checkedSpeeds.size()];
                            for (int i = 0; i < checkedSpeeds.size(); i++)frameSpeedRange[i] = checkedSpeeds.get(i);

                            // 保存帧率范围
                            FrameSpeedManager.saveFrameSpeedRange(emuSystem.getSystemId(), frameSpeedRange);

                            // 应用帧率范围
                            int[] temp = new int[frameSpeedRange.length+1];
                            // A leading 0 is prepended before the range goes to the parent, while
                            // the saved copy stays without it. For example, checking 2 and 4 saves
                            // [2,4] and applies [0,2,4].
                            temp[0] = 0;
                            System.arraycopy(frameSpeedRange,0,temp,1,frameSpeedRange.length);
                            getParent().onFrameSpeedRangeChange(temp);
                        })
                        .setMultiChoiceItems(itemsTemp,checkedItems,((dialog, which, isChecked) -> checkedItems[which] = isChecked))
                        .show();
                break;
            case OPERATION_MENU_PCSX2_MEMORY_CARD_SETTING:
                getParent().onMemoryCardSetting();
                break;
            case OPERATION_MENU_SOUND_TURN_ON_OFF:
                // Flips the tile's stored value, persists it as the voice setting, tells the
                // parent, then rebinds the tile so its status icon follows.
                commandInfo.setValue(!commandInfo.getValue());
                emuConfig.setVoiceEnable(commandInfo.getValue());
                EmuConfigUtil.getInstance(getContext()).saveEmuConfig(emuConfig,emuSystem.getSystemId());
                getParent().onSoundEnable(commandInfo.getValue());
                adapter.notifyItemChanged(position);
                break;
            case OPERATION_MENU_VIRTUAL_KEY_SHOW_HIDE:
                // Unlike sound and vibration, this toggle writes nothing to emuConfig; the next
                // update() reads the state back from VirtualPadStatusHelper.
                commandInfo.setValue(!commandInfo.getValue());
                getParent().onVirtualPadShow(commandInfo.getValue());
                adapter.notifyItemChanged(position);
                break;
            case OPERATION_MENU_VIRTUAL_KEY_VIBRATE_TURN_ON_OFF:
                commandInfo.setValue(!commandInfo.getValue());
                emuConfig.setVibrationEnable(commandInfo.getValue());
                EmuConfigUtil.getInstance(getContext()).saveEmuConfig(emuConfig,emuSystem.getSystemId());
                getParent().onVibrationEnable(commandInfo.getValue());
                adapter.notifyItemChanged(position);
                break;
            case CMD_STICK_PAD_CHAGNE:
                // Reads the key configuration from the arguments again rather than keeping it from
                // update(), and mutates that object when the mode changes.
                BaseEmuKeysConfigure emuKeys = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
                int currentPadType = emuKeys.getCurrentPadType();
                List<String> typeList = new ArrayList<>();
                typeList.add("摇杆");typeList.add("十字键");
                String title = "按键模式";
                // pad type 2 = joystick, 3 = d-pad
                getParent().showCommonSelectFragment(title, typeList, currentPadType == 3 ? "十字键" : "摇杆", new IGameCommonSelectFragment() {
                    @Override
                    public void onSelectCallback(int index) {
                        // List index 0 maps to pad type 2 and index 1 to type 3; picking the
                        // current type returns without refreshing the controller.
                        int type = index == 0 ? 2 : 3;
                        if(type == currentPadType)return;
                        emuKeys.setCurrentPadType(type);
                        getParent().refreshController();
                    }
                });
                break;
        }
    }

    /**
     * One menu tile, holding an action id, an icon resource, a label and, for TYPE_BOOL items, an
     * on/off value shown by the adapter.
     */
    public static class GameOperationMenuItem{
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_BOOL = 2;
        /**
         * Items built with the three-argument constructor stay TYPE_NORMAL and carry no status
         * icon.
         */
        public int type = TYPE_NORMAL;
        public int cmd;
        public int icon;
        private final String name;
        private boolean value;
        public GameOperationMenuItem(int cmd, int icon, String name) {
            this.cmd = cmd;
            this.icon = icon;
            this.name = name;
        }
        public GameOperationMenuItem(int cmd, int icon, String name, int type) {
            this.cmd = cmd;
            this.icon = icon;
            this.type = type;
            this.name = name;
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }

    /**
     * Inner (non-static) class so click handlers can reach the enclosing fragment's executeCommand
     * and parent.
     */
    public class GameOperationMenuItemAdapter extends BaseQuickAdapter<GameOperationMenuItem,BaseViewHolder>{
        public GameOperationMenuItemAdapter() {
            super(R.layout.item_game_operation_menu);
        }

        @Override
        protected void convert(BaseViewHolder helper, GameOperationMenuItem item) {
            // Captured at bind time and handed to executeCommand, which uses it to redraw this
            // tile after a toggle.
            int position = helper.getBindingAdapterPosition();
            ImageView ivIcon = (ImageView) helper.getView(R.id.ivIcon);
            ivIcon.setImageResource(item.icon);
            ImageView ivStatus = (ImageView) helper.getView(R.id.ivStatus);
            // Only toggle items show the status image, switching between the two icons by value;
            // all other tiles hide it with GONE so it takes no space.
            if(item.type == GameOperationMenuItem.TYPE_BOOL){
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(item.getValue() ? R.mipmap.bzf : R.mipmap.bzb2);
            }else {
                ivStatus.setVisibility(View.GONE);
            }
            ((TextView)helper.getView(R.id.tvName)).setText(item.name);
            helper.itemView.setOnClickListener(v -> executeCommand(position,item));
        }
    }
}
