/*
 * Timer task that eases a WheelView's totalScrollY through a fixed offset. Each run moves a tenth
 * of what remains and sends message 1000 to the wheel's handler. When at most 1 pixel remains, it
 * cancels the wheel's scheduled task and sends message 3000. Without looping, a step that reaches
 * the top or bottom limit is undone and ends the scroll the same way.
 */
package com.galdanix.main.views.datepicker;

import java.util.TimerTask;

/**
 * 处理平滑滚动
 */
final class SmoothScrollTimerTask extends TimerTask {
    int realTotalOffset, realOffset, offset;
    final WheelView loopView;

    SmoothScrollTimerTask(WheelView loopview, int offset) {
        super();
        this.loopView = loopview;
        this.offset = offset;
        // Integer.MAX_VALUE marks the first run, which copies offset into realTotalOffset.
        this.realTotalOffset = Integer.MAX_VALUE;
        this.realOffset = 0;
    }

    @Override
    public final void run() {
        if (realTotalOffset == Integer.MAX_VALUE) {
            realTotalOffset = offset;
        }
        //把要滚动的范围细分成10小份，每次滚动剩余偏移的十分之一
        realOffset = (int) ((float) realTotalOffset * 0.1F);

        //如果每一小份都为0，判断下偏移（为正，则赋1，为负，赋-1）
        if (realOffset == 0) {
            if (realTotalOffset < 0) {
                realOffset = -1;
            } else {
                realOffset = 1;
            }
        }
        // Example: an offset of 50 moves 5, then 4, 4, 3 and so on, with the one-pixel floor
        // finishing the tail until 1 or less remains.
        if (Math.abs(realTotalOffset) <= 1) {
            loopView.cancelFuture();
            loopView.handler.sendEmptyMessage(3000);
        } else {
            loopView.totalScrollY = loopView.totalScrollY + realOffset;
            //这里如果不是循环模式，则点击空白位置需要回滚，不然就会出现选到－1 item的 情况
            if (!loopView.isLoop) {
                float itemHeight = loopView.itemHeight;
                // The limits are counted in item heights from initPosition: the first item at
                // -initPosition rows and the last at count-1-initPosition rows.
                float top = (float) (-loopView.initPosition) * itemHeight;
                float bottom = (float) (loopView.getItemsCount() - 1 - loopView.initPosition) * itemHeight;
                if (loopView.totalScrollY <= top || loopView.totalScrollY >= bottom) {
                    loopView.totalScrollY = loopView.totalScrollY - realOffset;
                    loopView.cancelFuture();
                    loopView.handler.sendEmptyMessage(3000);
                    return;
                }
            }
            loopView.handler.sendEmptyMessage(1000);
            // The remaining offset shrinks only after a step that was kept.
            realTotalOffset = realTotalOffset - realOffset;
        }
    }
}
