/*
 * Lets the user pick three shader layers on three cyclic wheels: a high-quality shader, a
 * special-effect shader and a LUT shader. Each list starts with an extra first entry that stands
 * for no shader. The wheels start at the indices stored in the given EmuShaderConfig. OK builds a
 * new config from the three current wheel positions and passes it to the optional callback. Wheel
 * positions and config indices are the same numbers, so index 0 always means the added first
 * entry.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galdanix.main.R;
import com.galdanix.main.config.EmuShaderConfig;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.datepicker.WheelAdapter;
import com.galdanix.main.views.datepicker.WheelView;
import com.galdanix.runtime.utils.ShaderManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShaderChooseDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * When null, the positive button builds and reports no config.
     */
    @Nullable
    public IShaderChooseDialog mIEmuConfigSingleDialog;

    private WheelView mWheelView, mWheelView2, mWheelView3;
    private WheelAdapter mWheelAdapter, mWheelAdapter2, mWheelAdapter3;
    private TextView tvTitle;

    /**
     * Starting wheel positions copied from the incoming config; they are used only to set the
     * wheels.
     */
    private int defaultIndex, defaultIndex2, defaultIndex3;

    /**
     * Name lists shown by the three wheels, each with one extra entry inserted at index 0 ahead of
     * the ShaderManager names.
     */
    private List<String> data1, data2, data3;

    public ShaderChooseDialog(Context context, String title, EmuShaderConfig emuShaderConfig, @Nullable IShaderChooseDialog<EmuShaderConfig> iShaderChooseDialog) {
        super(context, R.style.OneUI4_AlertDialogTheme);
        this.mIEmuConfigSingleDialog = iShaderChooseDialog;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_shader_choose, null);
        setView(view);
        setTitle(title);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setUpView(view);
        setUpData(emuShaderConfig);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (mIEmuConfigSingleDialog != null) {
                    EmuShaderConfig config = new EmuShaderConfig();
                    // Raw wheel positions are stored, so they count the extra first entry:
                    // choosing the first named shader saves index 1.
                    config.setHqShaderIndex(mWheelView.getCurrentItem());
                    config.setSpecialEffectShaderIndex(mWheelView2.getCurrentItem());
                    config.setLutShaderIndex(mWheelView3.getCurrentItem());
                    mIEmuConfigSingleDialog.onSelected(config);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    /**
     * Must run before setUpData, which sets fields and adapters on the wheels found here.
     */
    protected void setUpView(View rootView) {
        mWheelView = (WheelView) rootView.findViewById(R.id.wv_choose_view);
        mWheelView.setCyclic(true);
        mWheelView.setShowLine(false);
        mWheelView.setWheelView(false);
        mWheelView2 = (WheelView) rootView.findViewById(R.id.wv_choose_view2);
        mWheelView2.setCyclic(true);
        mWheelView2.setShowLine(false);
        mWheelView2.setWheelView(false);
        mWheelView3 = (WheelView) rootView.findViewById(R.id.wv_choose_view3);
        mWheelView3.setCyclic(true);
        mWheelView3.setShowLine(false);
        mWheelView3.setWheelView(false);
        // Looked up on the dialog itself rather than on rootView, unlike the wheels above.
        tvTitle = findViewById(R.id.tvTitle);
    }

    protected void setUpData(EmuShaderConfig emuShaderConfig) {
        try {
            // One reflective field handle clears customTextSize on all three wheels; any failure
            // stops at that point, and the exception is printed and ignored.
            Field field = WheelView.class.getDeclaredField("customTextSize");
            field.setAccessible(true);
            field.set(mWheelView, false);
            field.set(mWheelView2, false);
            field.set(mWheelView3, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        data1 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getHQShaderNames()));
        // Inserting at 0 shifts every shader name up by one. Example: if getHQShaderNames returns
        // three names, the wheel shows four entries and config index 2 selects the second name.
        data1.add(0, "无");
        data2 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getSpecialEffectShaderNames()));
        data2.add(0, "无");
        data3 = new ArrayList<>(Arrays.asList(ShaderManager.getInstance().getLutShaderNames()));
        data3.add(0, "无");

        mWheelAdapter = new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return data1.size();
            }

            @Override
            public Object getItem(int position) {
                return data1.get(position);
            }

            @Override
            public int indexOf(Object value) {
                for (int i = 0; i < data1.size(); i++) {
                    if (data1.get(i).equals(value)) return i;
                }
                // A value not in the list maps to position 0, the extra first entry.
                return 0;
            }
        };

        mWheelView.setAdapter(mWheelAdapter);
        defaultIndex = emuShaderConfig.getHqShaderIndex();
        // The stored index is used as the wheel position directly, with no range check in this
        // method.
        mWheelView.setCurrentItem(defaultIndex);

        mWheelAdapter2 = new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return data2.size();
            }

            @Override
            public Object getItem(int position) {
                return data2.get(position);
            }

            @Override
            public int indexOf(Object value) {
                for (int i = 0; i < data2.size(); i++) {
                    if (data2.get(i).equals(value)) return i;
                }
                return 0;
            }
        };

        mWheelView2.setAdapter(mWheelAdapter2);
        defaultIndex2 = emuShaderConfig.getSpecialEffectShaderIndex();
        mWheelView2.setCurrentItem(defaultIndex2);

        mWheelAdapter3 = new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return data3.size();
            }

            @Override
            public Object getItem(int position) {
                return data3.get(position);
            }

            @Override
            public int indexOf(Object value) {
                for (int i = 0; i < data3.size(); i++) {
                    if (data3.get(i).equals(value)) return i;
                }
                return 0;
            }
        };

        mWheelView3.setAdapter(mWheelAdapter3);
        defaultIndex3 = emuShaderConfig.getLutShaderIndex();
        mWheelView3.setCurrentItem(defaultIndex3);
    }

    /**
     * Generic so that the callback type names its result; this dialog always passes an
     * EmuShaderConfig.
     */
    public interface IShaderChooseDialog<T> {
        void onSelected(T result);
    }
}
