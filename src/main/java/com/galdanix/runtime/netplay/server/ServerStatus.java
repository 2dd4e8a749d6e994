package com.galdanix.runtime.netplay.server;

/**
 * LAN server status. The native server reports a status by its ordinal, so the order must stay as
 * it is.
 */
public enum ServerStatus {
    SERVER_STATUS_STARTING, // Starting: binding the port
    SERVER_STATUS_STARTED,  // Listening for clients
    SERVER_STATUS_FAILED,   // Could not start, e.g. the port is taken
    SERVER_STATUS_STOPPED   // Stopped
}
