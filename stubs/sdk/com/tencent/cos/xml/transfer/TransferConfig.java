// Stand-in for Tencent COS XML SDK (not served): transfer tuning; the app uses the defaults and the local stand-in has nothing to tune.
package com.tencent.cos.xml.transfer;

public class TransferConfig {

    private TransferConfig() {
    }

    public static class Builder {

        public Builder() {
        }

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
