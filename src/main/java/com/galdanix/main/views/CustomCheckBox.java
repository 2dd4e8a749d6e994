package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A check box drawn as an image. A click asks the listener with the state the box would change
 * to; when a listener is set, the box itself only changes through setChecked, so the owner can
 * refuse a change (for a list row, by redrawing the rows). Without a listener a click toggles it.
 */
public class CustomCheckBox extends AppCompatImageView {
    private boolean isChecked = false;
    private OnCheckBoxListener checkBoxListener;

    public CustomCheckBox(Context context) {
        this(context, null);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateImage();
        setOnClickListener(v -> {
            boolean newState = !isChecked;
            if (checkBoxListener == null) {
                setChecked(newState);
                return;
            }
            checkBoxListener.onCheckedChange(newState);
        });
    }

    public void setCheckBoxListener(OnCheckBoxListener listener) {
        this.checkBoxListener = listener;
    }

    /**
     * Sets the state without calling the listener.
     */
    public void setChecked(boolean checked) {
        if (isChecked == checked) {
            return;
        }
        isChecked = checked;
        updateImage();
    }

    private void updateImage() {
        setImageResource(isChecked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }

    public interface OnCheckBoxListener {
        void onCheckedChange(boolean isChecked);
    }
}
