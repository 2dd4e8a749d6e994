// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): the mediation side of a loaded ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {

    /**
     * Answers the price details of the ad (the stand-in's ads carry none, so the object is empty).
     */
    MediationAdEcpmInfo getShowEcpm();

    void destroy();
}
