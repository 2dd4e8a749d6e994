/*
 * HTTP client wrapper whose transfer runs in native code. A Builder collects the URL, referer,
 * headers and params, and build creates a CURL. Each verb method writes the method field, then
 * passes everything as flat strings and arrays to a native call. That call either returns the
 * whole body as bytes, wrapped in a Response, or writes it into a given stream. Params become the
 * request body, either as JSON or as key=value pairs joined by ampersands.
 */
package com.galdanix.runtime.utils;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CURL {

    private static final String TAG = "CURL";
    private String url;
    private String referer;
    private Map<String, String> headers, params;
    private boolean jsonBody;
    /**
     * Shared by the verb methods: each one overwrites it just before executing, so the value sent
     * is the one set by the current call.
     */
    private String method = "GET";

    public CURL(String url, String referer, Map<String, String> headers, Map<String, String> params, boolean jsonBody) {
        this.url = url;
        this.referer = referer;
        this.headers = headers;
        this.params = params;
        this.jsonBody = jsonBody;
    }

    private String buildBody() {
        // JSON mode serialises the whole map with Gson, so params a=1 and b=2 give
        // {"a":"1","b":"2"} and an empty map gives {}.
        if (jsonBody) return new Gson().toJson(params);

        StringBuilder body = new StringBuilder();
        // Form mode joins entries in HashMap iteration order, so a=1 and b=2 may come out as
        // a=1&b=2 or b=2&a=1. Keys and values are appended exactly as given, and an empty map
        // yields an empty string.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) body.append("&");
            body.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return body.toString();
    }

    private String[] headerKeys() {
        // Keys and values are read from the same unchanged HashMap, so index i of this array lines
        // up with index i of headerVals.
        return headers.keySet().toArray(new String[0]);
    }

    private String[] headerVals() {
        return headers.values().toArray(new String[0]);
    }

    private byte[] execute() throws Exception {
        return nativeExecute(url, referer, headerKeys(), headerVals(), method, buildBody());
    }

    private void executeStream(OutputStream os) throws Exception {
        nativeExecuteStream(url, referer, headerKeys(), headerVals(), method, buildBody(), os);
    }

    /**
     * @noinspection UnusedReturnValue
     */
    public Response get() throws Exception {
        method = "GET";
        return new Response(execute());
    }

    /**
     * @noinspection unused
     */
    public void get(OutputStream os) throws Exception {
        method = "GET";
        executeStream(os);
    }

    /**
     * @noinspection unused
     */
    public Response post() throws Exception {
        method = "POST";
        return new Response(execute());
    }

    /**
     * @noinspection unused
     */
    public void post(OutputStream os) throws Exception {
        method = "POST";
        executeStream(os);
    }

    /**
     * @noinspection unused
     */
    public Response head() throws Exception {
        method = "HEAD";
        return new Response(execute());
    }

    /**
     * @noinspection unused
     */
    public void head(OutputStream os) throws Exception {
        method = "HEAD";
        executeStream(os);
    }

    private static native byte[] nativeExecute(String url, String referer, String[] headerKeys, String[] headerVals, String method, String body) throws Exception;

    private static native void nativeExecuteStream(String url, String referer, String[] headerKeys, String[] headerVals, String method, String body, Object outputStream) throws Exception;

    public static class Builder {
        private String url, referer;
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private boolean jsonBody = false;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * @noinspection UnusedReturnValue
         */
        public Builder setReferer(String referer) {
            this.referer = referer;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * @noinspection unused
         */
        public Builder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Builder addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * @noinspection unused
         */
        public Builder addParams(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        /**
         * @noinspection UnusedReturnValue
         */
        public Builder setJsonBody(boolean jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public CURL build() {
            // The builder's own maps are handed over rather than copies, so entries added to the
            // builder after build also show up in the built CURL.
            return new CURL(url, referer, headers, params, jsonBody);
        }

    }

    public static class Response {
        private byte[] data;

        public Response(byte[] data) {
            this.data = data;
        }

        /**
         * @noinspection unused
         */
        public byte[] raw() {
            return data;
        }

        public String asString() {
            // Decodes the bytes with the platform default charset.
            return new String(data);
        }

        /**
         * @noinspection unused
         */
        public <T> T asJson(Class<T> clsOfT) {
            // Decodes with the default charset, then lets Gson map the JSON text onto the given
            // class.
            return new Gson().fromJson(new String(data), clsOfT);
        }

    }

}
