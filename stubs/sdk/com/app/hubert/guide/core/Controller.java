// Stand-in for NewbieGuide's Controller (com.app.hubert.guide, not served): shows guide pages as an overlay on the activity's decor view.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.List;

/**
 * Shows a guide built by {@link Builder}. The guide shows only if its label has been shown
 * fewer than showCounts times (or alwaysShow is set); each showing is counted in
 * SharedPreferences. Each page is a full-screen layer over the activity's decor view: a dimmed
 * background with holes over the highlighted views, and the page layout on top. A tap anywhere
 * (when the page allows it), a click on one of the page's dismiss ids, or the back key moves to
 * the next page; after the last page the guide is removed.
 */
public class Controller {
    private static final String PREFS_NAME = "NewbieGuide";
    private static final String DEFAULT_LABEL = "default";

    private final Activity activity;
    private final List<GuidePage> pages;
    private final String label;
    private final boolean alwaysShow;
    private final int showCounts;

    private GuideLayout guideLayout;
    private int current = -1;
    private boolean showing;

    Controller(Builder builder) {
        this.activity = builder.getActivity();
        this.pages = builder.getPages();
        this.label = TextUtils.isEmpty(builder.getLabel()) ? DEFAULT_LABEL : builder.getLabel();
        this.alwaysShow = builder.isAlwaysShow();
        this.showCounts = builder.getShowCounts();
    }

    /**
     * Shows the first page if the show rules allow it; does nothing when already showing.
     */
    public void show() {
        if (showing || activity == null || activity.isFinishing() || pages.isEmpty()) {
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int shown = prefs.getInt(label, 0);
        if (!alwaysShow && shown >= showCounts) {
            return;
        }
        prefs.edit().putInt(label, shown + 1).apply();
        showing = true;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Posted so that the views to highlight have been laid out.
        decor.post(new Runnable() {
            @Override
            public void run() {
                if (!showing || activity.isFinishing()) {
                    showing = false;
                    return;
                }
                guideLayout = new GuideLayout(activity);
                decor.addView(guideLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                guideLayout.requestFocus();
                showPage(0);
            }
        });
    }

    /**
     * Shows the page at the given index of the guide.
     */
    public void showPage(int index) {
        if (guideLayout == null || index < 0 || index >= pages.size()) {
            return;
        }
        current = index;
        GuidePage page = pages.get(index);
        guideLayout.setPage(page);
        guideLayout.removeAllViews();
        if (page.getLayoutResId() != 0) {
            View content = LayoutInflater.from(activity).inflate(page.getLayoutResId(), guideLayout, false);
            guideLayout.addView(content);
            for (int id : page.getClickToDismissIds()) {
                View target = content.findViewById(id);
                if (target != null) {
                    target.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNextPage();
                        }
                    });
                }
            }
            OnLayoutInflatedListener listener = page.getOnLayoutInflatedListener();
            if (listener != null) {
                listener.onLayoutInflated(content, this);
            }
        }
        guideLayout.invalidate();
    }

    public void showNextPage() {
        if (current + 1 < pages.size()) {
            showPage(current + 1);
        } else {
            remove();
        }
    }

    public void showPreviewPage() {
        if (current > 0) {
            showPage(current - 1);
        }
    }

    /**
     * Removes the guide from the screen.
     */
    public void remove() {
        showing = false;
        if (guideLayout != null) {
            guideLayout.detach();
            guideLayout = null;
        }
        current = -1;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Forgets how often the guide with this label was shown.
     */
    public static void resetLabel(Context context, String label) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(TextUtils.isEmpty(label) ? DEFAULT_LABEL : label).apply();
    }

    /**
     * The full-screen layer of a page: dim background with holes over the highlights.
     */
    private class GuideLayout extends FrameLayout {
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private final int[] ownLocation = new int[2];
        private final int[] viewLocation = new int[2];
        private final ViewTreeObserver.OnGlobalLayoutListener relayout = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                invalidate();
            }
        };
        private GuidePage page;

        GuideLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (page == null || page.isEverywhereCancelable()) {
                        showNextPage();
                    }
                }
            });
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            showNextPage();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        void setPage(GuidePage page) {
            this.page = page;
        }

        void detach() {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(relayout);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(relayout);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (page == null) {
                return;
            }
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(page.getBackgroundColor());
            getLocationOnScreen(ownLocation);
            float radius = 8f * getResources().getDisplayMetrics().density;
            for (View view : page.getHighLights()) {
                if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
                    continue;
                }
                view.getLocationOnScreen(viewLocation);
                float left = viewLocation[0] - ownLocation[0];
                float top = viewLocation[1] - ownLocation[1];
                hole.set(left, top, left + view.getWidth(), top + view.getHeight());
                canvas.drawRoundRect(hole, radius, radius, clearPaint);
            }
            canvas.restoreToCount(saveCount);
        }
    }
}
