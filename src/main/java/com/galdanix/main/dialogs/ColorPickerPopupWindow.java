/*
 * Builds its whole layout in code on each show() call. That layout is a card holding the wheel,
 * the sliders enabled in the Builder, and a bottom row with swatch, hex text and both buttons,
 * opened as a focusable PopupWindow in the centre of parent's window. The colour lives in two
 * fields, hsv and alpha, seeded from the initial colour in the constructor. The wheel writes hue
 * and saturation and the sliders write brightness and alpha, each change going through
 * onColorChanged to redraw the wheel and refresh the swatch and text. getColor joins both fields
 * into one ARGB int, which OK hands to the observer after dismissing.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Colour picker shown as a popup in the middle of the window: a hue/saturation wheel, optional
 * brightness and alpha sliders, an optional swatch and hex value of the current colour, and
 * cancel/OK buttons. Only OK reports the colour to the observer.
 */
public class ColorPickerPopupWindow {

    /**
     * Receives the colour the user confirmed with OK, as ARGB.
     */
    public interface ColorPickerObserver {
        /**
         * Called once per OK press, after the popup has been dismissed.
         */
        void onColorPicked(int color);
    }

    /**
     * build() hands this builder itself to the picker, which keeps reading its fields in show(),
     * so changes made after build() still affect a later show().
     */
    public static class Builder {
        private final Context context;
        /**
         * Defaults: opaque white, brightness slider on, alpha slider off, swatch and hex text
         * shown.
         */
        private int initialColor = Color.WHITE;
        private boolean enableBrightness = true;
        private boolean enableAlpha = false;
        /**
         * Captions are used as given text; they are not looked up as resources.
         */
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            this.initialColor = color;
            return this;
        }

        /**
         * Without the brightness slider the colour keeps the initial colour's brightness.
         */
        public Builder enableBrightness(boolean enable) {
            this.enableBrightness = enable;
            return this;
        }

        /**
         * Without the alpha slider the colour keeps the initial colour's alpha.
         */
        public Builder enableAlpha(boolean enable) {
            this.enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            this.okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            this.cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            this.showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            this.showValue = show;
            return this;
        }

