package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.fragments.game.GameMenuFragment;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import shadows.cores.ShadowEmulatorCore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Function;

/**
 * A started RetroGameActivity as the game tests drive it: how a game is started (core, ROM, intent, surfaces) and
 * what a user does on the screen (back key, the menu's pages and rows, dialogs).
 */
final class RetroGameScreen {

    final RetroGameActivity activity;

    private RetroGameScreen(RetroGameActivity activity) {
        this.activity = activity;
    }

    // ---- starting a game ----

    /** Installs the stand-in core of the system as GameStartTask leaves it. */
    static void installCore(EmuSystem system) throws Exception {
        File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), system.getCoreFileName());
        Files.copy(new File("target/stub-cores", system.getCoreFileName()).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The FC game of the catalogue, downloaded. */
    static File fcRom() throws Exception {
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("FC"), "pixel_quest.nes");
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return rom;
    }

    /** The intent RetroGameActivity.start sends for the game. */
    static Intent startIntent(EmuSystem system, File rom, String name, String gameId, String id, String statePath) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RetroGameActivity.start(from, system, rom.getAbsolutePath(), name, gameId, id, statePath, new Bundle(), false);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The intent for the FC game of the catalogue played from the ROM, with its core installed. */
    static Intent fcGame(File rom, String gameId, String statePath) throws Exception {
        EmuSystem fc = EmuSystemManager.getInstance().getEmuSystem("FC", null);
        installCore(fc);
        return startIntent(fc, rom, "像素冒险", gameId, "1001", statePath);
    }

    /** Starts the screen, hands the surfaces below the view picked over, as the window does when it shows, and waits for the core. */
    static RetroGameActivity launch(Intent intent, Function<RetroGameActivity, View> surfaces) {
        RetroGameActivity activity = Robolectric.buildActivity(RetroGameActivity.class, intent).setup().get();
        TestSupport.giveSurfaces(surfaces.apply(activity));
        TestSupport.waitUntil(() -> activity.core.isRunning());
        return activity;
    }

    /** Starts the screen, hands every surface of the window over and lets the start settle. */
    static RetroGameScreen start(Intent intent) {
        RetroGameScreen screen = new RetroGameScreen(launch(intent, activity -> activity.getWindow().getDecorView()));
        // The window's first moments (the menu layout hides itself 100 ms after it is attached)
        // pass before a user can press anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    // ---- the core ----

    static ShadowEmulatorCore core(RetroGameActivity activity) {
        return Shadow.extract(activity.core);
    }

    /** Waits until the core's thread has done what it was asked, then lets the main looper run. */
    static void vmIdle(RetroGameActivity activity) {
        assertTrue(core(activity).awaitVmIdle(5000));
        TestSupport.idle();
    }

    ShadowEmulatorCore core() {
        return core(activity);
    }

    void vmIdle() {
        vmIdle(activity);
    }

    // ---- the screen and its menu ----

    void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
    }

    /** The menu page on top. */
    Fragment page() {
        GameMenuFragment menu = (GameMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.operationContent);
        return menu.getChildFragmentManager().findFragmentById(R.id.content);
    }

    View pageView() {
        return page().requireView();
    }

    /** Opens the menu and the item of its first page. */
    void openMenuItem(String name) {
        pressBack();
        clickRow(pageView(), name, 0);
    }

    // ---- views and dialogs ----

    /** Clicks the row of a list that shows the text (or the view with the id inside that row). */
    static void clickRow(View root, String text, int id) {
        View row = row(root, text);
        (id == 0 ? row : row.findViewById(id)).performClick();
        TestSupport.idle();
    }

    /** The row of the innermost list that shows the text. */
    static View row(View root, String text) {
        RecyclerView list = findList(root, text);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The innermost list showing the text (a pager's pages are a list too). */
    static RecyclerView findList(View view, String text) {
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

    static boolean hasText(View view, String text) {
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

    /** The list view of the dialog on top. */
    static ListView dialogList() {
        return TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /** Presses the positive button of the dialog on top. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Picks the item of the list dialog on top and confirms. */
    static void choose(String item) {
        ListView list = dialogList();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                confirm();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Types the text into the input dialog on top and confirms. */
    static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        confirm();
    }
}
