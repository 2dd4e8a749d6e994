/*
 * Exercises in-game operations of RetroGameActivity on the catalogue's FC game. fcGame builds the
 * start intent with the FC core and game file in place, and start launches the screen through
 * RetroGameScreen and hands over its surface view, so each test begins with the shadowed emulator
 * core running. The tests then drive the screen through doGameOperation with numeric codes, menu
 * methods or dialogs, and wait with vmIdle or TestSupport.idle for the core or the main looper.
 * They check the core shadow, the files under the game's save paths, the dialogs shown and the
 * saved configuration. One test goes through the home screen, the save manager and its child
 * screen to restart an imported game from a chosen slot.
 */
package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.confirm;
import static com.galdanix.main.activitys.game.RetroGameScreen.core;
import static com.galdanix.main.activitys.game.RetroGameScreen.vmIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galdanix.main.R;
import com.galdanix.main.activitys.EmuStateChildManagerActivity;
import com.galdanix.main.activitys.EmuStateManagerActivity;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import shadows.cores.CoreFiles;
import shadows.cores.ShadowEmulatorCore;

import java.io.File;
import java.util.List;
import java.util.Map;

/** G1 start a game in the retro core, G2 start an imported game from a slot of the save manager, G4 exit, G5 restart, G6 pause/resume, G7 screenshot, G8 FPS, G9 sound, G11/G12 quick save and load. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class RetroGameActivityTest {

    /** The FC game of the catalogue, downloaded, with its core installed as GameStartTask leaves them. */
    private static Intent fcGame(String statePath) throws Exception {
        // statePath is passed on to RetroGameScreen.fcGame; every test in this class passes null,
        // and fc_pixel_quest is the game id the saves are filed under.
        return RetroGameScreen.fcGame(RetroGameScreen.fcRom(), "fc_pixel_quest", statePath);
    }

    /** Starts the screen and hands it its surface, as the window does when it shows. */
    private static RetroGameActivity start(Intent intent) {
        // The method reference lets launch fetch the built screen's surface view and give it
        // surfaces.
        return RetroGameScreen.launch(intent, RetroGameActivity::getGameSurfaceView);
    }

    @Test
    public void startsTheGameInTheRetroCore() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        ShadowEmulatorCore core = core(activity);
        assertTrue(core.isCoreLoaded());
        assertEquals("pixel_quest.nes", new File(core.getGamePath()).getName());
        assertFalse(activity.isEmulationPaused());
        // A non-null screenShot(0) shows the core has a frame to capture.
        assertNotNull(activity.core.screenShot(0));
    }

    @Test
    public void quickSaveThenQuickLoadRestoresTheState() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        // After operation 4, the checks below expect a temp_save state and its .png preview;
        // vmIdle waits for the core to finish writing them.
        activity.doGameOperation(4);
        vmIdle(activity);
        String savePath = activity.mGameFilePathManager.getGameSavePath() + "/temp_save";
        // The state file is read at the path convertStatePath derives from the temp_save path.
        File state = new File(BaseGameActivity.convertStatePath(savePath));
        Map<String, String> values = CoreFiles.readState(state);
        assertNotNull(values);
        assertTrue(new File(savePath + ".png").isFile());
        // The frame counter stored in the state is the value a later load must bring back.
        long savedFrame = Long.parseLong(values.get("frame"));

        // Operation 2 and the restart move the game away from the saved frame; operation 16 must
        // then bring the frame count back to savedFrame and leave a quick-load message on the
        // core's OSD.
        activity.doGameOperation(2);
        TestSupport.idle();
        activity.onRestartGame();
        activity.doGameOperation(16);
        vmIdle(activity);
        assertEquals(savedFrame, core(activity).getFrameCount());
        // Only the latest OSD message is checked, so an earlier quick-load message cannot satisfy
        // the assert.
        assertTrue(core(activity).getOsdMessages().get(core(activity).getOsdMessages().size() - 1).startsWith("Quick loading state from"));
    }

    @Test
    public void aRememberedCancelOfTheOverwriteKeepsTheQuickSave() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(4);
        vmIdle(activity);
        File state = new File(BaseGameActivity.convertStatePath(activity.mGameFilePathManager.getGameSavePath() + "/temp_save"));
        String savedFrame = CoreFiles.readState(state).get("frame");

        // Operation 131072 given twice pauses and then resumes, as pauseButtonPausesAndResumes
        // asserts; the second operation 4 then finds a state already saved and shows a dialog.
        activity.doGameOperation(131072);
        activity.doGameOperation(131072);
        activity.doGameOperation(4);
        TestSupport.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // With cbState ticked and the negative button pressed, the third operation 4 must leave
        // the state's frame as first saved.
        ask.findViewById(R.id.cbState).performClick();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        activity.doGameOperation(4);
        TestSupport.idle();
        vmIdle(activity);
        assertEquals(savedFrame, CoreFiles.readState(state).get("frame"));
    }

    @Test
    public void aSlotPickedInTheSaveManagerStartsTheImportedGameUnderItsIdWithThatSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The imported game's id is kept so the restarted screen can be checked to run under it.
        String gameId = TestSupport.imported("存档冒险", "FC", TestSupport.onStorage("pixel_quest.nes")).getGameId();
        RetroGameScreen first = RetroGameScreen.start(TestSupport.startImported(home, "存档冒险"));
        first.openMenuItem("存档");
        first.pageView().findViewById(R.id.btnNewState).performClick();
        first.vmIdle();
        List<StateEntity> slots = GameInfoDatabaseHelper.getStateAllByGameId(app, gameId);
        // The newest state row of the game is the slot just made; its data is turned into the
        // state path the core is expected to load later.
        String slot = BaseGameActivity.convertStatePath(slots.get(slots.size() - 1).getData());
        // The first screen is closed before the save manager starts the game again.
        first.activity.exit(null);

        // 我的 → 存档管理 → the game → its slot
        TestSupport.showTab(home, 3);
        // Each screen is built from the intent the previous click started; tapRow waits until the
        // list shows the row's text.
        home.findViewById(R.id.btnStateManager).performClick();
        tapRow(Robolectric.buildActivity(EmuStateManagerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get(), "存档冒险");
        tapRow(Robolectric.buildActivity(EmuStateChildManagerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get(), "存档");
        // The slot tap starts the game asynchronously, so the test polls with peek, which leaves
        // the intent queued for the next line.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        RetroGameActivity activity = start(shadowOf(app).getNextStartedActivity());
        vmIdle(activity);
        assertEquals(gameId, activity.gameId);
        // The OSD message names the slot's path, which shows the state loaded at start is the one
        // picked.
        assertTrue(core(activity).getOsdMessages().contains("Loading state from " + slot));
    }

    /** Taps the row of the screen's list that shows the text, once the list shows it. */
    private static void tapRow(Activity screen, String text) {
        // The decor view is laid out on each poll because the list fills in later, and its rows
        // exist only after layout.
        View root = screen.getWindow().getDecorView();
        TestSupport.waitUntil(() -> {
            TestSupport.layout(root);
            return RetroGameScreen.hasText(root, text);
        });
        RetroGameScreen.clickRow(root, text, 0);
    }

    @Test
    public void exitAsksFirstThenStopsTheCore() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        // exitGame only shows a dialog; the screen must stay open until confirm accepts it.
        activity.exitGame();
        TestSupport.idle();
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
        assertFalse(activity.core.isRunning());
    }

    @Test
    public void pauseButtonPausesAndResumes() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(131072);
        assertTrue(activity.isEmulationPaused());
        activity.doGameOperation(131072);
        assertFalse(activity.isEmulationPaused());
    }

    @Test
    public void restartStartsTheGameOver() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(131072);
        activity.doGameOperation(131072);
        // The frame count is read after a pause and a resume; the restart must leave it below this
        // value.
        long before = core(activity).getFrameCount();
        activity.onRestartGame();
        assertTrue(core(activity).getFrameCount() < before);
    }

    @Test
    public void screenshotSavesTheFrameAndOffersToShareIt() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(8);
        vmIdle(activity);
        // The screenshot is written as temp.png under the state image path, and pixel (10, 10)
        // must have the shadow's frame colour.
        File shot = new File(activity.mGameFilePathManager.getStateImgSavePath(), "temp.png");
        assertTrue(shot.isFile());
        assertEquals(ShadowEmulatorCore.FRAME_COLOUR, BitmapFactory.decodeFile(shot.getAbsolutePath()).getPixel(10, 10));
        // A ShareDialog is expected to be the latest dialog after the capture.
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.galdanix.main.dialogs.ShareDialog);
    }

    @Test
    public void fpsButtonShowsTheFpsAndRemembersIt() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        // The FPS operation toggles, so the expected state is the opposite of whatever the core
        // showed before.
        boolean before = core(activity).isFpsShown();
        activity.doGameOperation(128);
        assertEquals(!before, core(activity).isFpsShown());
        assertEquals(!before, EmuConfigUtil.getInstance(activity).getEmuConfig().isShowFps());
    }

    @Test
    public void soundSwitchMutesTheCoreAndIsSavedForTheSystem() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        // onAudioSet(false) is expected both to mute the core and to store voiceEnable as false in
        // the config for EmuSystemId.FC.
        activity.onAudioSet(false);
        assertFalse(core(activity).isSoundEnabled());
        assertFalse(EmuConfigUtil.getInstance(activity).getEmuConfig(EmuSystemId.FC).isVoiceEnable());
    }
}
