package com.galdanix.main.utils.glidehelp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Fetches a URL body as a stream with headers and referrer; cancel stops the fetch.
 */
public interface HttpBackend {
    InputStream get(String url, Map<String,String> headers, String referrer) throws IOException;
    void cancel();
}
