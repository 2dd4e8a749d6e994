// Stand-in for AkDanmaku's DanmakuView (com.kuaishou.akdanmaku, not served): the transparent view a DanmakuPlayer draws its items on.
package com.kuaishou.akdanmaku.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view for layouts that shows the danmaku of the player bound to it (see
 * DanmakuPlayer.bindView). It draws nothing else and lets touches through.
 */
public class DanmakuView extends View {
    private DanmakuPlayer player;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setPlayer(DanmakuPlayer player) {
        this.player = player;
        invalidate();
    }

    public DanmakuPlayer getPlayer() {
        return player;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DanmakuPlayer current = player;
        if (current != null) {
            current.drawFrame(this, canvas);
        }
    }
}
