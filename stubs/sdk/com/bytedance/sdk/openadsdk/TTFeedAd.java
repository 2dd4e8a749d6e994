// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): a loaded feed ad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public interface TTFeedAd {

    MediationNativeManager getMediationManager();

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    void setExpressRenderListener(MediationExpressRenderListener listener);

    /**
     * Renders the ad; the render listener then hears the outcome on the main thread.
     */
    void render();

    View getAdView();
}
