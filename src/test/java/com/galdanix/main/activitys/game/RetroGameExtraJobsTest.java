/*
 * Drives the retro game activity through its menu as a user would and checks each job twice, once
 * on the screen and once where its result is kept. The kept places are the cheat file on disk, the
 * cheat manager's list, the FC emulator config, the turbo keys recorded by the shadow of the
 * core's input handler, and the save-slot row in the games database. Every test calls startFcGame,
 * some after signing in through TestSupport. startFcGame gives the test a fresh game id and can
 * write a cheat file for that id before the game starts. The click helpers act on the page
 * currently open in the menu and then idle the main looper, so toasts and reloads have run before
 * the assertions.
 */
package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.choose;
import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static com.galdanix.main.activitys.game.RetroGameScreen.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import shadows.cores.ShadowInputHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Further in-game jobs of the retro core, through the menu as a user reaches them: G23 edit a cheat, G25 share a
 * cheat, G26 browse/vote/import shared cheats, G18 cloud backup of a save slot, G10 screen orientation, G38 key vibration, G44 turbo keys.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameExtraJobsTest {

    /** The app's database and files live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    /**
     * Set anew by startFcGame for each test, and every page-view helper reads through it.
     */
    private RetroGameScreen screen;
    private RetroGameActivity activity;
    /**
     * Also names the cheat file, so it must be set before cheatFile is called.
     */
    private String gameId;

    /**
     * One cheat in the file's section-and-key format; the item line holds the cheat's name and
     * code joined by a bar, which the edit test expects rewritten as the new name and code.
     */
    private static final String ONE_CHEAT = "[Infinite lives]\nselect=0\nitem=Infinite lives|SXIOPO\n";

    /** Starts the FC game of the catalogue (data id 1001) with a cheat file already kept for it, or none. */
    private void startFcGame(String cheats) throws Exception {
        // The pre-increment makes the first id end in _extra_1 and keeps the ids distinct within
        // the JVM, so one test's cheat file or save slots never show up in another test.
        gameId = "fc_pixel_quest_extra_" + (++games);
        // Null skips the write, so no cheat file is kept for this id when the game starts.
        if (cheats != null) {
            File file = cheatFile();
            // The cheats folder under the core's assets path may not exist yet; mkdirs's result is
            // ignored, and a folder that already exists is fine.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), cheats.getBytes(StandardCharsets.UTF_8));
        }
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), gameId, null));
        activity = screen.activity;
    }

    private File cheatFile() {
        // The folder comes from the FC system's core name, so the file written here is the one the
        // running game reads and rewrites.
        EmuSystem fc = EmuSystemManager.getInstance().getEmuSystem("FC", null);
        return new File(FileDirectoryManager.getInstance().getCoreAssetsPath(fc.getCoreName().name()), "cheats/" + gameId + ".ini");
    }

    private String cheatFileText() throws Exception {
        return new String(Files.readAllBytes(cheatFile().toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Idles after the click so work the handler posted to the main looper, such as a toast or a
     * list reload, has run before the caller asserts.
     */
    private void click(int id) {
        screen.pageView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Taps the tab of the cheat page (0 local, 1 shared by others). */
    private void cheatTab(int index) {
        ((TabLayout) screen.pageView().findViewById(R.id.mTabLayout)).getTabAt(index).view.performClick();
        TestSupport.idle();
    }

    // ---- G23 edit a cheat ----

    @Test
    public void editedCheatIsListedAndKeptUnderItsNewNameAndCode() throws Exception {
        startFcGame(ONE_CHEAT);
        // The menu entry is found by its shown label, so this text must match the cheat entry's
        // label exactly.
        screen.openMenuItem("金手指");
        // Clicks the edit button inside the row showing that name, which opens the editor fields
        // on the same page view.
        clickRow(screen.pageView(), "Infinite lives", R.id.btnEdit);
        ((EditText) screen.pageView().findViewById(R.id.edCheatName)).setText("Max power");
        ((EditText) screen.pageView().findViewById(R.id.edCheatCode)).setText("0070:09");
        click(R.id.btnSave);
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        // Exactly one cheat afterwards shows that the edit replaced the old entry rather than
        // adding a second one.
        assertEquals(1, CheatManager.getInstance().loadAllCheats().size());
        assertEquals("Max power", CheatManager.getInstance().loadAllCheats().get(0).getName());
        assertTrue(cheatFileText().contains("item=Max power|0070:09"));
        // With the old code gone, the file was rewritten and not appended to.
        assertFalse(cheatFileText().contains("SXIOPO"));
        assertTrue(hasText(screen.pageView(), "Max power"));
        assertFalse(hasText(screen.pageView(), "Infinite lives"));
    }

    // ---- G25 share a cheat ----

    @Test
    public void sharedCheatAppearsAmongTheCheatsSharedByOthers() throws Exception {
        // Signing in matters here, because the signed-out test below is sent to the login screen
        // instead.
        TestSupport.login("金手指达人");
        startFcGame(ONE_CHEAT);
        screen.openMenuItem("金手指");
        clickRow(screen.pageView(), "Infinite lives", R.id.btnShare);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        cheatTab(1);
        // The shared tab shows the sharer's login name beside the cheat, which is why that name is
        // looked for.
        assertTrue(hasText(screen.pageView(), "金手指达人"));
        assertTrue(hasText(screen.pageView(), "Infinite lives"));
    }

    @Test
    public void sharingACheatSignedOutAsksToSignInFirst() throws Exception {
        startFcGame(ONE_CHEAT);
        screen.openMenuItem("金手指");
        clickRow(screen.pageView(), "Infinite lives", R.id.btnShare);
        // No toast is shown; the share becomes a started login activity, read from the shadow's
        // queue of started intents.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- G26 browse, vote and import shared cheats ----

    @Test
    public void sharedCheatsAreListedAndAVoteIsCounted() throws Exception {
        TestSupport.login("投票玩家");
        // Nothing local is written, so everything on the shared tab comes from the shared list's
        // own source.
        startFcGame(null);
        screen.openMenuItem("金手指");
        cheatTab(1);
        assertTrue(hasText(screen.pageView(), "无限生命"));
        assertTrue(hasText(screen.pageView(), "初始金币"));
        // The good button in that cheat's row casts the vote.
        clickRow(screen.pageView(), "无限生命", R.id.lyGood);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // The list as it is loaded again: the vote is counted.
        click(R.id.btnBack);
        screen.pressBack();
        screen.openMenuItem("金手指");
        cheatTab(1);
        assertTrue(hasText(screen.pageView(), "13"));
    }

    @Test
    public void importedSharedCheatIsAddedToTheLocalCheats() throws Exception {
        startFcGame(null);
        screen.openMenuItem("金手指");
        cheatTab(1);
        // The import takes the whole shared cheat, so both of its items land in the cheat file
        // under the cheat's name.
        clickRow(screen.pageView(), "初始金币", R.id.btnImport);
        assertEquals("金手指已导入!", ShadowToast.getTextOfLatestToast());
        // get(0) is the imported cheat, because the game started with no cheat file and so has no
        // other local cheat.
        CheatInfo imported = CheatManager.getInstance().loadAllCheats().get(0);
        assertEquals("初始金币", imported.getName());
        assertTrue(cheatFileText().contains("item=99枚|0120:63"));
        assertTrue(cheatFileText().contains("item=50枚|0120:32"));
        // Switching back to the local tab shows the list reloaded with the imported cheat.
        cheatTab(0);
        assertTrue(hasText(screen.pageView(), "初始金币"));
    }

    // ---- G10 screen orientation ----

    /** Picks the item with the text in the open choice dialog and confirms. */
    @Test
    public void choosingPortraitTurnsTheScreenAndSavesIt() throws Exception {
        startFcGame(null);
        screen.openMenuItem("屏幕方向");
        choose("竖屏");
        // Both the live activity and the stored FC config are checked, so turning the screen
        // without saving it fails, and so does saving without turning.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(EmuConfig.ScreenOrientationConfig.PORTRAIT,
                EmuConfigUtil.getInstance(activity).getEmuConfig("FC").getScreenOrientation());
    }

    // ---- G38 key vibration ----

    @Test
    public void keyVibrationSwitchIsSaved() throws Exception {
        startFcGame(null);
        // The starting value is read rather than assumed, because the config lives across the
        // tests of this JVM.
        boolean before = EmuConfigUtil.getInstance(activity).getEmuConfig("FC").isVibrationEnable();
        // Opening this menu item is itself the toggle, with no dialog after it.
        screen.openMenuItem("按键震动");
        assertEquals(!before, EmuConfigUtil.getInstance(activity).getEmuConfig("FC").isVibrationEnable());
        // The activity's emuConfig field has to show the change too, not only the stored config.
        assertEquals(!before, activity.emuConfig.isVibrationEnable());
    }

    // ---- G44 turbo keys ----

    private Map<String, Integer> turboKeysOfTheCore() {
        // Returns the turbo keys the shadow recorded from the core's input handler, which is what
        // actually reached the core.
        return ((ShadowInputHandler) Shadow.extract(activity.core.getInputHandler())).getTurboKeys();
    }

    @Test
    public void chosenTurboKeyIsSavedAndHandedToTheCore() throws Exception {
        startFcGame(null);
        // Copied into a new map so the count taken before stays fixed even if the returned map
        // changes later.
        Map<String, Integer> before = new HashMap<>(turboKeysOfTheCore());
        screen.openMenuItem("连发设置");
        RecyclerView keys = screen.pageView().findViewById(R.id.mRecyclerView);
        // Picks whichever key is listed first; the assertions only need one more turbo key, not a
        // particular one.
        keys.getChildAt(0).performClick();
        TestSupport.idle();
        click(R.id.btnOk);
        Map<String, Integer> after = turboKeysOfTheCore();
        // Exactly one more entry: the chosen key was added and no other entry came or went.
        assertEquals(before.size() + 1, after.size());
        TurboKeyUtil.TurboKeyConfig saved = TurboKeyUtil.getInstance().getTurboKeyConfigForGame(activity.emuKeysConfigure);
        // The config saved for this game must name the same keys that the core received.
        assertEquals(after.keySet(), new java.util.HashSet<>(java.util.Arrays.asList(saved.keySetArray())));
        assertTrue(after.containsValue(6));
    }

    // ---- G18 cloud backup of a save slot ----

    @Test
    public void savedSlotIsBackedUpToTheCloud() throws Exception {
        TestSupport.login("云存档玩家");
        startFcGame(null);
        screen.openMenuItem("存档");
        // vmIdle lets the new save state finish, so its row exists before its cloud icon is
        // clicked.
        screen.pageView().findViewById(R.id.btnNewState).performClick();
        screen.vmIdle();
        clickRow(screen.pageView(), "存档1", R.id.ivCloud);
        // The cloud icon asks for confirmation before the backup starts.
        RetroGameScreen.confirm();
        // The backup finishes later, so the test polls the slot row until its web id is set.
        TestSupport.waitUntil(() -> slot().getWebId() != null);
        assertTrue(slot().getWebId().length() > 0);
    }

    private StateEntity slot() {
        // get(0) is the slot just made, since the fresh game id leaves this game no other states.
        return GameInfoDatabaseHelper.getStateAllByGameId(activity, activity.gameId).get(0);
    }
}
