/*
 * Presents a setting's CoreValue entries on a single cyclic wheel, starting at the entry whose key
 * matches the given default. Pressing OK hands the centred CoreValue to the callback, and every
 * button press dismisses the dialog.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galdanix.core.entitys.CoreSettingBean;
import com.galdanix.core.entitys.CoreValue;
import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.datepicker.WheelAdapter;
import com.galdanix.main.views.datepicker.WheelView;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.lang.reflect.Field;

/**
 * 滚轮选择器
 */
public class RangeChooseDialog extends AlertDialog implements DialogInterface.OnClickListener {
    //显示器
    private WheelView mWheelView;
    /**
     * Kept so that onClick can map the wheel's current index back to a CoreValue.
     */
    private WheelAdapter mWheelAdapter;
    //回调
    private ISelectCallback callback;

    public RangeChooseDialog(Context context, String title, String def, CoreSettingBean values, ISelectCallback callback) {
        super(context, resolveDialogTheme(context));
        this.callback = callback;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wheel_choose, null);
        setView(view);
        setTitle(title);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mWheelView = (WheelView) view.findViewById(R.id.wv_choose_view);
        mWheelView.setCyclic(true);
        mWheelView.setShowLine(false);
        mWheelView.setWheelView(false);
        init(def, values);
    }

    private void init(String def, CoreSettingBean settingBean) {
        try {
            // Clears WheelView's private customTextSize flag through reflection; if the field is
            // missing or inaccessible, the error is printed and the wheel keeps its own setting.
            Field field = WheelView.class.getDeclaredField("customTextSize");
            field.setAccessible(true);
            field.set(mWheelView, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWheelAdapter = new WheelAdapter() {
            @Override
            public int getItemsCount() {
                // Reads getValues on every call, so the wheel reflects the bean's array at the
                // time it is drawn.
                return settingBean.getValues().length;
            }

            @Override
            public Object getItem(int i) {
                return settingBean.getValues()[i];
            }

            @Override
            public int indexOf(Object o) {
                CoreValue coreValue = (CoreValue) o;
                for (int i = 0; i < settingBean.getValues().length; i++) {
                    if (settingBean.getValues()[i].getKey().equals(coreValue.getKey())) {
                        return i;
                    }
                }
                // Unmatched keys fall back to the first entry rather than signalling that the
                // value is absent.
                return 0;
            }
        };
        mWheelView.setAdapter(mWheelAdapter);
        int defaultIndex = getIndexFromValue(settingBean.getValues(), def);
        mWheelView.setCurrentItem(defaultIndex);
    }

    /**
     * Matches by key, not by display text. Example: keys a, b, c with default b give index 1, and
     * a default matching no key gives 0.
     */
    private int getIndexFromValue(CoreValue[] dataBeans, String data) {
        for (int i = 0; i < dataBeans.length; i++) {
            if (dataBeans[i].getKey().equals(data)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // -1 is the value of DialogInterface.BUTTON_POSITIVE; the negative button skips the
            // switch and only reaches the dismiss below.
            case -1://OK
                if (callback != null) {
                    //获取选择的是哪一项
                    CoreValue currentItemValue = (CoreValue) mWheelAdapter.getItem(mWheelView.getCurrentItem());
                    callback.onSelected(currentItemValue);
                }
                break;
        }
        //关闭对话框
        dismiss();
    }
}
