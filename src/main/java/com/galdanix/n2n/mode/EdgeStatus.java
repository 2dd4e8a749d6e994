package com.galdanix.n2n.mode;

/**
 * State of the N2N edge that N2NService runs.
 */
public final class EdgeStatus {
    private EdgeStatus() {
    }

    /**
     * The native edge reports a status by its ordinal, so the order must stay as it is.
     */
    public enum RunningStatus {
        CONNECTING,           // The edge runs and is registering with the supernode
        CONNECTED,            // Registered: the virtual network is usable
        SUPERNODE_DISCONNECT, // The supernode stopped answering; the edge keeps retrying
        DISCONNECT,           // Not running
        FAILED                // Stopped by an error
    }
}
