/*
 * Tests that drive the game screen through RetroGameScreen. The key-skin tests start the FC game,
 * open the key-theme page and wait for its list, then either download and pick a theme or import a
 * font through the file selector. The arcade tests delete a set the game needs, start the screen,
 * expect a download dialog while the core is stopped, confirm it, and compare the fetched bytes.
 * The `games` counter gives each skin test a game id of its own, `screen` is only set by
 * openKeySkins, and the @After hook clears the arcade helper's static instance between tests.
 */
package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.clickRow;
import static com.galdanix.main.activitys.game.RetroGameScreen.hasText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.dialogs.GameStartTypeDialog;
import com.galdanix.main.fragments.LocalGameFragment;
import com.galdanix.main.utils.ArcadeGameHelper;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * In-game add-ons of the retro core: G51 download and choose a key theme, G52 import a custom skin's font, G58 download
 * the romsets an arcade game misses (FBNeo, MAME).
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameSkinJobsTest {

    /**
     * Static and pre-incremented, so the first openKeySkins of the JVM plays under
     * fc_pixel_quest_skin_1, the next under _2, and so on.
     */
    private static int games;
    /**
     * Set only by openKeySkins; themeRoot and the skin helpers read it, so the arcade tests, which
     * never call openKeySkins, must not use them.
     */
    private RetroGameScreen screen;

    /**
     * Runs after every test, arcade or not; writing null to a field that is already null does no
     * harm.
     */
    @After
    public void forgetArcadeHelper() {
        // On a device the game's process ends with its screen (BaseGameActivity.onDestroy), the arcade helper with it.
        ReflectionHelpers.setStaticField(ArcadeGameHelper.class, "_instance", null);
    }

    /** Starts the FC game of the catalogue and opens the key skins from the key settings page. */
    private void openKeySkins() throws Exception {
        // The null state path starts the game without a saved state.
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), "fc_pixel_quest_skin_" + (++games), null));
        screen.openMenuItem("按键设置");
        screen.pageView().findViewById(R.id.btnKeyTheme).performClick();
        // The theme rows are not assumed to exist right after the click; once 霓虹 shows, later row
        // lookups on the page can find it.
        TestSupport.waitUntil(() -> hasText(screen.pageView(), "霓虹"));
    }

    private File themeRoot() {
        // Depends on screen, so it is valid only after openKeySkins.
        return new File(screen.activity.getFilesDir(), "KeyTheme");
    }

    // ---- G51 key skin ----

    @Test
    public void downloadedKeyThemeIsUnpackedAndChosen() throws Exception {
        openKeySkins();
        assertTrue(hasText(screen.pageView(), "复古"));

        // The cloud icon inside the 霓虹 row starts its download.
        clickRow(screen.pageView(), "霓虹", R.id.ivCloud);
        TestSupport.awaitDownloads();
        // Waiting for the download alone is not enough: the test also waits for an unpacked file
        // and for the row's checkbox to show before clicking it.
        TestSupport.waitUntil(() -> new File(themeRoot(), "kt_neon/stick_main.png").isFile() && checkbox("霓虹").isShown());
        assertTrue(new File(themeRoot(), "kt_neon/key_theme_config.json").isFile());

        clickRow(screen.pageView(), "霓虹", R.id.ivCheckbox);
        // The choice is stored as the theme's folder name; the "" default makes a missing key fail
        // the assertion.
        assertEquals("kt_neon", MMKVUtils.defaultMMKV().getString("currentTheme", ""));
    }

    /**
     * Same search as RetroGameScreen.row, but it returns the row's ivCheckbox, so isShown can be
     * polled on it.
     */
    private View checkbox(String theme) {
        RecyclerView list = RetroGameScreen.findList(screen.pageView(), theme);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), theme)) {
                return list.getChildAt(i).findViewById(R.id.ivCheckbox);
            }
        }
        throw new AssertionError("no row " + theme);
    }

    // ---- G52 custom skin ----

    /** The 自定义 row opens the import page; its font button opens the file selector. */
    private FileSelectorDialog openFontSelector() throws Exception {
        openKeySkins();
        // An id of 0 clicks the whole 自定义 row rather than a view inside it.
        clickRow(screen.pageView(), "自定义", 0);
        screen.pageView().findViewById(R.id.btnFontStyle).performClick();
        TestSupport.idle();
        // The selector is looked up by tag among the page's child fragments; the result is null if
        // no selector with that tag is there.
        return (FileSelectorDialog) screen.page().getChildFragmentManager().findFragmentByTag("FileSelectorDialog");
    }

    /** Fonts (and a file that is none) in the shared storage, where the user keeps them. */
    private static File fontsFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Fonts");
        folder.mkdirs();
        // A real TrueType file under a new name, so the font that is kept can be compared byte for
        // byte.
        Files.copy(new File("src/main/assets/fonts/RobotoMono-Medium.ttf").toPath(), new File(folder, "PixelMono.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The .woff file holds only four bytes; the filtering test relies on its name, not its
        // content.
        Files.write(new File(folder, "PixelMono.woff").toPath(), new byte[]{'w', 'O', 'F', 'F'});
        return folder;
    }

    private static List<String> shownFiles(RecyclerView files) {
        // The list is laid out first, because the count below uses its child views: only rows that
        // are laid out are read.
        TestSupport.layout(files);
        return Stream.iterate(0, i -> i + 1).limit(files.getChildCount())
                .map(i -> ((TextView) files.getChildAt(i).findViewById(R.id.file_path)).getText().toString())
                .collect(Collectors.toList());
    }

    /** Taps down through the folders of the file selector to the file (or into the folder). */
    private static void tapTo(FileSelectorDialog selector, File target) {
        RecyclerView files = selector.requireView().findViewById(R.id.mFileSelectorView);
        // At most six taps, so a path that never reaches the target still ends; the loop also
        // stops once the selector's view is gone.
        for (int step = 0; step < 6 && selector.getView() != null; step++) {
            List<String> names = shownFiles(files);
            int index = -1;
            for (int i = 0; i < names.size(); i++) {
                // A shown entry matches if it is the target's name, an absolute path the target
                // lies under, or a folder under the current path that holds the target; when
                // several match, the last one is tapped.
                if (names.get(i).equals(target.getName()) || target.getAbsolutePath().startsWith(names.get(i) + "/")
                        || target.getAbsolutePath().startsWith(currentPath(selector) + "/" + names.get(i) + "/")) {
                    index = i;
                }
            }
            // With nothing to tap the walk just ends; the caller's assertions decide whether it
            // got far enough.
            if (index < 0) {
                return;
            }
            files.getChildAt(index).performClick();
            TestSupport.idle();
        }
    }

    private static String currentPath(FileSelectorDialog selector) {
        return ((TextView) selector.requireView().findViewById(R.id.tvCurrentPath)).getText().toString();
    }

    @Test
    public void importedFontIsKeptInTheCustomSkin() throws Exception {
        File font = new File(fontsFolder(), "PixelMono.ttf");
        FileSelectorDialog selector = openFontSelector();
        tapTo(selector, font);
        // The custom skin folder is expected to hold exactly one entry, a folder that carries the
        // copied font as key_theme_font.ttf.
        File[] kept = new File(themeRoot(), "custom").listFiles();
        assertEquals(1, kept.length);
        assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(new File(kept[0], "key_theme_font.ttf").toPath()));
    }

    @Test
    public void onlyTtfAndOtfFilesAreOfferedAsFonts() throws Exception {
        File folder = fontsFolder();
        FileSelectorDialog selector = openFontSelector();
        // Once inside Fonts no entry matches the folder itself, so tapTo stops there with the
        // folder's files shown.
        tapTo(selector, folder);
        List<String> names = shownFiles(selector.requireView().findViewById(R.id.mFileSelectorView));
        // The list is the failure message, so a failing run shows what was offered.
        assertTrue(names.toString(), names.contains("PixelMono.ttf"));
        assertFalse(names.contains("PixelMono.woff"));
    }

    // ---- G58 missing arcade romset ----

    @Test
    public void missingRomsetIsOfferedDownloadedAndTheGameLoads() throws Exception {
        // The fbneo core of the ARCADE system.
        EmuSystem arcade = EmuSystemManager.getInstance().getEmuSystem("ARCADE", "fbneo");
        RetroGameScreen.installCore(arcade);
        // A Neo Geo game: its driver needs the neogeo BIOS set beside it, which is not there.
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("ARCADE"), "kof98.zip");
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/stking.zip").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File bios = new File(FileDirectoryManager.getInstance().getDownloadSavePathByCoreName("fbneo"), "neogeo.zip");
        // Deleted so the set is missing even if an earlier test fetched it; the result of delete
        // is ignored.
        bios.delete();
        Intent intent = RetroGameScreen.startIntent(arcade, rom, "拳皇98", "arcade_kof98", "1099", null);
        // Built here instead of through RetroGameScreen.launch, whose wait for a running core
        // would not end while the dialog holds the start.
        RetroGameActivity activity = Robolectric.buildActivity(RetroGameActivity.class, intent).setup().get();
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("当前游戏运行时缺少必要的文件 neogeo.zip,是否下载?", message.getText().toString());
        // The core stays stopped while the question is open.
        assertFalse(activity.core.isRunning());

        // The positive button starts the download; the game loads only after it, and the file must
        // match the stub byte for byte.
        RetroGameScreen.confirm();
        TestSupport.waitUntil(() -> activity.core.isRunning());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/neogeo.zip").toPath()), Files.readAllBytes(bios.toPath()));
    }

    /** Tab 游戏's downloaded game: its start button, the core chosen, 单人游戏; answers the game screen's intent. */
    private static Intent startDownloaded(HomeActivity home, String name, String core) {
        // Tab index 1 is the one that holds LocalGameFragment.
        TestSupport.showTab(home, 1);
        // get() throws if the tab has not added a LocalGameFragment.
        Fragment games = home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LocalGameFragment).findFirst().get();
        View list = games.getChildFragmentManager().findFragmentByTag("LocalGameFromNetFragment").requireView();
        TestSupport.layout(list);
        clickRow(list, name, R.id.mDownloadProgressButton);
        View cores = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GameSystemChooseDialog")).requireView();
        TestSupport.layout(cores);
        clickRow(cores, core, 0);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GameStartTypeDialog);
        View types = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.layout(types);
        clickRow(types, "单人游戏", 0);
        Intent[] started = new Intent[1];
        // A one-element array, because the lambda cannot assign a local; the assignment inside the
        // condition keeps the first intent started.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void missingMameBiosAndParentSetAreOfferedDownloadedAndTheGameLoads() throws Exception {
        HomeActivity home = TestSupport.openHome();
        // 星光战机: its MAME driver needs its parent set beside it and the NAOMI BIOS in MAME's bios folder, neither there.
        File rom = TestSupport.downloaded(TestSupport.catalogueGame("1029"), "starbeamj.zip");
        File parent = new File(rom.getParentFile(), "starbeam.zip");
        File bios = new File(FileDirectoryManager.getInstance().getCoreAssetsPath("mame"), "bios/naomi.zip");
        // Both sets are removed, so the dialog has to name two files.
        parent.delete();
        bios.delete();
        RetroGameActivity activity = Robolectric.buildActivity(RetroGameActivity.class, startDownloaded(home, "星光战机", "MAME")).setup().get();
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        // The message is searched across the whole dialog window, and it lists both missing files
        // separated by commas.
        TestSupport.waitUntil(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "当前游戏运行时缺少必要的文件,starbeam.zip,naomi.zip,是否下载?"));
        assertFalse(activity.core.isRunning());

        RetroGameScreen.confirm();
        TestSupport.waitUntil(() -> activity.core.isRunning());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/starbeam.zip").toPath()), Files.readAllBytes(parent.toPath()));
        // The BIOS has to match the stub in cos/bios and land in MAME's bios folder, apart from
        // the parent set beside the ROM.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/cos/bios/naomi.zip").toPath()), Files.readAllBytes(bios.toPath()));
    }
}
