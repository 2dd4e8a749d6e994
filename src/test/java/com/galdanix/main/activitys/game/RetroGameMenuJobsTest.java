package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.fragments.game.GameMenuFragment;
import com.galdanix.main.fragments.game.GameOperationFragment;
import com.galdanix.main.fragments.game.GameStateFragment;
import com.galdanix.main.utils.FrameSpeedManager;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import shadows.cores.CoreFiles;
import shadows.cores.ShadowEmulatorCore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
    private RetroGameActivity activity;

    /** Starts the FC game of the catalogue, hands every surface of the window over and lets the start settle. */
    private void startFcGame() throws Exception {
        EmuSystem fc = EmuSystemManager.getInstance().getEmuSystem("FC", null);
        File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), fc.getCoreFileName());
        Files.copy(new File("target/stub-cores", fc.getCoreFileName()).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("FC"), "pixel_quest.nes");
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RetroGameActivity.start(from, fc, rom.getAbsolutePath(), "像素冒险", "fc_pixel_quest_" + (++games), "1001", null, new Bundle(), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        activity = Robolectric.buildActivity(RetroGameActivity.class, intent).setup().get();
        giveSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitUntil(() -> activity.core.isRunning());
        // The window's first moments (the menu layout hides itself 100 ms after it is attached)
        // pass before a user can press anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void giveSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private ShadowEmulatorCore core() {
        return Shadow.extract(activity.core);
    }

    private void vmIdle() {
        assertTrue(core().awaitVmIdle(5000));
        TestSupport.idle();
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
    }

    private View menuLayout() {
        return activity.findViewById(R.id.mAdvaceDrawerLayout);
    }

    /** The menu page on top. */
    private Fragment page() {
        GameMenuFragment menu = (GameMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.operationContent);
        return menu.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** Clicks the row of a list that shows the text (or the view with the id inside that row). */
    private static void clickRow(View root, String text, int id) {
        RecyclerView list = findList(root, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) {
                (id == 0 ? row : row.findViewById(id)).performClick();
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The innermost list showing the text (a pager's pages are a list too). */
    private static RecyclerView findList(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof RecyclerView && hasText(view, text) ? (RecyclerView) view : null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openMenuItem(String name) {
        pressBack();
        clickRow(page().requireView(), name, 0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        confirm();
    }

    private List<StateEntity> slots() {
        return GameInfoDatabaseHelper.getStateAllByGameId(activity, activity.gameId);
    }

    /** Opens the menu's save page and saves a new slot. */
    private StateEntity newSlot() {
        openMenuItem("存档");
        page().requireView().findViewById(R.id.btnNewState).performClick();
        vmIdle();
        List<StateEntity> slots = slots();
        return slots.get(slots.size() - 1);
    }

    @Test
    public void backKeyOpensTheMenuWhichNavigatesAndClosesAgain() throws Exception {
        startFcGame();
        pressBack();
        assertEquals(View.VISIBLE, menuLayout().getVisibility());
        assertTrue(activity.isEmulationPaused());
        assertTrue(page() instanceof GameOperationFragment);

        clickRow(page().requireView(), "存档", 0);
        assertTrue(page() instanceof GameStateFragment);
        pressBack();
        assertTrue(page() instanceof GameOperationFragment);
        pressBack();
        assertEquals(View.GONE, menuLayout().getVisibility());
        assertFalse(activity.isEmulationPaused());
    }

    @Test
    public void newSlotSavesTheStateAndListsIt() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        assertEquals(1, slots().size());
        assertEquals(core().getFrameCount(), Long.parseLong(CoreFiles.readState(new File(BaseGameActivity.convertStatePath(slot.getData()))).get("frame")));
        assertTrue(new File(slot.getImg()).isFile());
        assertTrue(hasText(page().requireView(), "存档1"));
    }

    @Test
    public void tappingASlotLoadsItAndClosesTheMenu() throws Exception {
        startFcGame();
        activity.doGameOperation(131072);
        activity.doGameOperation(131072);
        StateEntity slot = newSlot();
        long savedFrame = core().getFrameCount();
        activity.onRestartGame();
        vmIdle();
        clickRow(page().requireView(), "存档1", 0);
        confirm();
        assertTrue(core().awaitVmIdle(5000));
        assertEquals(savedFrame, core().getFrameCount());
        TestSupport.idle();
        assertTrue(core().getOsdMessages().contains("Loading state from " + BaseGameActivity.convertStatePath(slot.getData())));
        assertEquals(View.GONE, menuLayout().getVisibility());
    }

    @Test
    public void replaceOverwritesTheSlot() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        activity.onRestartGame();
        vmIdle();
        long frame = core().getFrameCount();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        clickRow(page().requireView(), "存档1", R.id.btnReplace);
        confirm();
        vmIdle();
        assertEquals(frame, Long.parseLong(CoreFiles.readState(new File(BaseGameActivity.convertStatePath(slot.getData()))).get("frame")));
        assertNotEquals(slot.getDate(), slots().get(0).getDate());
        assertEquals(1, slots().size());
    }

    @Test
    public void deleteRemovesTheSlotAfterConfirming() throws Exception {
        startFcGame();
        StateEntity slot = newSlot();
        clickRow(page().requireView(), "存档1", R.id.btnDelete);
        confirm();
        TestSupport.idle();
        assertTrue(slots().isEmpty());
        assertFalse(new File(BaseGameActivity.convertStatePath(slot.getData())).exists());
        assertFalse(hasText(page().requireView(), "存档1"));
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        startFcGame();
        newSlot();
        clickRow(page().requireView(), "存档1", R.id.lyName);
        enter("Boss fight");
        assertEquals("Boss fight", slots().get(0).getStateName());
        assertTrue(hasText(page().requireView(), "Boss fight"));
    }

    @Test
    public void renameRefusesAnEmptyName() throws Exception {
        startFcGame();
        newSlot();
        clickRow(page().requireView(), "存档1", R.id.lyName);
        enter("");
        assertEquals("存档名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(slots().get(0).getStateName() == null || slots().get(0).getStateName().isEmpty());
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Ticks exactly the given speeds in the open "加速设置" list. */
    private static void tickSpeeds(String... speeds) {
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            boolean wanted = Arrays.asList(speeds).contains(list.getItemAtPosition(i).toString());
            if (list.isItemChecked(i) != wanted) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    @Test
    public void fastForwardButtonStepsThroughTheChosenSpeeds() throws Exception {
        startFcGame();
        openMenuItem("加速设置");
        tickSpeeds("3倍", "6倍");
        confirm();
        assertEquals("[3, 6]", Arrays.toString(FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC)));
        pressBack();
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
        int[] before = FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC);
        openMenuItem("加速设置");
        tickSpeeds();
        confirm();
        assertEquals("不能全部取消", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.toString(before), Arrays.toString(FrameSpeedManager.loadFrameSpeedRange(EmuSystemId.FC)));
    }
}
