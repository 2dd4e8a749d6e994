// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): price details of a shown ad; the app reads none of them.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {

    public MediationAdEcpmInfo() {
    }
}
