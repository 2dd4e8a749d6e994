/*
 * Builds a horizontal row of a minus button and a plus button in init, which every constructor
 * calls once after the superclass is set up. Each tap goes through notifyStep to the single
 * registered listener, and the step size is read at the moment of the tap.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A "-" and a "+" button side by side. Each tap reports a signed step (minus or plus the step
 * value) to the listener; the control keeps no value of its own.
 */
public class CounterControlButton extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(int step);
    }

    /**
     * The step size for both buttons; with a value of 3, minus reports -3 and plus reports +3.
     */
    private int mStepValue = 1;
    private OnValueChangeListener mListener;

    public CounterControlButton(Context context) {
        super(context);
        init(context);
    }

    public CounterControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CounterControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button btnMinus = new Button(context);
        btnMinus.setText("-");
        // The lambda reads mStepValue when the tap happens, so a later setStepValue changes the
        // step for buttons that already exist.
        btnMinus.setOnClickListener(v -> notifyStep(-mStepValue));
        Button btnPlus = new Button(context);
        btnPlus.setText("+");
        btnPlus.setOnClickListener(v -> notifyStep(mStepValue));
        // Minus is added first, so it sits on the left.
        addView(btnMinus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(btnPlus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setStepValue(int stepValue) {
        mStepValue = stepValue;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Taps made before a listener is set are dropped.
     */
    private void notifyStep(int step) {
        if (mListener != null) {
            mListener.onValueChange(step);
        }
    }
}
