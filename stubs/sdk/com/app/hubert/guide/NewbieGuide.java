// Stand-in for NewbieGuide (com.app.hubert.guide, not served): entry point that starts building a guide for an activity.
package com.app.hubert.guide;

import android.app.Activity;
import android.content.Context;

import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.core.Controller;

/**
 * Starts a guide: NewbieGuide.with(activity).setLabel(...).addGuidePage(...).show().
 */
public final class NewbieGuide {

    private NewbieGuide() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Forgets how often the guide with this label was shown, so it can show again.
     */
    public static void resetLabel(Context context, String label) {
        Controller.resetLabel(context, label);
    }
}
