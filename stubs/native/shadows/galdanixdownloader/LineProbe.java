// Stand-in for the GaldaNixDownloader native library's IP selection (what CFHelper's natives drive), as a helper of its Robolectric shadows: probes the download host's own addresses and picks the fastest per family and IP mode.
package shadows.galdanixdownloader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The candidates are the addresses the download host resolves to plus those of "localhost"
 * (nothing from outside this machine: the download host is the loopback file server unless
 * stubs.download.base names another). A refresh opens a TCP connection to each candidate on the
 * host's port (probeTimeoutMs), keeps the ones that answer, and with HTTP validation on sends a
 * HEAD to the fastest tlsCandidateLimit of them (tlsTimeoutMs) and keeps those that answer with
 * any HTTP status. At most tlsMaxProbeLimit candidates are probed. The pool is sorted by the
 * measured connect time; its head is the best IP of the family. The results are written to
 * &lt;cacheDir&gt;/cf_probe_cache.json and read back when the cache dir is set.
 * <p>
 * refreshTimeout is taken in minutes: a refresh that is not forced is skipped while the last one
 * is younger than that.
 */
final class LineProbe {
    static final int IP_MODE_IPV4_ONLY = 0;
    static final int IP_MODE_IPV6_ONLY = 1;
    static final int IP_MODE_PREFER_IPV4 = 2;
    static final int IP_MODE_PREFER_IPV6 = 3;
    static final int IP_MODE_FASTEST = 4;
    static final int V4 = 0;
    static final int V6 = 1;
    private static final String CACHE_FILE = "cf_probe_cache.json";

    /** One probed address. latencyMs is -1 when it did not answer. */
    static final class Probe {
        String ip;
        long latencyMs = -1;
        boolean validated;
    }

    static final class Family {
        List<String> candidates = new ArrayList<>();
        List<Probe> probes = new ArrayList<>();
        List<Probe> pool = new ArrayList<>();
        long lastRefresh;
    }

    /** What goes to the cache file. */
    private static final class Snapshot {
        Family v4;
        Family v6;
    }

    private final Executor executor;
    private final Family[] families = {new Family(), new Family()};
    private int ipMode = IP_MODE_PREFER_IPV4;
    private int refreshTimeoutMinutes = 10;
    private boolean httpValidation;
    private int probeTimeoutMs = 3000;
    private int tlsTimeoutMs = 5000;
    private int tlsCandidateLimit = 8;
    private int tlsMaxProbeLimit = 32;
    private File cacheDir;
    private boolean refreshing;
    private final List<Runnable> waiting = new ArrayList<>();

    LineProbe(Executor executor) {
        this.executor = executor;
    }

    synchronized void setCacheDir(String dir) {
        cacheDir = dir == null || dir.isEmpty() ? null : new File(dir);
        if (cacheDir == null) {
            return;
        }
        File f = new File(cacheDir, CACHE_FILE);
        if (!f.isFile() || families[V4].lastRefresh != 0 || families[V6].lastRefresh != 0) {
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            Snapshot s = new Gson().fromJson(r, Snapshot.class);
            if (s != null && s.v4 != null && s.v6 != null) {
                families[V4] = s.v4;
                families[V6] = s.v6;
            }
        } catch (Exception ignored) {
            // An unreadable cache is the same as none.
        }
    }

    synchronized int getIpMode() {
        return ipMode;
    }

    synchronized void setIpMode(int mode) {
        if (mode >= IP_MODE_IPV4_ONLY && mode <= IP_MODE_FASTEST) {
            ipMode = mode;
        }
    }

    synchronized void setRefreshTimeout(int minutes) {
        refreshTimeoutMinutes = Math.max(0, minutes);
    }

    synchronized void setHttpValidation(boolean enable) {
        httpValidation = enable;
    }

    synchronized void setProbeTimeoutMs(int ms) {
        probeTimeoutMs = Math.max(1, ms);
    }

