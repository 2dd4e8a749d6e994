/*
 * Samples this process's CPU use and native heap size once a second on a dedicated handler thread
 * and passes a text line to a listener. CPU time is the sum of the user and system ticks from
 * /proc/<pid>/stat, taken as a delta between successive calls. It is converted to a percentage
 * using clock ticks per second, which getconf reports or which defaults to 100. The constructor
 * starts the thread, reads that tick rate and primes the CPU baseline. start then begins the loop,
 * and destroy stops it and ends the thread, so the instance cannot be restarted afterwards.
 */
package com.galdanix.core.utils;

import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemInfoUtils {
    public interface OnSystemInfoListener {
        void onInfo(String info);
    }

    /**
     * Clock ticks per second. It stays 100 unless getconf is found and reports a number.
     */
    private int CLK_TCK = 100;
    private OnSystemInfoListener listener;
    /**
     * Baseline of the previous sample. Every getCpuUsage call replaces it, so a call from outside
     * the loop shortens the interval the next report covers.
     */
    private long lastUsedCPUTime = 0;
    private long lastRecordCPUTime = SystemClock.uptimeMillis();
    private final File pidStatFile = new File("/proc/" + android.os.Process.myPid() + "/stat");
    private final String[] cmd = new String[]{"sh", "-c", "getconf CLK_TCK"};
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    public SystemInfoUtils() {
        mHandlerThread = new HandlerThread("SystemInfoUtils");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                OnSystemInfoListener currentListener = listener;
                // Message 31 is the same as the 0x1f that start sends. Each handled message
                // schedules the next one, and the loop stops once the listener is null.
                if (msg.what == 31 && currentListener != null) {
                    String val = "CPU:" + (int) getCpuUsage() + "% - MEM:" + getMemoryUsage();
                    currentListener.onInfo(val);
                    mHandler.sendEmptyMessageDelayed(31, 1000);
                }
            }
        };
        configClkTck();
        // Sets the baseline, so the first report covers the time since construction.
        getCpuUsage();
    }

    public float getCpuUsage() {
        try(FileInputStream fis = new FileInputStream(pidStatFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr)) {
            String[] ss = br.readLine().split(" ");
            // Indexes 13 and 14 are the stat fields for user and system CPU time, measured in
            // clock ticks.
            long currentUsedTime = Long.parseLong(ss[13]) + Long.parseLong(ss[14]);
            long usedTime = currentUsedTime - lastUsedCPUTime;
            long currentRecordTime = SystemClock.uptimeMillis();

            // convert elapsed time to clock ticks
            float recordTime = (currentRecordTime - lastRecordCPUTime) / 1000f * CLK_TCK;
            lastUsedCPUTime = currentUsedTime;
            lastRecordCPUTime = currentRecordTime;
            return usedTime / recordTime * 100 / Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private boolean isCommandAvailable() {
        try {
            // An exit code of 0 from which means getconf was found on the PATH.
            Process exec = Runtime.getRuntime().exec("which getconf");
            int i = exec.waitFor();
            exec.destroy();
            return i == 0;
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void configClkTck() {
        if (!isCommandAvailable()) return;
        try {
            Process exec = Runtime.getRuntime().exec(cmd);
            InputStream inputStream = exec.getInputStream();
            try (InputStreamReader isr = new InputStreamReader(inputStream);
                 BufferedReader br = new BufferedReader(isr)) {
                // Only the first output line is read and parsed as the tick rate.
                CLK_TCK = Integer.parseInt(br.readLine());
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            exec.destroy();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getMemoryUsage() {
        // Shifting right by 20 turns bytes into whole megabytes, truncating. For example,
        // 5,500,000 bytes becomes "5MB".
        return String.format("%dMB", Debug.getNativeHeapAllocatedSize() >> 20);
    }

    public void start(OnSystemInfoListener listener) {
        this.listener = listener;
        // Removing pending messages first keeps a repeated start call from running two loops. The
        // new listener replaces any earlier one.
        mHandler.removeMessages(0x1f);
        mHandler.sendEmptyMessageDelayed(0x1f, 1000);
    }

    public void destroy() {
        // Clearing the listener also makes any message already being handled stop rescheduling.
        listener = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            // quitSafely lets messages already due run before the looper ends, while later delayed
            // ones are dropped.
            mHandlerThread.quitSafely();
        }
    }
}
