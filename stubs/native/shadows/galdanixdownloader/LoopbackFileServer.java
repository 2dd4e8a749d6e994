// Stand-in for the GaldaNixDownloader native library's download host, as a helper of its Robolectric shadows: a loopback HTTP file server (com.sun.net.httpserver on 127.0.0.1, free port) serving stubs/data/files/ with byte ranges, and the core archives the build makes (target/stub-cores) under files/cores/.
package shadows.galdanixdownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The place the downloader builds its URLs from when the app hands it a bare file name.
 * Requests are GET or HEAD on /files/&lt;relative path&gt;; a single name that is not at the top
 * of the folder is looked up in its sub-folders (first match in path order); cores/&lt;name&gt; is
 * first looked up in the folder of the build's core archives (system property stubs.cores,
 * default target/stub-cores). "Range: bytes=a-b"
 * is answered with 206, a range past the end with 416 and "bytes &#42;/length". Names with ".."
 * or outside the folder get 403, missing files 404.
 * <p>
 * One server per class loader, started on first use. The system property stubs.download.base
 * replaces it with another base (http, https or file URL ending in "/"); if the server cannot
 * start the base is the folder's file: URL.
 */
final class LoopbackFileServer {
    static final String PREFIX = "/files/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static LoopbackFileServer instance;

    final File root;
    final String baseUrl;
    /** Host and port of the own server, or null/-1 when the base is not it. */
    final String host;
    final int port;
    private final HttpServer server;

    private LoopbackFileServer(File root, String baseUrl, String host, int port, HttpServer server) {
        this.root = root;
        this.baseUrl = baseUrl;
        this.host = host;
        this.port = port;
        this.server = server;
    }

    static final String CORES = "cores/";

    /** The folder of the core archives the build makes, served under files/cores/. */
    static File coresRoot() {
        return new File(System.getProperty("stubs.cores", "target/stub-cores")).getAbsoluteFile();
    }

    static File filesRoot() {
        return new File(System.getProperty("stubs.data", "stubs/data"), "files").getAbsoluteFile();
    }

    static synchronized LoopbackFileServer get() {
        if (instance == null) {
            instance = start();
        }
        return instance;
    }

    boolean isOwnHttp() {
        return server != null;
    }

    private static LoopbackFileServer start() {
        File root = filesRoot();
        String override = System.getProperty("stubs.download.base");
        if (override != null && !override.trim().isEmpty()) {
            String base = override.trim();
            if (!base.endsWith("/")) {
                base += "/";
            }
            return new LoopbackFileServer(root, base, null, -1, null);
        }
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 16);
            AtomicInteger n = new AtomicInteger();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "GaldaNixDownloader-fileserver-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.createContext("/", exchange -> serve(root, exchange));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it,
            // so it is started from a daemon thread and never keeps the JVM alive.
            Thread starter = new Thread(server::start, "GaldaNixDownloader-fileserver-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            int port = server.getAddress().getPort();
            return new LoopbackFileServer(root, "http://127.0.0.1:" + port + PREFIX, "127.0.0.1", port, server);
        } catch (Exception e) {
            return new LoopbackFileServer(root, root.toURI().toString(), null, -1, null);
        }
    }

    /** The URL of a bare name (may hold sub-folders) under the current base. */
    String urlFor(String name) {
        return baseUrl + encodePath(name);
    }

    /** Same path under the given host (an IP literal from the line probe) on the own server. */
    String urlFor(String name, String ip) {
        if (!isOwnHttp() || ip == null || ip.isEmpty()) {
            return urlFor(name);
        }
        String h = ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip;
        return "http://" + h + ":" + port + PREFIX + encodePath(name);
    }

    static String encodePath(String name) {
        String clean = name.replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        StringBuilder sb = new StringBuilder();
        for (String seg : clean.split("/", -1)) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            try {
                sb.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                sb.append(seg);
            }
        }
        return sb.toString();
    }

    /**
     * The file a relative name stands for under root: the exact path if it is a file there,
     * otherwise, for a single name, the first file of that name in the sub-folders. Null when
     * nothing matches or the name tries to leave the folder.
     */
    static File resolve(File root, String rel) {
        if (rel == null) {
            return null;
        }
        String clean = rel.replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (clean.isEmpty()) {
            return null;
        }
        for (String seg : clean.split("/")) {
            if (seg.equals("..")) {
                return null;
            }
        }
        try {
            String rootPath = root.getCanonicalPath();
            File exact = new File(root, clean);
            String exactPath = exact.getCanonicalPath();
            if (!exactPath.startsWith(rootPath + File.separator)) {
                return null;
            }
            if (exact.isFile()) {
                return exact;
            }
            if (clean.contains("/") || !root.isDirectory()) {
                return null;
            }
            final String wanted = clean;
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                return walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().equals(wanted))
                        .sorted(Comparator.comparing(Path::toString))
                        .map(Path::toFile)
                        .findFirst()
                        .orElse(null);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The file a file: URL names; for the file: base of the own folder, with the same lookup. */
    File resolveFileUrl(String url) {
        try {
            File f = new File(URI.create(url));
            if (f.isFile()) {
                return f;
            }
            String rootUri = root.toURI().toString();
            if (url.startsWith(rootUri)) {
                String rel = URI.create(url).getPath().substring(root.toURI().getPath().length());
                return resolve(root, rel);
            }
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void serve(File root, HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Server", "GaldaNixDownloader-stand-in");
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (path == null || !path.startsWith(PREFIX)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String rel = path.substring(PREFIX.length());
            if (("/" + rel + "/").contains("/../")) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            File file = rel.startsWith(CORES) ? resolve(coresRoot(), rel.substring(CORES.length())) : null;
            if (file == null) {
                file = resolve(root, rel);
            }
            if (file == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            boolean partial = false;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    if (m.group(1).isEmpty()) {
                        // Suffix form "bytes=-n": the last n bytes.
                        long n = Long.parseLong(m.group(2));
                        from = Math.max(0, length - n);
                    } else {
                        from = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) {
                            to = Math.min(to, Long.parseLong(m.group(2)));
                        }
                    }
                    if (from >= length || from > to) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    partial = true;
                }
            }
            long count = to - from + 1;
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Last-Modified", Long.toString(file.lastModified()));
            if (partial) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            int code = partial ? 206 : 200;
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", Long.toString(count));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            // A zero-length body is sent with length -1 (no body) as the API asks.
            ex.sendResponseHeaders(code, count == 0 ? -1 : count);
            if (count == 0) {
                return;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                long skipped = 0;
                while (skipped < from) {
                    long s = in.skip(from - skipped);
                    if (s <= 0) {
                        throw new IOException("cannot seek in " + file);
                    }
                    skipped += s;
                }
                byte[] buf = new byte[16 * 1024];
                long left = count;
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } catch (IOException e) {
            // The client went away (pause, cancel, line switch): nothing more to send.
        } finally {
            ex.close();
        }
    }
}
