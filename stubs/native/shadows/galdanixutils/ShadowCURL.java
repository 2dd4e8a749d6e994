// Stand-in for the GaldaNixUtils native library (CURL's natives, libcurl in the app), as a Robolectric shadow: the HTTP request made with java.net.HttpURLConnection to the URL the app built (on the app's placeholder hosts, *.example, the cloud-storage stand-in's URL by the backend stand-in's rule), the body returned or streamed.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.CURL;

import shadows.galdanixnetcore.ShadowAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Behaves like libcurl with FOLLOWLOCATION and FAILONERROR: redirects are followed (up to 8), a
 * status of 400 or more throws an IOException naming it, as do connection failures. The body the
 * Java side always builds is sent for POST (as JSON when it looks like JSON, else as a form); for
 * GET and HEAD a form body becomes the query string and a JSON body is dropped. HEAD returns an
 * empty array. The stream variant writes the body to the given OutputStream as it arrives and
 * leaves it open (the caller closes it). Only the URL the app passes is contacted; on the app's
 * placeholder hosts (*.example) that is the cloud-storage stand-in's object of the URL's path
 * (ShadowAPI.placeholderHostUrl, the rule the backend stand-in maps those URLs by).
 */
@Implements(CURL.class)
public class ShadowCURL {

    private static final int MAX_REDIRECTS = 8;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    @Implementation
    protected static byte[] nativeExecute(String url, String referer, String[] headerKeys, String[] headerVals,
                                          String method, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        execute(url, referer, headerKeys, headerVals, method, body, out);
        return out.toByteArray();
    }

    @Implementation
    protected static void nativeExecuteStream(String url, String referer, String[] headerKeys, String[] headerVals,
                                              String method, String body, Object outputStream) throws Exception {
        if (!(outputStream instanceof OutputStream)) {
            throw new IllegalArgumentException("outputStream must be a java.io.OutputStream");
        }
        execute(url, referer, headerKeys, headerVals, method, body, (OutputStream) outputStream);
    }

    private static void execute(String url, String referer, String[] headerKeys, String[] headerVals,
                                String method, String body, OutputStream sink) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("CURL: no URL");
        }
        String verb = method == null || method.isEmpty() ? "GET" : method.toUpperCase(java.util.Locale.ROOT);
        String payload = body == null ? "" : body;
        boolean json = looksLikeJson(payload);
        boolean sendsBody = !verb.equals("GET") && !verb.equals("HEAD");
        String target = ShadowAPI.placeholderHostUrl(url);
        if (!sendsBody && !json && !payload.isEmpty()) {
            target = target + (target.contains("?") ? "&" : "?") + payload;
        }

        for (int hop = 0; ; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod(verb);
                conn.setRequestProperty("User-Agent", "GaldaNix-CURL");
                conn.setRequestProperty("Accept", "*/*");
                if (referer != null && !referer.isEmpty()) {
                    conn.setRequestProperty("Referer", referer);
                }
                if (headerKeys != null && headerVals != null) {
                    for (int i = 0; i < Math.min(headerKeys.length, headerVals.length); i++) {
                        if (headerKeys[i] != null && headerVals[i] != null) {
                            conn.setRequestProperty(headerKeys[i], headerVals[i]);
                        }
                    }
                }
                if (sendsBody) {
                    byte[] data = payload.getBytes(StandardCharsets.UTF_8);
                    if (conn.getRequestProperty("Content-Type") == null) {
                        conn.setRequestProperty("Content-Type", json
                                ? "application/json; charset=utf-8"
                                : "application/x-www-form-urlencoded");
                    }
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data);
                    }
                }

                int code = conn.getResponseCode();
                if (code >= 300 && code < 400 && code != 304) {
                    String location = conn.getHeaderField("Location");
                    if (location != null && hop < MAX_REDIRECTS) {
                        target = new URL(new URL(target), location).toString();
                        if (code == 303 || ((code == 301 || code == 302) && verb.equals("POST"))) {
                            verb = "GET";
                            sendsBody = false;
                        }
                        continue;
                    }
                }
                if (code >= 400) {
                    throw new IOException("CURL: HTTP " + code + " from " + target);
                }
                if (!verb.equals("HEAD")) {
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            sink.write(buffer, 0, n);
                        }
                    }
                    sink.flush();
                }
                return;
            } finally {
                conn.disconnect();
            }
        }
    }

    private static boolean looksLikeJson(String body) {
        String t = body.trim();
        return t.startsWith("{") || t.startsWith("[");
    }
}
