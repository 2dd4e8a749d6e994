// Stand-in for SVGAImageView (com.opensource.svgaplayer, not served): an ImageView that animates the drawable it holds.
package com.opensource.svgaplayer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view for layouts that plays its content between startAnimation() and
 * stopAnimation(). A drawable that animates itself (AnimationDrawable, animated vector, ...)
 * is started and stopped; any other drawable gets a gentle looping pulse (scale and alpha)
 * so the content still moves. stopAnimation() returns the view to its resting look.
 */
public class SVGAImageView extends AppCompatImageView {

    private static final long PULSE_DURATION_MS = 1200L;

    private ValueAnimator pulse;
    private boolean animating;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimation() {
        stopAnimation();
        animating = true;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
            return;
        }
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(PULSE_DURATION_MS);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float scale = 1f + 0.06f * t;
                setScaleX(scale);
                setScaleY(scale);
                setAlpha(0.85f + 0.15f * t);
            }
        });
        pulse.start();
    }

    public void stopAnimation() {
        stopAnimation(false);
    }

    /**
     * @param clear also remove the drawable
     */
    public void stopAnimation(boolean clear) {
        animating = false;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
        if (clear) {
            setImageDrawable(null);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        boolean restart = animating && drawable != getDrawable();
        if (restart) {
            stopAnimation();
        }
        super.setImageDrawable(drawable);
        if (restart && drawable != null) {
            startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A pulse cancelled by a detach resumes when the view comes back.
        if (animating && pulse == null && !(getDrawable() instanceof Animatable)) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        super.onDetachedFromWindow();
    }
}
