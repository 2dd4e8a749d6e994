package com.galdanix.runtime.netplay.server.callbacks;

/**
 * Status changes of the LAN server, called by native code. The server lives in the process that
 * created it, so this is a plain interface and not a binder.
 */
public interface IServerStatusChangeCallback {
    /**
     * @param status a ServerStatus ordinal
     */
    void callServerStatusChanged(int status);
}
