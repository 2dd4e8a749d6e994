// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): the mediation side of a loaded feed ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationNativeManager extends MediationBaseManager {

    /**
     * True when the ad is rendered by the SDK from a template (render() then gives a ready view).
     */
    boolean isExpress();
}
