/*
 * Runs the home screen's user tab through login, profile edit, avatar preview and display, logout,
 * account cancel, feedback and share. Each test reaches the tab through userTab, which opens the
 * home screen, shows tab 3 and returns the attached UserMainFragment. openUserTab also keeps that
 * activity in home so started intents can be read from it. Before each test the cos.local.root
 * property points at the per-test temporary folder, and after it the property is cleared. Timing
 * is driven by hand: the main looper is idled for set durations, and the system clock is advanced
 * wherever taps are gated by time.
 */
package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.CommonSettingActivity;
import com.galdanix.main.activitys.GameFavouriteActivity;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.activitys.UserInfoActivity;
import com.galdanix.main.dialogs.ShareDialog;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.testsupport.TestSupport;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The 我的 tab: E1 log in with QQ (also from the avatar), E4 edit profile, E7 preview avatar, E8 log out / cancel account, E18 share the app, E27 feedback asks for a login. */
@RunWith(RobolectricTestRunner.class)
public class UserMainFragmentTest {

    /**
     * JUnit creates a fresh folder for each test. It holds the red picture and serves as the
     * cos.local.root directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openUserTab, and every test here calls it, directly or through loggedInUserTab,
     * before reading started intents.
     */
    private HomeActivity home;

    @Before
    public void useOwnCloudStorage() {
        // Set before any activity is built, so the code under test sees this root from the start.
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void forgetCosRoot() {
        // Cleared so the property does not carry over into later tests run in the same JVM.
        System.clearProperty("cos.local.root");
    }

    private UserMainFragment openUserTab() {
        UserMainFragment tab = userTab();
        home = (HomeActivity) tab.requireActivity();
        return tab;
    }

    /** The launcher screen (storage refused), on its 我的 tab. */
    public static UserMainFragment userTab() {
        HomeActivity home = TestSupport.openHome();
        // Tab index 3 is the 我的 tab. The loop returns the first UserMainFragment attached after
        // the switch.
        TestSupport.showTab(home, 3);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserMainFragment) {
                return (UserMainFragment) f;
            }
        }
        throw new AssertionError("no 我的 tab");
    }

    private static String userName(UserMainFragment tab) {
        return ((TextView) tab.requireView().findViewById(R.id.tvUserName)).getText().toString();
    }

    /** The 我的 tab once a QQ login through the login screen shows the account on it. */
    private UserMainFragment loggedInUserTab() {
        UserMainFragment tab = openUserTab();
        TestSupport.loginThroughScreen(home);
        // The login completes later, so the test polls until the name field shows the local
        // account's name.
        TestSupport.waitUntil(() -> "Local qq user".equals(userName(tab)));
        return tab;
    }

    @Test
    public void qqLoginShowsTheAccountAndOpensTheFavouritesWithoutAskingAgain() {
        UserMainFragment tab = loggedInUserTab();

        tab.requireView().findViewById(R.id.btnFavourite).performClick();
        TestSupport.idle();

        // Once logged in, the favourites button starts GameFavouriteActivity directly instead of
        // the login screen.
        assertEquals(GameFavouriteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The colour in the middle of the view as it shows once its cross-fade is over. */
    private static int shownColour(View view) {
        // Idles one second so an image cross-fade has ended, then draws the view into a bitmap and
        // samples its centre pixel. The view must have a non-zero size, or createBitmap throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileEditedWithAPictureShowsTheNewNameAndThatPictureAsTheAvatar() throws Exception {
        File picture = tmp.newFile("me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 80 by 60 opaque red PNG gives a colour the avatar check can still recognise after
            // compression.
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserMainFragment tab = loggedInUserTab();
        tab.requireView().findViewById(R.id.btnUserInfo).performClick();
        // Robolectric records the started intent without launching it, so the profile screen is
        // built from that intent here.
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the profile loads after 100 ms

        ((EditText) profile.findViewById(R.id.tv_user_name)).setText("Bobby");
        // Moves the clock forward so the avatar tap is not dropped by the picker's time guard,
        // described in tappingTheAvatarPreviewsTheUsersPicture.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        profile.findViewById(R.id.user_image).performClick();
        // the picture picker answers the picked picture
        LocalMedia picked = new LocalMedia();
        picked.setPath(picture.getAbsolutePath());
        picked.setRealPath(picture.getAbsolutePath());
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(picked);
        // Calls the picker's result listener directly with a list holding the one picked file.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        // The profile screen writes the picked picture as <userId>_head.png in its cache
        // directory, and that file's existence marks the pick as handled.
        File cached = new File(profile.getCacheDir(), UserCookie.load().getUser().getId() + "_head.png");
        TestSupport.waitUntil(cached::exists);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        profile.findViewById(R.id.btnSave).performClick();
        // A successful save ends by finishing the profile screen.
        TestSupport.waitUntil(profile::isFinishing);

        View avatar = tab.requireView().findViewById(R.id.ivUserHeadPic);
        TestSupport.waitUntil(() -> {
            int shown = shownColour(avatar); // the red picture, after the upload's WebP compression
            // The thresholds (red above 200, green and blue below 60) allow for compression
            // shifting the pure red a little.
            return "Bobby".equals(userName(tab)) && Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60;
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qqLoginFromTheAvatarShowsTheAccountsAvatarOnTheTab() {
        UserMainFragment tab = openUserTab();
        // The login here starts from the avatar view instead of the default login control.
        TestSupport.loginThroughScreen(home, R.id.ivUserHeadPic);

        // the QQ account's plain square (0x3F8FD2), not the placeholder (0x1E88E5)
        View avatar = tab.requireView().findViewById(R.id.ivUserHeadPic);
        TestSupport.waitUntil(() -> {
            int shown = shownColour(avatar);
            // Only the red and blue channels are compared, each within 10 of the expected square's
            // values.
            return Math.abs(Color.red(shown) - 0x3F) < 10 && Math.abs(Color.blue(shown) - 0xD2) < 10;
        });
    }

    @Test
    public void feedbackWhileLoggedOutOpensTheLoginScreen() {
        UserMainFragment tab = openUserTab();
        tab.requireView().findViewById(R.id.btnFeedback).performClick();
        TestSupport.idle();

        // While logged out, the feedback button routes to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheAvatarPreviewsTheUsersPicture() {
        // The user is logged in before the tab opens, so the tab shows "carol" without going
        // through the login screen.
        UserCookie user = TestSupport.login("carol");
        UserMainFragment tab = openUserTab();
        assertEquals("carol", userName(tab));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the picker drops a tap within 600 ms of the clock's start
        tab.requireView().findViewById(R.id.ivUserHeadPic).performClick();
        TestSupport.idle();

        Intent preview = shadowOf(home).getNextStartedActivity();
        assertTrue(preview.getComponent().getClassName().startsWith("com.luck.picture.lib."));
        // The picker keeps its preview list in the shared selector config. Its first entry is the
        // avatar file under /user/profile/, named after the user id.
        LocalMedia shown = SelectorProviders.getInstance().getSelectorConfig().selectedPreviewResult.get(0);
        assertTrue(shown.getPath(), shown.getPath().endsWith("/user/profile/" + user.getUser().getId() + "_head.png"));
    }

    private CommonSettingActivity openSettings(UserMainFragment tab) {
        tab.requireView().findViewById(R.id.btnSetting).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(CommonSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is built from the captured intent, because Robolectric only records
        // started activities.
        return Robolectric.buildActivity(CommonSettingActivity.class, settings).setup().get();
    }

    @Test
    public void loggingOutForgetsTheUserAndTheTabOffersLogin() {
        TestSupport.login("dave");
        UserMainFragment tab = openUserTab();
        CommonSettingActivity settings = openSettings(tab);

        settings.findViewById(R.id.btnExit).performClick();
        TestSupport.idle();

        assertTrue(settings.isFinishing());
        assertNull(UserCookie.load());
        // With no user stored, the name field falls back to the login prompt text.
        assertEquals("立即登录", userName(tab));
    }

    @Test
    public void cancellingTheAccountLogsOutAfterTheWait() {
        TestSupport.login("erin");
        UserMainFragment tab = openUserTab();
        CommonSettingActivity settings = openSettings(tab);

        settings.findViewById(R.id.btnDestroy).performClick();
        TestSupport.idle();
        // Cancelling does not finish the screen at once; only after one more second of idling is
        // the screen finishing and the user gone.
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(settings.isFinishing());
        assertNull(UserCookie.load());
        assertEquals("立即登录", userName(tab));
    }

    @Test
    public void sharingTheAppToWechatHandsTheLinkToTheShareServiceAndCloses() {
        UserMainFragment tab = openUserTab();
        tab.requireView().findViewById(R.id.btnShare).performClick();
        TestSupport.idle();

        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView targets = dialog.findViewById(R.id.activity_share_gridview);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) targets.getAdapter();
        // The grid lists five share targets, and the one at position 0 is tapped below.
        assertEquals(5, adapter.getData().size());
        // measure(0, 0) passes unspecified specs, and the 1000 by 200 layout then gives the grid
        // attached rows, so a view holder exists at position 0.
        targets.measure(0, 0);
        targets.layout(0, 0, 1000, 200);
        targets.findViewHolderForAdapterPosition(0).itemView.performClick(); // 微信
        TestSupport.idle();

        assertFalse(dialog.isShowing());
        // No toast is recorded, so the share finished without showing any message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
