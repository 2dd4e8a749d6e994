// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): mediation settings; the builder just holds values.
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

public class MediationConfig {

    private final JSONObject customLocalConfig;

    private MediationConfig(Builder builder) {
        this.customLocalConfig = builder.customLocalConfig;
    }

    public static class Builder {

        private JSONObject customLocalConfig;

        public Builder() {
        }

        public Builder setCustomLocalConfig(JSONObject customLocalConfig) {
            this.customLocalConfig = customLocalConfig;
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig(this);
        }
    }
}
