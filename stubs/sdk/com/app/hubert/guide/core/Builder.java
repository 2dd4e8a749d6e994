// Stand-in for NewbieGuide's Builder (com.app.hubert.guide, not served): collects the pages and show rules of a guide.
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes a guide: its pages, the label its show count is stored under, how many times it
 * may show (1 by default) and whether to ignore that count.
 */
public class Builder {
    private final Activity activity;
    private final List<GuidePage> pages = new ArrayList<>();
    private String label;
    private boolean alwaysShow;
    private int showCounts = 1;

    public Builder(Activity activity) {
        this.activity = activity;
    }

    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * When true the guide shows every time, whatever its show count.
     */
    public Builder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    /**
     * How many times the guide with this label may show in total.
     */
    public Builder setShowCounts(int showCounts) {
        this.showCounts = showCounts;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        if (page != null) {
            pages.add(page);
        }
        return this;
    }

    /**
     * Shows the guide if its rules allow it. The returned controller can remove it.
     */
    public Controller show() {
        Controller controller = new Controller(this);
        controller.show();
        return controller;
    }

    Activity getActivity() {
        return activity;
    }

    List<GuidePage> getPages() {
        return Collections.unmodifiableList(new ArrayList<>(pages));
    }

    String getLabel() {
        return label;
    }

    boolean isAlwaysShow() {
        return alwaysShow;
    }

    int getShowCounts() {
        return showCounts;
    }
}