        public ColorPickerPopupWindow build() {
            return new ColorPickerPopupWindow(this);
        }
    }

    private final Builder config;
    /**
     * Hue in degrees 0–360, saturation and value 0–1, in the layout Color.colorToHSV fills; read
     * by the wheel, the sliders and getColor.
     */
    private final float[] hsv = new float[3];
    /**
     * 0–255, kept apart from hsv because Color.HSVToColor takes alpha as a separate argument.
     */
    private int alpha;
    /**
     * Assigned near the end of show(); the button listeners read it only at click time, after that
     * assignment.
     */
    private PopupWindow popupWindow;
    private ColorWheelView wheelView;
    /**
     * indicatorView and valueView stay null when their option is off, which onColorChanged checks
     * before touching them.
     */
    private View indicatorView;
    private TextView valueView;

    private ColorPickerPopupWindow(Builder builder) {
        this.config = builder;
        // Example: an initial colour of 0x80FF0000 gives hsv = {0, 1, 1} and alpha 128.
        Color.colorToHSV(builder.initialColor, hsv);
        alpha = Color.alpha(builder.initialColor);
    }

    /**
     * Shows the picker centred in the window that holds parent.
     */
    public void show(View parent, ColorPickerObserver observer) {
        Context context = config.context;
        // dp converts density-independent sizes to pixels, e.g. 16 dp at density 2.0 is 32 px.
        int padding = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(context, 12));
        root.setBackground(background);

        wheelView = new ColorWheelView(context);
        int wheelSize = dp(context, 240);
        root.addView(wheelView, new LinearLayout.LayoutParams(wheelSize, wheelSize));

        if (config.enableBrightness) {
            // Slider position maps to brightness as value / 255, e.g. progress 128 gives about
            // 0.502; the starting position is the current brightness times 255, truncated.
            root.addView(createSlider(context, (int) (hsv[2] * 255), value -> {
                hsv[2] = value / 255f;
                onColorChanged();
            }), matchWidth());
        }
        if (config.enableAlpha) {
            // This slider works directly in 0–255 alpha units, so its value needs no scaling.
            root.addView(createSlider(context, alpha, value -> {
                alpha = value;
                onColorChanged();
            }), matchWidth());
        }

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, dp(context, 8), 0, 0);
        if (config.showIndicator) {
            indicatorView = new View(context);
            int size = dp(context, 28);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = dp(context, 8);
            bottom.addView(indicatorView, params);
        }
        if (config.showValue) {
            valueView = new TextView(context);
            valueView.setTextColor(Color.DKGRAY);
            bottom.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View space = new View(context);
        // Zero width with weight 1 takes the free space and pushes both buttons to the right end
        // of the row.
        bottom.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        Button btnCancel = new Button(context);
        btnCancel.setText(config.cancelTitle);
        // Cancel only dismisses; the observer is not called.
        btnCancel.setOnClickListener(v -> popupWindow.dismiss());
        bottom.addView(btnCancel);
        Button btnOk = new Button(context);
        btnOk.setText(config.okTitle);
        btnOk.setOnClickListener(v -> {
            // Dismissed before notifying; getColor still reads the current fields, so the reported
            // colour is the one on screen.
            popupWindow.dismiss();
            if (observer != null) {
                observer.onColorPicked(getColor());
            }
        });
        bottom.addView(btnOk);
        root.addView(bottom, matchWidth());

        // Fills the swatch and hex text with the initial colour before the popup appears.
        onColorChanged();
        // true makes the popup focusable, so it takes touches and the back key; with outside touch
        // enabled, a tap outside dismisses it.
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background is set so dismissal on an outside touch takes effect.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(dp(context, 8));
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private int getColor() {
        // Example: hsv {0, 1, 1} with alpha 128 gives 0x80FF0000.
        return Color.HSVToColor(alpha, hsv);
    }

    private void onColorChanged() {
        int color = getColor();
        if (wheelView != null) {
            wheelView.invalidate();
        }
        if (indicatorView != null) {
            indicatorView.setBackgroundColor(color);
        }
        // For 0x80FF0000 the text reads #80FF0000 with the alpha slider on and #FF0000 without it.
        if (valueView != null) {
            // "#AARRGGBB" when alpha can be picked, "#RRGGBB" otherwise.
            valueView.setText(config.enableAlpha
                    ? String.format(Locale.ROOT, "#%08X", color)
                    : String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color));
        }
    }

    private interface OnSliderChange {
        void onChange(int value);
    }

    private SeekBar createSlider(Context context, int initial, OnSliderChange listener) {
        SeekBar seekBar = new SeekBar(context);
        // Both sliders share the 0–255 range, matching alpha directly and brightness after
        // division by 255.
        seekBar.setMax(255);
        seekBar.setProgress(initial);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so programmatic setProgress calls never feed back
                // into the colour.
                if (fromUser) {
                    listener.onChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return seekBar;
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, float value) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 7 dp at density 1.5 is 10.5
        // px, which becomes 11.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Hue runs clockwise around the wheel from red at 3 o'clock; saturation grows from the white
     * centre to the rim. The wheel is darkened by the current brightness.
     */
    private class ColorWheelView extends View {
        /**
         * Drawn in this order: hue sweep, a white-to-clear radial for saturation, a black veil for
         * brightness, then the selector ring.
         */
        private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Centre and radius are set in onSizeChanged and stay 0 until the view is first sized.
         */
        private float centerX;
        private float centerY;
        private float radius;

        ColorWheelView(Context context) {
            super(context);
            darkPaint.setColor(Color.BLACK);
            selectorPaint.setStyle(Paint.Style.STROKE);
            selectorPaint.setStrokeWidth(dp(context, 2));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            centerX = w / 2f;
            centerY = h / 2f;
            // 8 dp is kept clear around the rim so the selector ring is not clipped at full
            // saturation. The floor of 1 keeps the radius positive for the gradient and for the
            // division in onTouchEvent.
            radius = Math.max(1f, Math.min(w, h) / 2f - dp(getContext(), 8));
            // Red sits at both ends so the sweep closes without a seam; with null positions the
            // seven colours are spaced evenly, 60° apart.
            int[] hues = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
            huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
            saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(centerX, centerY, radius, huePaint);
            canvas.drawCircle(centerX, centerY, radius, saturationPaint);
            // Black drawn at alpha (1 − brightness) × 255 darkens the wheel, e.g. brightness 0.25
            // gives alpha 191.
            darkPaint.setAlpha((int) ((1f - hsv[2]) * 255));
            canvas.drawCircle(centerX, centerY, radius, darkPaint);

            // Same angle convention as onTouchEvent: screen y grows downward, so hue increases
            // clockwise. Hue 90 with saturation 1 puts the selector at the bottom edge.
            double angle = Math.toRadians(hsv[0]);
            float x = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
            float y = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
            // Black ring on bright colours and white on dark ones, so the selector stays visible.
            selectorPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x, y, dp(getContext(), 6), selectorPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Keeps parent views from taking over the gesture while the finger drags on
                    // the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    float dx = event.getX() - centerX;
                    float dy = event.getY() - centerY;
                    // A touch outside the rim picks the rim colour in that direction.
                    hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                    // atan2 gives −180..180 degrees; adding 360 and taking the remainder maps that
                    // to 0..360, e.g. a touch straight above the centre gives −90, stored as 270.
                    hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                    onColorChanged();
                    return true;
                default:
                    // Other actions, such as ACTION_UP, fall through to the default View handling.
                    return super.onTouchEvent(event);
            }
        }
    }
}
