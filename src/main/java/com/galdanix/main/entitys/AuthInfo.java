/*
 * Holds an access token and a refresh token, each with an expiry time string. It decides whether
 * either one should be treated as expired. The class has no setters; only the getters and the two
 * expiry checks read the fields.
 */
package com.galdanix.main.entitys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthInfo {
    private String Token;
    private String Expires;
    private String RefreshToken;
    private String RefreshExpires;

    public AuthInfo() {
    }

    public String getToken() {
        return Token;
    }

    public String getRefreshToken() {
        return RefreshToken;
    }


    /**
     * Shared by both public checks. It returns true when the text is missing or can't be parsed,
     * and also when the time falls within the next ten minutes or has already passed. For example,
     * an expiry 5 minutes from now counts as expired, while one 15 minutes away does not.
     */
    private boolean isExpired(String dateTimeString) {
        if (dateTimeString == null || dateTimeString.isEmpty()) {
            // 没有过期时间视为已过期
            return true;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The string is read as Shanghai time whatever the device's own zone is, so the
            // comparison with the current instant stays correct on any device.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date expirationDate = sdf.parse(dateTimeString);
            Date now = new Date(System.currentTimeMillis() + 600000); // 提前10分钟视为过期
            return expirationDate == null || expirationDate.before(now);
        } catch (ParseException e) {
            // 解析失败也视为过期
            return true;
        }
    }

    /**
     * 检查 Token 是否已过期。
     * @return 如果过期时间早于当前时间加10分钟，返回 true，否则返回 false。
     */
    public boolean isTokenExpired() {
        return isExpired(Expires);
    }

    /**
     * 检查 RefreshToken 是否已过期。
     * @return 如果过期时间早于当前时间加10分钟，返回 true，否则返回 false。
     */
    public boolean isRefreshTokenExpired() {
        return isExpired(RefreshExpires);
    }
}
