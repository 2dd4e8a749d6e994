/*
 * Checks that a save state whose data file has vanished stays local when the user asks to upload
 * it. The @Before step logs a user in, clears earlier states of the same game from the database,
 * writes a data file and a screenshot under the default save path, and records a StateEntity that
 * points at them. The test opens the state list and finds the row's cloud icon. It then deletes
 * the data file, confirms the upload prompt and waits for the row to settle. Finally it checks
 * that the icon still offers upload and that no web id was stored.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.db.GameStateListDao;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * E15 cloud saves, zipped for upload (StateManager.uploadState -> zipStateFile -> ZipUtil): a state whose file is
 * missing is not uploaded. (The zip round trip itself, upload then download and unzip, is
 * EmuStateManagerActivityTest.downloadingACloudSaveUnpacksItAsALocalSave.)
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStateZipJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The state's data file, kept so the test can delete it right before the upload.
     */
    private File dat;

    @Before
    public void aLocalStateOfALoggedInUser() throws Exception {
        TestSupport.login("ana");
        // the app's database outlives a test
        GameStateListDao states = GameInfoDatabase.getInstance(app).getGameStateListDao();
        // Deleting every state of this game name leaves the list empty, so cloudButton can expect
        // exactly one row.
        states.deleteGameStateListItem(states.getStateAllByName("Pixel Quest").toArray(new StateEntity[0]));
        // Files go under FC/save and FC/img, keyed by game id and slot; mkdirs creates the folders
        // on a fresh run.
        dat = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "FC/save/game-7/slot1.dat");
        dat.getParentFile().mkdirs();
        // The content is never inspected; only the file's presence matters in this test.
        Files.write(dat.toPath(), new byte[]{'S', 'T', 'A', 'T', 'E', 0, 1, 2});
        // the screenshot the game saves with a state
        File img = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "FC/img/game-7/slot1.png");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        StateEntity state = new StateEntity();
        state.setGameId("game-7");
        state.setGameName("Pixel Quest");
        state.setGameType("FC");
        state.setStateName("Boss");
        // A fixed timestamp keeps the row identical on every run.
        state.setDate(1_700_000_000_000L);
        state.setCoreName("fceumm");
        // The entity stores absolute paths, which is what lets the test break the upload by
        // deleting dat.
        state.setData(dat.getAbsolutePath());
        state.setImg(img.getAbsolutePath());
        // Inserts or replaces the row, so the state exists before any activity queries it.
        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(app, state);
    }

    /** TestSupport.waitUntil with a bound that holds here (its System.nanoTime is Robolectric's paused clock). */
    private static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the 10 s in the failure message; each round drains the looper
        // first, so results posted to it are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            TestSupport.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling; the final assert still decides
                // the outcome.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
    }

    private static ImageView cloudButton(EmuStateChildManagerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        // The adapter loads the state in the background, so the wait comes before any row view is
        // looked up.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A measure and layout pass at a 1080×1920 size makes the RecyclerView create its row
        // views; without it, getChildAt(0) would find no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The view is looked up again on every call because the list may rebind the row.
        return list.getChildAt(0).findViewById(R.id.ivCloud);
    }

    private static EmuStateChildManagerActivity openSaves() {
        // The gameName extra selects which game's states the screen lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmuStateChildManagerActivity.class).putExtra("gameName", "Pixel Quest");
        EmuStateChildManagerActivity activity = Robolectric.buildActivity(EmuStateChildManagerActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private StateEntity savedState() {
        return GameInfoDatabase.getInstance(app).getGameStateListDao().getStateAllByName("Pixel Quest").get(0);
    }

    private static void upload(ImageView cloud) {
        // The icon must be the upload variant, which shows that the state has no cloud copy before
        // the click.
        assertEquals(R.mipmap.ic_cloud_upload, shadowOf(cloud.getDrawable()).getCreatedFromResId());
        cloud.performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void aStateWhoseFileIsMissingIsNotUploaded() {
        EmuStateChildManagerActivity activity = openSaves();
        ImageView cloud = cloudButton(activity);
        // Removing the data file after the row is shown makes the upload meet a missing file,
        // which is the case under test.
        assertTrue(dat.delete());
        upload(cloud);
        // The test treats the cloud icon becoming visible again as the end of the upload attempt.
        waitFor(() -> cloudButton(activity).getVisibility() == View.VISIBLE);

        // The icon still offers upload and the database row has no web id, so nothing was recorded
        // as uploaded.
        assertEquals(R.mipmap.ic_cloud_upload, shadowOf(cloudButton(activity).getDrawable()).getCreatedFromResId());
        assertNull(savedState().getWebId());
    }
}
