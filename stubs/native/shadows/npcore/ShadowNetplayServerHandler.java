// Stand-in for the GaldaNixNPCore native library (NetplayServerHandler's natives), as a Robolectric shadow: startServer opens the LAN room server (LanServer) on a loopback socket and reports STARTING then STARTED or FAILED to the status callbacks.
package shadows.npcore;

import com.galdanix.runtime.netplay.server.NetplayServerHandler;
import com.galdanix.runtime.netplay.server.callbacks.IServerStatusChangeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NetplayServerHandler.class)
public class ShadowNetplayServerHandler {
    private static final int STARTING = 0, STARTED = 1, FAILED = 2, STOPPED = 3;
    private static final AtomicLong NEXT = new AtomicLong(1);

    private final Map<Long, IServerStatusChangeCallback> callbacks = new LinkedHashMap<>();
    private LanServer server;

    @Implementation
    protected static long init(NetplayServerHandler serverInstance) {
        return NEXT.getAndIncrement();
    }

    /** bindAddress is served on the loopback interface only (this machine). */
    @Implementation
    protected synchronized boolean startServer(String bindAddress, int port, int connType, int useFec, int frameInterval) {
        if (server != null || port < 0 || port > 65535) {
            return false;
        }
        NpLobby.get(); // a new test's application: the last test's servers are stopped first
        report(STARTING);
        LanServer s = new LanServer();
        if (s.start(port)) {
            server = s;
            report(STARTED);
        } else {
            report(FAILED);
        }
        return true;
    }

    @Implementation
    protected synchronized void nativeRegisterServerStatusChangeCallback(long clientId, long callbackHandle, IServerStatusChangeCallback callback) {
        callbacks.put(clientId, callback);
    }

    @Implementation
    protected synchronized void nativeDestroy() {
        if (server != null) {
            server.stop();
            server = null;
            report(STOPPED);
        }
        callbacks.clear();
    }

    private void report(int status) {
        List<IServerStatusChangeCallback> list = new ArrayList<>(callbacks.values());
        for (IServerStatusChangeCallback cb : list) {
            try {
                cb.callServerStatusChanged(status);
            } catch (RuntimeException e) {
                System.err.println("npcore stand-in: server status callback failed: " + e);
            }
        }
    }
}
