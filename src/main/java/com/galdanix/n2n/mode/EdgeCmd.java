package com.galdanix.n2n.mode;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Settings of one N2N edge run, read field by field by the native edge.
 */
public class EdgeCmd {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Community (virtual network) name.
     */
    public String community;
    /**
     * Supernode as "host:port".
     */
    public String supernode;
    /**
     * This device's virtual IPv4 address.
     */
    public String ipAddr;
    /**
     * Netmask of the virtual network, dotted.
     */
    public String ipNetmask = "255.255.255.0";
    /**
     * This device's virtual MAC address, "aa:bb:cc:dd:ee:ff".
     */
    public String macAddr;
    /**
     * MTU of the virtual interface; it leaves room for the N2N header inside a normal UDP packet.
     */
    public int mtu = 1290;
    /**
     * File descriptor of the established VPN interface, which the edge reads and writes packets on.
     */
    public int vpnFd = -1;

    /**
     * A random locally administered unicast MAC: the first octet has bit 1 set and bit 0 clear,
     * e.g. "06:1f:a2:3c:99:d0".
     */
    public static String getRandomMac() {
        byte[] bytes = new byte[6];
        RANDOM.nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] & 0xFC) | 0x02);
        return String.format(Locale.US, "%02x:%02x:%02x:%02x:%02x:%02x",
                bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff,
                bytes[3] & 0xff, bytes[4] & 0xff, bytes[5] & 0xff);
    }

    @Override
    public String toString() {
        return "EdgeCmd{community='" + community + "', supernode='" + supernode + "', ipAddr='" + ipAddr
                + "', ipNetmask='" + ipNetmask + "', macAddr='" + macAddr + "', mtu=" + mtu + ", vpnFd=" + vpnFd + "}";
    }
}
