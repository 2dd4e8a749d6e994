/*
 * Drives the retro game activity through RetroGameScreen helpers as a user would, and checks the
 * in-game menu against the core, the app database and toasts. It covers opening, navigating and
 * closing the menu, creating, loading, replacing, deleting and renaming save slots, and the
 * fast-forward speed settings. Each test first calls startFcGame, which is the only place screen
 * and activity are set. Each call bumps the static games counter, so slots stored by earlier tests
 * in the same JVM sit under other game ids. newSlot and slots read results back through
 * GameInfoDatabaseHelper for the running activity's gameId.
 */
package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static com.galdanix.main.activitys.game.RetroGameScreen.confirm;
import static com.galdanix.main.activitys.game.RetroGameScreen.dialogList;
import static com.galdanix.main.activitys.game.RetroGameScreen.enter;
import static com.galdanix.main.activitys.game.RetroGameScreen.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.fragments.game.GameOperationFragment;
import com.galdanix.main.fragments.game.GameStateFragment;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import shadows.cores.CoreFiles;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The retro core's in-game menu: G3 open/navigate/close, G13-G17 save slots, G32/G33 fast-forward and its speeds. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameMenuJobsTest {

    /** The app's database lives across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    /**
     * Set only by startFcGame; it stays null until a test calls it, so every test starts there.
     */
    private RetroGameScreen screen;
    private RetroGameActivity activity;

    /** Starts the FC game of the catalogue, hands every surface of the window over and lets the start settle. */
    private void startFcGame() throws Exception {
        // ++games runs before the concatenation, so ids go fc_pixel_quest_1, fc_pixel_quest_2 and
        // so on as tests run.
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), "fc_pixel_quest_" + (++games), null));
        activity = screen.activity;
    }

    private View menuLayout() {
        // The menu drawer: its visibility is VISIBLE while the menu is open and GONE once it
        // closes, as the first test asserts.
        return activity.findViewById(R.id.mAdvaceDrawerLayout);
    }

    private List<StateEntity> slots() {
        // Queries the database by the activity's gameId, so only this test's slots come back.
        return GameInfoDatabaseHelper.getStateAllByGameId(activity, activity.gameId);
    }

    /** Opens the menu's save page and saves a new slot. */
    private StateEntity newSlot() {
        screen.openMenuItem("存档");
        screen.pageView().findViewById(R.id.btnNewState).performClick();
        // Lets the save finish before the database is read, so the new row is expected to be in
        // the list.
        screen.vmIdle();
        List<StateEntity> slots = slots();
        // Returns the last row. Each test here calls newSlot once on a fresh game id, so the list
        // has a single row and it carries the default name "存档1".
        return slots.get(slots.size() - 1);
    }

    @Test
    public void backKeyOpensTheMenuWhichNavigatesAndClosesAgain() throws Exception {
        startFcGame();
        // The first back press opens the menu on GameOperationFragment and pauses emulation.
        screen.pressBack();
        assertEquals(View.VISIBLE, menuLayout().getVisibility());
        assertTrue(activity.isEmulationPaused());
        assertTrue(screen.page() instanceof GameOperationFragment);

        // An index of 0 clicks the row itself; other tests pass a child view id such as
        // R.id.btnReplace instead.
        clickRow(screen.pageView(), "存档", 0);
        assertTrue(screen.page() instanceof GameStateFragment);
        // Back unwinds one level per press: the save page returns to the operation grid, and the
        // next press closes the menu and resumes emulation.
        screen.pressBack();
        assertTrue(screen.page() instanceof GameOperationFragment);
        screen.pressBack();
        assertEquals(View.GONE, menuLayout().getVisibility());
        assertFalse(activity.isEmulationPaused());
    }

    @Test
    public void newSlotSavesTheStateAndListsIt() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        assertEquals(1, slots().size());
        // The frame recorded in the slot's state file must equal the core's frame count at save
        // time, so the save captured the running state.
        assertEquals(screen.core().getFrameCount(), Long.parseLong(CoreFiles.readState(new File(BaseGameActivity.convertStatePath(slot.getData()))).get("frame")));
        assertTrue(new File(slot.getImg()).isFile());
        assertTrue(hasText(screen.pageView(), "存档1"));
    }

    @Test
    public void tappingASlotLoadsItAndClosesTheMenu() throws Exception {
        startFcGame();
        activity.doGameOperation(131072);
        activity.doGameOperation(131072);
        StateEntity slot = newSlot();
        // Taken right after the save. The restart below moves the count back, so a later match
        // proves the slot was loaded.
        long savedFrame = screen.core().getFrameCount();
        activity.onRestartGame();
        screen.vmIdle();
        clickRow(screen.pageView(), "存档1", 0);
        // Tapping a slot asks first; confirm() accepts the dialog.
        confirm();
        assertTrue(screen.core().awaitVmIdle(5000));
        // the core goes on from the saved frame (after the restart it stood at 0 or 1); closing the
        // menu resumes it, which may already have drawn one more frame
        long frame = screen.core().getFrameCount();
        assertTrue(frame == savedFrame || frame == savedFrame + 1);
        // Runs pending main-thread work, so the OSD message and the closing of the menu are in
        // place before they are checked.
        TestSupport.idle();
        assertTrue(screen.core().getOsdMessages().contains("Loading state from " + BaseGameActivity.convertStatePath(slot.getData())));
        assertEquals(View.GONE, menuLayout().getVisibility());
    }

    @Test
    public void replaceOverwritesTheSlot() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        activity.onRestartGame();
        screen.vmIdle();
        // The frame after the restart is what the replaced slot must now hold.
        long frame = screen.core().getFrameCount();
        // Moves the shadow clock five seconds so the replacement gets a different date from the
        // first save; otherwise both could share one timestamp and assertNotEquals would fail.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        clickRow(screen.pageView(), "存档1", R.id.btnReplace);
        confirm();
        screen.vmIdle();
        assertEquals(frame, Long.parseLong(CoreFiles.readState(new File(BaseGameActivity.convertStatePath(slot.getData()))).get("frame")));
        assertNotEquals(slot.getDate(), slots().get(0).getDate());
        // Replacing overwrites the slot in place, so the count stays at one.
        assertEquals(1, slots().size());
    }

    @Test
    public void deleteRemovesTheSlotAfterConfirming() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        clickRow(screen.pageView(), "存档1", R.id.btnDelete);
        confirm();
        TestSupport.idle();
        assertTrue(slots().isEmpty());
        // Deleting removes the state file on disk as well as the database row.
        assertFalse(new File(BaseGameActivity.convertStatePath(slot.getData())).exists());
        assertFalse(hasText(screen.pageView(), "存档1"));
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        startFcGame();
        newSlot();
        clickRow(screen.pageView(), "存档1", R.id.lyName);
        enter("Boss fight");
        assertEquals("Boss fight", slots().get(0).getStateName());
        assertTrue(hasText(screen.pageView(), "Boss fight"));
    }

    @Test
    public void renameRefusesAnEmptyName() throws Exception {
        startFcGame();
        newSlot();
        clickRow(screen.pageView(), "存档1", R.id.lyName);
        enter("");
        assertEquals("存档名称不能为空", ShadowToast.getTextOfLatestToast());
        // A refused rename leaves the slot unnamed: null or empty, as a fresh slot is.
        assertTrue(slots().get(0).getStateName() == null || slots().get(0).getStateName().isEmpty());
    }

    /** Ticks exactly the given speeds in the open "加速设置" list. */
    private static void tickSpeeds(String... speeds) {
        ListView list = dialogList();
        for (int i = 0; i < list.getCount(); i++) {
            // A click toggles a row's check, so only rows whose state differs from the wanted one
            // are clicked. The list ends up matching the given speeds whatever earlier tests
            // stored; with no arguments every row ends unchecked.
            boolean wanted = Arrays.asList(speeds).contains(list.getItemAtPosition(i).toString());
            if (list.isItemChecked(i) != wanted) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    @Test
    public void fastForwardButtonStepsThroughTheChosenSpeeds() throws Exception {
        startFcGame();
        screen.openMenuItem("加速设置");
        tickSpeeds("3倍", "6倍");
        confirm();
        // The ticks are stored per system once confirmed.
        assertEquals("[3, 6]", Arrays.toString(FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC)));
        // Closes the menu before pressing the button.
        screen.pressBack();
        // Each doGameOperation(32) moves to the next chosen speed and wraps to 0 after the last
        // one: 3, then 6, then 0.
        activity.doGameOperation(32);
        assertEquals(3, activity.core.getFastForwardRatio());
        activity.doGameOperation(32);
        assertEquals(6, activity.core.getFastForwardRatio());
        activity.doGameOperation(32);
        assertEquals(0, activity.core.getFastForwardRatio());
    }

    @Test
    public void speedSettingsRefuseAnEmptyChoice() throws Exception {
        startFcGame();
        // Stored speeds outlive earlier tests in this JVM, so the current value is read first to
        // compare against.
        int[] before = FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC);
        screen.openMenuItem("加速设置");
        tickSpeeds();
        confirm();
        assertEquals("不能全部取消", ShadowToast.getTextOfLatestToast());
        // The refused choice leaves the stored range exactly as it was.
        assertEquals(Arrays.toString(before), Arrays.toString(FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC)));
    }
}
