package org.obsator.citra_emu.applets;

import androidx.fragment.app.FragmentActivity;

/**
 * Software keyboard applet. Like MiiSelector there is one shared instance, and the game activity
 * hands it the activity its dialogs are shown on.
 */
public final class SoftwareKeyboard {
    private static final SoftwareKeyboard INSTANCE = new SoftwareKeyboard();

    private FragmentActivity mActivity;

    private SoftwareKeyboard() {
    }

    public static SoftwareKeyboard getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before the core asks for text input. Each call replaces the activity.
     */
    public void init(FragmentActivity activity) {
        mActivity = activity;
    }
}