    synchronized void setTlsTimeoutMs(int ms) {
        tlsTimeoutMs = Math.max(1, ms);
    }

    synchronized void setTlsCandidateLimit(int limit) {
        tlsCandidateLimit = Math.max(1, limit);
    }

    synchronized void setTlsMaxProbeLimit(int limit) {
        tlsMaxProbeLimit = Math.max(1, limit);
    }

    private static Family valid(Family[] fs, int type) {
        return fs[type == V6 ? V6 : V4];
    }

    synchronized String bestIp(int type) {
        Family f = valid(families, type);
        return f.pool.isEmpty() ? "" : f.pool.get(0).ip;
    }

    synchronized int poolSize(int type) {
        return valid(families, type).pool.size();
    }

    synchronized int probeCacheSize(int type) {
        return valid(families, type).probes.size();
    }

    synchronized int candidates(int type) {
        return valid(families, type).candidates.size();
    }

    synchronized int baseLatencyMs(int type) {
        Family f = valid(families, type);
        return f.pool.isEmpty() ? -1 : (int) f.pool.get(0).latencyMs;
    }

    synchronized long lastRefreshTime(int type) {
        return valid(families, type).lastRefresh;
    }

    /**
     * The IP the high-speed line connects to under the current mode, or "" when the pool of the
     * allowed families is empty. A pool never refreshed is refreshed first, on the calling thread.
     */
    String bestIpForMode() {
        boolean never;
        synchronized (this) {
            never = families[V4].lastRefresh == 0 && families[V6].lastRefresh == 0;
        }
        if (never) {
            refreshBlocking();
        }
        synchronized (this) {
            Probe v4 = families[V4].pool.isEmpty() ? null : families[V4].pool.get(0);
            Probe v6 = families[V6].pool.isEmpty() ? null : families[V6].pool.get(0);
            Probe pick;
            switch (ipMode) {
                case IP_MODE_IPV4_ONLY:
                    pick = v4;
                    break;
                case IP_MODE_IPV6_ONLY:
                    pick = v6;
                    break;
                case IP_MODE_PREFER_IPV6:
                    pick = v6 != null ? v6 : v4;
                    break;
                case IP_MODE_FASTEST:
                    if (v4 == null || v6 == null) {
                        pick = v4 != null ? v4 : v6;
                    } else {
                        pick = v6.latencyMs < v4.latencyMs ? v6 : v4;
                    }
                    break;
                case IP_MODE_PREFER_IPV4:
                default:
                    pick = v4 != null ? v4 : v6;
                    break;
            }
            return pick == null ? "" : pick.ip;
        }
    }

    /**
     * Runs a refresh on the executor (skipped when not forced and the last one is recent) and
     * then the callback, on that background thread. Callbacks given while a refresh runs wait
     * for it.
     */
    void refreshNow(boolean force, Runnable callback) {
        synchronized (this) {
            if (callback != null) {
                waiting.add(callback);
            }
            if (refreshing) {
                return;
            }
            long last = Math.max(families[V4].lastRefresh, families[V6].lastRefresh);
            boolean fresh = last != 0 && System.currentTimeMillis() - last < refreshTimeoutMinutes * 60_000L;
            refreshing = true;
            if (!force && fresh) {
                executor.execute(this::finishRefresh);
                return;
            }
        }
        executor.execute(() -> {
            try {
                probeAll();
            } finally {
                finishRefresh();
            }
        });
    }

