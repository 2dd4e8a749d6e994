package com.galdanix.main.fragments.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * G22 add a cheat, and its checked mistakes. The cheat screen needs a running game core to be opened from the
 * game menu (RetroGameActivity stops in onInitListener: the core's handlers are set only by native code), so the
 * screen is shown in the game menu (GameMenuFragment.showCheatView's way) of a plain activity, with a cheat
 * executor that does what the game activities' executors do: CheatManager for core fceumm, the file
 * <core assets>/cheats/<gameId>.ini.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCheatFragmentTest {

    private GameMenuFragment menu;
    private GameCheatFragment cheats;

    /** The game activities' cheat executor (RetroGameActivity.BaseCheatExecutorImpl), for a NES game. */
    static class NesCheatExecutor extends ICheatExecutor {
        @Override
        protected void init() {
            CheatManager.getInstance().initCheatConfig(RuntimeEnvironment.getApplication(), getCheatSavePath(), "fceumm", "Pixel Quest");
        }

        @Override
        public List<CheatInfo> getCheatList() {
            return CheatManager.getInstance().loadAllCheats();
        }

        @Override
        public void executeCheat(List<CheatInfo> cheats, int position, int focus, int offIndex) {
        }

        @Override
        public String getCheatSavePath() {
            return FileDirectoryManager.getInstance().getCoreAssetsPath("fceumm") + "/cheats/g1.ini";
        }
    }

    @Before
    public void openCheatScreen() {
        // the test clock starts near 0: NoDoubleClickListener would drop the first click
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        new File(FileDirectoryManager.getInstance().getCoreAssetsPath("fceumm") + "/cheats/g1.ini").delete();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        menu = new GameMenuFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
        Bundle args = new Bundle();
        args.putString("GameId", "g1");
        args.putString("GameName", "Pixel Quest");
        args.putBoolean("IsLocalImport", true);
        args.putSerializable("CheatExecutor", new NesCheatExecutor());
        cheats = new GameCheatFragment();
        cheats.setArguments(args);
        menu.show(cheats);
        TestSupport.idle();
    }

    @After
    public void closeCheatScreen() {
        // back releases the list's event subscription
        cheats.findViewById(R.id.btnBack).performClick();
        TestSupport.idle();
    }

    private GameCheatEditFragment addCheat(String name, String code) {
        cheats.findViewById(R.id.btnAddCustomCheat).performClick();
        TestSupport.idle();
        GameCheatEditFragment edit = (GameCheatEditFragment) menu.getChildFragmentManager().findFragmentById(R.id.content);
        assertEquals("添加金手指", ((TextView) edit.findViewById(R.id.tvTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.edCheatName)).setText(name);
        ((EditText) edit.findViewById(R.id.edCheatCode)).setText(code);
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.idle();
        return edit;
    }

    private RecyclerView cheatList() {
        return cheats.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void aNewCheatIsListedAndSavedToTheGamesCheatFile() throws Exception {
        addCheat("Infinite lives", "SXIOPO");

        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.getChildFragmentManager().findFragmentById(R.id.content) == cheats);
        RecyclerView list = cheatList();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Infinite lives", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        String file = new String(Files.readAllBytes(new File(new NesCheatExecutor().getCheatSavePath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("[Infinite lives]") && file.contains("SXIOPO"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        addCheat("  ", "SXIOPO");
        assertEquals("请输入金手指名称!", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.getChildFragmentManager().findFragmentById(R.id.content) instanceof GameCheatEditFragment);
        assertFalse(new File(new NesCheatExecutor().getCheatSavePath()).exists());
    }

    @Test
    public void anEmptyCodeIsRefused() {
        addCheat("Infinite lives", "");
        assertEquals("请输入金手指代码!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(new NesCheatExecutor().getCheatSavePath()).exists());
    }

    @Test
    public void aCodeInNoFormatOfTheCoreIsRefused() {
        addCheat("Infinite lives", "12345");
        assertEquals("金手指代码格式不匹配!", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.getChildFragmentManager().findFragmentById(R.id.content) instanceof GameCheatEditFragment);
        assertFalse(new File(new NesCheatExecutor().getCheatSavePath()).exists());
    }
}
