/*
 * Runs the 3DS game screen on the Citra core under Robolectric. The tests check the game start,
 * the swap-screen entry of the float menu and the quick-settings jobs: a config switch, the shared
 * font, CIA install and uninstall, Amiibo loading and the Mii picker. startGame must run first in
 * each test; it installs the core, writes a ROM, replays the start intent and waits until the core
 * is running and idle. The helpers lay out dialog lists so that their rows exist before they are
 * tapped. ShadowCitraNativeLibrary is reset before each test because it keeps state in static
 * fields.
 */
package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.Constant;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.CitraRunningSettingDialog;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsator.citra_emu.NativeLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import shadows.cores.ShadowCitraNativeLibrary;

/** The 3DS game screen: a game starts in the Citra core (G1), swap screens (G31) and the Citra jobs G61-G66. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class CitraGameActivityTest {

    /**
     * Set by startGame and read by the menu and setting helpers, so those helpers must not run
     * before a game has started.
     */
    private CitraGameActivity activity;

    /** The core stand-in keeps its game in statics, which Robolectric does not reset between the tests of a class. */
    @Before
    public void freshCore() {
        ShadowCitraNativeLibrary.reset();
    }

    /** Starts the 3DS game through CitraGameActivity.start with the Citra core installed. */
    private void startGame() throws Exception {
        // The CITRA system's core is installed before the start intent is built, so the activity
        // finds a core to load.
        EmuSystem system = EmuSystemManager.getInstance().getEmuSystem("CITRA", null);
        RetroGameScreen.installCore(system);
        File rom = romFile("star_garden.3ds", "3DS cart of Star Garden");
        // A plain activity is used as the caller, so the start intent can be taken from its shadow
        // and replayed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CitraGameActivity.start(from, system, rom.getAbsolutePath(), "星之花园", "3ds_star_garden", "3001", null, new Bundle(), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CitraGameActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(CitraGameActivity.class, intent).setup().get();
        // The game view needs surfaces before the core can draw, and the core is not expected to
        // run until the surfaces exist.
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitUntil(NativeLibrary::isRunning);
        // Waits up to 5000 ms for the core's work to settle, and then lets one second of frames
        // pass so that the loading view is hidden.
        assertTrue(ShadowCitraNativeLibrary.awaitIdle(5000));
        frames(Duration.ofSeconds(1));
    }

    private static File romFile(String name, String content) throws Exception {
        // ROMs go into the download folder that the directory manager gives for the CITRA system
        // id.
        File file = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("CITRA"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Lets the display refresh for a while (layouts, frames). */
    private static void frames(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Presses the row of the float button's menu. */
    private void floatMenu(String item) {
        // The float button's menu must be opened before one of its rows can be chosen, and each
        // step gets 100 ms of frames to lay out.
        activity.floatMenu.findViewById(R.id.lydefault).performClick();
        frames(Duration.ofMillis(100));
        RetroGameScreen.clickRow(activity.floatMenu, item, 0);
        frames(Duration.ofMillis(100));
    }

    private CitraRunningSettingDialog openQuickSettings() {
        floatMenu("快捷设置");
        // Returns null if the menu row did not open the dialog under this tag.
        return (CitraRunningSettingDialog) activity.getSupportFragmentManager().findFragmentByTag("CitraRunningSettingDialog");
    }

    private static void layout(View view) {
        // An exact 1280x4000 box is tall enough that the rows the tests look for get bound before
        // they are searched.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 4000);
    }

    /** The row of the quick settings that shows the name. */
    private static View settingRow(DialogFragment dialog, String name) {
        RecyclerView list = dialog.requireView().findViewById(R.id.mRecyclerView);
        layout(list);
        // Only bound children are searched; a row that was not bound causes the AssertionError
        // below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (RetroGameScreen.hasText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no setting " + name);
    }

    private static void flip(DialogFragment dialog, String name) {
        ((SwitchView) settingRow(dialog, name).findViewById(R.id.mSwitchView)).performClick();
        // The switch change is applied through posted work, so the looper is drained before any
        // result is read.
        TestSupport.idle();
    }

    /** Taps down through the folders of the file selector to the file. */
    private static void pickFile(DialogFragment selector, File target) {
        RecyclerView files = selector.requireView().findViewById(R.id.mFileSelectorView);
        // Each pass taps one row, either a folder on the way to the target or the target itself,
        // and stops when the selector's view is gone after the file is picked or after 12 passes.
        // A row matches when it shows the file's name, an absolute folder path above the target,
        // or a folder name under the current path; if several rows match, the last one wins.
        for (int step = 0; step < 12 && selector.getView() != null; step++) {
            layout(files);
            String current = ((TextView) selector.requireView().findViewById(R.id.tvCurrentPath)).getText().toString();
            int index = -1;
            for (int i = 0; i < files.getChildCount(); i++) {
                String shown = ((TextView) files.getChildAt(i).findViewById(R.id.file_path)).getText().toString();
                if (shown.equals(target.getName()) || target.getAbsolutePath().startsWith(shown + "/")
                        || target.getAbsolutePath().startsWith(current + "/" + shown + "/")) {
                    index = i;
                }
            }
            // Fails at once if no row leads toward the target, and names the folder being shown.
            if (index < 0) {
                throw new AssertionError("not offered: " + target + " in " + current);
            }
            files.getChildAt(index).performClick();
            TestSupport.idle();
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A CIA of a title: its first 16 characters are the title id (the kind, then the game's low id). */
    private static File cia(String name, String kind, String lowId) throws Exception {
        // The file content starts with the 8-character kind followed by the 8-character low id,
        // which makes up the 16-character title id the install checks.
        return romFile(name, kind + lowId + " CIA content");
    }

    private static String gameLowId() {
        // Drops the first 8 characters of the running program id and keeps the low id, so that a
        // CIA can be built for the same game.
        return NativeLibrary.getRunningProgramId().substring(8);
    }

    // ---- G1 start ----

    @Test
    public void aGameStartsInTheCitraCore() throws Exception {
        startGame();
        assertEquals("star_garden.3ds", new File(ShadowCitraNativeLibrary.getGamePath()).getName());
        assertTrue(ShadowCitraNativeLibrary.getFrameCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.screenLoading).getVisibility());
        // The game must come up running, not paused, after the loading view hides.
        assertFalse(activity.isEmulationPaused());
    }

    // ---- G31 swap screens ----

    @Test
    public void swapScreensReachesTheCoreAndIsKeptForTheSystem() throws Exception {
        startGame();
        floatMenu("交换上下屏");
        assertTrue(ShadowCitraNativeLibrary.isSwapped());
        // The swapped layout is saved under the "CITRA" key of the screen-info store, so it is
        // kept for this system.
        assertTrue(MMKVUtils.MMKVWithName(Constant.SCREEN_INFO).getBoolean("CITRA", false));
    }

    // ---- G61 quick settings ----

    @Test
    public void quickSettingChangedReachesTheCoreWhenTheSettingsClose() throws Exception {
        startGame();
        CitraRunningSettingDialog dialog = openQuickSettings();
        flip(dialog, "跳过慢渲染");
        dialog.requireView().findViewById(R.id.btnClose).performClick();
        TestSupport.idle();
        // The switch only reaches the core when the dialog closes, and the applied value is "1".
        assertEquals("1", ShadowCitraNativeLibrary.getAppliedConfig("skip_slow_draw"));
    }

    // ---- G62 shared font ----

    @Test
    public void sharedFontIsInstalledIntoTheCoresUserDirectory() throws Exception {
        startGame();
        CitraRunningSettingDialog dialog = openQuickSettings();
        flip(dialog, "安装ACG字库");
        assertEquals("ACG字库已安装", toast());
        // The toast comes first, and the font file is installed afterwards on another path, so the
        // test waits for the install flag.
        TestSupport.waitUntil(NativeLibrary::isInstalledSharedFont);
        assertTrue(new File(NativeLibrary.getUserDirectory(), "sysdata/shared_font.bin").isFile());
    }

    // ---- G63 install CIA ----

    @Test
    public void dlcCiaOfTheGameIsInstalled() throws Exception {
        startGame();
        // Uses the running game's own low id, so the install check accepts this DLC.
        File dlc = cia("star_garden_dlc.cia", "0004008C", gameLowId());
        CitraRunningSettingDialog dialog = openQuickSettings();
        settingRow(dialog, "安装CIA").performClick();
        TestSupport.idle();
        pickFile((DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("FileSelectorDialogCenter"), dlc);
        TestSupport.waitUntil(() -> "安装成功".equals(toast()));
        assertTrue(NativeLibrary.hasInstalledDLC());
    }

    @Test
    public void ciaOfAnotherGameIsRefused() throws Exception {
        startGame();
        // Uses a low id that differs from the running game's, so the install is refused and
        // nothing is installed.
        File other = cia("other_game_dlc.cia", "0004008C", "0BADF00D");
        CitraRunningSettingDialog dialog = openQuickSettings();
        settingRow(dialog, "安装CIA").performClick();
        TestSupport.idle();
        pickFile((DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("FileSelectorDialogCenter"), other);
        assertEquals("您选择的不是有效的DLC文件或与当前游戏不匹配", toast());
        assertFalse(NativeLibrary.hasInstalledDLC());
    }

    // ---- G64 uninstall DLC ----

    @Test
    public void installedDlcIsUninstalled() throws Exception {
        startGame();
        // a DLC installed earlier
        assertEquals(0, NativeLibrary.installCIA(cia("star_garden_dlc.cia", "0004008C", gameLowId()).getAbsolutePath(), (a, b, c) -> { }));
        CitraRunningSettingDialog dialog = openQuickSettings();
        settingRow(dialog, "卸载CIA").performClick();
        TestSupport.waitUntil(() -> "卸载成功".equals(toast()));
        assertFalse(NativeLibrary.hasInstalledDLC());
    }

    @Test
    public void uninstallWithNothingInstalledOnlySaysSo() throws Exception {
        startGame();
        CitraRunningSettingDialog dialog = openQuickSettings();
        settingRow(dialog, "卸载CIA").performClick();
        TestSupport.idle();
        // Uninstalling with nothing installed only shows a toast, and the test checks no other
        // effect.
        assertEquals("没有安装任何DLC或更新", toast());
    }

    // ---- G65 Amiibo ----

    private static File amiiboFile(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Amiibo/" + name);
        file.getParentFile().mkdirs();
        // Both Amiibo tests write the same 540-byte file under the storage root; only the name and
        // extension differ between the accepted and the refused file.
        Files.write(file.toPath(), new byte[540]);
        return file;
    }

    private void loadAmiibo(File file) {
        CitraRunningSettingDialog dialog = openQuickSettings();
        // Turning on the Amiibo switch opens the file selector as a child fragment of the
        // quick-settings dialog.
        flip(dialog, "Amiibo");
        pickFile((DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("FileSelectorDialogCenter"), file);
    }

    @Test
    public void amiiboFileIsLoadedIntoTheGame() throws Exception {
        startGame();
        File amiibo = amiiboFile("mario.bin");
        loadAmiibo(amiibo);
        assertEquals("加载Amiibo成功", toast());
        assertEquals(amiibo.getAbsolutePath(), ShadowCitraNativeLibrary.getLoadedAmiibo());
    }

    @Test
    public void fileThatIsNoAmiiboDumpIsRefused() throws Exception {
        startGame();
        loadAmiibo(amiiboFile("mario.nfc"));
        assertEquals("请选择正确的Amiibo文件", toast());
        assertNull(ShadowCitraNativeLibrary.getLoadedAmiibo());
    }

    // ---- G66 Mii picker ----

    @Test
    public void miiPickedInTheGamesSelectorReachesTheCore() throws Exception {
        startGame();
        // Makes the core ask for a Mii with a title and two names; the picker fragment then
        // appears under the "mii_selector" tag.
        ShadowCitraNativeLibrary.openMiiSelector("选择你的Mii", "小明", "小红");
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mii_selector") != null);
        RetroGameScreen.choose("小红");
        TestSupport.waitUntil(() -> ShadowCitraNativeLibrary.getMiiSelection() != null);
        // The core receives index 2 and return code 0 for the second name.
        assertEquals(2, ShadowCitraNativeLibrary.getMiiSelection().index);
        assertEquals(0, ShadowCitraNativeLibrary.getMiiSelection().returnCode);
    }
}
