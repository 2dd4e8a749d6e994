// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): mediation options of an ad request; the builder just holds values.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public class MediationAdSlot {

    private final boolean bidNotify;
    private final boolean muted;
    private final boolean splashShakeButton;
    private final float shakeViewWidth;
    private final float shakeViewHeight;
    private final MediationSplashRequestInfo splashRequestInfo;
    private final Map<String, Object> extraObjects;

    private MediationAdSlot(Builder builder) {
        this.bidNotify = builder.bidNotify;
        this.muted = builder.muted;
        this.splashShakeButton = builder.splashShakeButton;
        this.shakeViewWidth = builder.shakeViewWidth;
        this.shakeViewHeight = builder.shakeViewHeight;
        this.splashRequestInfo = builder.splashRequestInfo;
        this.extraObjects = new HashMap<>(builder.extraObjects);
    }

    public static class Builder {

        private boolean bidNotify;
        private boolean muted;
        private boolean splashShakeButton;
        private float shakeViewWidth;
        private float shakeViewHeight;
        private MediationSplashRequestInfo splashRequestInfo;
        private final Map<String, Object> extraObjects = new HashMap<>();

        public Builder() {
        }

        public Builder setBidNotify(boolean bidNotify) {
            this.bidNotify = bidNotify;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setSplashShakeButton(boolean splashShakeButton) {
            this.splashShakeButton = splashShakeButton;
            return this;
        }

        public Builder setShakeViewSize(float width, float height) {
            this.shakeViewWidth = width;
            this.shakeViewHeight = height;
            return this;
        }

        public Builder setMediationSplashRequestInfo(MediationSplashRequestInfo splashRequestInfo) {
            this.splashRequestInfo = splashRequestInfo;
            return this;
        }

        public Builder setExtraObject(String key, Object value) {
            extraObjects.put(key, value);
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(this);
        }
    }
}
