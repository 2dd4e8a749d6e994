package org.obsator.citra_emu.camera;

import android.app.Activity;

/**
 * Supplies still images to the emulated camera. There is one shared instance, and the game
 * activity hands it the activity used to pick images.
 */
public final class StillImageCameraHelper {
    private static final StillImageCameraHelper INSTANCE = new StillImageCameraHelper();

    private Activity mActivity;

    private StillImageCameraHelper() {
    }

    public static StillImageCameraHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before the core opens the camera. Each call replaces the activity.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }
}
