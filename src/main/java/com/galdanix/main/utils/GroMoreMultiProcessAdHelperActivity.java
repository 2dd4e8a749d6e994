package com.galdanix.main.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows one rewarded ad for a caller in another process (the game screens run in ":game") and
 * finishes with RESULT_OK once the reward is earned, or RESULT_CANCELED when the ad fails to load
 * or show, or the user leaves first. It declares no process of its own, so the ad SDK runs in the
 * app's main process.
 */
public class GroMoreMultiProcessAdHelperActivity extends Activity {

    private boolean resultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance does not ask for a second ad.
        if (savedInstanceState != null) {
            finishWith(RESULT_CANCELED);
            return;
        }
        GroMoreAdHelper.getInstance(getApplicationContext()).loadRewardAd(this,
                () -> runOnUiThread(() -> finishWith(RESULT_OK)),
                () -> runOnUiThread(() -> finishWith(RESULT_CANCELED)));
    }

    /**
     * Only the first outcome counts: the ad SDK may report an error after the reward.
     */
    private void finishWith(int resultCode) {
        if (resultSent || isFinishing()) {
            return;
        }
        resultSent = true;
        setResult(resultCode);
        finish();
    }
}
