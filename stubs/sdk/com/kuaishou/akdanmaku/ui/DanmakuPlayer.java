// Stand-in for AkDanmaku's DanmakuPlayer (com.kuaishou.akdanmaku, not served): keeps a clock and lays out sent items on a DanmakuView frame by frame.
package com.kuaishou.akdanmaku.ui;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.kuaishou.akdanmaku.DanmakuConfig;
import com.kuaishou.akdanmaku.data.DanmakuItem;
import com.kuaishou.akdanmaku.data.DanmakuItemData;
import com.kuaishou.akdanmaku.render.SimpleRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays danmaku on a bound {@link DanmakuView}. The player clock starts at 0 on start() and
 * runs in milliseconds. A sent item waits until the clock reaches its position, then enters
 * a free lane: scrolling items cross the view from right to left in the config's scroll
 * duration (a lane is reused only when the previous item there is clear of the right edge and
 * cannot be caught up), top and bottom items stay centered for the fixed duration. Items may be
 * sent from any thread.
 */
public class DanmakuPlayer {
    private static final long MAX_LATE_MS = 3000L;

    private final SimpleRenderer renderer;
    private final Object lock = new Object();
    private final List<DanmakuItem> pending = new ArrayList<>();
    private final List<DanmakuItem> active = new ArrayList<>();

    private DanmakuView view;
    private DanmakuConfig config = new DanmakuConfig();
    private boolean running;
    private long clockBase;
    private long pausedAt;

    /**
     * @param renderer draws the items
     * @param extra    not used by this stand-in (callers pass null)
     */
    public DanmakuPlayer(SimpleRenderer renderer, Object extra) {
        this.renderer = renderer != null ? renderer : new SimpleRenderer();
    }

    public void bindView(DanmakuView danmakuView) {
        if (view != null && view != danmakuView) {
            view.setPlayer(null);
        }
        view = danmakuView;
        if (view != null) {
            view.setPlayer(this);
            requestFrame(0L);
        }
    }

    /**
     * Starts (or resumes) the clock with the given config.
     */
    public void start(DanmakuConfig danmakuConfig) {
        if (danmakuConfig != null) {
            config = danmakuConfig;
        }
        if (!running) {
            clockBase = SystemClock.uptimeMillis() - pausedAt;
            running = true;
        }
        requestFrame(0L);
    }

    /**
     * Applies a changed config (e.g. after setVisibility) right away.
     */
    public void updateConfig(DanmakuConfig danmakuConfig) {
        if (danmakuConfig != null) {
            config = danmakuConfig;
        }
        requestFrame(0L);
    }

    /**
     * Freezes the clock and the items on screen.
     */
    public void pause() {
        if (running) {
            pausedAt = getCurrentTimeMs();
            running = false;
        }
    }

    /**
     * Stops playing and drops every item; a later start() begins again at 0.
     */
    public void stop() {
        running = false;
        pausedAt = 0L;
        synchronized (lock) {
            pending.clear();
            active.clear();
        }
        requestFrame(0L);
    }

    public boolean isRunning() {
        return running;
    }

    public long getCurrentTimeMs() {
        return running ? SystemClock.uptimeMillis() - clockBase : pausedAt;
    }

    public DanmakuItem obtainItem(DanmakuItemData data) {
        return new DanmakuItem(data);
    }

    public void send(DanmakuItem item) {
        if (item == null || item.getData() == null) {
            return;
        }
        synchronized (lock) {
            pending.add(item);
        }
        requestFrame(0L);
    }

    private void requestFrame(long delayMs) {
        DanmakuView target = view;
        if (target == null) {
            return;
        }
        if (delayMs <= 0L) {
            target.postInvalidateOnAnimation();
        } else {
            target.postInvalidateDelayed(delayMs);
        }
    }

