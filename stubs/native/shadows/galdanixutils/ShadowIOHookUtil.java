// Stand-in for the GaldaNixUtils native library (IOHookUtil's natives), as a Robolectric shadow: keeps the file/folder redirections and intercept callbacks and answers them for stand-ins that open files (no libc hooking exists here).
package shadows.galdanixutils;

import com.galdanix.runtime.utils.IOHookUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import shadows.CurrentApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The real library hooks libc's file calls in the process. Here nothing is hooked; instead the
 * mapping is kept and answered: {@link #resolvePath(String)} gives the path a core would really
 * open once the hooks are installed (an exact file redirection first, then the longest redirected
 * folder prefix), and {@link #dispatch(String, String, Object[])} runs the enabled intercept
 * callbacks registered for an operation and path, as the hook would before the call. The state
 * belongs to the application running when it was made.
 */
@Implements(IOHookUtil.class)
public class ShadowIOHookUtil {

    private static final class Interceptor {
        final String operation;
        final String filePath;
        final int flags;
        final boolean enable;
        final IOHookUtil.InterceptCallback callback;

        Interceptor(String operation, String filePath, int flags, boolean enable, IOHookUtil.InterceptCallback callback) {
            this.operation = operation;
            this.filePath = filePath;
            this.flags = flags;
            this.enable = enable;
            this.callback = callback;
        }
    }

    private static final Object LOCK = new Object();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static Object owner;
    private static boolean installed;
    private static final Map<String, String> fileRedirects = new LinkedHashMap<>();
    private static final Map<String, String> dirRedirects = new LinkedHashMap<>();
    private static final Map<Long, Interceptor> interceptors = new LinkedHashMap<>();

    @Implementation
    protected static long init(IOHookUtil obj) {
        synchronized (LOCK) {
            state();
            return NEXT_HANDLE.getAndIncrement();
        }
    }

    @Implementation
    protected void installHook() {
        synchronized (LOCK) {
            state();
            installed = true;
        }
    }

    @Implementation
    protected void uninstallHook() {
        synchronized (LOCK) {
            state();
            installed = false;
        }
    }

    @Implementation
    protected long addInterceptCallback(String operation, String filePath, int flags, boolean enable,
                                        IOHookUtil.InterceptCallback callback) {
        synchronized (LOCK) {
            state();
            long handle = NEXT_HANDLE.getAndIncrement();
            interceptors.put(handle, new Interceptor(operation, normalize(filePath), flags, enable, callback));
            return handle;
        }
    }

    @Implementation
    protected void removeInterceptCallback(long handle) {
        synchronized (LOCK) {
            state();
            interceptors.remove(handle);
        }
    }

    @Implementation
    protected void redirectFile(String normalPath, String redirectPath) {
        synchronized (LOCK) {
            state();
            if (normalPath != null && redirectPath != null) {
                fileRedirects.put(normalize(normalPath), normalize(redirectPath));
            }
        }
    }

    @Implementation
    protected void removeRedirectFile(String normalPath) {
        synchronized (LOCK) {
            state();
            fileRedirects.remove(normalize(normalPath));
        }
    }

    @Implementation
    protected void redirectDir(String normalPath, String redirectPath) {
        synchronized (LOCK) {
            state();
            if (normalPath != null && redirectPath != null) {
                dirRedirects.put(normalize(normalPath), normalize(redirectPath));
            }
        }
    }

    @Implementation
    protected void removeRedirectDir(String normalPath) {
        synchronized (LOCK) {
            state();
            dirRedirects.remove(normalize(normalPath));
        }
    }

    /** Whether installHook is in effect. */
    public static boolean isInstalled() {
        synchronized (LOCK) {
            state();
            return installed;
        }
    }

    /**
     * The path a hooked open of path would reach: unchanged while the hooks are not installed or
     * nothing matches.
     */
    public static String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        synchronized (LOCK) {
            state();
            if (!installed) {
                return path;
            }
            String p = normalize(path);
            String file = fileRedirects.get(p);
            if (file != null) {
                return file;
            }
            String bestFrom = null;
            for (String from : dirRedirects.keySet()) {
                if ((p.equals(from) || p.startsWith(from.endsWith("/") ? from : from + "/"))
                        && (bestFrom == null || from.length() > bestFrom.length())) {
                    bestFrom = from;
                }
            }
            if (bestFrom == null) {
                return path;
            }
            String to = dirRedirects.get(bestFrom);
            return to + p.substring(bestFrom.length());
        }
    }

    /**
     * Runs the enabled callbacks registered for operation (or for any operation when registered
     * with an empty one) whose path is empty, equal to path or a folder containing it. Returns
     * true when one of them intercepted the call (returned true). Only while the hooks are
     * installed.
     */
    public static boolean dispatch(String operation, String path, Object[] params) {
        List<IOHookUtil.InterceptCallback> matching = new ArrayList<>();
        synchronized (LOCK) {
            state();
            if (!installed) {
                return false;
            }
            String p = path == null ? null : normalize(path);
            for (Interceptor i : interceptors.values()) {
                boolean opMatches = i.operation == null || i.operation.isEmpty() || i.operation.equals(operation);
                boolean pathMatches = i.filePath == null || i.filePath.isEmpty()
                        || (p != null && (p.equals(i.filePath) || p.startsWith(i.filePath + "/")));
                if (i.enable && opMatches && pathMatches && i.callback != null) {
                    matching.add(i.callback);
                }
            }
        }
        boolean intercepted = false;
        for (IOHookUtil.InterceptCallback cb : matching) {
            intercepted |= cb.onIntercept(operation, params == null ? new Object[0] : params);
        }
        return intercepted;
    }

    private static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Drops what an earlier application left. */
    private static void state() {
        Object app = CurrentApplication.get();
        if (app != owner) {
            owner = app;
            installed = false;
            fileRedirects.clear();
            dirRedirects.clear();
            interceptors.clear();
        }
    }
}
