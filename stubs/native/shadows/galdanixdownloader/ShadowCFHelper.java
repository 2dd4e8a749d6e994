// Stand-in for the GaldaNixDownloader native library (CFHelper's natives: IP selection for the download lines), as a Robolectric shadow: probes the download host's own addresses (loopback) and reports the pools; the work is done by LineProbe.
package shadows.galdanixdownloader;

import com.galdanix.runtime.downloader.CFHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The state belongs to the current application's DownloaderEngine; the high-speed download line
 * connects to the IP these natives pick. IP type 0 is IPv4, 1 IPv6.
 */
@Implements(CFHelper.class)
public class ShadowCFHelper {

    /** Where the probe results are kept (cf_probe_cache.json); read back if present. */
    @Implementation
    protected static void setCacheDir(String cacheDir) {
        DownloaderEngine.get().lines.setCacheDir(cacheDir);
    }

    @Implementation
    protected static int getIpMode() {
        return DownloaderEngine.get().lines.getIpMode();
    }

    /** 0 IPv4 only, 1 IPv6 only, 2 prefer IPv4, 3 prefer IPv6, 4 fastest; others are ignored. */
    @Implementation
    protected static void setIpMode(int mode) {
        DownloaderEngine.get().lines.setIpMode(mode);
    }

    /** The fastest reachable address of the family, "" when none. */
    @Implementation
    protected String getBestIp(int ipType) {
        return DownloaderEngine.get().lines.bestIp(ipType);
    }

    /** Reachable (and, with HTTP validation, validated) addresses of the family. */
    @Implementation
    protected static int getPoolSize(int ipType) {
        return DownloaderEngine.get().lines.poolSize(ipType);
    }

    /** Addresses of the family with a probe result, reachable or not. */
    @Implementation
    protected static int getProbeCacheSize(int ipType) {
        return DownloaderEngine.get().lines.probeCacheSize(ipType);
    }

    /** Connect time of the best address in ms, -1 when the pool is empty. */
    @Implementation
    protected static int getBaseIpLatencyMs(int ipType) {
        return DownloaderEngine.get().lines.baseLatencyMs(ipType);
    }

    /** Epoch ms of the last refresh, 0 before the first. */
    @Implementation
    protected static long getLastRefreshTime(int ipType) {
        return DownloaderEngine.get().lines.lastRefreshTime(ipType);
    }

    /**
     * Probes on a background thread (not forced: skipped while the last refresh is younger than
     * the refresh timeout in minutes), then runs the callback (may be null) on that thread.
     */
    @Implementation
    protected static void refreshNow(boolean force, Runnable callback) {
        DownloaderEngine.get().lines.refreshNow(force, callback);
    }

    @Implementation
    protected static void setEnableHttpValidation(boolean enable) {
        DownloaderEngine.get().lines.setHttpValidation(enable);
    }

    @Implementation
    protected static void setProbeTimeoutMs(int timeout) {
        DownloaderEngine.get().lines.setProbeTimeoutMs(timeout);
    }

    @Implementation
    protected static void setTlsTimeoutMs(int timeout) {
        DownloaderEngine.get().lines.setTlsTimeoutMs(timeout);
    }

    /** Addresses of the family considered at the last refresh. */
    @Implementation
    protected static int getCandidates(int ipType) {
        return DownloaderEngine.get().lines.candidates(ipType);
    }

    @Implementation
    protected static void setTlsCandidateLimit(int limit) {
        DownloaderEngine.get().lines.setTlsCandidateLimit(limit);
    }

    @Implementation
    protected static void setTlsMaxProbeLimit(int limit) {
        DownloaderEngine.get().lines.setTlsMaxProbeLimit(limit);
    }

    /** Minutes a refresh stays fresh for refreshNow(false, ...). */
    @Implementation
    protected static void setRefreshTimeout(int timeoutMm) {
        DownloaderEngine.get().lines.setRefreshTimeout(timeoutMm);
    }
}
