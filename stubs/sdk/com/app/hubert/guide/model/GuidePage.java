// Stand-in for NewbieGuide's GuidePage (com.app.hubert.guide, not served): one page of a guide, its layout and highlighted views.
package com.app.hubert.guide.model;

import android.view.View;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One guide page: a layout laid over the activity, the views left undimmed under it, and the
 * ids of views in the layout that move the guide on when clicked.
 */
public class GuidePage {
    public static final int DEFAULT_BACKGROUND_COLOR = 0xB2000000;

    private final List<View> highLights = new ArrayList<>();
    private int layoutResId;
    private int[] clickToDismissIds = new int[0];
    private boolean everywhereCancelable = true;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private OnLayoutInflatedListener onLayoutInflatedListener;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    /**
     * Leaves the area of this view undimmed while the page shows.
     */
    public GuidePage addHighLight(View view) {
        if (view != null) {
            highLights.add(view);
        }
        return this;
    }

    /**
     * @param resId the page layout
     * @param ids   views in that layout that move the guide on when clicked
     */
    public GuidePage setLayoutRes(int resId, int... ids) {
        this.layoutResId = resId;
        this.clickToDismissIds = ids != null ? ids : new int[0];
        return this;
    }

    /**
     * Whether a tap anywhere moves the guide on (true by default).
     */
    public GuidePage setEverywhereCancelable(boolean everywhereCancelable) {
        this.everywhereCancelable = everywhereCancelable;
        return this;
    }

    public GuidePage setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public GuidePage setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.onLayoutInflatedListener = listener;
        return this;
    }

    public List<View> getHighLights() {
        return Collections.unmodifiableList(highLights);
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int[] getClickToDismissIds() {
        return clickToDismissIds.clone();
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public OnLayoutInflatedListener getOnLayoutInflatedListener() {
        return onLayoutInflatedListener;
    }
}
