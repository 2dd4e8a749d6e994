/*
 * Builds and edits the controller-to-key mapping screen for one emulated input port, grouping the
 * emulator's keys, optional combo keys and, on port 0 only, function shortcut keys. onInitView
 * reads the key configuration and sets up the port selector; onInitData wraps each key list in a
 * group wrapper; the outer adapter binds each group to a nested adapter per key, and then an
 * innermost adapter per bound input. Every mapping carries a port bit mask, so adding, replacing
 * or deleting a mapping only sets or clears the current port's bit. Lists are rebuilt on port
 * change or reset, and the mappings are saved in onDestroy.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.DialogBindingKeyInput;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.virtualpad.InputDeviceHelper;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.KeyMapInfo;
import com.galdanix.virtualpad.db.OperationKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GameHandlerSettingFragment extends BaseGameMenuFragment {

    /**
     * Outer adapter whose items are the group wrappers; its getData() is what validateKeyMapInfo
     * scans for conflicts.
     */
    private KeyMappingBaseAdapter mKeyMappingAdapter;
    private RadioGroup mRadioGroupPort;
    /**
     * Port index from 0 to 3, used as a bit position (1L << mCurrentPort) in each mapping's port
     * mask; it stays 0 when the port selector is hidden.
     */
    private int mCurrentPort = 0;

    /**
     * Operation-code filter read only in net play; while it is non-zero,
     * OperationKeyMapGroupWrapper.shouldIgnore hides shortcuts whose code shares no bit with it.
     */
    private long gameOps = 0;

    /**
     * Set in onInitView from the fragment arguments; every load, reset and save goes through it,
     * so it must be set before onInitData or any listener runs.
     */
    private BaseEmuKeysConfigure emuKeysConfigure;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_handler_setting;
    }

    /**
     * Creates new group wrappers on each call (first load, reset, port change), so every group
     * starts with port -1 and builds its lists for mCurrentPort on first bind.
     */
    @Override
    public void onInitData() {
        List<BaseKeyMapGroupWrapper<?>> baseKeys = new ArrayList<>();
        // 加载内置按键 EmuKeyProperties
        List<EmuKeyProperties> emuKeys = emuKeysConfigure.loadInternalKeys().stream().filter(keyProperties -> keyProperties.getSource() >= 0)
                .sorted((o1, o2) -> {
                    // Non-buttons sort before buttons, since Boolean.compare puts false first.
                    if (o1.isButton() != o2.isButton()) {
                        return Boolean.compare(o1.isButton(), o2.isButton());
                    }
                    // Among non-buttons, the D-pad (0) comes before the joystick (1), and other
                    // keys (3) come last; buttons compare equal, so the sort keeps their load
                    // order.
                    if (!o1.isButton() && !o2.isButton()) { 
                        return Integer.compare(getKeyTypePriority(o1), getKeyTypePriority(o2)); 
                    }
                    return 0; 

                })
                .collect(Collectors.toList());
        baseKeys.add(new EmuKeyMapGroupWrapper("基本按键", emuKeys));
        // Negative sources other than -1 form a second group, which is added only if non-empty;
        // source -1 appears in neither group.
        emuKeys = emuKeysConfigure.loadInternalKeys().stream().filter(keyProperties -> keyProperties.getSource() < 0 && keyProperties.getSource() != -1).collect(Collectors.toList());
        if (!emuKeys.isEmpty()) baseKeys.add(new EmuKeyMapGroupWrapper("体感模拟", emuKeys));
        // 加载连招组合键
        emuKeys = emuKeysConfigure.loadUserKeys();
        // A null or empty user key list adds no group.
        if (emuKeys != null && !emuKeys.isEmpty()) {
            baseKeys.add(new EmuKeyMapGroupWrapper("连招组合键", emuKeys));
        }
        // Shortcut keys are offered only for port 0, so switching to another port drops that
        // group.
        if (mCurrentPort == 0) {
            List<OperationKeyProperties> operationKeyProperties = emuKeysConfigure.loadOperationKeys();
            if (!(operationKeyProperties == null || operationKeyProperties.isEmpty())) {
                // gameOps is only ever assigned here and is never reset to 0 by this class.
                if (emuKeysConfigure.isNetPlay()) {
                    gameOps = emuKeysConfigure.getNetplayFilterOpt();
                }
                baseKeys.add(new OperationKeyMapGroupWrapper("功能快捷键", operationKeyProperties));
            }
        }
        // 更新适配器数据
        mKeyMappingAdapter.setNewData(baseKeys);
    }

    /**
     * Rank used only for non-button keys in the sort above, so the button rank 2 is never reached
     * from there.
     */
    private int getKeyTypePriority(EmuKeyProperties key) {
        if (key.isDpad()) return 0;  // D-pad 最高优先级
        if (key.isJoystick()) return 1;  // Joystick 次优先级
        if (key.isButton()) return 2;
        return 3;  
    }
    /**
     * True when the input device helper for this system id reports that it supports more than one
     * input port.
     */
    private boolean multipleInputPortSupported() {
        return InputDeviceHelper.getInstance(getContext(), emuKeysConfigure.getEmuSystem().getSystemId()).isEmuSupportMultipleInputPort();
    }

    /**
     * Hides the port selector in net play or when the system has one port, which leaves editing on
     * port 0.
     */
    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        // Reads the configuration object passed under "KeyConfiguration"; a missing argument would
        // fail the later calls.
        emuKeysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        RecyclerView recyclerView = root.findViewById(R.id.mRecyclerView);
        mKeyMappingAdapter = new KeyMappingBaseAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mKeyMappingAdapter.bindToRecyclerView(recyclerView);

        // Initialize Port Selection RadioGroup
        mRadioGroupPort = root.findViewById(R.id.radioGroupPort);
        View lyInputPort = root.findViewById(R.id.lyInputPort);
        // When the selector is shown, the radio button for mCurrentPort is checked; the change
        // listener ignores a check that matches the current port.
        if (multipleInputPortSupported() && !emuKeysConfigure.isNetPlay()) {
            lyInputPort.setVisibility(View.VISIBLE);
            updateRadioGroupSelection();
        } else {
            lyInputPort.setVisibility(View.GONE);
        }
    }

    /**
     * Persists the edited mappings when the fragment is destroyed, after the base class cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        emuKeysConfigure.savePhysicalKeyMap();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> doBack());
        // Reset restores the configuration's physical key map and then rebuilds all groups from
        // it.
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            emuKeysConfigure.resetPhysicalKeyMap();
            onInitData();
        });
        // Set listener for RadioGroup to handle port selection
        mRadioGroupPort.setOnCheckedChangeListener((group, checkedId) -> {
            // Radio ids other than the four port buttons leave -1, which the check below ignores.
            int portIndex = -1;
            if (checkedId == R.id.radioP1) {
                portIndex = 0;
            } else if (checkedId == R.id.radioP2) {
                portIndex = 1;
            } else if (checkedId == R.id.radioP3) {
                portIndex = 2;
            } else if (checkedId == R.id.radioP4) {
                portIndex = 3;
            }

            // Example: going from P1 to P3 sets mCurrentPort to 2 and rebuilds every group so that
            // only mappings with bit 2 set are shown.
            if (portIndex != -1 && portIndex != mCurrentPort) { // Only update if port is valid and different
                mCurrentPort = portIndex;
                // Reload the key mappings for the new port
                onInitData();
            }
        });
    }
    /**
     * Values outside 0 to 3 leave the group's check unchanged.
     */
    private void updateRadioGroupSelection() {
        if (mRadioGroupPort != null) {
            switch (mCurrentPort) {
                case 0:
                    mRadioGroupPort.check(R.id.radioP1);
                    break;
                case 1:
                    mRadioGroupPort.check(R.id.radioP2);
                    break;
                case 2:
                    mRadioGroupPort.check(R.id.radioP3);
                    break;
                case 3:
                    mRadioGroupPort.check(R.id.radioP4);
                    break;
            }
        }
    }

    /**
     * Runs runnable only when the new input may be bound to parentMapInfo on the current port. A
     * name already in this key's visible list gives a toast and nothing else. The first other key
     * found holding the same name on any port loses the current port's bit. If that mapping is
     * visible, a dialog lets the user keep it or move it; otherwise runnable runs at once.
     */
    public <T> void validateKeyMapInfo(KeyMapInfo keyMapInfo,
                                       MapInfoWrapper<T> parentMapInfo, Runnable runnable) {
        //检查 keyMapInfo 是否已经映射到当前按键（parentMapInfo），如果是，进行提示
        for (KeyMapInfo otherMapInfo : parentMapInfo.keyMaps) {
            // Compares by name against keyMaps, the current port's filtered list, so a mapping of
            // this key that exists only on another port is not treated as a duplicate here.
            if (otherMapInfo.getName().equals(keyMapInfo.getName())) {
                ToastUtils.showShortToast(getActivity(), "该按键已存在,无需重复映射！");
                return;
            }
        }
        //这个遍历需要所有的按键(遍历外层可以简单理解为手柄的按键标识)都要遍历到
        for (BaseKeyMapGroupWrapper wrapper : mKeyMappingAdapter.getData()) {
            // Builds the lists for the current port even if the group has not been shown yet.
            wrapper.getMapInfoList();
            //这个遍历是基本按键或者其他按键分组
            for (Object o : wrapper.originalKeyMaps) {
                // originalKeyMaps is walked instead of displayKeyMaps so that keys hidden by
                // shouldIgnore are also checked for conflicts.
                MapInfoWrapper<?> otherMapInfo = (MapInfoWrapper<?>) o;
                //这个遍历轮询其他按键某个具体的按键映射（X键的映射，Y键的映射）
                for (KeyMapInfo keyMap : otherMapInfo.originalKeyMaps) { //based on single map
                    if (keyMap.getName().equals(keyMapInfo.getName())) {
                        // Example: a mask of 0b0101 (ports 0 and 2) edited on port 0 becomes
                        // 0b0100, so the mapping survives for port 2; editing on port 2 afterwards
                        // gives 0 and removes it.
                        long oldMask = keyMap.getPortMask();
                        //更新掩码，去掉当前端口对应的位，最后得到0或者其他值，大于0说明还在其他端口映射了
                        keyMap.setPortMask(oldMask & ~(1L << mCurrentPort));
                        // Each path after a removal returns, so the loop over originalKeyMaps
                        // never advances after it has been changed.
                        boolean removedMap = keyMap.getPortMask() == 0;
                        if (removedMap) otherMapInfo.originalKeyMaps.remove(keyMap);
                        // Asks only when the conflicting mapping is visible on this port in a
                        // shown group; otherwise the bit is dropped silently and the binding goes
                        // ahead.
                        if (otherMapInfo.keyMaps.contains(keyMap)
                                && wrapper.displayKeyMaps.contains(otherMapInfo)) {
                            // 进行提示
                            DialogUtils.showTipsDialog(getContext(), "提示",
                                    "该按键已经映射到" + otherMapInfo.keyName + "，是否覆盖？",
                                    () -> {
                                        // The first callback puts the old mask back and, if the
                                        // mapping was removed, re-appends it to the end of
                                        // originalKeyMaps, leaving the new input unbound.
                                        keyMap.setPortMask(oldMask);
                                        if (removedMap) {
                                            otherMapInfo.originalKeyMaps.add(keyMap);
                                        }
                                    },
                                    () -> {
                                        // The second callback removes the mapping from the
                                        // conflicting key's visible list; it goes through the
                                        // adapter when one exists so the row is animated out, and
                                        // then the new binding runs.
                                        int index = otherMapInfo.keyMaps.indexOf(keyMap);
                                        if (otherMapInfo.keyMapInfoAdapter == null) {
                                            otherMapInfo.keyMaps.remove(keyMap);
                                        } else {
                                            otherMapInfo.keyMapInfoAdapter.getData().remove(keyMap);
                                            otherMapInfo.keyMapInfoAdapter.notifyItemRemoved(index);
                                        }
                                        runnable.run();
                                    });
                            // Returns while the dialog is open; runnable runs later only from the
                            // callback that accepts the move.
                            return;
                        }
                        runnable.run();
                        return;
                    }
                }
            }
        }
        // Reached when no key, in any group, has a mapping with this name.
        runnable.run();
    }


    /**
     * Groups one list of key properties and turns each key's map lists into MapInfoWrapper rows
     * for the current port. Subclasses supply the map lists, the row names and which keys to hide.
     */
    public abstract class BaseKeyMapGroupWrapper<T> {
        //originalKeyMaps 保存全部映射组
        //displayKeyMaps 过滤掉 shouldIgnore 的映射组，用于页面显示
        private KeyMappingAdapter<T> keyMappingAdapter;
        /**
         * Rows shown on screen: originalKeyMaps minus the rows whose key shouldIgnore rejects.
         */
        public final List<MapInfoWrapper<T>> displayKeyMaps = new ArrayList<>();
        /**
         * All rows, hidden ones included; validateKeyMapInfo searches this list.
         */
        public final List<MapInfoWrapper<T>> originalKeyMaps = new ArrayList<>();
        public String groupName;
        public List<T> mData;
        /**
         * Port these lists were last built for; -1 means not built yet, so the first
         * getMapInfoList call always builds them.
         */
        public int port = -1;

        public BaseKeyMapGroupWrapper(String groupName, List<T> data) {
            mData = data;
            this.groupName = groupName;
        }

        /**
         * Rebuilds lazily, only when mCurrentPort differs from the port the lists were built for.
         */
        private List<MapInfoWrapper<T>> getMapInfoList() {
            //处理port发生变化
            if (port != mCurrentPort) {
                port = mCurrentPort;
                buildMapInfoList();
            }
            return displayKeyMaps;
        }

        /**
         * Creates the nested adapter once per group and reuses it on rebinds.
         */
        public KeyMappingAdapter<T> getOrCreateAdapter() {
            if (keyMappingAdapter == null) {
                keyMappingAdapter = new KeyMappingAdapter<>(this);
            }
            return keyMappingAdapter;
        }

        /**
         * Requires getOrCreateAdapter to have run first, as the outer adapter's convert does.
         */
        public void update() {
            keyMappingAdapter.setNewData(getMapInfoList());
        }


        /**
         * One row is made per map list of each key, so a key with four lists yields four rows.
         * Each row keeps the full list as originalKeyMaps and a copy filtered to the current
         * port's bit as keyMaps.
         */
        public void buildMapInfoList() {
            originalKeyMaps.clear();
            displayKeyMaps.clear();
            for (T keyProperty : mData) {
                // 获取按键的多个映射组
                List<KeyMapInfo>[] keyMaps = getKeyMaps(keyProperty);

                for (int i = 0; i < keyMaps.length; i++) {
                    List<KeyMapInfo> list = keyMaps[i];
                    String mapInfoName =
                            getMapInfoName(keyProperty, i, keyMaps.length);// 每组按键一个MapInfoWrapper
                    // Example: on port 1 the test bit is 0b10, so a mapping with mask 0b11 is kept
                    // and one with 0b01 is dropped.
                    List<KeyMapInfo> filteredKeys =
                            list.stream().filter(o -> (o.getPortMask() & (1L << port)) != 0L)
                                    .collect(Collectors.toList());
                    MapInfoWrapper<T> mapInfoWrapper =
                            new MapInfoWrapper<>(keyProperty, mapInfoName, filteredKeys, list);
                    originalKeyMaps.add(mapInfoWrapper);
                    // Hidden keys still get a row in originalKeyMaps, so their mappings stay
                    // searchable for conflicts.
                    if (!shouldIgnore(keyProperty)) {
                        //过滤掉不需要显示的
                        displayKeyMaps.add(mapInfoWrapper);
                    }
                }
            }
        }

        /**
         * 获取按键的映射
         *
         * @return 返回按键
         */
        protected abstract List<KeyMapInfo>[] getKeyMaps(T t);

        /**
         * 自定义按键名称，方便给各个按键添加标识
         *
         * @param position 位置，0-3，一般是4种映射
         * @return 格式化后的名称
         */
        public abstract String getMapInfoName(T t, int position, int total);

        /**
         * True keeps the key's rows out of displayKeyMaps while leaving them in originalKeyMaps.
         */
        protected abstract boolean shouldIgnore(T t);

    }

    public class EmuKeyMapGroupWrapper extends BaseKeyMapGroupWrapper<EmuKeyProperties> {
        public EmuKeyMapGroupWrapper(String groupName, List<EmuKeyProperties> data) {
            super(groupName, data);
        }

        /**
         * Buttons and keys with one map list use the plain key text. Four or more lists get
         * direction labels, and two or three lists get axis labels. A position with no label falls
         * back to the plain text.
         */
        @Override
        public String getMapInfoName(EmuKeyProperties emuKeyProperties, int position, int total) {
            if (total <= 1 || emuKeyProperties.isButton()) {
                return emuKeyProperties.getKeyInfoText(); // 单一映射时直接返回名称
            }
            // 处理多组映射的情况
            if (total > 3) {
                // Sources -4 and -7 use the second direction set, and other sources use the first.
                if (emuKeyProperties.getSource() == -4
                        || emuKeyProperties.getSource() == -7) {
                    // source 为 -4 或 -7 时映射顺序：左前右后
                    if (position == 0) return emuKeyProperties.getKeyInfoText() + ": 左";
                    if (position == 1) return emuKeyProperties.getKeyInfoText() + ": 前";
                    if (position == 2) return emuKeyProperties.getKeyInfoText() + ": 右";
                    if (position == 3) return emuKeyProperties.getKeyInfoText() + ": 后";
                } else {
                    // 其他键的映射顺序
                    if (position == 0) return emuKeyProperties.getKeyInfoText() + ": 左";
                    if (position == 1) return emuKeyProperties.getKeyInfoText() + ": 上";
                    if (position == 2) return emuKeyProperties.getKeyInfoText() + ": 右";
                    if (position == 3) return emuKeyProperties.getKeyInfoText() + ": 下";
                }
            } else {
                // 总组数为 2 或 3 时的映射顺序
                if (position == 0) return emuKeyProperties.getKeyInfoText() + ": X";
                if (position == 1) return emuKeyProperties.getKeyInfoText() + ": Y";
                if (position == 2) return emuKeyProperties.getKeyInfoText() + ": Z";
            }
            // Reached for positions beyond the labelled ones, for example position 4 when there
            // are five lists.
            return emuKeyProperties.getKeyInfoText(); // 未定义的情况下保持默认
        }



        @Override
        protected List<KeyMapInfo>[] getKeyMaps(EmuKeyProperties emuKeyProperties) {
            return emuKeyProperties.getKeyMaps();
        }

        /**
         * Key groups never hide keys.
         */
        @Override
        protected boolean shouldIgnore(EmuKeyProperties emuKeyProperties) {
            return false;
        }
    }

    /**
     * Wraps the function shortcut keys; each row is named by the shortcut's description no matter
     * how many map lists it has.
     */
    public class OperationKeyMapGroupWrapper extends BaseKeyMapGroupWrapper<OperationKeyProperties> {
        public OperationKeyMapGroupWrapper(String groupName, List<OperationKeyProperties> data) {
            super(groupName, data);
        }

        @Override
        public String getMapInfoName(OperationKeyProperties operationKeyProperties, int position, int total) {
            return operationKeyProperties.getDescription();
        }


        @Override
        protected List<KeyMapInfo>[] getKeyMaps(OperationKeyProperties operationKeyProperties) {
            return operationKeyProperties.getKeyMaps();
        }

        /**
         * Example: with gameOps 0b0110, a code of 0b0001 is hidden and a code of 0b0100 stays
         * visible; with gameOps 0, nothing is hidden.
         */
        @Override
        protected boolean shouldIgnore(OperationKeyProperties operationKeyProperties) {
            return gameOps != 0 && (operationKeyProperties.getOperationCode() & gameOps) == 0;
        }
    }

    /**
     * One row for a single map list of one key, pairing the list filtered to the current port with
     * the full list it came from.
     */
    public class MapInfoWrapper<T> {

        /**
         * Created lazily by getOrCreateAdapter; validateKeyMapInfo checks for null before using
         * it.
         */
        public KeyMapInfoAdapter keyMapInfoAdapter;
        T keyProperties;
        String keyName;
        /**
         * Current port's mappings; it becomes the inner adapter's data in update().
         */
        List<KeyMapInfo> keyMaps;
        /**
         * List returned by the key's getKeyMaps; adds and removes here change the key's mappings
         * on every port.
         */
        List<KeyMapInfo> originalKeyMaps;

        public MapInfoWrapper(T keyProperties, String keyName, List<KeyMapInfo> keyMaps, List<KeyMapInfo> originalKeyMaps) {
            this.keyProperties = keyProperties;
            this.keyName = keyName;
            this.keyMaps = keyMaps;
            this.originalKeyMaps = originalKeyMaps;
        }

        /**
         * Creates the inner adapter once. Its empty view is a child row with the delete button
         * hidden, and tapping it opens the binding dialog, so a key with no mapping on this port
         * can still be bound.
         */
        public KeyMapInfoAdapter getOrCreateAdapter(BaseKeyMapGroupWrapper<T> baseKeyMapGroupWrapper) {
            if (keyMapInfoAdapter == null) {
                keyMapInfoAdapter = new KeyMapInfoAdapter<>(baseKeyMapGroupWrapper, this);
                // The added mapping gets the current port's bit, goes to the front of both the
                // full list and the shown list, and the adapter is notified.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_keymapping_child, null, false);
                view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
                view.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        DialogBindingKeyInput inputDialog = new DialogBindingKeyInput(getContext(),
                                keyName);
                        inputDialog.setGamePadInputListener(keyMapInfo -> {
                            validateKeyMapInfo(keyMapInfo, MapInfoWrapper.this, () -> {
                                keyMapInfo.setPortMask(keyMapInfo.getPortMask() | (1L << mCurrentPort));
                                originalKeyMaps.add(0, keyMapInfo); // 添加新的映射
                                keyMapInfoAdapter.getData().add(0, keyMapInfo); // 插入到适配器
                                // The first item replaces the empty view, so the whole list is
                                // refreshed; later items are animated in at position 0.
                                if(keyMapInfoAdapter.getData().size() == 1){
                                    keyMapInfoAdapter.notifyDataSetChanged();
                                }else {
                                    keyMapInfoAdapter.notifyItemInserted(0);
                                }
                            });

                        });
                        inputDialog.show();
                    }
                });
                keyMapInfoAdapter.setEmptyView(view);
            }
            return keyMapInfoAdapter;
        }

        /**
         * Requires getOrCreateAdapter to have run, as KeyMappingAdapter.convert does before
         * calling it.
         */
        public void update() {
            keyMapInfoAdapter.setNewData(keyMaps);
        }
    }

    /**
     * Outer list adapter: binds each group's name and gives its nested list the group's adapter.
     */
    public class KeyMappingBaseAdapter extends BaseQuickAdapter<BaseKeyMapGroupWrapper<?>, BaseViewHolder> {

        public KeyMappingBaseAdapter() {
            super(R.layout.emu_handler_base_item);
        }

        /**
         * update() here also triggers the lazy build of the group's rows for the current port.
         */
        @Override
        protected void convert(BaseViewHolder helper, BaseKeyMapGroupWrapper<?> item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.groupName);
            RecyclerView rvMapList = helper.getView(R.id.mRecyclerView);
            rvMapList.setLayoutManager(new LinearLayoutManager(mContext));
            rvMapList.setAdapter(item.getOrCreateAdapter());
            item.update();
        }
    }

    /**
     * Middle list adapter that shows one row per visible MapInfoWrapper, each row holding its own
     * inner list of bound inputs and an add button.
     */
    public class KeyMappingAdapter<T> extends BaseQuickAdapter<MapInfoWrapper<T>, BaseViewHolder> {

        private final BaseKeyMapGroupWrapper<T> mKeyMapGroupWrapper;

        public KeyMappingAdapter(BaseKeyMapGroupWrapper<T> item) {
            super(R.layout.item_keymapping);
            mKeyMapGroupWrapper = item;
        }

        @Override
        protected void convert(BaseViewHolder helper, MapInfoWrapper<T> item) {
            TextView tvDisplayName = helper.getView(R.id.tvDisplayName);
            tvDisplayName.setText(item.keyName);
            RecyclerView rvMapList = helper.getView(R.id.rvMapList);
            rvMapList.setLayoutManager(new LinearLayoutManager(mContext));
            rvMapList.setAdapter(item.getOrCreateAdapter(mKeyMapGroupWrapper));

            // Reloads the inner list from keyMaps each time the row is bound.
            item.update();

            helper.getView(R.id.btnAdd).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    DialogBindingKeyInput inputDialog = new DialogBindingKeyInput(mContext,
                            item.keyName);
                    inputDialog.setGamePadInputListener(keyMapInfo ->
                            validateKeyMapInfo(keyMapInfo, item, () -> {
                                // Setting the current port's bit with OR keeps any bits the new
                                // mapping already carries.
                                keyMapInfo.setPortMask(keyMapInfo.getPortMask() | (1L << mCurrentPort));
                                item.originalKeyMaps.add(0, keyMapInfo); // 添加新的映射
                                item.keyMapInfoAdapter.getData().add(0, keyMapInfo); // 插入到适配器
                                if(item.keyMapInfoAdapter.getData().size() == 1){
                                    item.keyMapInfoAdapter.notifyDataSetChanged();
                                }else {
                                    item.keyMapInfoAdapter.notifyItemInserted(0);
                                }
                            }));
                    inputDialog.show();
                }
            });
        }
    }

    /**
     * Innermost adapter listing the inputs bound to one row; each item can be deleted or replaced
     * for the current port only.
     */
    public class KeyMapInfoAdapter<T> extends BaseQuickAdapter<KeyMapInfo, BaseViewHolder> {

        public final MapInfoWrapper<T> mapInfoWrapper;
        private final BaseKeyMapGroupWrapper<T> mKeyMapGroupWrapper;

        public KeyMapInfoAdapter(BaseKeyMapGroupWrapper<T> baseKeyMapGroupWrapper, MapInfoWrapper<T> mapInfoWrapper) {
            super(R.layout.item_keymapping_child);
            this.mapInfoWrapper = mapInfoWrapper;
            mKeyMapGroupWrapper = baseKeyMapGroupWrapper;
        }

        /**
         * Delete clears only the current port's bit, and tapping the item rebinds it through
         * validateKeyMapInfo.
         */
        @Override
        protected void convert(BaseViewHolder helper, KeyMapInfo item) {
            TextView tvMappingName = helper.getView(R.id.tvMappingName);
            tvMappingName.setText(item.getName());

            helper.getView(R.id.btnDelete).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // Example: on port 1, a mask of 0b11 becomes 0b01, so the mapping stays for
                    // port 0 but leaves this port's list.
                    long newMask = item.getPortMask() & ~(1L << mCurrentPort);
                    item.setPortMask(newMask);
                    if (item.getPortMask() == 0) {
                        mapInfoWrapper.originalKeyMaps.remove(item);
                    }
                    // The row is always removed from the shown list, even when the mapping still
                    // exists on other ports.
                    int index = getData().indexOf(item);
                    getData().remove(index);
                    notifyItemRemoved(index); // 动态移除
                }
            });

            helper.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    DialogBindingKeyInput inputDialog = new DialogBindingKeyInput(mContext,
                            mapInfoWrapper.keyName);
                    inputDialog.setGamePadInputListener(keyMapInfo ->
                            validateKeyMapInfo(keyMapInfo, mapInfoWrapper, () -> {
                                // The index is found before the list changes, and the new mapping
                                // then takes the old one's place in the shown list.
                                int index = getData().indexOf(item);
                                item.setPortMask(item.getPortMask() & ~(1L << mCurrentPort));
                                if (item.getPortMask() == 0) {
                                    mapInfoWrapper.originalKeyMaps.remove(item);
                                }
                                // Inserts the new mapping into the full list at the same index the
                                // old mapping had in the shown list.
                                mapInfoWrapper.originalKeyMaps.add(index, keyMapInfo);
                                keyMapInfo.setPortMask(keyMapInfo.getPortMask() | (1L << mCurrentPort));
                                getData().set(index, keyMapInfo); // 设置新数据
                                notifyItemChanged(index); // 动态刷新
                            }));
                    inputDialog.show();
                }
            });
        }

    }

}
