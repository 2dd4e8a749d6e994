/*
 * Timer task that animates a fling on a WheelView by stepping its totalScrollY with a velocity
 * that decays on each run. The first run clamps the fling velocity to ±2000. Each run moves the
 * wheel by a hundredth of the current velocity and sends message 1000 to the wheel's handler. Once
 * the speed falls to 20 or less, the task cancels the wheel's scheduled task and sends message
 * 2000. Without looping, the scroll is held between the first and last items.
 */
package com.galdanix.main.views.datepicker;

import java.util.TimerTask;

/**
 * 用于处理滚动惯性
 */
final class InertiaTimerTask extends TimerTask {
    float currentVelocity;
    final float velocityY;
    final WheelView loopView;

    InertiaTimerTask(WheelView loopview, float velocityY) {
        super();
        this.loopView = loopview;
        this.velocityY = velocityY;
        // Integer.MAX_VALUE marks that no run has read velocityY yet.
        this.currentVelocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        if (currentVelocity == Integer.MAX_VALUE) {
            if (Math.abs(velocityY) > 2000F) {
                if (velocityY > 0.0F) {
                    currentVelocity = 2000F;
                } else {
                    currentVelocity = -2000F;
                }
            } else {
                currentVelocity = velocityY;
            }
        }
        if (Math.abs(currentVelocity) >= 0.0F && Math.abs(currentVelocity) <= 20F) {
            loopView.cancelFuture();
            loopView.handler.sendEmptyMessage(2000);
            return;
        }
        // The pixels moved in this step are velocity times 10 over 1000, e.g. 2000 moves 20, and
        // any speed under 100 moves 0.
        int i = (int) ((currentVelocity * 10F) / 1000F);
        loopView.totalScrollY -= i;
        if (!loopView.isLoop) {
            float f = loopView.itemHeight;
            // f1 and f2 are the scroll limits for the first and last items, counted in item
            // heights relative to initPosition.
            float f1 = (float) (-loopView.initPosition) * f;
            float f2 = (float) (loopView.getItemsCount() - 1 - loopView.initPosition) * f;
            // Within 0.3 of an item from a limit, the limit moves to the position held before this
            // step, so the check below snaps back to it.
            if ((double) loopView.totalScrollY - (double) f * 0.3D < (double) f1)
                f1 = loopView.totalScrollY + i;
            else if ((double) loopView.totalScrollY + (double) f * 0.3D > (double) f2)
                f2 = loopView.totalScrollY + i;
            if (loopView.totalScrollY <= f1) {
                // Past a limit, the scroll is clamped and the velocity set to ±40; the decay below
                // leaves ±20, so the next run stops.
                currentVelocity = 40F;
                loopView.totalScrollY = (int) f1;
            } else if (loopView.totalScrollY >= f2) {
                loopView.totalScrollY = (int) f2;
                currentVelocity = -40F;
            }
        }
        // Speed decays by 20 toward zero on each run; starting from 2000, it takes 99 runs to
        // reach the stop threshold.
        if (currentVelocity < 0.0F)
            currentVelocity += 20F;
        else
            currentVelocity -= 20F;
        loopView.handler.sendEmptyMessage(1000);
    }
}
