/*
 * Covers the support screens reached from the settings and from the home screen's user tab:
 * clearing the cache, the about page, sending feedback and the contact-group list. Each test sets
 * up the backend bridge and points the "cos.local.root" system property at a per-test temporary
 * folder. This lets the feedback upload land on local disk where the test can look for it.
 * openFromUserTab taps a row, checks which activity the captured intent targets and builds that
 * activity from the intent. latestDialog drains the looper first, because the dialogs are shown
 * through posted work.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shadows.galdanixnetcore.ShadowAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** E25 clear cache, E26 about us, E27 feedback, E28 QQ group (E29 report a player: GameCenterSeatJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The API is initialised before each test so that the feedback, group-list and other
        // backend calls have a bridge to go through.
        BaseApplication.getInstance().initAPI();
        // Uploads are written under this property's folder, which is why the feedback test later
        // walks the folder for the screenshot.
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared to keep the next test from writing
        // into a deleted folder.
        System.clearProperty("cos.local.root");
    }

    private static AlertDialog latestDialog() {
        // The click's dialog is shown through the main looper, so without idling the previous
        // dialog, or null, could be returned.
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        // A 4 KB file inside a subfolder of the cache directory checks that clearing removes
        // nested content, not just top-level files.
        File cached = new File(settings.getCacheDir(), "image_manager_disk_cache/a.0");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);

        settings.findViewById(R.id.btnCleanCache).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear runs asynchronously, and its success toast marks when the files and the size
        // label have been updated.
        TestSupport.waitUntil(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(cached.exists());
        // The size label shows the remaining cache in megabytes with one decimal, so an emptied
        // cache reads as "0.0M".
        assertEquals("0.0M", ((TextView) settings.findViewById(R.id.tvCache)).getText().toString());
    }

    @Test
    public void aboutUsOpensFromSettingsAndShowsTheVersion() {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnAboutUs).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started).setup().get();
        // Only the prefix is checked because the rest of the label is the app's version name.
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().startsWith("版本 "));
        about.findViewById(R.id.btnPrivacyAgreements).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the row of the home screen's 我的 tab; answers the screen it opens. */
    private static <T extends Activity> T openFromUserTab(HomeActivity home, int row, Class<T> screen) {
        home.findViewById(row).performClick();
        // Each row opens its screen with startActivity, so the intent is taken from the home
        // activity's shadow and replayed.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void feedbackFromTheUserTabUploadsTheScreenshotAndStoresTheReport() throws Exception {
        HomeActivity home = TestSupport.openHome();
        // After logging in, the user tab is already shown, so its rows can be tapped without
        // calling showTab.
        TestSupport.loginThroughScreen(home); // leaves the 我的 tab shown
        FeedbackActivity feedback = openFromUserTab(home, R.id.btnFeedback, FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.tv_title)).setText("闪退");
        ((TextView) feedback.findViewById(R.id.tv_contact)).setText("qq 10001");
        ((TextView) feedback.findViewById(R.id.ed_detail)).setText("打开游戏就退出");
        GridImageAdapter images = (GridImageAdapter) ((RecyclerView) feedback.findViewById(R.id.recycler)).getAdapter();
        // Puts the screenshot into the image grid directly, skipping the image picker, so that the
        // submit step has an attachment to upload.
        images.setList(Collections.singletonList(TestSupport.screenshot(tmp.getRoot())));

        feedback.findViewById(R.id.btnSave).performClick();
        // The feedback screen closes after a successful submit, which marks when the report has
        // been stored.
        TestSupport.waitUntil(feedback::isFinishing);

        String stored = ShadowAPI.storedFeedback();
        // The stored text is passed as the failure message, so a failing run prints what was
        // stored. The report must contain the detail, the contact and the uploaded file's name.
        assertTrue(stored, stored.contains("打开游戏就退出") && stored.contains("qq 10001") && stored.contains("shot.png"));
        assertEquals("提交成功，我们会尽快反馈您提交的问题~！", ShadowToast.getTextOfLatestToast());
        // Files.walk holds the directory open, so the stream is closed by the try-with-resources
        // block.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tmp.getRoot().toPath())) {
            assertTrue(files.anyMatch(p -> p.toString().contains("report/") && p.toString().endsWith("shot.png")));
        }
    }

    @Test
    public void theUserTabsQqGroupRowOpensQqWithTheGroupsKey() {
        HomeActivity home = TestSupport.openHome();
        // Index 3 selects the user tab when no login is done first.
        TestSupport.showTab(home, 3); // 我的
        LinkUsActivity linkUs = openFromUserTab(home, R.id.btnLinkUs, LinkUsActivity.class);
        RecyclerView groups = linkUs.findViewById(R.id.mRecyclerView);
        // The group list loads asynchronously, and the first child appears only after the data is
        // bound.
        TestSupport.waitUntil(() -> groups.getChildCount() > 0);
        assertFalse(((TextView) groups.getChildAt(0).findViewById(R.id.qc_tv_qq)).getText().toString().isEmpty());

        groups.getChildAt(0).performClick();

        Intent qq = shadowOf(linkUs).getNextStartedActivity();
        // Tapping a group opens a view intent whose URI starts with the group app's join scheme.
        assertTrue(qq.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
    }
}
