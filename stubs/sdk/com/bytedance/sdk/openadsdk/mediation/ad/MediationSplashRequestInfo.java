// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): the fallback ad network slot a splash request may use; it just holds values.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationSplashRequestInfo {

    private final String adnName;
    private final String adnSlotId;
    private final String appId;
    private final String appKey;

    public MediationSplashRequestInfo(String adnName, String adnSlotId, String appId, String appKey) {
        this.adnName = adnName;
        this.adnSlotId = adnSlotId;
        this.appId = appId;
        this.appKey = appKey;
    }
}
