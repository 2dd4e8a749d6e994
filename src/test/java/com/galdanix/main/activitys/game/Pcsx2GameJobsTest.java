/*
 * Drives the memory card page of the PS2 screen under Robolectric. startGame installs the PS2 core
 * for an x86_64 ABI, writes a small disc file, starts PCSX2GameActivity through its static start
 * method and waits until the shadowed core has started. openMemoryCards then opens the in-game
 * menu with the back key and clicks the memory card row, and page finds the fragment currently
 * shown in the menu's content area. The single test creates a 16 MB card through the add dialog,
 * puts it in slot two, leaves the page, and checks that both the core's settings and the MMKV
 * store name the card. The activity field is shared by startGame, the helpers and stop, which
 * stops emulation and clears the ABI property after each test.
 */
package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.fragments.game.GameMenuFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import shadows.cores.ShadowCalveviaNativeLibrary;

/** In-game jobs of the PS2 screen (PCSX2GameActivity): G60 memory cards. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class Pcsx2GameJobsTest {

    /**
     * Null until startGame builds the screen; stop checks for null so that a test failing before
     * that point still tears down.
     */
    private PCSX2GameActivity activity;

    @After
    public void stop() {
        if (activity != null) {
            activity.stopEmulation();
        }
        // Cleared so the x86_64 choice does not carry into later tests in the same JVM.
        System.clearProperty("stubs.abis");
    }

    /** The PS2 game started through PCSX2GameActivity.start on an x86_64 device, with its core installed. */
    private void startGame() throws Exception {
        // Set before the core is installed and the screen starts, so both see the x86_64 ABI.
        System.setProperty("stubs.abis", "x86_64");
        EmuSystem system = EmuSystemManager.getInstance().getEmuSystem("PS2", null);
        RetroGameScreen.installCore(system);
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("PS2"), "iron_march.iso");
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), "PS2 disc".getBytes(StandardCharsets.US_ASCII));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PCSX2GameActivity.start(from, system, rom.getAbsolutePath(), "钢铁行军", "ps2_iron_march", "2003", null, new Bundle(), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        activity = Robolectric.buildActivity(PCSX2GameActivity.class, intent).setup().get();
        TestSupport.giveSurfaces(activity.getGameSurfaceView());
        // Blocks until the core shadow reports it has started, so the menu opened afterwards acts
        // on a running game.
        TestSupport.waitUntil(ShadowCalveviaNativeLibrary::isStarted);
    }

    /** Opens the menu (back key) and its 记忆卡设置 row: the memory card page. */
    private View openMemoryCards() {
        // The back key, down then up, opens the in-game menu; idle lets the menu's fragment
        // transaction run before the page is looked up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        // the menu's rows in one tall list, as on a screen that shows them all
        RecyclerView rows = RetroGameScreen.findList(page().requireView(), "重新开始");
        // A RecyclerView binds only the rows that fit its laid-out height, so a 1280 by 4000 pixel
        // layout makes the memory card row exist and be clickable.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1280, 4000);
        RetroGameScreen.clickRow(rows, "记忆卡设置", 0);
        // The row click replaces the content page, so page is looked up again to return the memory
        // card page.
        return page().requireView();
    }

    /**
     * The menu fragment sits in operationContent and holds its current page in its child fragment
     * manager under content; a ClassCastException follows if another fragment is in
     * operationContent.
     */
    private Fragment page() {
        GameMenuFragment menu = (GameMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.operationContent);
        return menu.getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void cardCreatedAndInsertedInSlotTwoIsTheCoresSetting() throws Exception {
        startGame();
        View page = openMemoryCards();
        page.findViewById(R.id.btnAdd).performClick();
        TestSupport.idle();
        // The add button is expected to open an AlertDialog that asks for the card's name and
        // size.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edMemoryCardName)).setText("Adventure");
        ((RadioButton) dialog.findViewById(R.id.mcFile16MB)).setChecked(true);
        // Confirming the dialog creates the card; the toast text and the file length below check
        // the result.
        RetroGameScreen.confirm();
        assertEquals("记忆卡Adventure.ps2已创建", ShadowToast.getTextOfLatestToast());
        // 16L << 20 is 16 × 1,048,576 = 16,777,216 bytes, the size picked with the 16 MB radio
        // button.
        assertEquals(16L << 20, ShadowCalveviaNativeLibrary.getMemoryCardFile("Adventure.ps2").length());

        // The select button for slot two opens a chooser, in which the new card is then picked by
        // name.
        page.findViewById(R.id.btnMemoryCardSelect2).performClick();
        TestSupport.idle();
        RetroGameScreen.choose("Adventure.ps2");
        assertEquals("Adventure.ps2", ((TextView) page.findViewById(R.id.tvMemoryCardName2)).getText().toString());
        // The core settings and MMKV are asserted only after btnBack, so the page is expected to
        // hand over the slot choice when it is left.
        page.findViewById(R.id.btnBack).performClick();
        TestSupport.idle();
        assertEquals("Adventure.ps2", ShadowCalveviaNativeLibrary.getSetting("MemoryCards/Slot2_Filename"));
        assertEquals("true", ShadowCalveviaNativeLibrary.getSetting("MemoryCards/Slot2_Enable"));
        assertEquals("Adventure.ps2", MMKVUtils.MMKVWithName("PCSX2_MEMORY_CARD_INFOS").getString("mcd_slot2_card_name", null));
    }
}
