package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.choose;
import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.WIIRunningSettingDialog;
import com.galdanix.main.fragments.game.GameMenuFragment;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.IniFileHelper;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.zalrorio.zalrorio.KeyButtonType;
import org.zalrorio.zalrorio.NativeLibrary;
import org.zalrorio.zalrorio.SettingsFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

import shadows.cores.ShadowZalrorioNativeLibrary;

/**
 * The Wii screen's controller jobs from its menu (WII控制器设置) and float button: G67 controller type, G68 refresh
 * Wiimotes, G69 IR pointer, G70 stick mode, G71 swing/tilt, G72 gyro, G73 IR sensitivity, G74 running settings.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class WiiGameJobsTest {

    /** The preferences live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    private WIIGameActivity activity;
    private String gameId;
    private Intent intent;

    // ---- starting the game and reaching the menu ----

    /** Starts the Wii game (disc id RSKE01) through the screen's start method, with its core installed. */
    private void startWiiGame() throws Exception {
        EmuSystem wii = EmuSystemManager.getInstance().getEmuSystem("WII", null);
        File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), wii.getCoreFileName());
        Files.copy(new File("target/stub-cores", wii.getCoreFileName()).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("WII"), "sky_ring.iso");
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), "RSKE01 Wii disc".getBytes(StandardCharsets.US_ASCII));
        gameId = "wii_sky_ring_" + (++games);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WIIGameActivity.start(from, wii, rom.getAbsolutePath(), "天空之环", gameId, "2002", null, new Bundle(), false);
        intent = shadowOf(from).getNextStartedActivity();
        activity = Robolectric.buildActivity(WIIGameActivity.class, intent).setup().get();
        // Every surface of the window (the game's and the virtual pad's), as the window hands them over when it shows.
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitUntil(NativeLibrary::IsRunningAndStarted);
        // The window's first moments (the menu layout hides itself after it is attached) pass before a user acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Back key, then the menu's WII控制器设置 item. */
    private void openControllerSettings() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        clickRow(page().requireView(), "WII控制器设置", 0);
    }

    /** WII控制器设置, then 体感设置. */
    private void openMotionSettings() {
        openControllerSettings();
        click(R.id.btnWiiSetting);
    }

    /** The menu page on top. */
    private Fragment page() {
        GameMenuFragment menu = (GameMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.operationContent);
        return menu.getChildFragmentManager().findFragmentById(R.id.content);
    }

    private void click(int id) {
        page().requireView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Drags a seek bar to the progress and lets go. */
    private static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** The row of a list that shows the text. */
    private static View row(View root, String text) {
        RecyclerView list = RetroGameScreen.findList(root, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (RetroGameScreen.hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static MMKV prefs() {
        return MMKVUtils.defaultMMKV();
    }

    private static Map<String, Map<String, String>> ini(File file) throws Exception {
        try (IniFileHelper helper = new IniFileHelper(file.getAbsolutePath())) {
            return helper.load();
        }
    }

    // ---- G67 controller type, G68 refresh Wiimotes ----

    @Test
    public void chosenControllerIsWrittenToEveryWiimoteAndKept() throws Exception {
        startWiiGame();
        openControllerSettings();
        click(R.id.btnHandlerChoose);
        choose("Wii遥控器+双节棍");
        assertEquals(KeyButtonType.Nunchuk, activity.getKeyButtonType());
        assertEquals(KeyButtonType.Nunchuk.ordinal(), prefs().getInt(gameId + "_wiiController", -1));
        Map<String, Map<String, String>> wiimotes = ini(SettingsFile.getSettingsFile("WiimoteNew"));
        for (int i = 1; i <= 4; i++) {
            assertEquals("Nunchuk", wiimotes.get("Wiimote" + i).get("Extension"));
            assertEquals("False", wiimotes.get("Wiimote" + i).get("Options/Sideways Wiimote"));
        }
    }

    @Test
    public void refreshAsksTheCoreForTheWiimotesAgain() throws Exception {
        startWiiGame();
        openControllerSettings();
        int before = ShadowZalrorioNativeLibrary.getWiimoteRefreshes();
        click(R.id.btnHandlerRefresh);
        assertEquals(before + 1, ShadowZalrorioNativeLibrary.getWiimoteRefreshes());
        assertEquals("手柄已刷新", ShadowToast.getTextOfLatestToast());
    }

    // ---- G69 IR pointer, G70 stick mode, G71 swing/tilt, G72 gyro, G73 IR sensitivity ----

    @Test
    public void irPointerSwitchesAreKeptForTheGame() throws Exception {
        startWiiGame();
        openMotionSettings();
        click(R.id.ivIrEnable);
        click(R.id.ivReCenter);
        assertFalse(activity.isIrEnable());
        assertFalse(prefs().getBoolean(gameId + "_irEnable", true));
        assertTrue(prefs().getBoolean(gameId + "_reCenter", false));
    }

    @Test
    public void stickSetToIrPointerDrivesThePointerAxes() throws Exception {
        startWiiGame();
        openMotionSettings();
        click(R.id.btnJokstickSetting);
        choose("红外指针");
        assertEquals(WIIGameActivity.JOYSTICK_EMULATE_IR, prefs().getInt(gameId + "_sJoyStickSetting", -1));
        assertTrue(activity.emuKeysConfigure.isIREnabled("STICK_VIRTUAL_REMOTE"));
        // The virtual stick (a negative id) now moves the IR pointer: right 0.5 gives 0.4 on axis 112.
        activity.getVirtualPadListener().onGamePadMoveEvent(-1, 0.5f, 0.5f);
        assertEquals(0.4f, ShadowZalrorioNativeLibrary.getAxis(0, 112), 1e-6f);
        assertEquals(0.2f, ShadowZalrorioNativeLibrary.getAxis(0, 115), 1e-6f);
    }

    @Test
    public void swingSensitivityIsSavedForTheGame() throws Exception {
        startWiiGame();
        openMotionSettings();
        click(R.id.btnSwingSetting);
        slide(page().requireView().findViewById(R.id.s_p1), 80);
        click(R.id.btnOk);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1.6f, prefs().getFloat(gameId + "_SWING_UP", 0f), 1e-6f);
        assertEquals(1.0f, prefs().getFloat(gameId + "_SWING_DOWN", 0f), 1e-6f);
    }

    @Test
    public void gyroSettingTurnsTheRotationSensorOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        startWiiGame();
        assertFalse(shadowOf(sensors).hasListener(activity));
        openMotionSettings();
        click(R.id.btnSensorSetting);
        choose("Wii遥控器倾斜");
        assertEquals(2, prefs().getInt(gameId + "_sSensorWiiSetting", -1));
        assertTrue(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void irSensitivityIsSavedInTheGamesSettingsFile() throws Exception {
        startWiiGame();
        openMotionSettings();
        click(R.id.btnIRSetting);
        slide(page().requireView().findViewById(R.id.seekbar_pitch), 35);
        click(R.id.btnOk);
        Map<String, String> controls = ini(SettingsFile.getCustomGameSettingsFile("RSKE01")).get("Controls");
        assertEquals("35", controls.get("IRTotalPitch"));
        assertEquals("25", controls.get("IRTotalYaw"));
        assertEquals("10", controls.get("IRVerticalOffset"));
    }

    // ---- G74 running settings ----

    @Test
    public void runningSettingsGoToTheCoreAndToTheIniOfTheNextStart() throws Exception {
        startWiiGame();
        activity.floatMenu.findViewById(R.id.lydefault).performClick();
        TestSupport.idle();
        clickRow(activity.floatMenu, "快捷设置", 0);
        WIIRunningSettingDialog dialog = (WIIRunningSettingDialog) activity.getSupportFragmentManager().findFragmentByTag("CitraRunningSettingDialog");
        View root = dialog.requireView();
        clickRow(root, "立即呈现", R.id.mSwitchView);
        clickRow(root, "覆盖模拟CPU速度", R.id.mSwitchView);
        slide(row(root, "模拟CPU速度").findViewById(R.id.seekBar), 50);
        root.findViewById(R.id.btnClose).performClick();
        TestSupport.idle();
        assertArrayEquals(new int[]{0, 1, 0, 1, 1, 0, 1, 1, 50, 1}, NativeLibrary.getRunningSettings());

        // The next start of the game hands the core ini files that carry the settings.
        activity.stopEmulation();
        Robolectric.buildActivity(WIIGameActivity.class, intent).setup();
        Map<String, Map<String, String>> dolphin = ini(new File(activity.getFilesDir(), "Dolphin.ini"));
        Map<String, Map<String, String>> gfx = ini(new File(activity.getFilesDir(), "GFX.ini"));
        assertEquals("True", gfx.get("Hacks").get("ImmediateXFBEnable"));
        assertEquals("True", dolphin.get("Core").get("OverclockEnable"));
        assertEquals("0.5", dolphin.get("Core").get("Overclock"));
    }
}
