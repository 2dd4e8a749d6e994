// Stand-in for the GaldaNixUtils native library (PLogger's natives), as a Robolectric shadow: log lines with {} placeholders filled, appended to the file given to init and printed to System.out.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.PLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import shadows.CurrentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * messages[0] is the pattern and the rest its arguments, each "{}" taking the next one; arguments
 * left over are appended after a space. Line: "2024-05-01 12:00:00.000 I/Tag [thread]: text".
 * init names the log file (its directories are created); it stays bound to the application that
 * was running when init was called, so a later test does not write into an earlier one's files.
 */
@Implements(PLogger.class)
public class ShadowPLogger {

    private static final Object LOCK = new Object();
    private static String logPath;
    private static Object logOwner;

    @Implementation
    protected static void init(String path) {
        synchronized (LOCK) {
            logPath = path;
            logOwner = CurrentApplication.get();
            if (path != null) {
                File parent = new File(path).getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
            }
        }
    }

    @Implementation
    protected static void d(String tag, String[] messages) {
        write('D', tag, messages);
    }

    @Implementation
    protected static void e(String tag, String[] messages) {
        write('E', tag, messages);
    }

    @Implementation
    protected static void i(String tag, String[] messages) {
        write('I', tag, messages);
    }

    @Implementation
    protected static void t(String tag, String[] messages) {
        write('T', tag, messages);
    }

    @Implementation
    protected static void w(String tag, String[] messages) {
        write('W', tag, messages);
    }

    /** The log file currently written, or null when only System.out gets the lines. */
    public static String getLogPath() {
        // The application is looked up outside LOCK: that lookup may wait for a test's
        // application to be created, which itself logs.
        Object app = CurrentApplication.get();
        synchronized (LOCK) {
            return logPath != null && logOwner == app ? logPath : null;
        }
    }

    static String format(String[] messages) {
        if (messages == null || messages.length == 0) {
            return "";
        }
        String pattern = messages[0] == null ? "NULL" : messages[0];
        StringBuilder sb = new StringBuilder();
        int next = 1;
        int from = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && next < messages.length) {
            sb.append(pattern, from, at).append(messages[next++]);
            from = at + 2;
        }
        sb.append(pattern.substring(from));
        while (next < messages.length) {
            sb.append(' ').append(messages[next++]);
        }
        return sb.toString();
    }

    private static void write(char level, String tag, String[] messages) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + "/" + tag + " [" + Thread.currentThread().getName() + "]: "
                + format(messages);
        String path = getLogPath();
        synchronized (LOCK) {
            System.out.println(line);
            if (path == null) {
                return;
            }
            try (OutputStream out = new FileOutputStream(path, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The log directory may have been removed; the line still went to System.out.
            }
        }
    }
}
