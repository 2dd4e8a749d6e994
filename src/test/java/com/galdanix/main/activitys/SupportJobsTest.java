package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.PlayerReportDialog;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.testsupport.TestSupport;
import com.luck.picture.lib.entity.LocalMedia;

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

/** E25 clear cache, E26 about us, E27 feedback, E28 QQ group, E29 report a player. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        BaseApplication.getInstance().initAPI();
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("cos.local.root");
    }

    /** A screenshot the user picked (what the image picker hands the screen). */
    private LocalMedia picture() throws Exception {
        File png = tmp.newFile("shot.png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        LocalMedia media = new LocalMedia();
        media.setRealPath(png.getAbsolutePath());
        media.setPath(png.getAbsolutePath());
        return media;
    }

    private static AlertDialog latestDialog() {
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        File cached = new File(settings.getCacheDir(), "image_manager_disk_cache/a.0");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);

        settings.findViewById(R.id.btnCleanCache).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(cached.exists());
        assertEquals("0.0M", ((TextView) settings.findViewById(R.id.tvCache)).getText().toString());
    }

    @Test
    public void aboutUsOpensFromSettingsAndShowsTheVersion() {
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnAboutUs).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().startsWith("版本 "));
        about.findViewById(R.id.btnPrivacyAgreements).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackUploadsTheScreenshotAndStoresTheReport() throws Exception {
        TestSupport.login("feeder");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) feedback.findViewById(R.id.tv_title)).setText("闪退");
        ((TextView) feedback.findViewById(R.id.tv_contact)).setText("qq 10001");
        ((TextView) feedback.findViewById(R.id.ed_detail)).setText("打开游戏就退出");
        GridImageAdapter images = (GridImageAdapter) ((RecyclerView) feedback.findViewById(R.id.recycler)).getAdapter();
        images.setList(Collections.singletonList(picture()));

        feedback.findViewById(R.id.btnSave).performClick();
        TestSupport.waitUntil(feedback::isFinishing);

        String stored = ShadowAPI.storedFeedback();
        assertTrue(stored, stored.contains("打开游戏就退出") && stored.contains("qq 10001") && stored.contains("shot.png"));
        assertEquals("提交成功，我们会尽快反馈您提交的问题~！", ShadowToast.getTextOfLatestToast());
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tmp.getRoot().toPath())) {
            assertTrue(files.anyMatch(p -> p.toString().contains("report/") && p.toString().endsWith("shot.png")));
        }
    }

    @Test
    public void tappingAQqGroupOpensQqWithItsKey() {
        LinkUsActivity linkUs = Robolectric.buildActivity(LinkUsActivity.class).setup().get();
        RecyclerView groups = linkUs.findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> groups.getChildCount() > 0);
        assertFalse(((TextView) groups.getChildAt(0).findViewById(R.id.qc_tv_qq)).getText().toString().isEmpty());

        groups.getChildAt(0).performClick();

        Intent qq = shadowOf(linkUs).getNextStartedActivity();
        assertTrue(qq.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
    }

    @Test
    public void reportingAPlayerUploadsTheScreenshotAndStoresTheReport() throws Exception {
        TestSupport.login("reporter");
        AboutUsActivity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        PlayerReportDialog dialog = new PlayerReportDialog(host, new NPPlayer(4242));
        dialog.show();
        TestSupport.idle();
        RecyclerView reasons = dialog.findViewById(R.id.mRecycleView);
        TestSupport.waitUntil(() -> reasons.getChildCount() > 0);
        reasons.getChildAt(0).performClick();
        ((EditText) dialog.findViewById(R.id.ed_detail)).setText("加速挂");
        ((GridImageAdapter) ((RecyclerView) dialog.findViewById(R.id.recycler)).getAdapter())
                .setList(Collections.singletonList(picture()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !dialog.isShowing());

        String stored = ShadowAPI.storedReports();
        assertTrue(stored, stored.contains("4242") && stored.contains("口头诋毁") && stored.contains("加速挂"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }
}