    private void refreshBlocking() {
        synchronized (this) {
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        try {
            probeAll();
        } finally {
            finishRefresh();
        }
    }

    private void finishRefresh() {
        List<Runnable> run;
        synchronized (this) {
            refreshing = false;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) {
            try {
                r.run();
            } catch (RuntimeException ignored) {
                // A failing callback does not stop the others.
            }
        }
    }

    private void probeAll() {
        LoopbackFileServer server = LoopbackFileServer.get();
        String host;
        int port;
        String scheme;
        if (server.isOwnHttp()) {
            host = server.host;
            port = server.port;
            scheme = "http";
        } else {
            try {
                URL u = new URL(server.baseUrl);
                scheme = u.getProtocol();
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    storeResults(new ArrayList<>(), new ArrayList<>());
                    return;
                }
                host = u.getHost();
                port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
            } catch (Exception e) {
                storeResults(new ArrayList<>(), new ArrayList<>());
                return;
            }
        }
        int probeTimeout;
        int tlsTimeout;
        int candidateLimit;
        int maxProbe;
        boolean validate;
        synchronized (this) {
            probeTimeout = probeTimeoutMs;
            tlsTimeout = tlsTimeoutMs;
            candidateLimit = tlsCandidateLimit;
            maxProbe = tlsMaxProbeLimit;
            validate = httpValidation;
        }
        Set<InetAddress> addrs = new LinkedHashSet<>();
        for (String name : new String[]{host, "localhost"}) {
            try {
                for (InetAddress a : InetAddress.getAllByName(name)) {
                    addrs.add(a);
                }
            } catch (Exception ignored) {
                // A name that does not resolve adds no candidate.
            }
        }
        List<Probe> probes4 = new ArrayList<>();
        List<Probe> probes6 = new ArrayList<>();
        int probed = 0;
        for (InetAddress a : addrs) {
            if (probed >= maxProbe) {
                break;
            }
            probed++;
            Probe p = new Probe();
            p.ip = a.getHostAddress();
            int zone = p.ip.indexOf('%');
            if (zone >= 0) {
                p.ip = p.ip.substring(0, zone);
            }
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(a, port), probeTimeout);
                p.latencyMs = Math.max(1, (System.nanoTime() - t0 + 999_999) / 1_000_000);
            } catch (Exception e) {
                p.latencyMs = -1;
            }
            (a instanceof Inet6Address ? probes6 : probes4).add(p);
        }
        for (List<Probe> list : List.of(probes4, probes6)) {
            List<Probe> reached = new ArrayList<>();
            for (Probe p : list) {
                if (p.latencyMs >= 0) {
                    reached.add(p);
                }
            }
            reached.sort(Comparator.comparingLong(p -> p.latencyMs));
            if (validate) {
                for (int i = 0; i < reached.size(); i++) {
                    Probe p = reached.get(i);
                    p.validated = i < candidateLimit && answersHttp(scheme, p.ip, port, tlsTimeout);
                }
            }
        }
        storeResults(probes4, probes6);
    }

    private static boolean answersHttp(String scheme, String ip, int port, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            String h = ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip;
            c = (HttpURLConnection) new URL(scheme + "://" + h + ":" + port + "/").openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            return c.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void storeResults(List<Probe> probes4, List<Probe> probes6) {
        long now = System.currentTimeMillis();
        File dir;
        Snapshot snap = new Snapshot();
        synchronized (this) {
            List<List<Probe>> all = List.of(probes4, probes6);
            for (int type = V4; type <= V6; type++) {
                Family f = new Family();
                f.probes = new ArrayList<>(all.get(type));
                for (Probe p : f.probes) {
                    f.candidates.add(p.ip);
                    if (p.latencyMs >= 0 && (!httpValidation || p.validated)) {
                        f.pool.add(p);
                    }
                }
                f.pool.sort(Comparator.comparingLong(p -> p.latencyMs));
                f.lastRefresh = now;
                families[type] = f;
            }
            snap.v4 = families[V4];
            snap.v6 = families[V6];
            dir = cacheDir;
        }
        if (dir == null) {
            return;
        }
        try {
            dir.mkdirs();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, CACHE_FILE)), StandardCharsets.UTF_8)) {
                gson.toJson(snap, w);
            }
        } catch (Exception ignored) {
            // The cache is only a convenience; the probe results stay in memory.
        }
    }
}
