/*
 * Runs the in-game chat overlay: a scrolling-comment layer that plays chat text across the game,
 * plus a panel (flContent) that slides in holding a room tab view when a floating menu button is
 * tapped. The constructor registers with EventBus, inflates the layout, hides the panel and starts
 * the comment player, so destroy must be called later to unregister and stop it. Panel size and
 * anchoring follow screen orientation and are recomputed on attach, on configuration change and
 * before each show or hide. Bus events decide whether player chat is drawn on the comment layer or
 * only lights the message hint.
 */
package com.galdanix.main.activitys.netplay.views;

import android.content.Context;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.kuaishou.akdanmaku.DanmakuConfig;
import com.kuaishou.akdanmaku.data.DanmakuItem;
import com.kuaishou.akdanmaku.data.DanmakuItemData;
import com.kuaishou.akdanmaku.render.SimpleRenderer;
import com.kuaishou.akdanmaku.ui.DanmakuPlayer;
import com.kuaishou.akdanmaku.ui.DanmakuView;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.model.ChatMessage;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 游戏中的聊天界面， 弹幕和聊天内容都在这里
 */
public class GameChatView extends FrameLayout {
    /**
     * Found inside the view given to setFloatMenu and stays null until then, which is why
     * addDanmaKuText and the read event check it before use.
     */
    private View vMessageHint; //消息提示 有新消息时显示
    /**
     * Created and started in initDanmakuView during construction; both add methods call it without
     * a null check and rely on that having run.
     */
    private DanmakuPlayer mDanmakuPlayer; //弹幕播放器
    /**
     * Built once here but not attached; showContentView adds it to flContent, and the hide path
     * removes it again after the fade-out.
     */
    private GameRoomTabView gameRoomTabView;
    /**
     * Set by EventDanmukuShowChange; when false, addDanmaKuText lights the hint instead of
     * posting. addSystemDanmaKuText does not read it.
     */
    private boolean isDanmakuShow = true; //弹幕是否显示
    /**
     * Set true only by the show transition's start callback and cleared on its end or cancel; the
     * hide transition never sets it.
     */
    private boolean isAnimating = false; // track overlay animation state

    public GameChatView(Context context, IGameCenterRoomHandler roomHandler, IGameCenterHandler gameCenterHandler) {
        super(context);
        // This registration pairs with unregister in destroy; until destroy runs, the bus keeps a
        // reference to this view.
        EventBus.getDefault().register(this);
        LayoutInflater.from(context).inflate(R.layout.view_game_chat, this, true);

        // The tab view is made up front so each show reuses the same instance instead of
        // rebuilding it.
        gameRoomTabView = new GameRoomTabView(context, true, roomHandler, gameCenterHandler);
        flContent = findViewById(R.id.flContent);
        if (flContent != null) {
            // The panel starts GONE; showContentView turns GONE into INVISIBLE so it gets measured
            // before the slide-in.
            flContent.setVisibility(View.GONE);
            updateLayoutParams();
        }
        initDanmakuView();
    }

    private void initDanmakuView() {
        DanmakuView mDanmakuView = findViewById(R.id.mDanmakuView);
        // The player is bound to the layout's DanmakuView and started with visibility on, so items
        // sent later render without further setup.
        mDanmakuPlayer = new DanmakuPlayer(new SimpleRenderer(), null);
        mDanmakuPlayer.bindView(mDanmakuView);
        // 初始化配置
        DanmakuConfig config = new DanmakuConfig();
        config.setVisibility(true);
        mDanmakuPlayer.start(config);
    }

    /**
     * Can be null if the layout lacks this id; every method that touches it returns early in that
     * case.
     */
    FrameLayout flContent;

    /**
     * Each tap toggles the panel by its current visibility; INVISIBLE, the state used while
     * waiting for layout, counts as hidden and asks for another show.
     */
    public void setFloatMenu(View floatMenu) {
        vMessageHint = floatMenu.findViewById(R.id.vMessageHint);
        floatMenu.setOnClickListener(v -> {
            if (flContent == null) {
                return;
            }
            if (flContent.getVisibility() != View.VISIBLE) {
                showContentView();
            } else {
                hideContentView();
            }
        });
    }

