/*
 * Follows a promoted game from the home feed banner through its page, where one download button is
 * clicked three times. The first click downloads the APK to the default save path, the second
 * starts an install intent for the downloaded file, and the third, after the package is registered
 * on the device, starts the game. Each click is checked by the file it leaves or the intent it
 * starts; the install itself is simulated through ShadowPackageManager.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.fragments.MainFragment;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.stx.xhb.androidx.XBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** B2 promoted game: banner -> PopularizeGameActivity; download, install and launch its APK. */
@RunWith(RobolectricTestRunner.class)
// Umeng's MobclickAgent (a served jar) has no stack map frames, which the JVM refuses when it is
// loaded unchanged; instrumented, its frames are computed and it runs as on a device.
@Config(instrumentedPackages = "com.umeng.")
public class PopularizeGameActivityTest {

    @Test
    public void bannerGameIsDownloadedInstalledAndLaunched() throws Exception {
        // Starts the home feed through MainFragmentTest's helper, which gives a feed with a
        // banner.
        MainFragment feed = com.galdanix.main.fragments.MainFragmentTest.startFeed();
        XBanner banner = feed.getView().findViewById(R.id.banner);
        // Clicks the first banner page, which starts the promoted game's page.
        banner.getViewPager().getChildAt(0).performClick();
        Intent open = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(PopularizeGameActivity.class.getName(), open.getComponent().getClassName());

        PopularizeGameActivity page = Robolectric.buildActivity(PopularizeGameActivity.class, open).setup().get();
        TestSupport.idle();
        assertEquals("迷你赛车", ((TextView) page.findViewById(R.id.tvGameName)).getText().toString());
        page.findViewById(R.id.mDownloadProgressButton).performClick();
        TestSupport.awaitDownloads();
        // The APK is saved in the APK folder under the default save path; 298 bytes is the served
        // file's size.
        File apk = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "/APK/tiny_racer.apk");
        assertEquals(298, apk.length());

        page.findViewById(R.id.mDownloadProgressButton).performClick();
        // The second click hands the downloaded file to the installer with an ACTION_VIEW intent
        // of the APK MIME type.
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // the installer put the game on the device
        installGame(page.getPackageManager());
        // With the package now present, the same button starts the game.
        page.findViewById(R.id.mDownloadProgressButton).performClick();
        Intent launch = shadowOf(page).getNextStartedActivity();
        assertEquals("com.example.tinyracer", launch.getComponent().getPackageName());
    }

    /**
     * Registers the package and an activity with a MAIN and LAUNCHER filter, so a launch intent
     * for the package resolves to that activity.
     */
    private static void installGame(PackageManager pm) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tinyracer";
        info.versionCode = 15;
        ShadowPackageManager shadow = shadowOf(pm);
        shadow.installPackage(info);
        ComponentName main = new ComponentName("com.example.tinyracer", "com.example.tinyracer.MainActivity");
        shadow.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadow.addIntentFilterForActivity(main, filter);
    }
}
