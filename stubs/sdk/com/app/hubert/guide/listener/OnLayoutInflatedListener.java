// Stand-in for NewbieGuide's OnLayoutInflatedListener (com.app.hubert.guide, not served): called once a guide page's layout is inflated.
package com.app.hubert.guide.listener;

import android.view.View;

import com.app.hubert.guide.core.Controller;

/**
 * Lets the caller set up the views of a guide page after its layout was inflated.
 */
public interface OnLayoutInflatedListener {
    /**
     * @param view       the root of the inflated page layout
     * @param controller the guide showing the page, e.g. to remove() it
     */
    void onLayoutInflated(View view, Controller controller);
}
