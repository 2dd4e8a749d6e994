package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.fragments.game.GameMenuFragment;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.J2meEngineTestRunner;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.shell.MidletThread;

import ru.playsoftware.j2meloader.config.ProfileModel;
import ru.playsoftware.j2meloader.config.ProfilesManager;

/**
 * J2ME: G1 a MIDlet game imported on tab 游戏 starts in the J2ME engine from its row (the game start task readies its
 * jar), G75 its core settings (the game's profile), G76 pick a MIDlet, G77 soft commands, G78 the game's sound through
 * the engine's sound API. The tests hand the screen what a running MIDlet would (a displayable, a player), since the
 * engine stand-in runs no MIDlet code.
 */
@RunWith(J2meEngineTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class J2MEGameActivityTest {

    /** The catalogue's J2ME game at its download path, started through the screen's start method. */
    private static J2MEGameActivity start(String romName, File source) throws Exception {
        EmuSystem java = EmuSystemManager.getInstance().getEmuSystem("JAVA", null);
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("JAVA"), romName);
        rom.getParentFile().mkdirs();
        Files.copy(source.toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        J2MEGameActivity.start(from, java, rom.getAbsolutePath(), "口袋钓鱼", "2001", "2001", "", new Bundle(), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        J2MEGameActivity activity = Robolectric.buildActivity(J2MEGameActivity.class, intent).setup().get();
        // The window hands its surfaces their size when it shows (the virtual pad is laid out in the overlay's), and
        // its first moments (the pad is built 1 s after the start) pass before a user can press anything.
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static J2MEGameActivity startFishing() throws Exception {
        return start("pocket_fishing.jar", new File("stubs/data/files/pocket_fishing.jar"));
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
    }

    /** The menu page on top. */
    private static View menuPage(J2MEGameActivity activity) {
        GameMenuFragment menu = (GameMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.operationContent);
        return menu.getChildFragmentManager().findFragmentById(R.id.content).requireView();
    }

    /** Opens the menu and clicks the item of its first page. */
    private static void openMenuItem(J2MEGameActivity activity, String name) {
        pressBack(activity);
        RetroGameScreen.clickRow(menuPage(activity), name, 0);
    }

    @Test
    public void anImportedMidletGameStartsInTheEngineFromItsRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.imported("口袋钓鱼", "JAVA", TestSupport.onStorage("pocket_fishing.jar"));
        Intent intent = TestSupport.startImported(home, "口袋钓鱼");
        assertEquals(J2MEGameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pocket_fishing.jar", new File(intent.getStringExtra("RomPath")).getName());

        J2MEGameActivity activity = Robolectric.buildActivity(J2MEGameActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(MidletThread.RUNNING, MidletThread.getRunningState());
        assertEquals("PocketFishing", MidletThread.getMidletClassName());
    }

    @Test
    public void theCoreSettingsSaveTheGamesProfileAndRestartIt() throws Exception {
        J2MEGameActivity activity = startFishing();
        openMenuItem(activity, "模拟器设置");
        View page = menuPage(activity);
        ViewGroup fields = (ViewGroup) ((ViewGroup) page.findViewById(R.id.javaConfigFragment)).getChildAt(0);
        ((EditText) ((ViewGroup) fields.getChildAt(0)).getChildAt(1)).setText("176");
        ((EditText) ((ViewGroup) fields.getChildAt(1)).getChildAt(1)).setText("208");
        page.findViewById(R.id.btnSave).performClick();
        TestSupport.idle();
        RetroGameScreen.confirm();

        File rom = new File(activity.getIntent().getStringExtra("RomPath"));
        ProfileModel profile = ProfilesManager.loadConfig(new File(rom.getParentFile().getParent() + "/configs/" + rom.getName()));
        assertEquals(176, profile.screenWidth);
        assertEquals(208, profile.screenHeight);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(J2MEGameActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void aGameOfSeveralMidletsStartsTheOneChosen() throws Exception {
        File jad = File.createTempFile("twin", ".jad");
        Files.write(jad.toPath(), "MIDlet-1: Fishing, /i.png, PocketFishing\nMIDlet-2: Racing, /r.png, TinyRacer\n".getBytes());
        J2MEGameActivity activity = start("twin.jad", jad);
        ListView list = RetroGameScreen.dialogList();
        assertEquals("Racing", list.getItemAtPosition(1).toString());
        shadowOf(list).performItemClick(1);
        TestSupport.idle();
        assertEquals("TinyRacer", MidletThread.getMidletClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSoftCommandGoesToTheShownScreensListener() throws Exception {
        J2MEGameActivity activity = startFishing();
        Command start = new Command("开始", Command.OK, 1);
        Command[] picked = new Command[1];
        Displayable menu = new Displayable() { };
        menu.setTitle("主菜单");
        menu.addCommand(start);
        menu.addCommand(new Command("退出", Command.EXIT, 2));
        menu.setCommandListener((command, displayable) -> picked[0] = command);
        activity.setCurrent(menu);
        TestSupport.idle();

        assertEquals("主菜单", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        ViewGroup buttons = activity.findViewById(R.id.lyBtnContainer);
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        assertEquals(start, picked[0]);
    }

    @Test
    public void theSoundSwitchStopsAndRestartsTheGamesPlayer() throws Exception {
        J2MEGameActivity activity = startFishing();
        Player music = Manager.createPlayer(new ByteArrayInputStream(new byte[]{'M', 'T', 'h', 'd'}), "audio/midi");
        music.start();
        assertEquals(Player.STARTED, music.getState());

        openMenuItem(activity, "游戏声音");
        assertEquals(Player.PREFETCHED, music.getState());
        RetroGameScreen.clickRow(menuPage(activity), "游戏声音", 0);
        assertEquals(Player.STARTED, music.getState());
    }
}
