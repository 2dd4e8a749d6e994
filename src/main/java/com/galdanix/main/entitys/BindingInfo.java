package com.galdanix.main.entitys;

/**
 * One third-party login bound to the account, as listed in UserInfo. Type 2 is WeChat and 3 is
 * QQ; AccountName is the bound open id, which unbinding sends back.
 */
public class BindingInfo {
    private int Type;
    private String AccountName;

    public int getType() {
        return Type;
    }

    public String getAccountName() {
        return AccountName;
    }
}
