// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): privacy answers for mediated ad networks; the app overrides them.
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig {

    public MediationPrivacyConfig() {
    }

    public boolean isLimitPersonalAds() {
        return false;
    }

    public boolean isProgrammaticRecommend() {
        return true;
    }
}
