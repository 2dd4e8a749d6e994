package com.galdanix.main;

import android.os.Handler;
import android.os.Looper;

import com.galdanix.main.entitys.UserCookie;

/**
 * The login callback a screen hands to LoginActivity.start. The binder call may arrive on a
 * binder thread of this process, so the result is posted to the main thread. The signed-in user is
 * read from the shared store in this process: onLoginComplete(UserCookie) gets null when the login
 * did not complete.
 */
public abstract class ILoginCallbackImpl extends ILoginCallback.Stub {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onLoginComplete(boolean success) {
        mainHandler.post(() -> onLoginComplete(success ? UserCookie.load() : null));
    }

    public abstract void onLoginComplete(UserCookie userCookie);
}
