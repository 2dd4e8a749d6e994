package com.galdanix.runtime.netplay.server.callbacks;

import com.galdanix.runtime.utils.ThreadManager;

/**
 * The native server reports from its own thread; the status is handed to onServerStatusChanged on
 * the main thread.
 */
public abstract class ServerStatusChangeCallbackImpl implements IServerStatusChangeCallback {
    public ServerStatusChangeCallbackImpl() {
        super();
    }

    /**
     * @param serverStatus a ServerStatus ordinal
     */
    public abstract void onServerStatusChanged(int serverStatus);

    @Override
    public void callServerStatusChanged(final int status) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onServerStatusChanged(status);
        });
    }
}
