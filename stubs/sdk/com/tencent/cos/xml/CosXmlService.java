// Stand-in for Tencent COS XML SDK (not served): "uploads" by copying the object's bytes into a local bucket folder, <root>/<bucket>/<cosPath>, where <root> is the system property "cos.local.root" or else java.io.tmpdir, and answers the object's loopback http URL, http://127.0.0.1:<port>/<bucket>/<cosPath>, served from that folder by a small HTTP server (com.sun.net.httpserver, ephemeral port, started on first use, daemon threads; 404 for a missing object).
package com.tencent.cos.xml;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CosXmlService {

    public static final String LOCAL_ROOT_PROPERTY = "cos.local.root";

    static final int ERROR_BAD_REQUEST = 10000;
    static final int ERROR_CREDENTIALS = 10001;
    static final int ERROR_SOURCE = 10002;
    static final int ERROR_IO = 10003;

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cos-local-request-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Answers the http URL the request's object has (or will have) on the local bucket server,
     * or null when the bucket or key can't name a file in the bucket folder.
     */
    public String getAccessUrl(CosXmlRequest request) {
        return objectUrl(request.getBucket(), request.getCosPath());
    }

    /**
     * The URL of an object key in a bucket: http://127.0.0.1:<port>/<bucket>/<key> (path
     * percent-encoded) on the local bucket server, which is started on first use. Null when the
     * bucket or key can't name a file in the bucket folder (or the server can't start). The
     * backend stand-in maps storage keys to URLs through this method too.
     */
    public static String objectUrl(String bucket, String cosPath) {
        try {
            return urlOf(bucket, objectPath(bucket, cosPath));
        } catch (CosXmlClientException e) {
            return null;
        }
    }

    private static String urlOf(String bucket, Path target) throws CosXmlClientException {
        String key = bucketDir(bucket).relativize(target).toString().replace('\\', '/');
        try {
            return new URI("http", null, "127.0.0.1", BucketServer.port(), "/" + bucket + "/" + key, null, null).toASCIIString();
        } catch (URISyntaxException | IOException e) {
            throw new CosXmlClientException(ERROR_IO, "no URL for " + bucket + "/" + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs putObject on a background thread and answers the listener on that thread.
     */
    public void putObjectAsync(CosXmlRequest request, CosXmlResultListener listener) {
        workers.execute(() -> {
            CosXmlResult result;
            try {
                if (!(request instanceof PutObjectRequest)) {
                    throw new CosXmlClientException(ERROR_BAD_REQUEST, "not an object upload request: " + request);
                }
                result = putObject((PutObjectRequest) request, null);
            } catch (CosXmlClientException e) {
                if (listener != null) {
                    listener.onFail(request, e, null);
                }
                return;
            }
            if (listener != null) {
                listener.onSuccess(request, result);
            }
        });
    }

    /**
     * Uploads on the calling thread (the stand-in TransferManager calls this from its worker):
     * fetches credentials once, as the real service does to sign the request, then copies the
     * source into the bucket folder, reporting progress as it goes. The copy is written aside and
     * moved into place, so a half-written object is never seen under its key.
     */
    public CosXmlResult putObject(PutObjectRequest request, CosXmlProgressListener progressListener) throws CosXmlClientException {
        Path target = objectPath(request.getBucket(), request.getCosPath());
        if (credentialProvider != null) {
            try {
                credentialProvider.getCredentials();
            } catch (Exception e) {
                throw new CosXmlClientException(ERROR_CREDENTIALS, "could not get credentials: " + e.getMessage(), e);
            }
        }

        InputStream in;
        long total;
        if (request.getData() != null) {
            in = new ByteArrayInputStream(request.getData());
            total = request.getData().length;
        } else if (request.getSrcPath() != null) {
            File source = new File(request.getSrcPath());
            if (!source.isFile() || !source.canRead()) {
                throw new CosXmlClientException(ERROR_SOURCE, "cannot read source file: " + request.getSrcPath());
            }
            try {
                in = new FileInputStream(source);
            } catch (IOException e) {
                throw new CosXmlClientException(ERROR_SOURCE, "cannot read source file: " + request.getSrcPath(), e);
            }
            total = source.length();
        } else {
            throw new CosXmlClientException(ERROR_SOURCE, "request has no source file or data");
        }

        Path partial = null;
        try {
            Files.createDirectories(target.getParent());
            partial = target.resolveSibling(target.getFileName() + ".part-" + Thread.currentThread().getId() + "-" + System.nanoTime());
            try (InputStream input = in; OutputStream out = Files.newOutputStream(partial)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long complete = 0;
                if (total == 0 && progressListener != null) {
                    progressListener.onProgress(0, 0);
                }
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    complete += read;
                    if (progressListener != null) {
                        progressListener.onProgress(complete, Math.max(total, complete));
                    }
                }
            }
            try {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            if (partial != null) {
                try {
                    Files.deleteIfExists(partial);
                } catch (IOException ignored) {
                    // nothing more to clean up
                }
            }
            throw new CosXmlClientException(ERROR_IO, "could not store " + request.getCosPath() + ": " + e.getMessage(), e);
        }

        CosXmlResult result = new CosXmlResult();
        result.accessUrl = urlOf(request.getBucket(), target);
        return result;
    }

    /** The bucket's local folder: <root>/<bucket>, root being cos.local.root or java.io.tmpdir. */
    public static Path bucketDir(String bucket) {
        String root = System.getProperty(LOCAL_ROOT_PROPERTY);
        if (root == null || root.isEmpty()) {
            root = System.getProperty("java.io.tmpdir");
        }
        return Paths.get(root).toAbsolutePath().normalize().resolve(bucket);
    }

    private static Path objectPath(String bucket, String cosPath) throws CosXmlClientException {
        if (bucket == null || bucket.isEmpty() || bucket.contains("/") || bucket.contains("\\")
                || bucket.equals(".") || bucket.equals("..")) {
            throw new CosXmlClientException(ERROR_BAD_REQUEST, "bad bucket name: " + bucket);
        }
        String key = cosPath == null ? "" : cosPath;
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.isEmpty() || key.endsWith("/")) {
            throw new CosXmlClientException(ERROR_BAD_REQUEST, "bad object key: " + cosPath);
        }
        try {
            Path bucketDir = bucketDir(bucket);
            Path target = bucketDir.resolve(key).normalize();
            if (!target.startsWith(bucketDir) || target.equals(bucketDir)) {
                throw new CosXmlClientException(ERROR_BAD_REQUEST, "object key leaves the bucket: " + cosPath);
            }
            return target;
        } catch (RuntimeException e) {
            throw new CosXmlClientException(ERROR_BAD_REQUEST, "bad object key: " + cosPath, e);
        }
    }

    /**
     * Serves GET (and HEAD) of /<bucket>/<key> with the bytes of <root>/<bucket>/<key>, the root
     * read at each request (tests change cos.local.root); 404 when the object is missing.
     */
    private static final class BucketServer {
        private static int port = -1;

        static synchronized int port() throws IOException {
            if (port < 0) {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
                AtomicInteger n = new AtomicInteger();
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "cos-local-server-" + n.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }));
                server.createContext("/", BucketServer::serve);
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread starter = new Thread(server::start, "cos-local-server-start");
                starter.setDaemon(true);
                starter.start();
                try {
                    starter.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while starting the bucket server", e);
                }
                port = server.getAddress().getPort();
            }
            return port;
        }

        private static void serve(HttpExchange exchange) throws IOException {
            HttpExchange ex = exchange;
            try {
                String method = ex.getRequestMethod();
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    ex.sendResponseHeaders(405, -1);
                    return;
                }
                String path = ex.getRequestURI().getPath();
                int slash = path == null ? -1 : path.indexOf('/', 1);
                Path file = null;
                if (slash > 1) {
                    try {
                        file = objectPath(path.substring(1, slash), path.substring(slash + 1));
                    } catch (CosXmlClientException e) {
                        file = null;
                    }
                }
                if (file == null || !Files.isRegularFile(file)) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                long length = Files.size(file);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", Long.toString(length));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.sendResponseHeaders(200, length == 0 ? -1 : length);
                if (length > 0) {
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file, out);
                    }
                }
            } finally {
                ex.close();
            }
        }
    }
}
