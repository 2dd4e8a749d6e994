// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): what an ad request asks for; the builder just holds values.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

/**
 * Unlike the SDK's AdSlot, which has getters such as getCodeId, this stub keeps the built values
 * in package-private fields and has no getters.
 */
public class AdSlot {

    final String codeId;
    final int adCount;
    final int orientation;
    final int imageAcceptedWidth;
    final int imageAcceptedHeight;
    final float expressViewAcceptedWidth;
    final float expressViewAcceptedHeight;
    final MediationAdSlot mediationAdSlot;

    private AdSlot(Builder builder) {
        this.codeId = builder.codeId;
        this.adCount = builder.adCount;
        this.orientation = builder.orientation;
        this.imageAcceptedWidth = builder.imageAcceptedWidth;
        this.imageAcceptedHeight = builder.imageAcceptedHeight;
        this.expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        this.expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        this.mediationAdSlot = builder.mediationAdSlot;
    }

    public static class Builder {

        private String codeId;
        private int adCount = 1;
        private int orientation;
        private int imageAcceptedWidth;
        private int imageAcceptedHeight;
        private float expressViewAcceptedWidth;
        private float expressViewAcceptedHeight;
        private MediationAdSlot mediationAdSlot;

        public Builder() {
        }

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageAcceptedWidth = width;
            this.imageAcceptedHeight = height;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            this.expressViewAcceptedWidth = width;
            this.expressViewAcceptedHeight = height;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            this.mediationAdSlot = mediationAdSlot;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
