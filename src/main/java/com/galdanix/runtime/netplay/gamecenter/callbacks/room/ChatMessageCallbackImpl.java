package com.galdanix.runtime.netplay.gamecenter.callbacks.room;

import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.utils.ThreadManager;

/**
 * Each chat message reaches onRecvMessage on the main thread, in the order received.
 */
public abstract class ChatMessageCallbackImpl extends IChatMessageCallback.Stub {
    public ChatMessageCallbackImpl() {
        super();
    }

    public abstract void onRecvMessage(ChatMessage message);

    @Override
    public void callRecvMessage(final ChatMessage message) throws RemoteException {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onRecvMessage(message);
        });
    }
}
