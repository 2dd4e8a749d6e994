/*
 * Runs an on-screen key layout editor: the user selects overlay buttons on an
 * InputOverlaySettingView, and the panel offers sliders, step counters and checkboxes for only the
 * properties that every selected button supports. Each edit writes into the button's display info
 * for the key plan's current group type, then the overlay redraws. A dialog assigns keys to or
 * removes them from the current group by setting or clearing that group's bit in each key's group
 * type. The settings panel shrinks toward its toggle button and grows back with an animation, and
 * it hides while a dragged button overlaps it. Keys are saved when the fragment is destroyed.
 */
package com.galdanix.main.fragments.game;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.galdanix.main.R;
import com.galdanix.main.entitys.CustomKeyEntity;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.CounterControlButton;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.virtualpad.InputOverlayButtonBase;
import com.galdanix.virtualpad.InputOverlaySettingView;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;
import de.dlyt.yanndroid.oneui.dialog.SeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Layout editor fragment whose overlay, adapters and selection list are wired in onInitView,
 * onInitListener and a deferred doInit, in that order of availability.
 */
public class GameKeyEditFragment extends BaseGameMenuFragment {
    /**
     * Builds the rows for the options shared by every given button: it ANDs all option masks
     * together, keeps only the bits in validOpts, then adds one labelled row per bit in a fixed
     * order. For example, masks 7 and 5 share 5, which yields only the size and opacity rows.
     */
    private List<PropertySettingBean> buildPropertySettingBeanList(int validOpts, int... opts) {
        // Null or empty input gives an empty list rather than reading opts[0].
        if (opts == null || opts.length == 0) return new ArrayList<>();
        int publicOpt = opts[0];
        for (int i = 1; i < opts.length; i++) publicOpt =publicOpt & opts[i];
        // The caller passes 65535 for slider options or -65536 for checkbox options, so one call
        // returns only one kind of row.
        publicOpt = validOpts&publicOpt;
        List<PropertySettingBean> result = new ArrayList<>();
        if (hasFlag(publicOpt, 1)) {
            result.add(new PropertySettingBean(1, "按键大小"));
        }
        if (hasFlag(publicOpt, 2)) {
            result.add(new PropertySettingBean(2, "按键范围"));
        }
        if (hasFlag(publicOpt, 4)) {
            result.add(new PropertySettingBean(4, "按键透明度"));
        }
        if (hasFlag(publicOpt, 8)) {
            result.add(new PropertySettingBean(8, "按键动画效果"));
        }

        if (hasFlag(publicOpt, 16)) {
            result.add(new PropertySettingBean(16, "十字间距"));
        }
        if (hasFlag(publicOpt, 32)) {
            result.add(new PropertySettingBean(32, "死区范围"));
        }

        if (hasFlag(publicOpt, 65536)) {
            result.add(new PropertySettingBean(65536, "使用圆形边界"));
        }
        if (hasFlag(publicOpt, 131072)) {
            result.add(new PropertySettingBean(131072, "使用相对位置"));
        }
        if (hasFlag(publicOpt, 262144)) {
            result.add(new PropertySettingBean(262144, "8方向输入"));
        }
        if (hasFlag(publicOpt, 524288)) {
            result.add(new PropertySettingBean(524288, "限制摇杆边界"));
        }
        if (hasFlag(publicOpt, 1048576)) {
            result.add(new PropertySettingBean(1048576, "使用街机摇杆"));
        }
        if (hasFlag(publicOpt, 2097152)) {
            result.add(new PropertySettingBean(2097152, "使用圆形死区"));
        }
        if (hasFlag(publicOpt, 8388608)) {
            result.add(new PropertySettingBean(8388608, "死区中断"));
        }
        if (hasFlag(publicOpt, 4194304)) {
            result.add(new PropertySettingBean(4194304, "隐藏按键"));
        }
        return result;
    }

    /**
     * Key plan of the configuration being edited; its group type chooses which display info every
     * read and write uses.
     */
    private KeyPlanItem keyPlanItem;
    private BaseEmuKeysConfigure emuKeysConfigure;
    /**
     * Row that shows the selected key's name; it is shown only when exactly one button is
     * selected.
     */
    private View lyButtonName;
    private TextView tvButtonName;

