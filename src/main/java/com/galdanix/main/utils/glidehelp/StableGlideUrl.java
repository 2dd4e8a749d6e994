/*
 * A GlideUrl that fetches from the real URL with the original headers but gives Glide a different
 * cache key. The key is built from the path and query alone, with the host and any "cf" parameter
 * removed. As a result, the same image served from different hosts or with different cf values
 * shares one cache entry.
 */
package com.galdanix.main.utils.glidehelp;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Objects;

public class StableGlideUrl extends GlideUrl {
    private final String stableCacheKey;

    public StableGlideUrl(@NonNull GlideUrl originalUrl) {
        // Headers are supplied through a method reference to the original URL's getHeaders, so
        // they are read when the request is made.
        super(Objects.requireNonNull(originalUrl).toStringUrl(), originalUrl::getHeaders);
stableCacheKey = "http" + "://" + "imgcache.example" + "/"
        + removeParamFromUrl(stripDomain(originalUrl.toStringUrl()), "cf");
        }


@Override
public String getCacheKey() {
        // 返回稳定的 cache key
        return stableCacheKey;
        }

        /**
         * 从URL中删除指定的参数名
         */
private static String removeParamFromUrl(String url, String parameterName) {
        // A quick check that can also match names like "cfx"; the loop below then keeps such
        // parameters.
        if(!url.contains("?"+parameterName) && !url.contains("&"+parameterName)) {
        return url;
        }

        int queryIndex = url.indexOf('?');
        if(queryIndex < 0) {
        return url;
        }

        String base = url.substring(0, queryIndex);
        String query = url.substring(queryIndex + 1);

        String paramPrefix = parameterName + "=";
        StringBuilder newQuery = new StringBuilder();
        boolean first = true;
        int start = 0;

        // The condition uses <= so that a final segment with no trailing '&' is processed. An
        // empty segment, such as one after a trailing '&', is kept.
        while(start <= query.length()) {
        int end = query.indexOf('&', start);
        if(end < 0) {
        end = query.length();
        }

        String param = query.substring(start, end);
        // A segment is dropped when it is exactly the name or starts with name plus '=':
        // "?w=10&cf=abc&cfx=1" becomes "?w=10&cfx=1", and "?cf=1" leaves only the base with no
        // '?'.
        if(!param.equals(parameterName) && !(param.length() >= paramPrefix.length() &&
        param.substring(0, paramPrefix.length()).equals(paramPrefix))) {
        if(first) {
        newQuery.append("?").append(param);
        first = false;
        } else {
        newQuery.append("&").append(param);
        }
        }

        start = end + 1;
        }

        return base + newQuery.toString();
        }

private static String stripDomain(String originalUrl) {
        int schemeEnd = originalUrl.indexOf("://");
        if (schemeEnd < 0) return originalUrl;

        int pathStart = originalUrl.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) return "/";

        return originalUrl.substring(pathStart).replaceAll("/+", "/");

        }


}
