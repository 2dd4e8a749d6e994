/*
 * Read-only holder for an auth code and its expiry time string.
 */
package com.galdanix.main.entitys;

public class AuthCodeInfo {
    private String AuthCode;
    private String ExpireTime;

    public String getAuthCode() {
        return AuthCode;
    }

    public String getExpireTime() {
        return ExpireTime;
    }
}
