// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): the "not interested" menu of an ad. No one uses the menu in the stand-in, so its callback is never called.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {

        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