    @Override
    public void onInitData() {
        // Setup waits for the overlay's first layout pass so the overlay has its size before keys
        // are loaded into it.
        mInputOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps doInit to a single run, even though global
                // layout fires again on later layouts.
                mInputOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                doInit();
            }
        });
    }

    /**
     * Reads the key configuration, the optional new macro key and the current-plan flag from the
     * arguments, hooks the selection listener, loads the keys into the overlay and, when the
     * configuration has key types, wires the group switch and add buttons.
     */
    private void doInit() {
        emuKeysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        CustomKeyEntity customKeyEntity = getArguments().getParcelable("CustomKeyEntity");
        isEditCurrent=getArguments().getBoolean("IsCurrentKeyPlan");
        keyPlanItem = emuKeysConfigure.getKeyPlanItem();
        mInputOverlay.setOnSelectionChangedListener(buttons -> {
            // An empty selection is treated as a selection of every displayed button, so the panel
            // then edits the whole layout.
            this.currentSelectedButtons = buttons.isEmpty() ? mInputOverlay.getDisplayInputOverlays() : buttons;
            int[] opts = this.currentSelectedButtons.stream().mapToInt(it -> it.getSettingOptions()).toArray();
            // Row type 0 is a direct slider for a single button; type 1 is a step counter that
            // applies a delta to many buttons.
            int showType = this.currentSelectedButtons.size() == 1 ? 0 : 1;
            if (this.currentSelectedButtons.size() != 1) {
                lyButtonName.setVisibility(View.GONE);
            } else {
                EmuKeyProperties keyProperties = this.currentSelectedButtons.get(0).getEmuKeyProperties();
                String keyName = keyProperties.getKeyInfoText();
                // Plain buttons get a prefix before their name; other keys show the name alone.
                tvButtonName.setText(keyProperties.isButton() ? "按键: " + keyName : keyName);
                lyButtonName.setVisibility(View.VISIBLE);
            }
            // Lower 16 bits are slider options, upper bits are checkbox options
            List<PropertySettingBean> settingBeanList = buildPropertySettingBeanList(65535, opts);
            // Row types must be set before setNewData, because the multi-item adapter picks each
            // row's layout from its type.
            settingBeanList.forEach(it -> it.setType(showType));
            mValueSettingAdapter.setNewData(settingBeanList);
            // -65536 has the upper 16 bits set, so only the checkbox flags from 65536 upward
            // survive the mask.
            List<PropertySettingBean> checkBeanList = buildPropertySettingBeanList(-65536, opts);
            mValueCheckAdapter.setNewData(checkBeanList);

            // Delete is offered only when at least one button is selected and every one of them is
            // a user-made macro key, never a built-in system key.
            if (!this.currentSelectedButtons.isEmpty() && this.currentSelectedButtons.stream().allMatch(it -> {
                EmuKeyProperties tmpProperties = it.getEmuKeyProperties();
                return tmpProperties instanceof GameMacrosKeyProperties && !((GameMacrosKeyProperties) tmpProperties).isSystemInnerKey();
            })) {
                btnDelete.setVisibility(View.VISIBLE);
            }else {
                btnDelete.setVisibility(View.GONE);
            }
        });
        // The configuration must be set on the overlay before refreshControls builds the on-screen
        // controls from it.
        mInputOverlay.updateKeysConfigure(emuKeysConfigure);
        mInputOverlay.refreshControls();
        if (customKeyEntity != null) {
            // The macro key from the arguments is added only after the overlay reports that
            // loading is complete, so it lands in the loaded layout.
            mInputOverlay.setLoadCompleteListener(() ->
                    mInputOverlay.addMacrosKey(customKeyEntity.isConsecutiveKey, customKeyEntity.name, customKeyEntity.cmd));
        }
        // A null type array means the configuration has no key groups, and the extra group options
        // stay hidden.
        SparseArray<String> keyTypeArray = emuKeysConfigure.getKeyTypeArray();
        if (keyTypeArray != null) {
            findViewById(R.id.ly_ext_opt).setVisibility(View.VISIBLE);
            TextView btnChangeType = findViewById(R.id.btnChangeType);
            btnChangeType.setText(mInputOverlay.getNextGroupInfo().getValue());
            btnChangeType.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    Map.Entry<Integer, String> nextGroupInfo = mInputOverlay.getNextGroupInfo();
                    // A null next group leaves the current group and label unchanged.
                    if (nextGroupInfo == null) return;
                    // A group change is stored in the database at once, then the overlay shows
                    // only that group's keys and the label moves on to the following group.
                    if (nextGroupInfo.getKey() != keyPlanItem.getGroupType()) {
                        keyPlanItem.setGroupType(nextGroupInfo.getKey());
                        EmuControllerDatabase.getInstance(getContext()).getEmuKeyPlanDao().update(keyPlanItem);
                        mInputOverlay.filterDisplayInputOverlays(nextGroupInfo.getKey());
                        nextGroupInfo = mInputOverlay.getNextGroupInfo();
                        btnChangeType.setText(nextGroupInfo.getValue());
                    }
                }
            });
            TextView btnAdd = findViewById(R.id.btnAddButton);
            btnAdd.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    int currentType = keyPlanItem.getGroupType();
                    // Cycles through the group keys in index order. With keys 1, 2 and 4 and
                    // current group 4 at index 2, (2 + 1) % 3 gives index 0, so nextType is 1.
                    int nextIndex = (keyTypeArray.indexOfKey(currentType) + 1) % keyTypeArray.size();
                    int nextType = keyTypeArray.keyAt(nextIndex);
                    // Candidates are the original keys whose group type has no bit in common with
                    // the current group.
                    List<EmuKeyProperties> originalKeyProperties = emuKeysConfigure.getOriginalEmuKeyProperties().stream().filter(properties -> (currentType & properties.getGroupType()) == 0).collect(Collectors.toList());
                    // Pre-checked entries are displayed keys that belong to nextType and are also
                    // in the candidate list.
                    List<EmuKeyProperties> selectedProperties = mInputOverlay.getDisplayInputOverlays().stream().map(it -> it.getEmuKeyProperties())
                            .filter(properties -> ((nextType & properties.getGroupType()) != 0) && originalKeyProperties.contains(properties))
                            .collect(Collectors.toList());
                    // With no candidates the dialog is not opened.
                    if(originalKeyProperties.isEmpty())return;
                    KeyListChooseDialog dialog = new KeyListChooseDialog(requireContext(),originalKeyProperties,selectedProperties,currentType,nextType);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Multi-choice dialog of candidate keys with a select-all toggle; on OK it applies only the
     * difference between the starting and the final checked sets.
     */
    public class KeyListChooseDialog extends AlertDialog implements DialogInterface.OnClickListener {
        private boolean isCheckAll = false;
        /**
         * setUpView must run before checkAll, because checkAll reads the adapter that setUpView
         * creates.
         */
        protected KeyListChooseDialog(@NonNull Context context, @NonNull List<EmuKeyProperties> properties, @NonNull List<EmuKeyProperties> selectedProperties, int currentType, int nextType) {
            super(context, R.style.OneUI4_AlertDialogTheme);
            // The caller's list is kept and changed in place as items are toggled.
            this.selectedProperties=selectedProperties;
            // Snapshot of the starting selection, kept for the diff that OK computes.
            this.originalProperties=new ArrayList<>(selectedProperties);
            this.currentType=currentType;
            this.nextType=nextType;
            LayoutInflater inflater = LayoutInflater.from(context);
            View inflate = inflater.inflate(R.layout.dialog_key_showhide, null);
            setUpView(inflate,properties);
            setView(inflate);
            setButton(BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
            setButton(BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
            isCheckAll=checkAll();
            ctCheckAll=inflate.findViewById(R.id.ctCheckAll);
            ctCheckAll.setChecked(isCheckAll);
            // The toggle flips the select-all state, then rewrites the selection and redraws every
            // row so the checkmarks match it.
            ctCheckAll.setOnClickListener(v->{
                isCheckAll=!isCheckAll;
                ctCheckAll.setChecked(isCheckAll);
                setDataSelectAll(isCheckAll);
                adapter.notifyDataSetChanged();
            });
            requestWindowFeature(1);
            Window window = getWindow();
            window.setSoftInputMode(16);
        }
        /**
         * True when every listed key is selected; an empty list counts as all selected.
         */
        private boolean checkAll(){
            return new HashSet<>(selectedProperties).containsAll(adapter.getData());
        }
        /**
         * Selecting all adds each listed key once and never duplicates one; clearing empties the
         * whole selection list.
         */
        private void setDataSelectAll(boolean isSelected){

            if(isSelected){
                List<EmuKeyProperties> data = adapter.getData();
                data.forEach(it->{if(!selectedProperties.contains(it))selectedProperties.add(it);});
            }else {
                selectedProperties.clear();
            }
        }
        /**
         * Called after each row toggle so the select-all checkmark follows the individual choices.
         */
        public void updateCheckSelectStatus(){
            isCheckAll=checkAll();
            ctCheckAll.setChecked(isCheckAll);
        }
        private List<EmuKeyProperties> selectedProperties;
        private List<EmuKeyProperties> originalProperties;
        private int currentType;
        private int nextType;
        private CheckedTextView ctCheckAll;

        private BaseQuickAdapter<EmuKeyProperties,BaseViewHolder> adapter;

        private void setUpView(View inflate, List<EmuKeyProperties> properties) {
            RecyclerView mRecyclerView = inflate.findViewById(R.id.mRecyclerView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
            // Rows use a multi-choice item layout and read their checked state from
            // selectedProperties on every bind.
            mRecyclerView.setAdapter(adapter = new BaseQuickAdapter<EmuKeyProperties, BaseViewHolder>(R.layout.sesl_select_dialog_multichoice,properties) {
                @Override
                protected void convert(BaseViewHolder helper, EmuKeyProperties item) {
                    CheckedTextView checkedTextView=helper.getView(android.R.id.text1);
                    checkedTextView.setTextColor(Color.BLACK);
                    checkedTextView.setText(item.getKeyInfoText());
                    checkedTextView.setChecked(selectedProperties.contains(item));
                    // A tap toggles the key in the selection and its checkmark together, then
                    // updates the select-all state.
                    helper.itemView.setOnClickListener(v->{
                        if(selectedProperties.contains(item)){
                            selectedProperties.remove(item);
                            checkedTextView.setChecked(false);
                        }else {
                            selectedProperties.add(item);
                            checkedTextView.setChecked(true);
                        }
                        updateCheckSelectStatus();
                    });
                }
            });
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which==AlertDialog.BUTTON_POSITIVE){
                //处理删除的
                List<EmuKeyProperties> removedProperties = originalProperties.stream().filter(properties -> !selectedProperties.contains(properties)).collect(Collectors.toList());
                processRemovedSelectedButtons(removedProperties,currentType,nextType);
                //处理新增的
                List<EmuKeyProperties> addedProperties = selectedProperties.stream().filter(properties -> !originalProperties.contains(properties)).collect(Collectors.toList());
                processAddedSelectedButtons(addedProperties,currentType,nextType);
                mInputOverlay.filterDisplayInputOverlays(currentType);
            }
        }
    }



    /**
     * Writes one slider value into the button's display info for the current group, then pushes
     * that info to the button and redraws the selection bounds. Values arrive as fractions, so a
     * progress of 150 arrives as 1.5.
     */
    private void updateValue(float value, int opt, InputOverlayButtonBase inputOverlayButtonBase) {
        int groupType = keyPlanItem.getGroupType();
        EmuKeyPropertyDisplayInfo displayInfo = inputOverlayButtonBase.getEmuKeyProperties().getDisplayInfo(groupType);
        switch (opt) {
            case 16: {
                displayInfo.setSpacing(value);
                break;
            }
            case 32: {
                displayInfo.setDeadZone(value);
                break;
            }
            case 1: {
                displayInfo.setScale(value);
                break;
            }
            case 2: {
                displayInfo.setPadding(value);
                break;
            }
            case 4: {
                // Opacity is stored one lower than its slider value, so the 1.0 to 2.0 slider
                // range maps to 0.0 to 1.0; getValue adds the 1 back.
                displayInfo.setAlpha(value - 1);
                break;
            }
            case 8: {
                displayInfo.setAnimScale(value);
                break;
            }
        }
        // Unknown option codes leave the display info as it was but still refresh the button and
        // overlay.
        inputOverlayButtonBase.onDisplayInfoUpdate(displayInfo);
        refreshInputOverlaySettingView();
    }

    /**
     * Applies one counter step to every selected button, or to every displayed button when none is
     * selected.
     */
    private void updateValueByStep(int opt, int step) {
        int type = keyPlanItem.getGroupType();
        // The loop runs over a copy, so later changes to the selection list do not affect it.
        List<InputOverlayButtonBase> tmpCurrentSelectedButtons = new ArrayList<>(currentSelectedButtons);
        List<InputOverlayButtonBase> buttons = tmpCurrentSelectedButtons.isEmpty() ? new ArrayList<>(mInputOverlay.getDisplayInputOverlays()) : tmpCurrentSelectedButtons;
        for (InputOverlayButtonBase button : buttons) {
            updateValueByyStep(opt,step,button);
            EmuKeyPropertyDisplayInfo displayInfo = button.getEmuKeyProperties().getDisplayInfo(type);
            button.onDisplayInfoUpdate(displayInfo);
        }
        refreshInputOverlaySettingView();
    }

    /**
     * Works in hundredths: read, add the step, clamp to the option's range, then divide by 100.
     * For a scale of 1.50 with step 5: 150 + 5 = 155, within 10..200, so the result is 1.55.
     */
    private void updateValueByyStep(int opt, int step, InputOverlayButtonBase button) {
        int value = getValue(opt,button);
        value = value+step;
        value = Math.max(value,getMinValue(opt));
        value = Math.min(value,getMaxValue(opt));
        updateValue(value/100.0f, opt, button);
    }

    /**
     * Reads the option from the button's display info for the current group and returns it in
     * hundredths; unknown options give 0.
     */
    private int getValue(int opt, InputOverlayButtonBase button){
        KeyPlanItem keyPlanItem = this.keyPlanItem;
        int type = keyPlanItem.getGroupType();
        EmuKeyPropertyDisplayInfo displayInfo = button.getEmuKeyProperties().getDisplayInfo(type);
        float value = 0.0f;
        switch (opt) {
            case 16: {
                value = displayInfo.getSpacing();
                break;
            }
            case 32: {
                value = displayInfo.getDeadZone();
                break;
            }
            case 1: {
                value = displayInfo.getScale();
                break;
            }
            case 2: {
                value = displayInfo.getPadding();
                break;
            }
            case 4: {
                // The 1 that updateValue subtracts is added back, so an opacity of 0.3 reads as
                // 130.
                value = 1.0f + displayInfo.getAlpha();
                break;
            }
            case 8: {
                value = displayInfo.getAnimScale();
                break;
            }
        }
        // Values are handled as hundredths, so a scale of 1.5 becomes 150. Rounding keeps a float
        // just below a whole hundredth at that hundredth.
        return Math.round(value*100);
    }


    /**
     * Every option has the same upper bound of 2.0.
     */
    private int getMaxValue(int opt) {
        return 200;
    }

    /**
     * Scale may go down to 0.1; every other option has a lower bound of 1.0.
     */
    private int getMinValue(int opt) {
        return switch (opt) {
            case 1 -> 10;
            default -> 100;
        };
    }
    /**
     * True when any bit of targetOpt is set in opts.
     */
    private boolean hasFlag(int opts, int targetOpt) {
        return (opts & targetOpt) != 0;
    }

    /**
     * A checkbox shows as checked only when the state holds for every target button; an empty
     * target list gives true for every known flag. Unknown flags give false.
     */
    private boolean getChecked(int opt) {
        List<InputOverlayButtonBase> tmpCurrentSelectedButtons = currentSelectedButtons;
        List<InputOverlayButtonBase> buttons = tmpCurrentSelectedButtons.isEmpty() ? mInputOverlay.getDisplayInputOverlays() : tmpCurrentSelectedButtons;
        int type = keyPlanItem.getGroupType();
        return switch (opt) {
            case 65536 -> buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).useCircleBoundType());
            case 131072 ->
                    buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).isRelativeStickCenter());
            // This flag is inverted: it is checked when no button uses four-way input.
            case 262144 ->
                    buttons.stream().noneMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).isFourWayInput());
            case 524288 ->
                    buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).isJoystickBound());
            case 1048576 ->
                    buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).isArcadeJoystick());
            case 2097152 ->
                    buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).useCircleDeadZoneBoundType());
            case 8388608 ->
                    buttons.stream().allMatch(it -> it.getEmuKeyProperties().getDisplayInfo(type).resetStatusOnDeadZone());
            // Checked when every target button is hidden.
            case 4194304 ->
                    buttons.stream().allMatch(it -> !it.getEmuKeyProperties().getDisplayInfo(type).isVisible());
            default -> false;
        };
    }

    /**
     * Writes one checkbox state into every target button's display info, using the same two
     * inversions as getChecked, then refreshes every target button and redraws.
     */
    private void setChecked(int opt, boolean value) {
        List<InputOverlayButtonBase> tmpCurrentSelectedButtons = currentSelectedButtons;
        List<InputOverlayButtonBase> buttons = tmpCurrentSelectedButtons.isEmpty() ? mInputOverlay.getDisplayInputOverlays() : tmpCurrentSelectedButtons;
        int type = keyPlanItem.getGroupType();
        switch (opt) {
            case 65536: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setCircleBoundType(value));
                break;
            }
            case 131072: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setRelativeStickCenter(value));
                break;
            }
            case 262144: {
                // Checking this box turns four-way input off.
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setFourWayInput(!value));
                break;
            }
            case 524288: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setJoystickBound(value));
                break;
            }
            case 1048576: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setArcadeJoystick(value));
                break;
            }
            case 2097152: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setCircleDeadZoneBoundType(value));
                break;
            }
            case 8388608: {
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setResetStatusOnDeadZone(value));
                break;
            }
            case 4194304: {
                // Checking this box makes the buttons invisible.
                buttons.forEach(it -> it.getEmuKeyProperties().getDisplayInfo(type).setVisible(!value));
                break;
            }
        }
        buttons.forEach(it -> it.onDisplayInfoUpdate(it.getEmuKeyProperties().getDisplayInfo(type)));
        refreshInputOverlaySettingView();
    }

    /**
     * The selection bounds are recomputed before the redraw, because size and spacing changes move
     * the button edges.
     */
    private void refreshInputOverlaySettingView() {
        mInputOverlay.computeSelectButtonBoundBox();
        mInputOverlay.update();
    }

    /**
     * Settings panel, its minimise toggle and the macro delete button; the delete button's
     * visibility follows the selection.
     */
    private View cvSettingPanel, btnMinMax, btnDelete;
    private InputOverlaySettingView mInputOverlay;

    /**
     * Slider for the overlay's grid cell size.
     */
    private SeekBar sbGridSize;

    /**
     * Finds the views and binds both adapters: sliders in a vertical list, checkboxes in a
     * wrapping flex row that starts at the left edge.
     */
    @Override
    public void onInitView(View view, @Nullable Bundle saveInstanceState) {
        cvSettingPanel = findViewById(R.id.cvSettingPanel);
        btnMinMax = findViewById(R.id.btnMinMax);
        tvButtonName = findViewById(R.id.tvButtonName);
        lyButtonName = findViewById(R.id.lyButtonName);
        mInputOverlay = findViewById(R.id.mInputOverlay);
        sbGridSize = findViewById(R.id.sbGridSize);
        RecyclerView rvProgressSetting = view.findViewById(R.id.rvProgressSetting);
        rvProgressSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        mValueSettingAdapter = new ValueSettingAdapter();
        mValueSettingAdapter.bindToRecyclerView(rvProgressSetting);
        RecyclerView rvCheckBoxSetting = view.findViewById(R.id.rvCheckBoxSetting);
        FlexboxLayoutManager lm = new FlexboxLayoutManager(getContext());
        lm.setFlexWrap(FlexWrap.WRAP);
        lm.setFlexDirection(FlexDirection.ROW);
        lm.setAlignItems(AlignItems.STRETCH);
        lm.setJustifyContent(JustifyContent.FLEX_START);
        rvCheckBoxSetting.setLayoutManager(lm);
        mValueCheckAdapter = new ValueCheckAdapter();
        mValueCheckAdapter.bindToRecyclerView(rvCheckBoxSetting);
        btnDelete=findViewById(R.id.btnDelete);
    }

    /**
     * Set from the arguments; when true, the parent's controller is refreshed on destroy.
     */
    private boolean isEditCurrent=false;
    /**
     * Shared buffer for getLocationOnScreen, so drags do not allocate a new array each time.
     */
    private final int[] mTempLocation = new int[2];
    /**
     * Starts dirty so the first drag measures the panel.
     */
    private boolean isPanelBoundsDirty = true;

    /**
     * Caches the panel's screen rectangle and measures again only after a layout has marked it
     * dirty.
     */
    private void updateSettingPanelBounds() {
        if (!isPanelBoundsDirty) return;
        cvSettingPanel.getLocationOnScreen(mTempLocation);
        panelRect.set(
                mTempLocation[0],
                mTempLocation[1],
                mTempLocation[0] + cvSettingPanel.getWidth(),
                mTempLocation[1] + cvSettingPanel.getHeight()
        );
        isPanelBoundsDirty = false;
    }

    /**
     * True while the user has minimised the panel, so drag handling does not bring it back.
     */
    private boolean isUserHidePanel = false;
    private final RectF dragRect = new RectF();
    private final RectF panelRect = new RectF();

    @Override
    public void onInitListener() {
        // Any layout pass may move or resize the panel, so the cached bounds are marked for a
        // fresh measurement.
        cvSettingPanel.getViewTreeObserver().addOnGlobalLayoutListener(() -> isPanelBoundsDirty = true);
        btnMinMax.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                ImageView ivMinMax = findViewById(R.id.ivMinMax);
                // A visible panel shrinks toward the toggle; anything else, including a panel
                // hidden by dragging, grows back out of it.
                if (cvSettingPanel.getVisibility() == View.VISIBLE) {
                    isUserHidePanel = true;
                    animatePanelToAnchorWithSpring(cvSettingPanel, btnMinMax);
                    ivMinMax.setImageResource(R.drawable.ic_s_maximize);
                } else {
                    isUserHidePanel = false;
                    animatePanelToShowFromAnchor(cvSettingPanel, btnMinMax);
                    ivMinMax.setImageResource(R.drawable.ic_s_minimize);
                }
            }
        });

        mInputOverlay.setOnDragListener((left, top, right, bottom) -> {
            // While the user has minimised the panel, drags neither show nor hide it.
            if (cvSettingPanel.getVisibility() == View.INVISIBLE && isUserHidePanel) return;
            updateSettingPanelBounds();
            mInputOverlay.getLocationOnScreen(mTempLocation);
            int offsetX = mTempLocation[0];
            int offsetY = mTempLocation[1];
            // The drag bounds are in overlay coordinates; adding the overlay's screen offset puts
            // them in the same screen space as panelRect.
            dragRect.set(
                    left + offsetX,
                    top + offsetY,
                    right + offsetX,
                    bottom + offsetY
            );
            // The panel is hidden while the dragged bounds overlap it and shown again once they
            // leave it.
            if (RectF.intersects(dragRect, panelRect)) {
                cvSettingPanel.setVisibility(View.INVISIBLE);
            } else {
                cvSettingPanel.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btnReset).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                mInputOverlay.resetAllControl();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                doBack();
            }
        });
        btnDelete.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The selection is filtered again so only user-made macro keys are deleted, and
                // nothing happens when none remain.
                List<EmuKeyProperties> properties = currentSelectedButtons.stream().map(it -> (EmuKeyProperties) it.getEmuKeyProperties()).filter(it -> it instanceof GameMacrosKeyProperties && !((GameMacrosKeyProperties) it).isSystemInnerKey()).collect(Collectors.toList());
                if(properties.isEmpty())return;
                mInputOverlay.deleteMacroKeys(properties);
            }
        });
        // The grid cell slider runs from 6 to 32 and starts at the overlay's current cell size.
        sbGridSize.setMin(6);
        sbGridSize.setMax(32);
        sbGridSize.setProgress(mInputOverlay.getCellSize());
        sbGridSize.setOverlapPointForDualColor(22);
        sbGridSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The cell size is applied only when the drag ends, once per gesture rather than on
            // every progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mInputOverlay.setCellSize(seekBar.getProgress());
            }
        });
    }

    /**
     * Keys are saved here, so every exit path keeps the edits; the parent's controller is
     * refreshed only when the current plan was edited.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mInputOverlay.saveKeys();
        if(isEditCurrent)getParent().refreshController();
    }
    /**
     * Keeps the listed keys that are also on the overlay, in overlay order; keys missing from the
     * overlay are dropped.
     */
    private List<EmuKeyProperties> getFromCurrentConfigList(List<EmuKeyProperties> list){
        return mInputOverlay.getInputOverlays().stream().map(it->it.getEmuKeyProperties()).filter(list::contains).collect(Collectors.toList());
    }
    /**
     * Clears the current group's bits from each key, leaving its other group bits as they were.
     * For example, group type 5 with currentType 4 becomes 1.
     */
    private void processRemovedSelectedButtons(List<EmuKeyProperties> list, int currentType, int nextType) {
        List<EmuKeyProperties> currentConfigList = getFromCurrentConfigList(list);
        for (EmuKeyProperties properties : currentConfigList) {
            properties.setGroupType(properties.getGroupType() & ~currentType);
        }
    }
    /**
     * Sets the current group's bits on each key, then builds display info for the current group
     * for only those keys that had none, passing nextType along.
     */
    private void processAddedSelectedButtons(List<EmuKeyProperties> list, int currentType, int nextType) {
        List<EmuKeyProperties> currentConfigList = getFromCurrentConfigList(list);
        List<EmuKeyProperties> keyPropertiesList = new ArrayList<>();
        for (EmuKeyProperties properties : currentConfigList) {
            properties.setGroupType(properties.getGroupType() | currentType);
            if (properties.getDisplayInfo(currentType) == null) keyPropertiesList.add(properties);
        }
        if (!keyPropertiesList.isEmpty()) mInputOverlay.buildDisplayInfos(keyPropertiesList, currentType, nextType);
    }
    /**
     * Shrinks and fades the panel toward the anchor's centre over 400 ms; it returns at once if
     * the panel is not visible.
     */
    public void animatePanelToAnchorWithSpring(View panel, View anchor) {
        if (panel.getVisibility() != View.VISIBLE) return;

        int[] panelLocation = new int[2];
        int[] anchorLocation = new int[2];
        panel.getLocationOnScreen(panelLocation);
        anchor.getLocationOnScreen(anchorLocation);

        // The pivot is the anchor's centre in the panel's own coordinates, found by subtracting
        // the two screen positions.
        float pivotX = anchorLocation[0] - panelLocation[0] + anchor.getWidth() / 2f;
        float pivotY = anchorLocation[1] - panelLocation[1] + anchor.getHeight() / 2f;

        panel.setPivotX(pivotX);
        panel.setPivotY(pivotY);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(panel,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.1f),
                PropertyValuesHolder.ofFloat(View.ALPHA,   1.0f, 0.0f)
        );
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // After hiding, pivot, scale and alpha go back to normal so the next show starts
                // from a clean state.
                panel.setVisibility(View.INVISIBLE);
                panel.setPivotX(panel.getWidth() / 2f);
                panel.setPivotY(panel.getHeight() / 2f);
                panel.setScaleX(1.0f);
                panel.setScaleY(1.0f);
                panel.setAlpha(1.0f);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });

        animator.start();
    }

    /**
     * Grows the panel out of the anchor's centre: 0.1 to 1.1 with a fade-in over 150 ms, then a
     * settle from 1.1 to 1.0 over 300 ms. It returns at once unless the panel is invisible.
     */
    public void animatePanelToShowFromAnchor(View panel, View anchor) {
        if (panel.getVisibility() != View.INVISIBLE) {
            return;
        }

        int[] panelLocation = new int[2];
        int[] anchorLocation = new int[2];
        panel.getLocationOnScreen(panelLocation);
        anchor.getLocationOnScreen(anchorLocation);

        float pivotX = anchorLocation[0] - panelLocation[0] + anchor.getWidth() / 2f;
        float pivotY = anchorLocation[1] - panelLocation[1] + anchor.getHeight() / 2f;

        panel.setPivotX(pivotX);
        panel.setPivotY(pivotY);
        // The starting scale and alpha are set right after the panel becomes visible so the expand
        // animation begins from them.
        panel.setVisibility(View.VISIBLE);
        panel.setScaleX(0.1f);
        panel.setScaleY(0.1f);
        panel.setAlpha(0.0f);

        ObjectAnimator expandAnimator = ObjectAnimator.ofPropertyValuesHolder(panel,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        );
        expandAnimator.setDuration(150);
        expandAnimator.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator settleAnimator = ObjectAnimator.ofPropertyValuesHolder(panel,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.1f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f, 1.0f)
        );
        settleAnimator.setDuration(300);
        settleAnimator.setInterpolator(new OvershootInterpolator(0.7f));

        AnimatorSet animatorSet = new AnimatorSet();
        // The settle starts only after the expand ends, which gives the overshoot-and-return
        // effect.
        animatorSet.playSequentially(expandAnimator, settleAnimator);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The pivot returns to the centre so later scaling is not anchored to the toggle.
                panel.setPivotX(panel.getWidth() / 2f);
                panel.setPivotY(panel.getHeight() / 2f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.start();
    }

    @Override
    protected boolean fullScreen() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_key_edit;
    }


    /**
     * Buttons that the panel edits; the selection listener sets it, putting every displayed button
     * in place of an empty selection.
     */
    private List<InputOverlayButtonBase> currentSelectedButtons;
    /**
     * One settings row: opts holds the row's single flag bit, and type chooses the slider or
     * counter layout in the multi-item adapter.
     */
    private static final class PropertySettingBean implements MultiItemEntity {
        public int opts;
        public String name;
        public int type;

        public PropertySettingBean(int opts, String name) {
            this.opts = opts;
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public int getItemType() {
            return type;
        }
    }

    private ValueSettingAdapter mValueSettingAdapter;

    /**
     * Slider rows: type 0 edits one button directly through a slider, and type 1 applies step
     * deltas to several buttons.
     */
    private final class ValueSettingAdapter extends BaseMultiItemQuickAdapter<PropertySettingBean, BaseViewHolder> {

        public ValueSettingAdapter() {
            // Starts with no data; the selection listener fills it through setNewData.
            super(null);
            addItemType(0, R.layout.item_keyedit_property_single);
            addItemType(1, R.layout.item_keyedit_property_multi);
        }

        @Override
        protected void convert(BaseViewHolder helper, PropertySettingBean item) {
            ((TextView) helper.getView(R.id.tvName)).setText(item.name);
            switch (helper.getItemViewType()) {
                case 0: {
                    SeekBar sk = helper.getView(R.id.sbValue);
                    sk.setMax(getMaxValue(item.opts));
                    sk.setMin(getMinValue(item.opts));
                    // The slider shows a button's value only for a single selection; otherwise it
                    // starts at 0.
                    if (currentSelectedButtons.size() != 1) {
                        sk.setProgress(0);
                    } else {
                        sk.setProgress(getValue(item.opts, currentSelectedButtons.get(0)));
                    }
                    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags write back, so the programmatic setProgress during
                            // binding does not change the button.
                            if (!fromUser || currentSelectedButtons.size() != 1)
                                return;
                            InputOverlayButtonBase inputOverlayButtonBase = currentSelectedButtons.get(0);
                            updateValue(progress / 100.0f, item.opts, inputOverlayButtonBase);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    break;
                }
                case 1: {
                    CounterControlButton button = helper.getView(R.id.mCounterControlButton);
                    // Each counter press moves the value by 5 hundredths, 0.05, in the direction
                    // that press reports.
                    button.setStepValue(5);
                    button.setOnValueChangeListener(step -> {
                        updateValueByStep(item.opts, step);
                    });
                    break;
                }
            }
        }
    }

    private ValueCheckAdapter mValueCheckAdapter;

    /**
     * Checkbox rows, one per shared flag; each row shows and sets that flag for all target buttons
     * together.
     */
    private final class ValueCheckAdapter extends BaseQuickAdapter<PropertySettingBean, BaseViewHolder> {

        public ValueCheckAdapter() {
            super(R.layout.item_keyedit_property_chekcbox);
        }


        @Override
        protected void convert(BaseViewHolder helper, PropertySettingBean item) {
            CheckBox checkbox = ((CheckBox) helper.itemView);
            checkbox.setText(item.name);
            // The old listener is detached before setting the state, so a recycled row does not
            // write its previous flag while being rebound.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(getChecked(item.opts));
            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setChecked(item.opts, isChecked);
            });
        }
    }
}
