// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): told how rendering a template feed ad went and when it is shown or clicked.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {

    void onRenderSuccess(View view, float width, float height, boolean isExpress);

    void onRenderFail(View view, String message, int code);

    void onAdClick();

    void onAdShow();
}
