// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): SDK start-up settings; the builder just holds values.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

/**
 * Unlike the SDK's TTAdConfig, which has getters such as getAppId, this stub stores the built
 * values in private fields that nothing in it reads.
 */
public class TTAdConfig {

    private final String appId;
    private final String appName;
    private final boolean useMediation;
    private final boolean debug;
    private final int themeStatus;
    private final boolean supportMultiProcess;
    private final TTCustomController customController;
    private final MediationConfig mediationConfig;

    private TTAdConfig(Builder builder) {
        this.appId = builder.appId;
        this.appName = builder.appName;
        this.useMediation = builder.useMediation;
        this.debug = builder.debug;
        this.themeStatus = builder.themeStatus;
        this.supportMultiProcess = builder.supportMultiProcess;
        this.customController = builder.customController;
        this.mediationConfig = builder.mediationConfig;
    }

    public static class Builder {

        private String appId;
        private String appName;
        private boolean useMediation;
        private boolean debug;
        private int themeStatus;
        private boolean supportMultiProcess;
        private TTCustomController customController;
        private MediationConfig mediationConfig;

        public Builder() {
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder themeStatus(int themeStatus) {
            this.themeStatus = themeStatus;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder customController(TTCustomController customController) {
            this.customController = customController;
            return this;
        }

        public Builder setMediationConfig(MediationConfig mediationConfig) {
            this.mediationConfig = mediationConfig;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
