/*
 * Provides a transparent SurfaceView drawn above other content that hosts registered
 * IScreenOverlay objects, forwarding size changes and touches to them and painting them on a
 * dedicated render thread. update() posts UPDATE_MSG to that thread's Handler; each message draws
 * one frame and reschedules itself every 16 ms while any overlay asks for high-speed updates,
 * every second while any asks for updates, or stops until the next update() call. A shared lock
 * guards the overlay list and surface drawing, so frames, registration and surface callbacks do
 * not interleave. A Choreographer-driven path exists but is off while USE_VSYNC is false;
 * destroy() stops the handler thread and clears the overlays.
 */
package com.galdanix.virtualpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.galdanix.core.views.IOverlayScreenHost;
import com.galdanix.core.views.IScreenOverlay;

import java.util.ArrayList;
import java.util.List;

public final class OverlayScreen extends SurfaceView implements SurfaceHolder.Callback,IOverlayScreenHost{

    private static final int UPDATE_MSG=31;
    /**
     * Being a compile-time false constant, every USE_VSYNC branch that would request VSync
     * callbacks is skipped, leaving the message loop as the only draw driver.
     */
    private static final boolean USE_VSYNC = false;
    /**
     * Guards screenOverlays and the lock/unlock of the surface canvas across the render thread and
     * the UI thread.
     */
    private final Object lock=new Object();
    private final List<IScreenOverlay> screenOverlays = new ArrayList<>();

    // Surface 管理
    private SurfaceHolder surfaceHolder;

    // 渲染线程
    private HandlerThread mHandlerThread;
    private Handler mHandler;


