// Stand-in for Umeng Share (not served): share/sign-in options; it just holds values.
package com.umeng.socialize;

public class UMShareConfig {

    private boolean needAuthOnGetUserInfo;

    public UMShareConfig() {
    }

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean needAuthOnGetUserInfo) {
        this.needAuthOnGetUserInfo = needAuthOnGetUserInfo;
        return this;
    }
}