    /**
     * Called by the bound view to draw one frame.
     */
    void drawFrame(DanmakuView target, Canvas canvas) {
        int width = target.getWidth();
        int height = target.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        DanmakuConfig cfg = config;
        DisplayMetrics metrics = target.getResources().getDisplayMetrics();
        long now = getCurrentTimeMs();
        long nextDue = Long.MAX_VALUE;
        boolean hasActive;
        synchronized (lock) {
            if (!cfg.getVisibility()) {
                active.clear();
            }
            Iterator<DanmakuItem> waiting = pending.iterator();
            while (waiting.hasNext()) {
                DanmakuItem item = waiting.next();
                long due = item.getData().getPosition();
                if (due > now) {
                    nextDue = Math.min(nextDue, due);
                    continue;
                }
                waiting.remove();
                if (!cfg.getVisibility() || now - due > MAX_LATE_MS) {
                    continue;
                }
                renderer.measure(item, cfg, metrics);
                item.setShowTime(now);
                placeItem(item, width, height, now, cfg);
                active.add(item);
            }

            Iterator<DanmakuItem> shown = active.iterator();
            while (shown.hasNext()) {
                DanmakuItem item = shown.next();
                if (!updatePosition(item, width, now, cfg)) {
                    shown.remove();
                    continue;
                }
                renderer.draw(canvas, item, item.getX(), item.getY(), cfg, metrics);
            }
            hasActive = !active.isEmpty();
        }
        if (!running) {
            return;
        }
        if (hasActive) {
            requestFrame(0L);
        } else if (nextDue != Long.MAX_VALUE) {
            requestFrame(Math.max(16L, nextDue - now));
        }
    }

    /**
     * Moves the item for the given time; returns false once it has left the screen.
     */
    private boolean updatePosition(DanmakuItem item, int width, long now, DanmakuConfig cfg) {
        long elapsed = now - item.getShowTime();
        if (isFixed(item)) {
            item.setPosition((width - item.getWidth()) / 2f, item.getY());
            return elapsed <= cfg.getFixedDurationMs();
        }
        float x = scrollX(item, width, elapsed, cfg);
        item.setPosition(x, item.getY());
        return x + item.getWidth() > 0f;
    }

    private static float scrollX(DanmakuItem item, int width, long elapsed, DanmakuConfig cfg) {
        float distance = width + item.getWidth();
        return width - distance * elapsed / (float) cfg.getScrollDurationMs();
    }

    private static boolean isFixed(DanmakuItem item) {
        int mode = item.getData().getMode();
        return mode == DanmakuItemData.MODE_TOP || mode == DanmakuItemData.MODE_BOTTOM;
    }

    /**
     * Picks a lane for a new item (under the lock) and sets its starting position.
     */
    private void placeItem(DanmakuItem item, int width, int height, long now, DanmakuConfig cfg) {
        float laneHeight = Math.max(1f, item.getHeight() * 1.15f);
        boolean fixed = isFixed(item);
        int usable = fixed ? height : (int) (height * cfg.getScreenPart());
        int lanes = Math.max(1, (int) (usable / laneHeight));
        int chosen = -1;
        if (fixed) {
            for (int lane = 0; lane < lanes && chosen < 0; lane++) {
                if (fixedLaneFree(item.getData().getMode(), lane)) {
                    chosen = lane;
                }
            }
            if (chosen < 0) {
                chosen = 0;
            }
            float y = item.getData().getMode() == DanmakuItemData.MODE_BOTTOM
                    ? height - (chosen + 1) * laneHeight
                    : chosen * laneHeight;
            item.setLane(chosen);
            item.setPosition((width - item.getWidth()) / 2f, Math.max(0f, y));
            return;
        }
        float bestRoom = -Float.MAX_VALUE;
        int fallback = 0;
        for (int lane = 0; lane < lanes && chosen < 0; lane++) {
            DanmakuItem last = lastScrollItem(lane);
            if (last == null) {
                chosen = lane;
                break;
            }
            float lastX = scrollX(last, width, now - last.getShowTime(), cfg);
            float room = width - (lastX + last.getWidth());
            // The new item's left edge reaches x = 0 at this time; the old item must be gone by then.
            long newReachesLeft = now + (long) (cfg.getScrollDurationMs() * width / (width + item.getWidth()));
            long lastGone = last.getShowTime() + cfg.getScrollDurationMs();
            if (room > laneHeight && newReachesLeft >= lastGone) {
                chosen = lane;
            } else if (room > bestRoom) {
                bestRoom = room;
                fallback = lane;
            }
        }
        if (chosen < 0) {
            chosen = fallback;
        }
        item.setLane(chosen);
        item.setPosition(width, chosen * laneHeight);
    }

    private DanmakuItem lastScrollItem(int lane) {
        DanmakuItem last = null;
        for (DanmakuItem other : active) {
            if (!isFixed(other) && other.getLane() == lane
                    && (last == null || other.getShowTime() >= last.getShowTime())) {
                last = other;
            }
        }
        return last;
    }

    private boolean fixedLaneFree(int mode, int lane) {
        for (DanmakuItem other : active) {
            if (other.getData().getMode() == mode && other.getLane() == lane) {
                return false;
            }
        }
        return true;
    }
}
