package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.choose;
import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static com.galdanix.main.activitys.game.RetroGameScreen.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameStateListDao;
import com.galdanix.main.dialogs.GameFbneoDipSwitchSetDialog;
import com.galdanix.main.dialogs.GameFbneoIpsPatchSetDialog;
import com.galdanix.main.dialogs.GameStateShareDialog;
import com.galdanix.main.entitys.IpsItemBean;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.utils.ArcadeGameHelper;
import com.galdanix.main.utils.IpsConfigUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shadows.cores.ShadowFBNeoEnvHandler;
import shadows.cores.ShadowMameEnvHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Arcade jobs of the retro core and the shared saves of its save page: G27 MAME cheats from the cheat XML, G55 MAME
 * card slots, G56 FBNeo DIP switches, G57 FBNeo IPS patches, G18's limit of 5 cloud slots, G19 share a save publicly,
 * G20 browse / vote / import shared saves.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameArcadeJobsTest {

    /** The app's database and files live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    private RetroGameScreen screen;
    private RetroGameActivity activity;
    private final List<StateEntity> addedRows = new ArrayList<>();

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    /** The cloud-storage stand-in's bucket, seeded with the backend's shared saves, of this test alone. */
    @Before
    public void ownCloudStorage() {
        System.setProperty("cos.local.root", cloud.getRoot().getAbsolutePath());
    }

    @After
    public void dropAddedRows() {
        System.clearProperty("cos.local.root");
        dao().deleteGameStateListItem(addedRows.toArray(new StateEntity[0]));
        endProcess();
    }

    /** On a device the game's process ends with its screen (BaseGameActivity.onDestroy), the arcade helper with it. */
    private static void endProcess() {
        ReflectionHelpers.setStaticField(ArcadeGameHelper.class, "_instance", null);
    }

    private static GameStateListDao dao() {
        return GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).getGameStateListDao();
    }

    /** 街头拳王 of the catalogue, downloaded, started in FBNeo. */
    private void startStking() throws Exception {
        startStking("fbneo");
    }

    /** 街头拳王 of the catalogue, downloaded, started in the arcade core named. */
    private void startStking(String coreName) throws Exception {
        startArcadeGame(coreName, stkingRom(), "街头拳王", "1007");
    }

    /** An arcade game (街头拳王's bytes in the romset file given) started in the arcade core named. */
    private void startArcadeGame(String coreName, File rom, String name, String dataId) throws Exception {
        EmuSystem arcade = EmuSystemManager.getInstance().getEmuSystem("ARCADE", coreName);
        RetroGameScreen.installCore(arcade);
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/stking.zip").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        screen = RetroGameScreen.start(RetroGameScreen.startIntent(arcade, rom, name, "arcade_" + rom.getName() + "_" + (++games), dataId, null));
        activity = screen.activity;
    }

    private ShadowMameEnvHandler mame() {
        return Shadow.extract(activity.core.getMameEnvHandler());
    }

    private static File stkingRom() {
        return new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("ARCADE"), "stking.zip");
    }

    /** The FC game of the catalogue under the game id given. */
    private void startFcGame(String gameId) throws Exception {
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), gameId, null));
        activity = screen.activity;
    }

    /** The dialog fragment the float button's operation opened, by its tag. */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(int id) {
        screen.pageView().findViewById(id).performClick();
        TestSupport.idle();
    }

    // ---- G27 MAME cheats from the cheat XML ----

    @Test
    public void cheatsOfTheMameCheatFileAreListedAndTurnedOn() throws Exception {
        File xml = new File(FileDirectoryManager.getInstance().getCoreAssetsPath("mame"), "cheat/stking.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<mamecheat version=\"1\">\n"
                + "  <cheat desc=\"Infinite Time\"><script state=\"run\"><action>maincpu.pb@10A83E=99</action></script></cheat>\n"
                + "  <cheat desc=\"Select Stage\"><parameter><item value=\"0x00\">Stage 1</item><item value=\"0x03\">Stage 4</item></parameter>"
                + "<script state=\"run\"><action>maincpu.pb@10B000=param</action></script></cheat>\n"
                + "</mamecheat>\n").getBytes(StandardCharsets.UTF_8));
        startStking("mame");
        screen.openMenuItem("金手指");
        assertTrue(hasText(screen.pageView(), "Infinite Time"));
        clickRow(screen.pageView(), "开启", 0);
        assertEquals("on", mame().cheatState("Infinite Time"));
        clickRow(screen.pageView(), "Stage 4", 0);
        assertEquals("3", mame().cheatState("Select Stage"));
    }

    // ---- G55 MAME card slots ----

    @Test
    public void createdCardIsInsertedInTheChosenSlot() throws Exception {
        startStking("mame");
        activity.doGameOperation(4096);
        TestSupport.idle();
        View cards = dialog("MameCardDialog").requireView();
        // The dialog keeps the chosen slot across its openings; a tap on another slot chooses it.
        if (RetroGameScreen.findList(cards, "2P").getChildAt(1).findViewById(R.id.btnCreate).getVisibility() != View.VISIBLE) {
            clickRow(cards, "2P", 0);
        }
        clickRow(cards, "2P", R.id.btnCreate);
        RetroGameScreen.enter("p2card");
        assertEquals("创建卡片成功!", ShadowToast.getTextOfLatestToast());
        File card = new File(FileDirectoryManager.getInstance().getMameCardSavePath(), "p2card.bin");
        assertEquals(card.getAbsolutePath(), mame().cardIn("memcard2"));
        assertEquals(ShadowMameEnvHandler.CARD_SIZE, card.length());
        assertTrue(hasText(cards, "已插卡,点击移除卡片"));
    }

    // ---- G56 FBNeo DIP switches ----

    /** Opens the DIP switch dialog from the float button's operation. */
    private View dipSwitches() {
        activity.doGameOperation(32768);
        TestSupport.idle();
        return dialog(GameFbneoDipSwitchSetDialog.class.getName()).requireView();
    }

    @Test
    public void theLoadedRomsetsDipSwitchesAreListedAndTheChosenValueIsHandedToTheCore() throws Exception {
        startStking();
        View dip = dipSwitches();
        assertTrue(hasText(dip, "生命数"));
        clickRow(dip, "难度", 0);
        choose("Hard");
        assertEquals("Hard", screen.core().getConfig("fbneo-dipswitch-stking-Difficulty"));
        assertTrue(hasText(dip, "Hard"));

        activity.exit(null);
        endProcess();
        startArcadeGame("fbneo", new File(stkingRom().getParentFile(), "dino.zip"), "恐龙快打", null);
        assertEquals(0, TestSupport.findView(dipSwitches(), RecyclerView.class).getAdapter().getItemCount());
    }

    // ---- G57 FBNeo IPS patches ----

    @Test
    public void switchedOnIpsPatchIsSavedForTheRomAndReachesTheCoreWithIpsOn() throws Exception {
        File patch = new File(FileDirectoryManager.getInstance().getCoreAssetsPath("fbneo"), "ips/stking/power.dat");
        patch.getParentFile().mkdirs();
        Files.write(patch.toPath(), "[Chinese]\n[English]\nPower hack\n".getBytes(StandardCharsets.UTF_8));
        startStking();
        activity.doGameOperation(65536);
        TestSupport.idle();
        DialogFragment ips = dialog(GameFbneoIpsPatchSetDialog.class.getName());
        clickRow(ips.requireView(), "Power hack", R.id.swStatus);
        List<IpsItemBean> saved = IpsConfigUtils.loadConfig(stkingRom().getAbsolutePath());
        assertEquals(1, saved.size());
        assertEquals(patch.getAbsolutePath(), saved.get(0).getPath());
        assertTrue(saved.get(0).isEnable());
        ips.dismiss();
        TestSupport.idle();
        assertEquals("设置已保存,请尝试重新启动游戏使其生效~", ShadowToast.getTextOfLatestToast());

        screen.openMenuItem("模拟器设置");
        clickRow(screen.pageView(), "IPS 补丁", 0);
        click(R.id.btnSave);
        ShadowFBNeoEnvHandler fbneo = Shadow.extract(activity.core.getFBNeoEnvHandler());
        assertEquals(List.of(patch.getAbsolutePath()), fbneo.getIpsPaths());
    }

    // ---- G18 cloud backup: at most 5 ----

    @Test
    public void sixthCloudBackupIsRefused() throws Exception {
        TestSupport.login("云存档满额");
        for (int i = 0; i < 5; i++) {
            StateEntity backedUp = new StateEntity();
            backedUp.setGameId("fc_tank_guard");
            backedUp.setGameName("坦克守卫");
            backedUp.setGameType("FC");
            backedUp.setStateName("备份" + i);
            backedUp.setData("/backed/up/slot" + i);
            backedUp.setWebId("web-" + i);
            dao().addGameStateInfo(backedUp);
            addedRows.add(dao().getStateByData(backedUp.getData()));
        }
        startFcGame("fc_pixel_quest_arcade_" + (++games));
        screen.openMenuItem("存档");
        click(R.id.btnNewState);
        screen.vmIdle();
        clickRow(screen.pageView(), "存档1", R.id.ivCloud);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "当前最多支持5个云存档,您可以尝试删除一些不用的存档或等待后续开放更多的存档位置!"));
        RetroGameScreen.confirm();
        TestSupport.idle();
        addedRows.addAll(dao().getStateAllByGameId(activity.gameId));
        assertNull(dao().getStateAllByGameId(activity.gameId).get(0).getWebId());
    }

    // ---- G19 share a save publicly ----

    /** Taps the tab of the save page (0 local, 1 shared by others). */
    private void stateTab(int index) {
        ((TabLayout) screen.pageView().findViewById(R.id.mTabLayout)).getTabAt(index).view.performClick();
        TestSupport.idle();
    }

    @Test
    public void sharedSaveIsListedAmongTheSharedSaves() throws Exception {
        TestSupport.login("存档分享者");
        startFcGame("fc_pixel_quest_arcade_" + (++games));
        screen.openMenuItem("存档");
        click(R.id.btnNewState);
        screen.vmIdle();
        addedRows.addAll(dao().getStateAllByGameId(activity.gameId));
        clickRow(screen.pageView(), "存档1", R.id.btnShare);
        GameStateShareDialog share = (GameStateShareDialog) ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.edStateName)).setText("通关前");
        ((EditText) share.findViewById(R.id.edDescription)).setText("最终Boss前的存档");
        RetroGameScreen.confirm();
        TestSupport.waitUntil(() -> "存档分享成功".equals(ShadowToast.getTextOfLatestToast()));
        stateTab(1);
        TestSupport.waitUntil(() -> hasText(screen.pageView(), "通关前"));
        assertTrue(hasText(screen.pageView(), "存档分享者"));
        assertTrue(hasText(screen.pageView(), "最终Boss前的存档"));
    }

    // ---- G20 browse, vote and import shared saves ----

    @Test
    public void sharedSavesAreListedAndAVoteIsCounted() throws Exception {
        TestSupport.login("存档投票者");
        startFcGame("fc_pixel_quest");
        screen.openMenuItem("存档");
        stateTab(1);
        TestSupport.waitUntil(() -> hasText(screen.pageView(), "第一关Boss前"));
        assertTrue(hasText(screen.pageView(), "像素玩家"));
        clickRow(screen.pageView(), "第一关Boss前", R.id.lyGood);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(hasText(screen.pageView(), "6"));
    }

    @Test
    public void importedSharedSaveIsAddedToTheLocalSavesAndLoads() throws Exception {
        startFcGame("fc_pixel_quest");
        screen.openMenuItem("存档");
        stateTab(1);
        TestSupport.waitUntil(() -> hasText(screen.pageView(), "第一关Boss前"));
        clickRow(screen.pageView(), "第一关Boss前", R.id.btnImport);
        RetroGameScreen.confirm();
        // The ad is watched to its end.
        Intent ad = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ad, Activity.RESULT_OK, null);
        TestSupport.awaitDownloads();
        TestSupport.waitUntil(() -> "存档下载成功".equals(ShadowToast.getTextOfLatestToast()));
        StateEntity imported = dao().getStateAllByGameId("fc_pixel_quest").stream()
                .filter(s -> "第一关Boss前".equals(s.getStateName())).findFirst().get();
        addedRows.add(imported);
        stateTab(0);
        clickRow(screen.pageView(), "第一关Boss前", 0);
        RetroGameScreen.confirm();
        screen.vmIdle();
        assertTrue(screen.core().getOsdMessages().contains("Loading state from " + imported.getData() + ".dat"));
    }
}
