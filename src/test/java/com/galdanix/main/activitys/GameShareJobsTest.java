/*
 * Drives the game upload end to end under Robolectric: a filled draft is saved, the share screen
 * opens the upload dialog prefilled from it, the save button submits it, and the test then reads
 * the user's uploads back through the API and counts the files written under the local
 * cloud-storage root. Each test first points the "cos.local.root" system property at a temporary
 * folder and logs a user in, and clears the property afterwards so it does not outlive the folder
 * the rule deletes. The package-private static helpers are reused by GameShareListActivityTest,
 * which needs an existing upload before its own steps.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;


import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameUploadDialog;
import com.galdanix.main.entitys.GameShareItem;
import com.galdanix.main.entitys.GameUploadBean;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


/** E19 upload a game to the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class GameShareJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void signIn() {
        // Uploads land under this folder, which is where the test later walks the bucket directory
        // to count them.
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
        TestSupport.login("jack");
    }

    @After
    public void forgetCosRoot() {
        System.clearProperty("cos.local.root");
    }

    /**
     * The form as the user left it last time (the dialog keeps it as a draft on close): icon,
     * name, system, language, category, ROM, description and four screenshots, all local files.
     */
    private static void leaveFilledDraft(TemporaryFolder tmp) throws Exception {
        // Every path in the draft is a real file in the temporary folder, so the upload has files
        // to send; saveTemp stores the draft where the dialog reads it when it opens.
        GameUploadBean draft = new GameUploadBean();
        draft.setIcon(tmp.newFile("icon.png").getAbsolutePath());
        draft.setGameName("Homebrew Hero");
        draft.setEmulatorshortname("FC");
        draft.setLanguage("中文");
        draft.setCategoryshortname("动作");
        File rom = tmp.newFile("hero.nes");
        // The ROM gets seven bytes of content so it is not an empty file.
        Files.write(rom.toPath(), new byte[]{'N', 'E', 'S', 0x1a, 1, 2, 3});
        draft.setRomFilePath(rom.getAbsolutePath());
        draft.setFileName(rom.getName());
        draft.setDescription("A homebrew platformer.");
        List<String> screens = new ArrayList<>();
        // Four screenshots, shot1.png to shot4.png, which are the four counted among the uploaded
        // files.
        for (int i = 1; i <= 4; i++) {
            screens.add(tmp.newFile("shot" + i + ".png").getAbsolutePath());
        }
        draft.setScreens(screens);
        draft.saveTemp(RuntimeEnvironment.getApplication());
    }

    /** The signed-in user's uploads as the backend lists them. */
    static List<GameShareItem> myUploads() {
        // The callback hands the list over through an AtomicReference, where null means no answer
        // yet; onError sets nothing, so a failed request leaves it null and the wait below never
        // sees it satisfied.
        AtomicReference<List<GameShareItem>> list = new AtomicReference<>();
        // Asks for page 1 with 20 items, enough for the single upload these tests make.
        API.getInstance().loadGameShareList(1, 20, new ResponseCallback<List<GameShareItem>>() {
            @Override
            public void onSuccess(List<GameShareItem> response) {
                list.set(response);
            }

            @Override
            public void onError(String message) {
            }
        });
        TestSupport.waitUntil(() -> list.get() != null);
        return list.get();
    }

    static void submit(GameUploadDialog dialog) {
        // The clock moves one second before the tap so the save button does not treat it as a
        // repeat of an earlier tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        dialog.requireView().findViewById(R.id.btn_save).performClick();
        // Returns only after the success toast, so callers can query the backend right away.
        TestSupport.waitUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The filled draft uploaded from the share screen, as the user submits it. */
    static void uploadFromTheShareScreen(TemporaryFolder tmp) throws Exception {
        leaveFilledDraft(tmp);
        GameShareActivity share = Robolectric.buildActivity(GameShareActivity.class).setup().get();
        share.findViewById(R.id.btnGameUpload).performClick();
        // Lets the click's queued work run so the dialog fragment is attached before it is looked
        // up by tag.
        TestSupport.idle();
        GameUploadDialog dialog = (GameUploadDialog) share.getSupportFragmentManager().findFragmentByTag("GameUploadDialog");
        // The name field showing the draft's name proves the dialog loaded the saved draft instead
        // of opening empty.
        assertEquals("Homebrew Hero", ((EditText) dialog.requireView().findViewById(R.id.edGameName)).getText().toString());
        submit(dialog);
    }

    @Test
    public void uploadSendsTheFilesToCloudStorageAndTheGameForReview() throws Exception {
        uploadFromTheShareScreen(tmp);

        List<GameShareItem> mine = myUploads();
        assertEquals(1, mine.size());
        GameShareItem game = mine.get(0);
        assertEquals("Homebrew Hero", game.getGamename());
        // A new upload has status 0, the same value the list test shows as 正在审核 after a
        // resubmission.
        assertEquals(0, game.getStatus());
        File bucket = new File(tmp.getRoot(), "galdanix-YOUR_APP_ID/upload");
        // Counts regular files at any depth under the bucket's upload directory.
        long uploaded = Files.walk(bucket.toPath()).filter(Files::isRegularFile).count();
        assertEquals(1 + 4 + 1, uploaded); // icon, screenshots, zipped ROM
        // After a successful submit the stored draft no longer has a game name.
        assertNull(GameUploadBean.loadFromTemp(RuntimeEnvironment.getApplication()).getGameName()); // draft cleared
    }
}
