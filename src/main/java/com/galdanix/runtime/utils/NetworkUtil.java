package com.galdanix.runtime.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Address helpers for LAN netplay.
 */
public final class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    private NetworkUtil() {
    }

    /**
     * The IPv4 address other devices on the LAN reach this one at, or "" when there is none.
     * The Wi-Fi address is preferred; a device that is itself the hotspot has none there, so the
     * site-local IPv4 addresses of the interfaces that are up are tried next (wlan/ap first).
     */
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                // The address is an int in network (little-endian) byte order, 0 when not connected.
                int ip = info == null ? 0 : info.getIpAddress();
                if (ip != 0) {
                    return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                }
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
        String fallback = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) {
                        continue;
                    }
                    String name = networkInterface.getName();
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) {
                        return address.getHostAddress();
                    }
                    if (fallback.isEmpty()) {
                        fallback = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
        return fallback;
    }

    /**
     * Whether the address belongs to one of this device's interfaces (a VPN interface included).
     */
    public static boolean isLocalAddress(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return false;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (ipAddress.equals(address.getHostAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
        return false;
    }

    /**
     * Writes a dotted IPv4 address as twelve digits, each part padded to three:
     * "192.168.1.5" gives "192168001005". Anything that is not four parts of 0 to 255 (null
     * included) gives an empty array.
     */
    public static char[] convertIPv4ToCharArray(String ipAddress) {
        if (ipAddress == null) {
            return new char[0];
        }
        String[] parts = ipAddress.trim().split("\\.");
        if (parts.length != 4) {
            return new char[0];
        }
        StringBuilder digits = new StringBuilder(12);
        for (String part : parts) {
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return new char[0];
            }
            if (value < 0 || value > 255) {
                return new char[0];
            }
            digits.append(String.format(Locale.US, "%03d", value));
        }
        return digits.toString().toCharArray();
    }
}
