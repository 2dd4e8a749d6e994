/*
 * Shows the four player input ports as a two-column grid and lets the user switch ports on or off
 * and bind physical input devices to them. Port activity comes from InputOverlay's static port
 * state, and bound devices come from the per-system InputDeviceHelper singleton. This dialog and
 * its nested InputDeviceListDialog each register as change listeners with that helper, unregister
 * when dismissed, and redraw their lists whenever it reports a change. Tapping a port cell toggles
 * the port, while the add button opens InputDeviceListDialog, which records devices that send
 * input and writes the checked devices to the port when confirmed.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.virtualpad.InputDeviceHelper;
import com.galdanix.virtualpad.InputOverlay;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PortBindingViewDialog extends CommonCustomViewDialog implements InputDeviceHelper.OnDeviceInfoDataChangeListener {

    /**
     * Created in getCustomView, so it stays null until the view is built; onDeviceInfoDataChanged
     * checks for that before refreshing.
     */
    @Nullable
    private Adapter mAdapter;

    /**
     * Selects which InputDeviceHelper instance every lookup, listener registration and binding in
     * this file goes through.
     */
    private final EmuSystemId mEmuSystemId;

    public PortBindingViewDialog(@NonNull EmuSystemId emuSystemId) {
        this.mEmuSystemId = emuSystemId;
    }

    @Override
    protected View getCustomView() {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Layout margins are in pixels, so this inset does not scale with screen density.
        layoutParams.leftMargin = 12;
        layoutParams.rightMargin = 12;
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(recyclerView);
        List<String> list = new ArrayList<>();
        // Labels 1P to 4P sit at adapter positions 0 to 3, and those positions are the port
        // numbers passed to InputOverlay and InputDeviceHelper.
        for (int i = 1; i <= 4; i++) {
            list.add(i + "P");
        }
        mAdapter.setNewData(list);
        // Consumes every non-system key while the dialog is shown, so controller buttons do not
        // act on it; system keys such as back still get their default handling.
        Objects.requireNonNull(getDialog()).setOnKeyListener((dialog, keyCode, event) -> {
            return !event.isSystem();
        });
        // Paired with the removal in onDismiss; both go through getInstance with the same system
        // id.
        InputDeviceHelper.getInstance(getContext(), mEmuSystemId).addOnDeviceInfoDataChangeListener(this);
        return recyclerView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        InputDeviceHelper.getInstance(getContext(), mEmuSystemId).removeOnDeviceInfoDataChangeListener(this);
        super.onDismiss(dialog);
    }

    @Override
    protected String getTitle() {
        return "输入端口";
    }

    @Override
    public void onDeviceInfoDataChanged() {
        // Reads the field once into a local so the null check and the refresh use the same
        // reference.
        final Adapter adapter = mAdapter;
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_input_port_binding);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView tvName = helper.getView(R.id.tvName);
            // Captured once here and used by both click listeners; notifyDataSetChanged rebinds
            // every cell, which refreshes the captured value.
            final int pos = helper.getBindingAdapterPosition();
            tvName.setText(item);
            View selectView = helper.getView(R.id.vSelect);
            List<InputDeviceHelper.InputDeviceInfo> list = new ArrayList<>();
            // An active port gets one extra default InputDeviceInfo at the head of the list, ahead
            // of its bound devices; the loop below draws any entry whose deviceName is null or
            // empty as the virtual-key row.
            if (InputOverlay.isPortActive(helper.getBindingAdapterPosition())) {
                selectView.setBackgroundResource(R.drawable.shap_port_change_selected);
                InputDeviceHelper.InputDeviceInfo inputDeviceInfo = new InputDeviceHelper.InputDeviceInfo();
                list.add(inputDeviceInfo);
            } else {
                selectView.setBackgroundResource(R.drawable.shap_port_change_un_selected);
            }
            LinearLayout contentView = helper.getView(R.id.mContent);
            // Cells are recycled, so the old device rows must be cleared or each rebind would
            // append another set.
            contentView.removeAllViews();
            list.addAll(InputDeviceHelper.getInstance(PortBindingViewDialog.this.getContext(), mEmuSystemId).getBindingDeviceList(pos));
            for (int i = 0; i < list.size(); i++) {
                View itemView = LayoutInflater.from(PortBindingViewDialog.this.getContext()).inflate(R.layout.item_input_port_device, null, false);
                ImageView ivIcon = itemView.findViewById(R.id.ivIcon);
                TextView tvName1 = itemView.findViewById(R.id.tvName);
                if (TextUtils.isEmpty(list.get(i).deviceName)) {
                    ivIcon.setImageResource(R.mipmap.icon_v_normal);
                    tvName1.setText("虚拟按键");
                } else {
                    ivIcon.setImageResource(R.mipmap.icon_blue);
                    tvName1.setText(list.get(i).deviceName);
                }
                contentView.addView(itemView);
            }
            helper.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // Example: with only 2P active, tapping 2P deactivates it and hasValidPort
                    // reports none. 2P is then reactivated and the method returns without
                    // redrawing.
                    if (InputOverlay.isPortActive(pos)) {
                        InputOverlay.deactivatePort(pos);
                        // At least one port has to stay active
                        if (!InputOverlay.hasValidPort()) {
                            InputOverlay.activatePort(pos);
                            return;
                        }
                    } else {
                        InputOverlay.activatePort(pos);
                    }
                    notifyDataSetChanged();
                }
            });
            helper.getView(R.id.btnAddBinding).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBindingList(pos, item);
                }
            });
        }

        private void showBindingList(int pos, String name) {
            new InputDeviceListDialog(requireContext(), name, pos).show();
        }

    }

    /**
     * Lists every device known to InputDeviceHelper as checkable rows, with the port's current
     * bindings checked at the start. Key and motion events sent to the dialog register their
     * source devices, which triggers a reload through the change listener. The positive button
     * saves the checked set as the port's bindings, and cancel leaves the bindings unchanged.
     */
    public class InputDeviceListDialog extends AlertDialog implements DialogInterface.OnClickListener, InputDeviceHelper.OnDeviceInfoDataChangeListener {

        /**
         * Working selection edited by the check rows; it reaches the helper only when the positive
         * button is pressed.
         */
        private final List<InputDeviceHelper.InputDeviceInfo> currentDeviceList;
        private final List<InputDeviceHelper.InputDeviceInfo> allDeviceList;
        private final int inputPort;

        private Adapter adapter;

        protected InputDeviceListDialog(Context context, String portName, int inputPort) {
            super(context, R.style.OneUI4_AlertDialogTheme);
            this.inputPort = inputPort;
            this.currentDeviceList = new ArrayList<>();
            this.allDeviceList = new ArrayList<>();
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_device_list, null, false);
            RecyclerView recyclerView = view.findViewById(R.id.mRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            setTitle("绑定设备到当前端口" + portName);
            setUpView(recyclerView);
            setView(view);
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
            setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
            setOnDismissListener(dialog -> {
                InputDeviceHelper.getInstance(getContext(), mEmuSystemId).removeOnDeviceInfoDataChangeListener(this);
            });
            InputDeviceHelper.getInstance(getContext(), mEmuSystemId).addOnDeviceInfoDataChangeListener(this);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        public void onDeviceInfoDataChanged() {
            // Both lists are rebuilt from the helper, so checks that have not been confirmed are
            // replaced by the stored bindings each time the helper reports a change.
            allDeviceList.clear();
            currentDeviceList.clear();
            allDeviceList.addAll(InputDeviceHelper.getInstance(getContext(), mEmuSystemId).getAllInputDeviceList());
            currentDeviceList.addAll(InputDeviceHelper.getInstance(getContext(), mEmuSystemId).getBindingDeviceList(inputPort));
            adapter.setNewData(allDeviceList);
        }

        // Every input event is consumed and registers its source device
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Touch events are not overridden, so the buttons still respond to taps, while keys,
            // including back, never reach the dialog's views.
            tryAddInputDevice(event.getDevice());
            return true;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent ev) {
            tryAddInputDevice(ev.getDevice());
            return true;
        }

        private void tryAddInputDevice(InputDevice inputDevice) {
            InputDeviceHelper.getInstance(getContext(), mEmuSystemId).addInputDeviceInfo(inputDevice);
        }

        private void setUpView(RecyclerView recyclerView) {
            // The adapter must exist before onDeviceInfoDataChanged runs, because that method
            // hands the freshly loaded list to it.
            adapter = new Adapter();
            adapter.bindToRecyclerView(recyclerView);
            onDeviceInfoDataChanged();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Hands the rows checked in currentDeviceList to the helper as this port's
                    // bindings.
                    InputDeviceHelper.getInstance(getContext(), mEmuSystemId).bindInputDevice2Port(inputPort, currentDeviceList);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }

        private class Adapter extends BaseQuickAdapter<InputDeviceHelper.InputDeviceInfo, BaseViewHolder> {

            public Adapter() {
                super(R.layout.sesl_select_dialog_multichoice);
            }

            @Override
            protected void convert(BaseViewHolder helper, InputDeviceHelper.InputDeviceInfo item) {
                CheckedTextView textView = (CheckedTextView) helper.itemView;
                textView.setTextColor(Color.BLACK);
                textView.setText(item.deviceName);
                // Whether a row starts checked depends on InputDeviceInfo equality against the
                // working selection.
                textView.setChecked(currentDeviceList.contains(item));
                textView.setOnClickListener(v -> {
                    // The view's checked state is flipped first and then decides whether the
                    // device is added to or removed from the working selection.
                    textView.setChecked(!textView.isChecked());
                    if (textView.isChecked()) currentDeviceList.add(item);
                    else currentDeviceList.remove(item);
                });
            }
        }
    }

}
