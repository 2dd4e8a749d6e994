/*
 * Tests the home screen's start-up, its four tabs, the install of the bundled cores and the
 * back-to-exit rule. On start a storage dialog appears; its positive button leads to a permission
 * request with code 31, whose grant the test feeds back by hand through
 * onRequestPermissionsResult, while the negative button requests nothing. The core test opens the
 * home screen twice and sets file modification times to 1000 so that any rewrite on the second
 * start would show. The local idle helper runs the main looper's queued work, such as showing
 * dialogs and switching fragments, before each check.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.R;
import com.galdanix.main.fragments.LocalGameFragment;
import com.galdanix.main.fragments.MainFragment;
import com.galdanix.main.fragments.UserMainFragment;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** A1 start and initialise (with the install of the bundled cores), A3 exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog permissionDialog() {
        idle();
        // The latest dialog is expected to be the storage prompt, hence the cast to AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Fragment shownFragment(HomeActivity activity) {
        // Returns the first visible fragment in the manager's order, or null when none is visible.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void grantingStorageStartsTheFourTabsAndEachTabOpensItsScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same code is passed back in the result below.
        assertEquals(31, request.requestCode);
        // Grants in the shadow application as well, so later permission checks report granted,
        // then delivers the result as the system would.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED entry per requested permission, matching the request's length.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(31, request.requestedPermissions, granted);
        idle();

        // After the grant, the current directory is the default save root.
        assertEquals(FileDirManager.getInstance().getDefaultSaveRootPath(activity), FileDirectoryManager.getInstance().getCurrentDir());
        TabLayout tabs = activity.findViewById(R.id.mTabLayout);
        assertEquals(4, tabs.getTabCount());
        // Expected labels in tab order, each read from the tab's custom view.
        String[] names = {"首页", "游戏", "对战", "我的"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tvName)).getText().toString());
        }
        assertTrue(shownFragment(activity) instanceof MainFragment);

        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertTrue(shownFragment(activity) instanceof LocalGameFragment);
        tabs.selectTab(tabs.getTabAt(3));
        idle();
        assertTrue(shownFragment(activity) instanceof UserMainFragment);
        // the netplay tab opens the lobby (the login screen first when no one is logged in) and
        // moves the highlight back to the home feed
        tabs.selectTab(tabs.getTabAt(2));
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(shownFragment(activity) instanceof MainFragment);
    }

    @Test
    public void refusingStorageForgetsTheSavedPathAndStillStarts() {
        // A path saved before start; after the refusal the current directory must no longer be
        // this path.
        String old = Environment.getExternalStorageDirectory() + "/GaldaNix/old";
        FileDirManager.getInstance().setDefaultSavePath(old);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        permissionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotEquals(old, FileDirectoryManager.getInstance().getCurrentDir());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.mTabLayout)).getTabCount());
    }

    @Test
    public void theFirstStartInstallsTheBundledCoresAndTheNextStartLeavesThem() throws Exception {
        HomeActivity first = TestSupport.openHome();
        // List.copyOf turns the key set into a list, so equals also compares order with
        // BUNDLED_CORES.
        TestSupport.waitUntil(() -> List.copyOf(TestSupport.installedCores(first).keySet()).equals(TestSupport.BUNDLED_CORES));
        File installed = new File(first.getFilesDir(), "installed_cores.json");
        for (String core : TestSupport.BUNDLED_CORES) {
            File file = new File(first.getFilesDir(), core);
            // Each installed core must match the stub file in target/stub-cores byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("target/stub-cores", core).toPath()), Files.readAllBytes(file.toPath()));
            // A fixed time of 1000 ms marks the file, so any rewrite on the next start would
            // change it.
            file.setLastModified(1000);
        }
        installed.setLastModified(1000);
        TestSupport.idle();
        // Kept so the second start can be checked by identity to show no new dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing()); // the install's loading dialog is gone

        TestSupport.openHome();
        // nothing to install: no loading dialog (nor any other), nothing written again
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals(1000, installed.lastModified());
        for (String core : TestSupport.BUNDLED_CORES) {
            assertEquals(1000, new File(first.getFilesDir(), core).lastModified());
        }
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the test clock starts near 0; a phone's clock is far past the 2 s window
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The first press only shows the toast and leaves the activity running.
        activity.onBackPressed();
        idle();
        assertEquals("再点击一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press comes without any clock change, well inside the two seconds, and
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
