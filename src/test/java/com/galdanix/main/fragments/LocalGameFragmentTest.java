/*
 * Exercises the games tab of the home screen against the game database: the downloaded list with
 * its system filter and swipe-delete, the import dialog and its four refusals, starting an
 * imported ROM, and deleting imported rows in edit mode. openHome grants storage, builds a
 * HomeActivity and empties both game tables, so each test starts from zero rows. The private steps
 * click the real views, idle the main looper, then look up the child fragment or dialog by its
 * fragment tag. A lookup is therefore only valid after the click that opens it has been idled.
 * swipeMenu is package-visible so LocalGameShortcutTest can reuse it.
 */
package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.EmuTypeSelectorDialog;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.dialogs.LocalGameAddDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * D1 list and filter downloaded games, D2 delete one by swiping, D5 import a local ROM (and its checks),
 * D6 launch an imported ROM (in a core the app bundles), D7 delete imported games in edit mode: tab 游戏.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the game start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class LocalGameFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    /**
     * Set by openGamesTab or openImportedTab. child and list dereference it, so one of those two
     * must run before either is used.
     */
    private LocalGameFragment games;

    @Before
    public void openHome() {
        // The grant comes before the activity is built, so the home screen has storage access from
        // its first lifecycle step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle();
        // the game database is a process singleton: start each test with empty lists
        GameInfoDatabase db = GameInfoDatabase.getInstance(app);
        // The tables are cleared after the activity is set up and before any test adds rows, so
        // rows left by an earlier test never count.
        for (GameInfo g : db.getGameListDao().getAll()) {
            db.getGameListDao().delete(g.getGameid());
        }
        for (LocalGameImportEntity e : db.getLocalImportGameListDao().getAll()) {
            db.getLocalImportGameListDao().delete(e.getId());
        }
    }

    // ---- downloaded games (the list LocalGameFromNetFragment) ----

    @Test
    public void downloadedGamesAreListedAndFilteredBySystem() throws Exception {
        downloaded("1001");
        downloaded("1005");
        openGamesTab();
        RecyclerView list = list("LocalGameFromNetFragment");
        assertEquals(2, list.getAdapter().getItemCount());

        // On this tab btnMenu opens a popup list of systems; getLatestPopupWindow finds it without
        // a fragment tag.
        home.findViewById(R.id.btnMenu).performClick();
        RecyclerView systems = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mRecyclerView);
        // The popup list must be laid out first, because clickRowWithText only scans views already
        // attached to it.
        TestSupport.layout(systems);
        clickRowWithText(systems, R.id.tvName, EmuSystemId.GBA.getCustomName());
        TestSupport.idle();

        TestSupport.layout(list);
        // The GBA filter leaves one of the two downloads, and the name check shows which of the
        // two it is.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("魔法学院", rowText(list, 0, R.id.tvName));
    }

    @Test
    public void swipingARowAndTappingDeleteRemovesTheGameAndItsRom() throws Exception {
        GameInfo game = downloaded("1001");
        // The ROM path is taken before the delete, since the row and its database entry are gone
        // afterwards.
        File rom = GameListHelper.getGameSavePath(game);
        openGamesTab();
        RecyclerView list = list("LocalGameFromNetFragment");

        // Position 0 and button 0 select the first menu button of the only row, and in this menu
        // that button deletes.
        swipeMenu(list, 0, 0);

        assertEquals(0, list.getAdapter().getItemCount());
        // The adapter count is checked at once after the tap, while the file's removal is polled
        // with waitUntil.
        TestSupport.waitUntil(() -> !rom.exists());
        assertNull(GameInfoDatabase.getInstance(app).getGameListDao().getById(game.getGameid()));
    }

    // ---- imported games (the list LocalGameFromLocalImportFragment) ----

    @Test
    public void importingARomStoresItAndListsIt() throws Exception {
        File rom = TestSupport.onStorage("pixel_quest.nes");
        LocalGameAddDialog dialog = openAddDialog();

        // File, system and name are the three inputs that save checks; each refusal test below
        // leaves at least one of them out.
        pickFile(dialog, rom);
        pickSystem(dialog, EmuSystemId.FC);
        ((EditText) dialog.requireView().findViewById(R.id.edGameName)).setText("我的冒险");
        dialog.requireView().findViewById(R.id.btn_save).performClick();
        // The table is read only after the success toast appears, which marks the save as done.
        TestSupport.waitUntil(() -> "游戏添加成功".equals(ShadowToast.getTextOfLatestToast()));

        List<LocalGameImportEntity> stored = GameInfoDatabase.getInstance(app).getLocalImportGameListDao().getAll();
        assertEquals(1, stored.size());
        assertEquals("我的冒险", stored.get(0).getName());
        assertEquals("FC", stored.get(0).getEmulatorshortname());
        // The stored path is the picked file's own path and the size is its byte length, so the
        // row points at the file where it was picked.
        assertEquals(rom.getAbsolutePath(), stored.get(0).getFilepath());
        assertEquals(rom.length(), stored.get(0).getSize());
        RecyclerView list = list("LocalGameFromLocalImportFragment");
        // The imported list updates after the save, so the test polls for one row before laying it
        // out.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        TestSupport.layout(list);
        assertEquals("我的冒险", rowText(list, 0, R.id.tvName));
    }

    @Test
    public void importWithoutANameAsksForIt() throws Exception {
        LocalGameAddDialog dialog = openAddDialog();
        pickSystem(dialog, EmuSystemId.FC);
        // No file is picked here either, so a missing name is reported before a missing file.
        assertSaveRefused(dialog, "请输入游戏名字");
    }

    @Test
    public void importWithoutASystemAsksForIt() throws Exception {
        LocalGameAddDialog dialog = openAddDialog();
        pickFile(dialog, TestSupport.onStorage("pixel_quest.nes"));
        // No name is typed here, yet the toast asks for the system, so a missing system is
        // reported before a missing name.
        assertSaveRefused(dialog, "请选择模拟器类型");
    }

    @Test
    public void importWithoutAFileAsksForIt() throws Exception {
        LocalGameAddDialog dialog = openAddDialog();
        ((EditText) dialog.requireView().findViewById(R.id.edGameName)).setText("我的冒险");
        pickSystem(dialog, EmuSystemId.FC);
        assertSaveRefused(dialog, "请选择游戏Rom文件");
    }

    @Test
    public void importOfAFileTheSystemCannotReadIsRefused() throws Exception {
        LocalGameAddDialog dialog = openAddDialog();
        pickFile(dialog, TestSupport.onStorage("magic_academy.gba"));
        pickSystem(dialog, EmuSystemId.FC);
        // No name is set here, so this toast shows that a .gba file paired with FC is checked for
        // format before the name is checked.
        assertSaveRefused(dialog, "Rom格式与模拟器类型不匹配");
    }

    @Test
    public void startingAnImportedRomOpensTheGameScreenInTheBundledCore() throws Exception {
        File rom = TestSupport.onStorage("pixel_quest.nes");
        TestSupport.imported("我的冒险", "FC", rom);
        TestSupport.awaitBundledCores(app);

        // The returned intent is the one sent to start the game, and its extras carry the path,
        // name, import flag and system checked below.
        Intent started = TestSupport.startImported(home, "我的冒险");
        assertEquals(RetroGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), started.getStringExtra("RomPath"));
        assertEquals("我的冒险", started.getStringExtra("GameName"));
        assertTrue(started.getBooleanExtra("IsLocalImport", false));
        assertEquals("fceumm", ((EmuSystem) started.getParcelableExtra("EmuSystem")).getCoreName().name());
        // the FC core the app bundles, with no core download (that would record the remote entry with its fileUrl)
        assertFalse(TestSupport.installedCores(app).get("fceumm_libretro_android.so").has("fileUrl"));
        // The core library must also exist as a file in the app's files directory, under the same
        // name as its installed-cores key.
        assertTrue(new File(app.getFilesDir(), "fceumm_libretro_android.so").isFile());
    }

    @Test
    public void editModeDeletesTheSelectedImportedGames() throws Exception {
        TestSupport.imported("甲", "FC", TestSupport.onStorage("pixel_quest.nes"));
        TestSupport.imported("乙", "FC", TestSupport.onStorage("tank_guard.nes"));
        openImportedTab();
        RecyclerView list = list("LocalGameFromLocalImportFragment");
        // Both inserted rows must be listed before edit mode is turned on.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        home.findViewById(R.id.btnEdit).performClick();
        TestSupport.idle();
        TestSupport.layout(list);
        // In edit mode a tap selects the row instead of starting the game. The final check shows
        // the selected row at position 0 is 甲.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        home.findViewById(R.id.btnDelete).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);

        List<LocalGameImportEntity> left = GameInfoDatabase.getInstance(app).getLocalImportGameListDao().getAll();
        assertEquals(1, left.size());
        assertEquals("乙", left.get(0).getName());
    }

    // ---- steps ----

    private void openGamesTab() {
        TabLayout tabs = home.findViewById(R.id.mTabLayout);
        // Tab index 1 is the games tab. Selecting it attaches a LocalGameFragment, which the loop
        // then finds among the activity's fragments.
        tabs.selectTab(tabs.getTabAt(1));
        TestSupport.idle();
        // If no LocalGameFragment is found, games keeps its earlier value, which is null in a
        // fresh test instance.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalGameFragment) {
                games = (LocalGameFragment) f;
            }
        }
    }

    /** The title opens the list chooser; 本地导入 shows the imported games. */
    private void openImportedTab() {
        games = TestSupport.openImportedGames(home);
    }

    /** The + button of the imported list opens the add dialog. */
    private LocalGameAddDialog openAddDialog() {
        openImportedTab();
        home.findViewById(R.id.btnMenu).performClick();
        TestSupport.idle();
        // The dialog belongs to the imported-list fragment's child manager, not to the activity,
        // so the lookup goes through that fragment.
        return (LocalGameAddDialog) child("LocalGameFromLocalImportFragment").getChildFragmentManager().findFragmentByTag("LocalGameAddDialog");
    }

    private void pickFile(LocalGameAddDialog dialog, File file) {
        dialog.requireView().findViewById(R.id.tvPath).performClick();
        TestSupport.idle();
        // The selector is nested in the dialog's own child manager. TestSupport.pickFile then
        // chooses the file inside it.
        FileSelectorDialog selector = (FileSelectorDialog) dialog.getChildFragmentManager().findFragmentByTag("FileSelectorDialog");
        TestSupport.pickFile(selector, file);
        // Once the pick is accepted, the path field shows the file's absolute path.
        assertEquals(file.getAbsolutePath(), ((TextView) dialog.requireView().findViewById(R.id.tvPath)).getText().toString());
    }

    private void pickSystem(LocalGameAddDialog dialog, EmuSystemId system) {
        dialog.requireView().findViewById(R.id.tvEmuType).performClick();
        TestSupport.idle();
        EmuTypeSelectorDialog selector = (EmuTypeSelectorDialog) dialog.getChildFragmentManager().findFragmentByTag("EmuTypeSelectorDialog");
        RecyclerView systems = selector.requireView().findViewById(R.id.mRecyclerView);
        List<EmuSystem> data = ((EmuTypeSelectorDialog.EmuTypeChooseAdapter) systems.getAdapter()).getData();
        // -1 marks the system as not found. The loop keeps the last matching index.
        int position = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getSystemId() == system) {
                position = i;
            }
        }
        // Scrolling first lets layout attach the target row, so the view-holder lookup below can
        // find it.
        systems.scrollToPosition(position);
        TestSupport.layout(systems);
        systems.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
        // After the pick, the type field shows the enum constant's name, for example "FC".
        assertEquals(system.name(), ((TextView) dialog.requireView().findViewById(R.id.tvEmuType)).getText().toString());
    }

    private void assertSaveRefused(LocalGameAddDialog dialog, String toast) {
        dialog.requireView().findViewById(R.id.btn_save).performClick();
        TestSupport.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused save leaves the dialog in place and stores nothing; isRemoving would be true
        // only if the dialog were being dismissed.
        assertFalse(dialog.isRemoving());
        assertTrue(GameInfoDatabase.getInstance(app).getLocalImportGameListDao().getAll().isEmpty());
    }

    /** Swipes the row to the left and taps the given button of the menu it reveals. */
    static void swipeMenu(RecyclerView list, int position, int button) {
        TestSupport.layout(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Every touch runs along the row's vertical middle, starting 5 px inside its right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 5;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, t);
        // A short 60 px move followed by a move to 600 px, each 50 ms after the one before, makes
        // a leftward drag far wider than the menu.
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y, t + 50);
        touch(list, MotionEvent.ACTION_MOVE, x - 600, y, t + 100);
        touch(list, MotionEvent.ACTION_UP, x - 600, y, t + 150);
        // Lets the swiped row settle for 300 ms before its translation is read below.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        int width = DpPxConvertUtil.dip2px(list.getContext(), 70);
        // Each menu button is taken to be 70 dp wide, placed right of the row's shifted edge, and
        // translationX is negative after the swipe. For example, with right 1080, translationX
        // -420, width 210 px and button 1, the tap lands at 1080 - 420 + 210 + 105 = 975.
        float menuX = row.getRight() + row.getTranslationX() + width * button + width / 2f;
        t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, menuX, y, t);
        touch(list, MotionEvent.ACTION_UP, menuX, y, t + 50);
        TestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // obtain takes the event from a shared pool, so it is recycled once dispatch returns.
        e.recycle();
    }

    private Fragment child(String tag) {
        return games.getChildFragmentManager().findFragmentByTag(tag);
    }

    private RecyclerView list(String tag) {
        return child(tag).requireView().findViewById(R.id.mRecyclerView);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void clickRowWithText(RecyclerView list, int id, String text) {
        // Only children that are currently attached are scanned, so the list must be laid out
        // first. The first row whose text matches gets the click.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (text.equals(view.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    // ---- data ----

    /** A catalogue game as a finished download leaves it: the ROM on disk and the game in the local list. */
    static GameInfo downloaded(String dataId) throws Exception {
        GameInfo game = TestSupport.catalogueGame(dataId);
        // The ROM is written under the game's own file name, as a finished download would leave
        // it.
        TestSupport.downloaded(game, game.getFilename());
        return game;
    }
}
