package com.galdanix.n2n.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;

import com.galdanix.main.R;
import com.galdanix.n2n.mode.EdgeCmd;
import com.galdanix.n2n.mode.EdgeStatus;
import com.galdanix.n2n.mode.N2NSettingInfo;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.PluginLoader;
import com.galdanix.runtime.utils.ThreadManager;

import java.net.InetAddress;

/**
 * VPN service that puts this device into a room's N2N virtual network, so games that only know
 * LAN play (PSP ad hoc, 3DS local play) reach the other players. It is started with a Bundle
 * "Setting" holding an N2NSettingInfo under "n2nSettingInfo"; it establishes the VPN interface for
 * the given virtual address and runs the native edge on it. Status changes go to the static
 * N2nStatusListener on the main thread.
 */
public class N2NService extends VpnService {
    private static final String TAG = "N2NService";
    private static final String CHANNEL_ID = "N2NServiceChannel";
    private static final int NOTIFICATION_ID = 1002;
    private static final int DEFAULT_PREFIX_LENGTH = 24;

    private static volatile N2NService instance;
    private static volatile N2nStatusListener n2nStatusListener;

    private volatile EdgeStatus.RunningStatus currentStatus = EdgeStatus.RunningStatus.DISCONNECT;
    private ParcelFileDescriptor vpnInterface;
    private Thread edgeThread;

    static {
        // The edge is part of the netplay native library.
        PluginLoader.getInstance().loadGaldaNixNPCore();
    }

    /**
     * The running service, or null when it is not running.
     */
    public static N2NService getInstance() {
        return instance;
    }

    /**
     * The listener is read each time a status is delivered, so clearing it stops later calls.
     */
    public static void setN2nStatusListener(N2nStatusListener listener) {
        n2nStatusListener = listener;
    }

