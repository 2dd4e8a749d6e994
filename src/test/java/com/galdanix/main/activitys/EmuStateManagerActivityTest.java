/*
 * Exercises the save-state manager and its per-game screen against three stores: the app's save
 * table, save files under the default save path, and the cloud API. The cloud API's local storage
 * root is pointed at a per-test temporary folder through the cos.local.root system property. Each
 * test starts signed in as ivy with every save row deleted, creates saves with localSave, reaches
 * the per-game screen through openGame the way a user would, and answers dialogs with confirm.
 * Uploads, cancels, downloads and list loads finish asynchronously, so tests poll the DAO, the
 * adapter or a toast; cloudStates reads the cloud list straight from API to check it apart from
 * the screens.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameStateListDao;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.StateInfo;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.FileDirectoryManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * E13 save-state manager (list, sync with the cloud, back up/import state.json), E14 per-game
 * saves (delete), E15 cloud save upload/download/cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuStateManagerActivityTest {

    /**
     * A fresh folder for each test, so cloud files written by one test's upload are not seen by
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void signIn() {
        // Set before the test reaches the cloud storage; forgetCosRoot clears it afterwards so the
        // path of a deleted folder does not carry into later tests.
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
        TestSupport.login("ivy");
        // a new device: the app's database singleton outlives a test, its rows must not
        List<StateEntity> left = dao().getStateAll();
        // Deletes them all in one varargs call; an empty list passes an empty array.
        dao().deleteGameStateListItem(left.toArray(new StateEntity[0]));
    }

    @After
    public void forgetCosRoot() {
        System.clearProperty("cos.local.root");
    }

    private static GameStateListDao dao() {
        return GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).getGameStateListDao();
    }

    /** A save made in game: <save>/NES/save/<game>/<file>.dat and its row. */
    private static StateEntity localSave(String gameName, String file) throws Exception {
        // Every save goes under game id 7 in the NES folder, so saves in one test differ only by
        // file name and share a directory.
        File dat = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "NES/save/7/" + file + ".dat");
        dat.getParentFile().mkdirs();
        Files.write(dat.toPath(), ("state of " + file).getBytes());
        // a save made in game has its thumbnail beside it, which the cloud upload sends too
        Files.write(new File(dat.getParentFile(), file + ".png").toPath(), ("thumbnail of " + file).getBytes());
        StateEntity s = new StateEntity();
        s.setGameId("7");
        s.setGameName(gameName);
        s.setGameType("NES");
        s.setStateName(file);
        s.setData(dat.getAbsolutePath());
        // Offsetting by file.hashCode() gives saves created in the same millisecond dates that
        // depend on their names; the offset can be negative.
        s.setDate(System.currentTimeMillis() + file.hashCode());
        dao().addGameStateInfo(s);
        // Returned as read back, so callers hold the stored id and data path.
        return dao().getStateByData(dat.getAbsolutePath());
    }

    private static RecyclerView shownList(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        list.measure(0, 0);
        // A 1080x1920 layout creates view holders for the rows that fit, and these tests only
        // touch the first rows; each call lays the list out again.
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<?> rows(android.app.Activity activity) {
        // On the manager screen the data are game-name strings, which is why callers use contains
        // and indexOf with a name; on the per-game screen they are StateEntity rows.
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) shownList(activity).getAdapter()).getData();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static List<StateInfo> cloudStates() {
        // An AtomicReference lets the callback publish the list to the polling thread; onError
        // leaves it null, so after an error the wait below never sees a list.
        AtomicReference<List<StateInfo>> states = new AtomicReference<>();
        API.getInstance().getStates(new ResponseCallback<List<StateInfo>>() {
            @Override
            public void onSuccess(List<StateInfo> response) {
                states.set(response);
            }

            @Override
            public void onError(String message) {
            }
        });
        TestSupport.waitUntil(() -> states.get() != null);
        return states.get();
    }

    /** The per-game screen as the manager opens it from the game's row. */
    private static EmuStateChildManagerActivity openGame(String gameName) {
        EmuStateManagerActivity manager = Robolectric.buildActivity(EmuStateManagerActivity.class).setup().get();
        // The manager fills its list asynchronously, so this waits until the game's name is there.
        TestSupport.waitUntil(() -> rows(manager).contains(gameName));
        RecyclerView list = shownList(manager);
        // The name's data index is used directly as the adapter position; no header offset is
        // added here.
        list.findViewHolderForAdapterPosition(rows(manager).indexOf(gameName)).itemView.performClick();
        // The click only records the Intent; the child is then built from that same Intent so it
        // receives the extras the manager set.
        Intent started = shadowOf(manager).getNextStartedActivity();
        assertEquals(EmuStateChildManagerActivity.class.getName(), started.getComponent().getClassName());
        EmuStateChildManagerActivity child = Robolectric.buildActivity(EmuStateChildManagerActivity.class, started).setup().get();
        // Waits for the child's own asynchronous load of the game's saves.
        TestSupport.waitUntil(() -> !rows(child).isEmpty());
        return child;
    }

    private static View cloudButton(EmuStateChildManagerActivity child, int position) {
        // In these tests the button's action follows the save's state: an unsynced local save is
        // uploaded after a dialog, a synced one offers to cancel the cloud copy, and a row whose
        // data is a URL is downloaded.
        return shownList(child).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivCloud);
    }

    @Test
    public void managerListsLocalGamesAndAddsTheCloudSavesOfThisUser() throws Exception {
        localSave("Local Quest", "slot1");
        StateEntity other = localSave("Cloud Quest", "cloud1");
        EmuStateChildManagerActivity uploader = openGame("Cloud Quest");
        // Uploads first so the cloud holds a save this user made.
        cloudButton(uploader, 0).performClick();
        confirm();
        // A webId on the row is how the tests see that an upload finished.
        TestSupport.waitUntil(() -> dao().getStateByData(other.getData()).getWebId() != null);
        dao().deleteGameStateListItem(dao().getStateByData(other.getData())); // a new device: only the cloud has it

        // Opening the manager syncs with the cloud, so its list holds games from both the local
        // rows and the cloud saves.
        EmuStateManagerActivity manager = Robolectric.buildActivity(EmuStateManagerActivity.class).setup().get();
        TestSupport.waitUntil(() -> rows(manager).contains("Cloud Quest"));
        assertTrue(rows(manager).contains("Local Quest"));
        StateEntity synced = dao().getStateAllByName("Cloud Quest").get(0);
        // The synced row's data is the cloud file's URL, ending in the uploaded zip's name,
        // instead of a local path; the assertion message shows the value on failure.
        assertTrue(synced.getData(), synced.getData().startsWith("http") && synced.getData().endsWith("/cloud1.zip"));
    }

    @Test
    public void backupThenImportRestoresTheSaveList() throws Exception {
        StateEntity save = localSave("Backup Quest", "slot2");
        EmuStateManagerActivity manager = Robolectric.buildActivity(EmuStateManagerActivity.class).setup().get();
        // btnManager opens a popup, and Robolectric's application shadow keeps the latest popup
        // shown.
        manager.findViewById(R.id.btnManager).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnBackupState).performClick();
        // The backup runs asynchronously and reports by toast, which is polled.
        TestSupport.waitUntil(() -> "备份成功".equals(ShadowToast.getTextOfLatestToast()));
        // The backup is state.json in the current directory, and it must contain the game's name.
        File backup = new File(FileDirectoryManager.getInstance().getCurrentDir(), "state.json");
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("Backup Quest"));

        // The row is removed first, so only the import can bring it back.
        dao().deleteGameStateListItem(save);
        manager.findViewById(R.id.btnManager).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnImportState).performClick();
        TestSupport.waitUntil(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));

        // The imported row is found by the same data path as before.
        assertNotNull(dao().getStateByData(save.getData()));
        TestSupport.waitUntil(() -> rows(manager).contains("Backup Quest"));
    }

    @Test
    public void deletingASaveRemovesItsFileAndRow() throws Exception {
        StateEntity save = localSave("Delete Quest", "slot3");
        EmuStateChildManagerActivity child = openGame("Delete Quest");

        // This game's only save is at position 0, and its delete button asks for confirmation.
        shownList(child).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        confirm();
        TestSupport.waitUntil(() -> rows(child).isEmpty());

        // Deleting removes the file on disk as well as the row.
        assertFalse(new File(save.getData()).exists());
        assertNull(dao().getStateByData(save.getData()));
    }

    @Test
    public void uploadThenCancelTheCloudCopy() throws Exception {
        StateEntity save = localSave("Upload Quest", "slot4");
        EmuStateChildManagerActivity child = openGame("Upload Quest");

        cloudButton(child, 0).performClick();
        confirm();
        TestSupport.waitUntil(() -> dao().getStateByData(save.getData()).getWebId() != null);
        String webId = dao().getStateByData(save.getData()).getWebId();
        // The cloud list, read directly, must contain the id the row got.
        assertTrue(cloudStates().stream().anyMatch(s -> s.getId().equals(webId)));
        // The upload wrote into this directory under the redirected storage root.
        assertTrue(new File(tmp.getRoot(), "galdanix-YOUR_APP_ID").exists());

        // Lets pending main-thread work finish before the button is clicked a second time.
        TestSupport.idle();
        cloudButton(child, 0).performClick(); // now synced: offers to cancel the cloud copy
        confirm();
        // Cancelling clears the webId while the local row stays.
        TestSupport.waitUntil(() -> dao().getStateByData(save.getData()).getWebId() == null);
        assertFalse(cloudStates().stream().anyMatch(s -> s.getId().equals(webId)));
        // Only the cloud copy is removed; the local file is kept.
        assertTrue(new File(save.getData()).exists());
    }

    @Test
    public void downloadingACloudSaveUnpacksItAsALocalSave() throws Exception {
        StateEntity save = localSave("Download Quest", "slot5");
        EmuStateChildManagerActivity uploader = openGame("Download Quest");
        cloudButton(uploader, 0).performClick();
        confirm();
        TestSupport.waitUntil(() -> dao().getStateByData(save.getData()).getWebId() != null);
        String webId = dao().getStateByData(save.getData()).getWebId();
        // Only the file is deleted; the row keeps its webId, and the next screen's sync shows it
        // with the cloud URL as its data.
        new File(save.getData()).delete(); // a new device: the sync lists it from the cloud
        EmuStateChildManagerActivity child = openGame("Download Quest");
        TestSupport.waitUntil(() -> ((StateEntity) rows(child).get(0)).getData().startsWith("http"));

        // No confirm follows: for a row whose data is a URL the click starts the download
        // directly.
        cloudButton(child, 0).performClick();
        TestSupport.awaitDownloads();
        // The download is done once the row found by webId has a local path again.
        TestSupport.waitUntil(() -> !dao().getStateByWebId(webId).getData().startsWith("http"));

        String local = dao().getStateByWebId(webId).getData();
        // The stored path has no extension; the state file is that path plus .dat, and it must
        // hold the bytes localSave wrote, state of slot5.
        assertEquals("state of slot5", new String(Files.readAllBytes(new File(local + ".dat").toPath())));
    }
}
