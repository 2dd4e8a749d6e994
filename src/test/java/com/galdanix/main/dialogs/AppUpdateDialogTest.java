package com.galdanix.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.R;
import com.galdanix.main.activitys.CommonSettingActivity;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import shadows.galdanixnetcore.ShadowAPI;

/** A2 app update: HomeActivity's check opens AppUpdateDialog, which downloads the APK and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // each test is a fresh install: no storage path kept by an earlier test's app, and the
        // once-per-process update check not yet done
        FileDirManager.getInstance().clearInitPath();
        ReflectionHelpers.setStaticField(HomeActivity.class, "appUpdateChecked", false);
        // home screens of earlier tests, never destroyed, are still subscribed to the event bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the download listener of an earlier test's app is still tied to that app's download service
        ReflectionHelpers.setStaticField(DownloadListener.class, "instance", null);
    }

    @Test
    public void newerBuildIsDownloadedAndTheInstallerOpens() {
        ShadowAPI.setNewestAppVersion(512);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle();
        AppUpdateDialog dialog = (AppUpdateDialog) home.getSupportFragmentManager().findFragmentByTag("app_update");
        assertNotNull(dialog);

        dialog.getView().findViewById(R.id.btnUpdate).performClick();
        TestSupport.awaitDownloads();

        File apk = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "/APK/app-release5.1.2.apk");
        assertEquals(296, apk.length());
        Intent installer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void settingsCheckSaysAlreadyLatest() {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnUpdate).performClick();
        TestSupport.idle();
        assertEquals("您当前已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("app_update"));
    }
}
