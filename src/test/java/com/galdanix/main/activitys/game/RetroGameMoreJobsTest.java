/*
 * Runs further in-game jobs of the retro activity the way a user reaches them, and checks the
 * results in the core, in saved config and files, and in toasts. The jobs are cheats, shaders,
 * aspect ratio, rewind, core options, the virtual pad, key plans and disc changes. startFcGame and
 * its overloads set gameId first, optionally write a cheat ini under the core's assets path, then
 * start the game and fill screen and activity. Later helpers depend on all three fields. Because
 * config, key plans, pad ports and switches persist across tests in the JVM, helpers such as
 * switchTo and addPlan work from the current state rather than assume defaults. Click helpers
 * follow each click with TestSupport.idle() so the caller can assert on the result.
 */
package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.choose;
import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static com.galdanix.main.activitys.game.RetroGameScreen.confirm;
import static com.galdanix.main.activitys.game.RetroGameScreen.dialogList;
import static com.galdanix.main.activitys.game.RetroGameScreen.enter;
import static com.galdanix.main.activitys.game.RetroGameScreen.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.main.utils.VirtualPadStatusHelper;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.KeyPlanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * More of the retro core's in-game jobs, through the menu, the float button and keys as a user reaches them: G21 turn
 * a cheat on and pick a variant, G22 add a cheat (and its checked mistakes), G24 delete one, G28 shaders, G29 aspect
 * ratio, G34 rewind, G35 its settings, G36 core settings, G37 virtual pad on/off, G40 key plans, G53 change disc, G54
 * FDS disk side.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameMoreJobsTest {

    /** The app's database and files live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    private RetroGameScreen screen;
    private RetroGameActivity activity;
    /**
     * Needed after start by cheatFile and addPlan, which find this test's files and plans by it.
     */
    private String gameId;

    /** Starts the FC game of the catalogue, hands every surface of the window over and lets the start settle. */
    private void startFcGame() throws Exception {
        // No cheat file is written when cheats is null.
        startFcGame(null);
    }

    /** The same, with a cheat file (the stand-in's ini form) already kept for the game. */
    private void startFcGame(String cheats) throws Exception {
        startFcGame(RetroGameScreen.fcRom(), cheats);
    }

    private void startFcGame(File rom, String cheats) throws Exception {
        // Must be set before cheatFile is called, since the ini file is named after it.
        gameId = "fc_pixel_quest_more_" + (++games);
        if (cheats != null) {
            // Written before RetroGameScreen.start, so the file is already there when the game
            // starts.
            File file = cheatFile(EmuSystemManager.getInstance().getEmuSystem("FC", null));
            // Files.write does not create missing parent directories, so the cheats folder is made
            // first.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), cheats.getBytes(StandardCharsets.UTF_8));
        }
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(rom, gameId, null));
        activity = screen.activity;
    }

    private File cheatFile(EmuSystem system) {
        // The path is <core assets path for the system's core>/cheats/<gameId>.ini, e.g.
        // cheats/fc_pixel_quest_more_3.ini for the third game.
        return new File(FileDirectoryManager.getInstance().getCoreAssetsPath(system.getCoreName().name()), "cheats/" + gameId + ".ini");
    }

    private void click(int id) {
        screen.pageView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Picks the item with the text in the open choice dialog and confirms. */
    private String cheatFileText() throws Exception {
        // Reads the game's cheat ini as UTF-8 text, locating it through the activity's own
        // gameSystem.
        return new String(Files.readAllBytes(cheatFile(activity.gameSystem).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * One section: a bracketed name, a select line and one item line of the form name|code. Tests
     * append further sections after a blank line. After a cheat is turned on, its file holds
     * select=1.
     */
    private static final String ONE_CHEAT = "[Infinite lives]\nselect=0\nitem=Infinite lives|SXIOPO\n";

    // ---- G21-G24 cheats ----

    @Test
    public void turningACheatOnSendsItsCodeToTheCoreAndKeepsIt() throws Exception {
        startFcGame(ONE_CHEAT);
        screen.openMenuItem("金手指");
        // The only row's "开启" button turns the cheat on.
        clickRow(screen.pageView(), "开启", 0);
        // Only the code after the '|' of the item line reaches the core: "Infinite lives|SXIOPO"
        // yields "SXIOPO".
        assertEquals(List.of("SXIOPO"), screen.core().getCheats());
        assertTrue(cheatFileText().contains("select=1"));
        // Turning the cheat off clears it from the core.
        clickRow(screen.pageView(), "关闭", 0);
        assertTrue(screen.core().getCheats().isEmpty());
    }

    @Test
    public void anOlderCheatAndAVariantTurnedOnAfterAddingACheatSendTheirOwnCodesToTheCore() throws Exception {
        // "Coins" has two variants, 99枚|0120:63 and 50:32 under the name 50枚.
        startFcGame(ONE_CHEAT + "\n[Coins]\nselect=0\nitem=99枚|0120:63\nitem=50枚|0120:32\n");
        addCheat("Max power", "0070:09");
        // row() narrows the search to one cheat's row, since several rows carry the same "开启"
        // label.
        clickRow(RetroGameScreen.row(screen.pageView(), "Infinite lives"), "开启", 0);
        // Picking the variant labelled 50枚 sends its code 0120:32, not the 99枚 one.
        clickRow(RetroGameScreen.row(screen.pageView(), "Coins"), "50枚", 0);
        // The newly added "Max power" was never turned on, so its code is absent; the two chosen
        // codes arrive in the order they were turned on.
        assertEquals(List.of("SXIOPO", "0120:32"), screen.core().getCheats());
    }

    /** Opens the cheat page's editor for a new cheat and fills it in. */
    private void addCheat(String name, String code) {
        screen.openMenuItem("金手指");
        // Opens the editor for a new cheat.
        click(R.id.btnAddCustomCheat);
        ((EditText) screen.pageView().findViewById(R.id.edCheatName)).setText(name);
        ((EditText) screen.pageView().findViewById(R.id.edCheatCode)).setText(code);
        // Saving runs the checks; each caller asserts on the resulting toast or list.
        click(R.id.btnSave);
    }

    @Test
    public void addingACheatListsItAndKeepsItInTheCheatFile() throws Exception {
        startFcGame();
        addCheat("Max power", "0070:09");
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        // The game id is fresh and no ini was written, so the added cheat is the first and only
        // one.
        assertEquals("Max power", CheatManager.getInstance().loadAllCheats().get(0).getName());
        assertTrue(cheatFileText().contains("item=Max power|0070:09"));
        assertTrue(hasText(screen.pageView(), "Max power"));
    }

    @Test
    public void addingACheatRefusesAnEmptyName() throws Exception {
        startFcGame();
        // A name of one space is refused like an empty one.
        addCheat(" ", "0070:09");
        assertEquals("请输入金手指名称!", ShadowToast.getTextOfLatestToast());
        assertTrue(CheatManager.getInstance().loadAllCheats().isEmpty());
    }

    @Test
    public void addingACheatRefusesAnEmptyCode() throws Exception {
        startFcGame();
        addCheat("Max power", "");
        assertEquals("请输入金手指代码!", ShadowToast.getTextOfLatestToast());
        assertTrue(CheatManager.getInstance().loadAllCheats().isEmpty());
    }

    @Test
    public void addingACheatRefusesACodeOfTheWrongFormat() throws Exception {
        startFcGame();
        // "hello world" fails the code format check, while "0070:09" in the other tests passes it.
        addCheat("Max power", "hello world");
        assertEquals("金手指代码格式不匹配!", ShadowToast.getTextOfLatestToast());
        assertTrue(CheatManager.getInstance().loadAllCheats().isEmpty());
    }

    @Test
    public void deletingACheatDropsItFromTheListTheFileAndTheCore() throws Exception {
        startFcGame(ONE_CHEAT + "\n[Max power]\nselect=0\nitem=Max power|0070:09\n");
        screen.openMenuItem("金手指");
        // Turns on the first row, "Infinite lives", so its code is in the core before it is
        // deleted.
        clickRow(screen.pageView(), "开启", 0);
        assertEquals(List.of("SXIOPO"), screen.core().getCheats());
        clickRow(screen.pageView(), "Infinite lives", R.id.btnDelete);
        // Only the "Max power" section remains.
        assertEquals(1, CheatManager.getInstance().loadAllCheats().size());
        assertFalse(hasText(screen.pageView(), "Infinite lives"));
        // Deleting a cheat that is on also takes its code out of the core.
        assertTrue(screen.core().getCheats().isEmpty());
        assertFalse(cheatFileText().contains("Infinite lives"));
    }

    // ---- G28 shaders ----

    @Test
    public void choosingAShaderSendsItToTheCoreAndSavesIt() throws Exception {
        startFcGame();
        screen.openMenuItem("滤镜");
        click(R.id.shaderChoose1);
        // choose() picks the named item in the open choice dialog.
        choose("锐利双线性");
        assertEquals("锐利双线性", ((TextView) screen.pageView().findViewById(R.id.tvShader1)).getText().toString());
        // The stored shader index and the core's shader list are checked after leaving the page
        // with btnBack.
        click(R.id.btnBack);
        assertEquals(1, EmuConfigUtil.getInstance(activity).getEmuConfig("FC").getShaderConfig().getHqShaderIndex());
        assertEquals(1, screen.core().getShaders().size());
    }
    // ---- G29 screen aspect ----

    @Test
    public void choosingAnAspectRatioResizesThePictureAndSavesIt() throws Exception {
        startFcGame();
        // The picture starts 960 wide; after "16:9" is chosen it is 1280 wide.
        assertEquals(960, activity.core.getRenderRect(0).width());
        screen.openMenuItem("画面比例");
        choose("16:9");
        assertEquals(EmuConfig.AspectRatioConfig.ASPECTRATIO_16_9, EmuConfigUtil.getInstance(activity).getEmuConfig("FC").getAspectRatio());
        assertEquals(1280, activity.core.getRenderRect(0).width());
    }

    // ---- G34/G35 rewind ----

    /** Switches rewind on in its settings page, with the frame count and length given. */
    private void turnRewindOn(int frames, int lengthSteps) {
        screen.openMenuItem("倒带设置");
        // The switch keeps its state from earlier tests, so switchTo sets it rather than toggling
        // it.
        switchTo(true);
        slide(R.id.gameRollBackSeekBar, frames);
        // Length is set in steps: 20 steps are stored as a maximum length of 2000, i.e. 100 per
        // step.
        slide(R.id.gameRollBackLenSeekBar, lengthSteps);
        click(R.id.btnBack);
        // Closes the menu, so tests press the rewind button with the game running.
        screen.pressBack();
    }

    /** Sets the rewind switch (it keeps its state from earlier tests of this JVM). */
    private void switchTo(boolean on) {
        // A click toggles the switch, so it is clicked only when its state differs from the one
        // wanted.
        if (((SwitchView) screen.pageView().findViewById(R.id.svGameRollBack)).isOpened() != on) {
            click(R.id.svGameRollBack);
        }
    }

    /** Drags a seek bar to the progress and lets go. */
    private void slide(int id, int progress) {
        SeekBar bar = screen.pageView().findViewById(id);
        // setProgress alone only reports onProgressChanged, with fromUser false, so the start and
        // stop callbacks are called by hand around it to play a full drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void rewindSettingsAreSavedAndStartRecording() throws Exception {
        startFcGame();
        // 30 frames and 20 length steps, stored as 30 and 2000.
        turnRewindOn(30, 20);
        EmuConfig saved = EmuConfigUtil.getInstance(activity).getEmuConfig("FC");
        assertTrue(saved.isUseRollBack());
        assertEquals(30, saved.getRollBackFrameCount());
        assertEquals(2000, saved.getMaxRollBackLen());
        // Saving with rewind on also starts recording in the core.
        assertTrue(screen.core().isRecording());
    }

    @Test
    public void rewindButtonRewindsWhileOnAndStopsOnTheNextPress() throws Exception {
        startFcGame();
        turnRewindOn(10, 10);
        // With rewind on, each doGameOperation(512) toggles rewinding: the first press starts it
        // and the second stops it.
        activity.doGameOperation(512);
        assertTrue(activity.core.isRollingBack());
        activity.doGameOperation(512);
        assertFalse(activity.core.isRollingBack());
    }

    @Test
    public void rewindButtonAsksToTurnRewindOnFirst() throws Exception {
        startFcGame();
        screen.openMenuItem("倒带设置");
        // Forces rewind off whatever earlier tests left.
        switchTo(false);
        click(R.id.btnBack);
        screen.pressBack();
        activity.doGameOperation(512);
        // Lets the toast post before it is read.
        TestSupport.idle();
        assertEquals("请在设置内打开倒带功能~！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.core.isRollingBack());
    }

    // ---- G36 core settings ----

    @Test
    public void changedCoreSettingIsSavedAndHandedToTheCore() throws Exception {
        startFcGame();
        screen.openMenuItem("模拟器设置");
        clickRow(screen.pageView(), "地区", 0);
        ListView list = dialogList();
        // Clicks the dialog item whose text is "PAL".
        for (int i = 0; i < list.getCount(); i++) {
            if ("PAL".equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Lets the choice settle before saving.
        TestSupport.idle();
        click(R.id.btnSave);
        assertEquals("保存成功,如果设置不生效，请退出后重启模拟器!", ShadowToast.getTextOfLatestToast());
        // The saved value reaches the core under the option key fceumm_region.
        assertEquals("PAL", screen.core().getConfig("fceumm_region"));
    }

    // ---- G37 virtual pad ----

    @Test
    public void virtualPadSwitchHidesAndBringsBackThePad() throws Exception {
        startFcGame();
        assertTrue(VirtualPadStatusHelper.getInstance(activity).isCurrentVirtualPadStatusActive());
        screen.openMenuItem("虚拟按键");
        // Waits one second of main-looper time so delayed work has run before the pad state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Opening this menu item has turned the pad off and hidden the overlay.
        assertFalse(VirtualPadStatusHelper.getInstance(activity).isCurrentVirtualPadStatusActive());
        assertFalse(activity.getInputOverlay().isVisible());
        // Clicking its row in the page brings the pad back.
        clickRow(screen.pageView(), "虚拟按键", 0);
        assertTrue(VirtualPadStatusHelper.getInstance(activity).isCurrentVirtualPadStatusActive());
    }

    // ---- G40 key plans ----

    private List<KeyPlanItem> plans() {
        // Key plans are shared by every test in the JVM, so sizes are compared relative to a count
        // taken before.
        return KeyPlanManager.getInstance().getPlanList();
    }

    /** Opens the key plans and adds a plan for this game; returns it. */
    private KeyPlanItem addPlan() {
        screen.openMenuItem("按键设置");
        int before = plans().size();
        click(R.id.btnAdd);
        // Adds a plan for the current game.
        choose("当前游戏");
        assertEquals(before + 1, plans().size());
        for (KeyPlanItem item : plans()) {
            // The game id is unique to this test, so the matching plan is the one just added.
            if (gameId.equals(item.getGameId())) {
                return item;
            }
        }
        // Reached only when no stored plan carries this test's game id.
        throw new AssertionError("no plan of the game");
    }

    @Test
    public void addedKeyPlanIsListedAndCanBeMadeCurrent() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        assertTrue(hasText(screen.pageView(), plan.getName()));
        clickRow(screen.pageView(), plan.getName(), 0);
        assertEquals(plan.getId(), KeyPlanManager.getInstance().getCurrent().getId());
        // updateEmuType(plan.getEmuType()) is called before the current plan is read again.
        KeyPlanManager.getInstance().updateEmuType(plan.getEmuType());
        assertEquals(plan.getId(), KeyPlanManager.getInstance().getCurrent().getId());
    }

    @Test
    public void renamedKeyPlanIsStored() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        clickRow(screen.pageView(), plan.getName(), R.id.ivEdit);
        // games is part of the name, so a plan renamed by another test cannot satisfy the later
        // anyMatch.
        enter("Boss keys " + games);
        assertTrue(hasText(screen.pageView(), "Boss keys " + games));
        KeyPlanManager.getInstance().updateEmuType(plan.getEmuType());
        assertTrue(plans().stream().anyMatch(p -> ("Boss keys " + games).equals(p.getName())));
    }

    @Test
    public void renamingAKeyPlanRefusesAnEmptyName() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        String name = plan.getName();
        clickRow(screen.pageView(), name, R.id.ivEdit);
        enter("");
        assertEquals("配置名称不能为空", ShadowToast.getTextOfLatestToast());
        // The plan object keeps its old name after the refused rename.
        assertEquals(name, plan.getName());
    }

    @Test
    public void copiedKeyPlanIsAddedUnderTheNewName() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        int before = plans().size();
        clickRow(screen.pageView(), plan.getName(), R.id.btnCopy);
        enter("Copy " + games);
        assertEquals(before + 1, plans().size());
        assertTrue(hasText(screen.pageView(), "Copy " + games));
        KeyPlanManager.getInstance().updateEmuType(plan.getEmuType());
        // The copy keeps the source plan's game id.
        assertTrue(plans().stream().anyMatch(p -> ("Copy " + games).equals(p.getName()) && gameId.equals(p.getGameId())));
    }

    @Test
    public void copyingAKeyPlanRefusesAnEmptyName() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        int before = plans().size();
        clickRow(screen.pageView(), plan.getName(), R.id.btnCopy);
        enter("");
        assertEquals("配置名称不能为空", ShadowToast.getTextOfLatestToast());
        // A refused copy adds no plan.
        assertEquals(before, plans().size());
    }

    @Test
    public void deletedKeyPlanIsGone() throws Exception {
        startFcGame();
        KeyPlanItem plan = addPlan();
        clickRow(screen.pageView(), plan.getName(), R.id.btnDelete);
        assertFalse(hasText(screen.pageView(), plan.getName()));
        KeyPlanManager.getInstance().updateEmuType(plan.getEmuType());
        // Compared by id, since plan names need not be unique.
        assertTrue(plans().stream().noneMatch(p -> p.getId() == plan.getId()));
    }
    // ---- G53/G54 disc change ----

    @Test
    public void discChangeOfACartridgeGameSaysOnlyFdsGamesHaveDisks() throws Exception {
        startFcGame();
        // On a cartridge game, doGameOperation(1024) gives a toast instead of a disc dialog.
        activity.doGameOperation(1024);
        TestSupport.idle();
        assertEquals("只有FDS格式的游戏才支持换碟哦~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fdsDiskSideIsTurnedFromTheDiscChangeButton() throws Exception {
        // An FDS image: the 16-byte header and the two sides of one disk.
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("FC"), "disk_saga.fds");
        rom.getParentFile().mkdirs();
        // 16 + 2 × 65500 = 131016 bytes, all zero apart from the bytes set below.
        byte[] image = new byte[16 + 2 * 65500];
        // ISO_8859_1 maps each of the four characters to one byte, so the string fills bytes 0 to
        // 3 exactly.
        System.arraycopy("FDS\u001a".getBytes(StandardCharsets.ISO_8859_1), 0, image, 0, 4);
        image[4] = 2;
        Files.write(rom.toPath(), image);
        startFcGame(rom, null);
        activity.doGameOperation(1024);
        TestSupport.idle();
        // The disc choice is a dialog, so rows are searched in its decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(hasText(dialog, "Disk 1 Slide A"));
        // Choosing side B first ejects the disk.
        clickRow(dialog, "Disk 1 Slide B", 0);
        assertTrue(activity.core.getFceuxEnvHandler().getDiscEjectStatus());
        // After two seconds of main-looper time, side B (index 1) is in and the disk is no longer
        // ejected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, activity.core.getFceuxEnvHandler().getCurrentDisc());
        assertFalse(activity.core.getFceuxEnvHandler().getDiscEjectStatus());
    }

    @Test
    public void tappingAnotherDiscOfAMultiDiscGameChangesToItAndRemembersIt() throws Exception {
        EmuSystem ps = EmuSystemManager.getInstance().getEmuSystem("PS", null);
        // The PS core must be installed before a PS game can start.
        RetroGameScreen.installCore(ps);
        // Two discs, as an earlier session of the game left them: the disc list beside them and the disc in use.
        File dir = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("PS"), "twin_discs");
        dir.mkdirs();
        File disc1 = new File(dir, "twin_discs_1.cue");
        File disc2 = new File(dir, "twin_discs_2.cue");
        Files.write(disc1.toPath(), "FILE \"twin_discs_1.bin\" BINARY\n".getBytes(StandardCharsets.UTF_8));
        Files.write(disc2.toPath(), "FILE \"twin_discs_2.bin\" BINARY\n".getBytes(StandardCharsets.UTF_8));
        // The m3u lists the two cue files by full path, one per line.
        Files.write(new File(dir, "multi_disc_list.m3u").toPath(), (disc1 + "\n" + disc2).getBytes(StandardCharsets.UTF_8));
        gameId = "ps_twin_discs_" + (++games);
        // Records disc 1 as the disc in use for this game id.
        MMKVUtils.defaultMMKV().putString("DiskPath_" + gameId, disc1.getPath());
        screen = RetroGameScreen.start(RetroGameScreen.startIntent(ps, disc1, "双碟传说", gameId, "2001", null));
        activity = screen.activity;

        activity.doGameOperation(1024);
        TestSupport.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickRow(dialog, "twin_discs_2", 0);
        // Disc indexes count from 0, so index 1 is the second disc.
        TestSupport.waitUntil(() -> activity.core.getDiskControlInterface().getCurrentDiscIndex() == 1);
        assertTrue(screen.core().awaitVmIdle(5000));
        TestSupport.idle();
        assertEquals("切换至 Disc 2  twin_discs_2 !", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.core.getDiskControlInterface().getTrayOpen());
        // The stored disc of the game now points at disc 2.
        assertEquals(disc2.getPath(), MMKVUtils.defaultMMKV().getString("DiskPath_" + gameId, ""));
    }
}
