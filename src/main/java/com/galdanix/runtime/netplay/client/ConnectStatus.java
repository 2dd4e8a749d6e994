package com.galdanix.runtime.netplay.client;

/**
 * Connection status enum
 */
public enum ConnectStatus {
    /**
     * Keep this order, because moving a constant changes its ordinal().
     */
    STATUS_CONNECTING,  // Connecting
    STATUS_CONNECTED,   // Connected
    STATUS_FAILED,      // Connection failed
    STATUS_CLOSED       // Connection closed
}