    public EdgeStatus.RunningStatus getCurrentStatus() {
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground whatever happens next.
        startForeground(NOTIFICATION_ID, createNotification());

        Bundle setting = intent == null ? null : intent.getBundleExtra("Setting");
        N2NSettingInfo settingInfo = setting == null ? null : setting.getParcelable("n2nSettingInfo");
        if (settingInfo == null) {
            PLogger.error(TAG, "onStartCommand: no n2n setting info.");
            updateStatus(EdgeStatus.RunningStatus.FAILED);
            shutdown();
            return START_NOT_STICKY;
        }
        // A second start while an edge runs replaces it with one for the new settings.
        if (edgeThread != null && edgeThread.isAlive()) {
            stopEdgeAndWait();
        }
        try {
            EdgeCmd cmd = buildEdgeCmd(settingInfo);
            vpnInterface = establishVpn(cmd, settingInfo.getCommunity());
            if (vpnInterface == null) {
                // establish returns null when VPN consent was not given (VpnService.prepare).
                throw new IllegalStateException("VPN interface could not be established");
            }
            cmd.vpnFd = vpnInterface.getFd();
            startEdgeThread(cmd);
        } catch (Exception e) {
            PLogger.error(TAG, "start edge failed", e);
            closeVpnInterface();
            updateStatus(EdgeStatus.RunningStatus.FAILED);
            shutdown();
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the edge and the service. The edge is stopped off the main thread; onStopped (may be
     * null) then runs on the main thread.
     */
    public void stop(Runnable onStopped) {
        ThreadManager.getInstance().execute(() -> {
            stopEdgeAndWait();
            ThreadManager.getInstance().runOnMainThread(() -> {
                shutdown();
                if (onStopped != null) {
                    onStopped.run();
                }
            });
        });
    }

    /**
     * The user revoked the VPN (or another VPN app took over): the edge can no longer run.
     */
    @Override
    public void onRevoke() {
        stop(null);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        if (edgeThread != null && edgeThread.isAlive()) {
            stopEdge();
        }
        closeVpnInterface();
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by the native edge, from its own thread, with an EdgeStatus.RunningStatus ordinal.
     */
    @Keep
    private void reportEdgeStatus(int status) {
        EdgeStatus.RunningStatus[] values = EdgeStatus.RunningStatus.values();
        if (status < 0 || status >= values.length) {
            PLogger.error(TAG, "reportEdgeStatus: unknown status " + status);
            return;
        }
        updateStatus(values[status]);
    }

    private EdgeCmd buildEdgeCmd(N2NSettingInfo settingInfo) throws Exception {
        if (isEmpty(settingInfo.getCommunity()) || isEmpty(settingInfo.getSuperNode()) || isEmpty(settingInfo.getIpAddress())) {
            throw new IllegalArgumentException("incomplete n2n setting: " + settingInfo);
        }
        EdgeCmd cmd = new EdgeCmd();
        cmd.community = settingInfo.getCommunity();
        cmd.supernode = settingInfo.getSuperNode();
        // "10.1.0.3/24" carries its prefix length; a bare address gets /24.
        String address = settingInfo.getIpAddress().trim();
        int prefixLength = DEFAULT_PREFIX_LENGTH;
        int slash = address.indexOf('/');
        if (slash >= 0) {
            prefixLength = Integer.parseInt(address.substring(slash + 1).trim());
            address = address.substring(0, slash).trim();
        }
        if (prefixLength < 1 || prefixLength > 30) {
            throw new IllegalArgumentException("bad prefix length " + prefixLength);
        }
        // Rejects anything that is not a literal IPv4 address without a DNS lookup.
        if (Ipv4.toInt(address) == null) {
            throw new IllegalArgumentException("bad virtual address " + address);
        }
        cmd.ipAddr = address;
        int mask = (int) (0xFFFFFFFFL << (32 - prefixLength));
        cmd.ipNetmask = Ipv4.toDotted(mask);
        cmd.macAddr = isEmpty(settingInfo.getMacAddress()) ? EdgeCmd.getRandomMac() : settingInfo.getMacAddress();
        return cmd;
    }

    private ParcelFileDescriptor establishVpn(EdgeCmd cmd, String session) throws Exception {
        int address = Ipv4.toInt(cmd.ipAddr);
        int mask = Ipv4.toInt(cmd.ipNetmask);
        int prefixLength = Integer.bitCount(mask);
        // Only the virtual network is routed into the VPN; all other traffic, the edge's own
        // packets to the supernode included, keeps using the normal network.
        String network = Ipv4.toDotted(address & mask);
        Builder builder = new Builder()
                .setSession("N2N " + session)
                .setMtu(cmd.mtu)
                .addAddress(InetAddress.getByName(cmd.ipAddr), prefixLength)
                .addRoute(InetAddress.getByName(network), prefixLength);
        return builder.establish();
    }

    private synchronized void startEdgeThread(final EdgeCmd cmd) {
        updateStatus(EdgeStatus.RunningStatus.CONNECTING);
        final ParcelFileDescriptor edgeInterface = vpnInterface;
        edgeThread = new Thread(() -> {
            PLogger.info(TAG, "edge start: {}", cmd);
            // Blocks until stopEdge is called or the edge fails.
            boolean result = startEdge(cmd);
            PLogger.info(TAG, "edge exit: {}", result);
            boolean current;
            synchronized (N2NService.this) {
                if (vpnInterface == edgeInterface) {
                    closeVpnInterface();
                }
                current = edgeThread == Thread.currentThread();
            }
            if (current) {
                updateStatus(result ? EdgeStatus.RunningStatus.DISCONNECT : EdgeStatus.RunningStatus.FAILED);
            }
        }, "N2NEdge");
        edgeThread.start();
    }

    private void stopEdgeAndWait() {
        Thread thread = edgeThread;
        if (thread == null || !thread.isAlive()) {
            return;
        }
        stopEdge();
        try {
            thread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeVpnInterface();
    }

    private synchronized void closeVpnInterface() {
        if (vpnInterface == null) {
            return;
        }
        try {
            vpnInterface.close();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
        vpnInterface = null;
    }

    private void shutdown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Records the status and tells the listener on the main thread. CONNECTING has no listener
     * call.
     */
    private void updateStatus(EdgeStatus.RunningStatus status) {
        currentStatus = status;
        ThreadManager.getInstance().runOnMainThread(() -> {
            N2nStatusListener listener = n2nStatusListener;
            if (listener == null) {
                return;
            }
            switch (status) {
                case CONNECTED:
                    listener.onStart();
                    break;
                case SUPERNODE_DISCONNECT:
                    listener.onSupernodeDisconnect();
                    break;
                case DISCONNECT:
                    listener.onStop();
                    break;
                case FAILED:
                    listener.onError();
                    break;
                default:
                    break;
            }
        });
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "联机网络服务", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("联机网络")
                .setContentText("正在连接联机网络...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Runs the edge on the VPN interface in cmd.vpnFd. Blocks until stopEdge is called (true) or
     * the edge fails (false). Status changes come back through reportEdgeStatus.
     */
    private native boolean startEdge(EdgeCmd cmd);

    /**
     * Asks a running edge to quit; startEdge then returns.
     */
    private native void stopEdge();

    /**
     * Dotted IPv4 text and its int value, most significant octet first.
     */
    private static final class Ipv4 {
        static Integer toInt(String dotted) {
            if (dotted == null) {
                return null;
            }
            String[] parts = dotted.split("\\.");
            if (parts.length != 4) {
                return null;
            }
            int value = 0;
            for (String part : parts) {
                int octet;
                try {
                    octet = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return null;
                }
                if (octet < 0 || octet > 255) {
                    return null;
                }
                value = (value << 8) | octet;
            }
            return value;
        }

        static String toDotted(int value) {
            return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "." + ((value >>> 8) & 0xff) + "." + (value & 0xff);
        }
    }

    /**
     * Edge events for the room screen, delivered on the main thread.
     */
    public interface N2nStatusListener {
        void onError();

        void onStop();

        /**
         * The virtual network is usable.
         */
        void onStart();

        void onSupernodeDisconnect();
    }
}
