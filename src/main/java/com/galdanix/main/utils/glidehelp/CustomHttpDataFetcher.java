/*
 * Glide DataFetcher that loads a GlideUrl as an InputStream through an HttpBackend, passing the
 * URL's headers and a fixed referer. loadData hands the stream to Glide's callback, cleanup later
 * closes it, and cancel sets a flag and forwards to the backend.
 */
package com.galdanix.main.utils.glidehelp;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class CustomHttpDataFetcher implements DataFetcher<InputStream> {

    private static final String TAG = "CustomHttpDataFetcher";
    private final GlideUrl glideUrl;
    private final HttpBackend backend;
    /**
     * Volatile so that a cancel made on another thread is seen by the check in loadData.
     */
    private volatile boolean isCancelled;
    private InputStream stream;

    public CustomHttpDataFetcher(GlideUrl glideUrl, HttpBackend backend) {
        this.glideUrl = glideUrl;
        this.backend = backend;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        // A cancel before loading starts fails at once with an IOException and the backend is
        // never called; a cancel during the request relies on backend.cancel.
        if (isCancelled) {
            callback.onLoadFailed(new IOException("Request cancelled"));
            return;
        }

        try {
            Map<String, String> headers = buildHeaders(glideUrl);
            stream = backend.get(glideUrl.toStringUrl(), headers,getReferer(glideUrl));
            callback.onDataReady(stream);
        } catch (IOException e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    @Override
    public void cancel() {
        isCancelled = true;
        backend.cancel();
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    /**
     * Gives the same referer for every URL; the argument is not read.
     */
    private static String getReferer(GlideUrl glideUrl) {
        return "http://www.app-host.example";
    }

    private static Map<String, String> buildHeaders(GlideUrl glideUrl) {
       return glideUrl.getHeaders();
    }
}