    public boolean isContentShow() {
        return flContent != null && flContent.getVisibility() == View.VISIBLE;
    }

    /**
     * Landscape width is 40% of screen width, clamped to the 280–320 dp range; e.g. 2000 px wide
     * gives 800, and with bounds that convert to 840 and 960 px the result is max(min(800, 960),
     * 840) = 840.
     */
    private void updateLandSpaceLayoutParams() {
        if (flContent == null) {
            return;
        }
        //横屏 靠左，占屏幕宽度的40%
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int width = (int) (screenWidth * 0.4f);

        // 设置最大宽度，避免在超宽屏幕上显示过宽
        int maxWidth = DpPxConvertUtil.dip2px(getContext(), 320);
        int actualWidth = Math.min(width, maxWidth);

        int minWidth = DpPxConvertUtil.dip2px(getContext(), 280);
        // The minimum is applied after the maximum, so it wins if the converted bounds ever
        // conflict.
        actualWidth = Math.max(actualWidth, minWidth);

        // Full height, pinned to the start edge, so the panel covers the left side of the game.
        LayoutParams layoutParams = new LayoutParams(actualWidth, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        flContent.setLayoutParams(layoutParams);
    }

    /**
     * Portrait height is half the screen height, clamped to 400–520 dp; e.g. 1600 px tall gives
     * 800, and with bounds converting to 1200 and 1560 px the result is 1200.
     */
    private void updatePortraitLayoutParams() {
        if (flContent == null) {
            return;
        }
        //竖屏 靠底部，占屏幕高度的一半
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int height = (int) (screenHeight * 0.5f);

        // 设置最大高度，避免在超大屏幕上占用过多空间
        int maxHeight = DpPxConvertUtil.dip2px(getContext(), 520);
        int actualHeight = Math.min(height, maxHeight);

        // 最小高度
        int minHeight = DpPxConvertUtil.dip2px(getContext(), 400);
        actualHeight = Math.max(actualHeight, minHeight);

        // Full width, pinned to the bottom, so the panel rises from the lower edge.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, actualHeight);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        flContent.setLayoutParams(layoutParams);
    }

    private void updateLayoutParams() {
        if (flContent == null) {
            return;
        }
        android.content.res.Configuration configuration = getContext().getResources().getConfiguration();
        // Any orientation other than landscape, including undefined, gets the portrait layout.
        if (configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            updateLandSpaceLayoutParams();
        } else {
            updatePortraitLayoutParams();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recomputed on attach because the resources may report a different orientation than at
        // construction.
        updateLayoutParams();
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen size, so the panel is resized and re-anchored here.
        updateLayoutParams();
    }

    private void showContentView() {
        if (flContent == null) {
            return;
        }

        // guard overlapping animations
        if (isAnimating) {
            Log.w("GameChatView", "showContentView ignored because another animation is running");
            return;
        }

        // Ensure flContent has layout parameters before showing
        updateLayoutParams();
        flContent.requestLayout();

        // 先从其他父布局中移除 gameRoomTabView
        if (gameRoomTabView != null) {
            ViewParent parent = gameRoomTabView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(gameRoomTabView);
            }
        }

        // INVISIBLE views take part in layout, so flContent gets a nonzero size that the wait
        // below depends on; GONE would never be measured.
        if (flContent.getVisibility() == View.GONE) {
            flContent.setVisibility(View.INVISIBLE);
        }

        // Runs after layout, so the transition sees the panel's real bounds.
        Runnable startAnim = () -> {
            ViewParent contentParent = flContent.getParent();
            // Without a parent group there is nothing to animate in, so the tab view is added and
            // the panel shown at once.
            if (!(contentParent instanceof ViewGroup)) {
                // cannot animate without a valid parent; attach content directly
                if (gameRoomTabView != null && gameRoomTabView.getParent() == null) {
                    FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    childLp.gravity = Gravity.CENTER;
                    flContent.addView(gameRoomTabView, childLp);
                }
                flContent.setVisibility(View.VISIBLE);
                return;
            }
            boolean isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            // The slide edge matches the anchoring: the left edge in landscape, the bottom in
            // portrait.
            int gravity = isLandscape ? Gravity.START : Gravity.BOTTOM;
            Slide slide = new Slide(gravity);
            TransitionSet set = new TransitionSet();
            set.addTransition(slide);
            set.addTransition(new Fade(Fade.IN));
            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator());
            ViewGroup parent = (ViewGroup) contentParent;
            if (isAnimating) {
                Log.w("GameChatView", "showContentView called while animation is running, ignoring");
            }
            set.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    // Marks the slide-in as running so the guards in show and hide drop taps until
                    // it ends.
                    isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    isAnimating = false;
                    set.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    isAnimating = false;
                    set.removeListener(this);
                }

                @Override
                public void onTransitionPause(Transition transition) {}

                @Override
                public void onTransitionResume(Transition transition) {}
            });
            // beginDelayedTransition records the current scene; the addView and visibility change
            // that follow are what the slide and fade animate.
            TransitionManager.beginDelayedTransition(parent, set);
             // ensure child view is inside
             if (gameRoomTabView != null && gameRoomTabView.getParent() == null) {
                 FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                 childLp.gravity = Gravity.CENTER;
                 flContent.addView(gameRoomTabView, childLp);
             }
            flContent.setVisibility(View.VISIBLE);
        };

        // If view is already measured and has valid dimensions, post the animation right away.
        if (flContent.getWidth() != 0 && flContent.getHeight() != 0) {
            flContent.post(startAnim);
        } else {
            // Wait for layout to ensure getWidth()/getHeight() are valid
            flContent.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (flContent.getWidth() != 0 && flContent.getHeight() != 0) {
                        android.view.ViewTreeObserver obs = flContent.getViewTreeObserver();
                        if (obs.isAlive()) {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                        // Post animation to ensure layout is complete
                        flContent.post(startAnim);
                    }
                }
            });
        }
    }

    /**
     * Slides the panel out along the same edge it came in from, then detaches the tab view once
     * the transition ends.
     */
    private void hideContentView() {
        if (flContent == null) {
            return;
        }

        // Ensure flContent has layout parameters before hiding
        updateLayoutParams();

        // guard overlapping animations
        if (isAnimating) {
            Log.w("GameChatView", "hideContentView ignored because another animation is running");
            return;
        }
        boolean isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int gravity = isLandscape ? Gravity.START : Gravity.BOTTOM;
        Slide slide = new Slide(gravity);
        TransitionSet set = new TransitionSet();
        set.addTransition(slide);
        set.addTransition(new Fade(Fade.OUT));
        set.setDuration(300);
        set.setInterpolator(new AccelerateInterpolator());
        ViewParent parent = flContent.getParent();
        // With no parent to animate in, the tab view is detached and the panel hidden at once.
        if (!(parent instanceof ViewGroup)) {
            // no parent to animate, just hide and cleanup
            if (gameRoomTabView != null) {
                ViewParent childParent = gameRoomTabView.getParent();
                if (childParent == flContent) {
                    flContent.removeView(gameRoomTabView);
                } else if (childParent instanceof ViewGroup) {
                    ((ViewGroup) childParent).removeView(gameRoomTabView);
                }
            }
            flContent.setVisibility(View.GONE);
            return;
        }
        ViewGroup parentViewGroup = (ViewGroup) parent;
        set.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // remove child from whatever parent it currently has, unless the panel was shown again
                if (gameRoomTabView != null && flContent.getVisibility() != View.VISIBLE) {
                    ViewParent childParent = gameRoomTabView.getParent();
                    if (childParent == flContent) {
                        flContent.removeView(gameRoomTabView);
                    } else if (childParent instanceof ViewGroup) {
                        ((ViewGroup) childParent).removeView(gameRoomTabView);
                    }
                }
                set.removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                // ensure listener removed to avoid leaks
                set.removeListener(this);
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        // Setting GONE after beginDelayedTransition makes the change animate; the tab view stays
        // attached until onTransitionEnd, so it remains visible while fading.
        TransitionManager.beginDelayedTransition(parentViewGroup, set);
        flContent.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the panel is open, touches outside it that reach this view are consumed for the
        // whole gesture, but only ACTION_UP closes it; other touches fall through to super.
        if (flContent != null && flContent.getVisibility() == View.VISIBLE) {
            if (isTouchOutside(event)) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    hideContentView();
                    // Reports the dismiss as a click so accessibility services see the touch
                    // handling.
                    performClick();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * getX/getY are in this view's coordinates and getLeft/getTop in flContent's parent's, which
     * line up when flContent is a direct child; edge points count as inside because the
     * comparisons are strict.
     */
    private boolean isTouchOutside(MotionEvent event) {
        if (flContent == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int left = flContent.getLeft();
        int top = flContent.getTop();
        int right = flContent.getRight();
        int bottom = flContent.getBottom();
        return (x < left || x > right || y < top || y > bottom);
    }

    @Subscribe
    public void onEvent(Events.EventDanmukuShowChange event) {
        // Turning the comment layer off sends later player chat to the hint view; see
        // addDanmaKuText.
        this.isDanmakuShow = event.showDanmuku;
    }

    @Subscribe
    public void onEvent(Events.EventMessageReaded event) {
        if (vMessageHint != null) {
            // Once the messages are marked read, the hint is hidden again.
            vMessageHint.setVisibility(GONE);
        }
    }

    /**
     * 添加弹幕内容到视图中
     *
     * @param message 聊天消息对象，包含发送者名称和消息内容
     */
    public void addDanmaKuText(ChatMessage message) {
        // 判断弹幕功能是否开启，如果没有开启则显示消息提示并返回
        if (!isDanmakuShow) {
            // When the comment layer is off, the message is not queued; only the hint is lit, and
            // it stays lit until an EventMessageReaded arrives.
            if (vMessageHint != null) {
                vMessageHint.setVisibility(VISIBLE);
            }
            return;
        }

        // 创建弹幕数据项，设置各种属性包括时间戳、文本内容、样式等
        DanmakuItemData data = new DanmakuItemData(
                new Random().nextLong(), // 随机ID
                500 + (long) mDanmakuPlayer.getCurrentTimeMs(), // 当前播放时间+500ms
                message.getPlayerName() + " : " + message.getMessage(), // "玩家名 : 消息内容"
                1, // 类型
                25, // 字体大小
                -1, // 字体颜色(白色)
                9,
                1,
                9,
                0L,
                0
        );

        // 获取弹幕项对象
        DanmakuItem item = mDanmakuPlayer.obtainItem(data);

        // 发送弹幕到播放器进行显示
        mDanmakuPlayer.send(item);
    }

    /**
     * Posts a line built from the given text with the same timing as player chat, but always
     * drawn, since isDanmakuShow is not checked here.
     */
    public void addSystemDanmaKuText(String msg) {
        DanmakuItemData data = new DanmakuItemData(
                new Random().nextLong(), // 随机ID
                500 + (long) mDanmakuPlayer.getCurrentTimeMs(), // 当前播放时间+500ms
                msg, // 消息内容
                1, // 类型
                25, // 字体大小
                -256, // 字体颜色(黄色)
                9,
                1,
                9,
                0L,
                0
        );

        // 获取弹幕项对象
        DanmakuItem item = mDanmakuPlayer.obtainItem(data);

        // 发送弹幕到播放器进行显示
        mDanmakuPlayer.send(item);
    }

    /**
     * Unregisters from the bus, destroys the tab view and stops the comment player; the add
     * methods should not be called afterwards.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        if (gameRoomTabView != null) {
            gameRoomTabView.destroy();
        }
        if (mDanmakuPlayer != null) {
            mDanmakuPlayer.stop();
        }
    }

}
