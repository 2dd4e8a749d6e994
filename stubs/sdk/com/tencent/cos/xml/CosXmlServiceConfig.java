// Stand-in for Tencent COS XML SDK (not served): the service settings (only the region is set by the app).
package com.tencent.cos.xml;

public class CosXmlServiceConfig {

    private final String region;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
    }

    public static class Builder {

        private String region;

        public Builder() {
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