    public OverlayScreen(Context context) {
        super(context);
        init();
    }
    public OverlayScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public OverlayScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false); // Important for custom Views
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        // 初始化 SurfaceHolder
        surfaceHolder = getHolder();
        // A transparent format lets the overlays be drawn over whatever lies beneath the view.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT); // 透明背景
        surfaceHolder.addCallback(this);

        // Drawing happens on this thread rather than the UI thread, so overlay rendering must
        // tolerate being called off the main thread.
        mHandlerThread = new HandlerThread("OverlayScreen",-1);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                if(USE_VSYNC){
                    ensureVsyncRequested();
                    return;
                }
                // Dropping queued duplicates collapses a burst of update() calls into a single
                // draw.
                mHandler.removeMessages(UPDATE_MSG);
                drawRunnable.run();
                // If no overlay needs updates, nothing is rescheduled and the loop idles until
                // update() is called again.
                if(needUpdate()) {
                    if(needUpdateHigSpeed()){
                        mHandler.sendEmptyMessageDelayed(UPDATE_MSG,16);
                    }else{
                        mHandler.sendEmptyMessageDelayed(UPDATE_MSG,1000);
                    }
                }
            }
        };

        // Ensure overlay draws above others
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
    }

    private boolean needUpdateHigSpeed(){
        // Returns true as soon as any registered overlay asks for high-speed updates; an empty
        // list gives false.
        synchronized (lock) {
            for (IScreenOverlay screenOverlay : screenOverlays) {
                if (screenOverlay.updateHigSpeed()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean needUpdate(){
        synchronized (lock) {
            for (IScreenOverlay screenOverlay : screenOverlays) {
                if (screenOverlay.needUpdate()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void register(IScreenOverlay screenOverlay){
        synchronized (lock) {
            // Registering the same overlay twice has no effect, so it is never rendered twice per
            // frame.
            if (!screenOverlays.contains(screenOverlay)) {
                screenOverlays.add(screenOverlay);
            }
        }
    }

    // --- SurfaceHolder.Callback Implementation ---

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Schedules a first frame with the normal 16 ms delay once the surface exists.
        if (USE_VSYNC) {
            ensureVsyncRequested();
        } else {
            // Kick off a draw; the handler keeps its own UPDATE_MSG loop if needed.
            update(false);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Surface 尺寸或格式变化
        synchronized (lock) {
            // Overlays learn the new size before the redraw is scheduled, so the next frame uses
            // it.
            for (IScreenOverlay screenOverlay : screenOverlays) {
                screenOverlay.surfaceChanged(width, height);
            }
        }

        if (USE_VSYNC) {
            forceVsyncDraw = true;
            ensureVsyncRequested();
        } else {
            update(false);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Surface 销毁
        synchronized (lock) {
            // Pending frames are dropped because the surface they would draw on is going away.
            if (mHandler != null) {
                mHandler.removeMessages(UPDATE_MSG);
            }
            try {
                // Choreographer frame callbacks are tied to the thread that posted them, so
                // removal is posted to the UI thread.
                post(() -> {
                    // Ensure we're on UI thread
                    try {
                        Choreographer.getInstance().removeFrameCallback(frameCallback);
                    } catch (Throwable ignored) {}

                    vsyncRequested = false;
                });
            } catch (Throwable ignored) {
            }
        }
    }



    public void onRender(@NonNull Canvas canvas) {
        // Disabled overlays are skipped; registration order sets drawing order, so later overlays
        // paint on top.
        for (IScreenOverlay screenOverlay : screenOverlays) {
            if (screenOverlay.isEnable()) {
                screenOverlay.render(canvas);
            }
        }
    }


    /**
     *  发起一次更新
     * @param force 是否立即更新
     */
    @Override
    public void update(boolean force) {
        if (USE_VSYNC) {
            // VSync mode: just request a VSync tick; it will self-request again if needed.
            ensureVsyncRequested();
        } else {
            // Send message mode.
            if (force) {
                // Forcing skips the 16 ms delay; either way the handler later removes any other
                // queued UPDATE_MSG.
                mHandler.sendEmptyMessage(UPDATE_MSG);
            } else {
                mHandler.sendEmptyMessageDelayed(UPDATE_MSG, 16);
            }
        }
    }

    // ===== VSync support (disabled by USE_VSYNC) =====
    private volatile boolean vsyncRequested = false;
    private volatile boolean forceVsyncDraw = false;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Cleared first so that a new request can be posted from within this frame.
            vsyncRequested = false;
            try {
                // A forced draw from surfaceChanged is honored once even when no overlay reports a
                // need to update.
                boolean needUpdateNow = forceVsyncDraw || OverlayScreen.this.needUpdate();
                if (needUpdateNow) {
                    forceVsyncDraw = false;
                    if (mHandler != null) {
                        try {
                            // Drawing at the front of the render queue keeps the frame close to
                            // the VSync tick; plain post is the fallback.
                            mHandler.postAtFrontOfQueue(drawRunnable);
                        } catch (Throwable t) {
                            mHandler.post(drawRunnable);
                        }
                    }
                    // Self-maintain continuous ticks if content needs update.
                    if (OverlayScreen.this.needUpdate()) {
                        // Re-requesting goes through the UI thread so the callback is posted on
                        // the same Choreographer as before.
                        OverlayScreen.this.post(() -> {
                            if (!vsyncRequested) {
                                vsyncRequested = true;
                                Choreographer.getInstance().postFrameCallback(frameCallback);
                            }
                        });
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };

    private final Runnable drawRunnable=()->{
        // 在锁内获取 SurfaceHolder，避免并发问题
        synchronized (lock) {
            // Returns early when the surface is gone, so a late message after destruction does
            // nothing.
            if (surfaceHolder == null ||surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
                return;
            }

            Canvas canvas = null;
            try {
                // Hardware canvases need API 26 or later; older devices, or a null result, use the
                // software canvas.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas = surfaceHolder.lockHardwareCanvas();
                }
                if (canvas == null) {
                    canvas = surfaceHolder.lockCanvas();
                }
                if (canvas != null) {
                    // Clearing to transparent with CLEAR mode removes the previous frame instead
                    // of blending over it.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    onRender(canvas);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                // Surface 可能已被销毁或无效,忽略错误
                if (canvas != null) {
                    // The canvas is still posted after a failed render so the surface is not left
                    // locked.
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };

    private void ensureVsyncRequested() {
        if (USE_VSYNC) {
            // Posted to the UI thread so the frame callback is registered on its Choreographer;
            // the flag prevents double registration.
            post(() -> {
                try {
                    if (!vsyncRequested) {
                        vsyncRequested = true;
                        Choreographer.getInstance().postFrameCallback(frameCallback);
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every enabled overlay receives every event, whether or not another overlay already
        // handled it.
        for (IScreenOverlay screenOverlay : screenOverlays) {
            if (screenOverlay.isEnable()) {
                screenOverlay.onTouchEvent(event);
            }
        }
        // Always returning true keeps the whole gesture stream on this view.
        return true;
    }
    
    public void destroy() {
        synchronized (lock) {
            if(mHandler!=null){
                // Removes all pending messages and frames before the handler reference is cleared.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            try {
                post(() -> {
                    try {
                        Choreographer.getInstance().removeFrameCallback(frameCallback);
                    } catch (Throwable ignored) {}
                    vsyncRequested = false;
                });
            } catch (Throwable ignored) {
            }
            if(mHandlerThread!=null){
                // quitSafely lets already-due messages finish before the render thread's looper
                // stops.
                mHandlerThread.quitSafely();
                mHandlerThread = null;
            }
            // With the list empty, a frame that still runs renders nothing.
            screenOverlays.clear();
        }
    }
}
