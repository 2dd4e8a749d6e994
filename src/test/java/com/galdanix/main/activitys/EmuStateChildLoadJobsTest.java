/*
 * Sets up one downloaded FC game and one save of it, both on disk and in the app's save table. It
 * then opens the per-game save screen for that game's name, taps that save's row and checks the
 * Intent that starts the game. The save field carries the stored row from the test to the @After,
 * which deletes it through the same DAO, so the row is gone before a later test reads the shared
 * database singleton. Loading the list and starting the game both happen asynchronously, so each
 * is awaited with TestSupport.waitUntil before the next step.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.game.BaseGameActivity;
import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameStateListDao;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** E14 per-game saves: tapping a save of a downloaded game starts the game with that save (delete: EmuStateManagerActivityTest). */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the launch logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class EmuStateChildLoadJobsTest {

    /**
     * Set by the test to the row as read back from the database; dropTheSave deletes exactly this
     * row.
     */
    private StateEntity save;

    @After
    public void dropTheSave() {
        // the app's database singleton outlives a test, its rows must not
        dao().deleteGameStateListItem(save);
    }

    private static GameStateListDao dao() {
        // This is the same database the activity under test reads, reached through the application
        // context.
        return GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).getGameStateListDao();
    }

    @Test
    public void tappingASaveStartsTheGameWithIt() throws Exception {
        // 像素冒险 downloaded, and a save made in it.
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("FC"), "pixel_quest.nes");
        rom.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a ROM left by an earlier test be overwritten instead of failing;
        // the source path is relative to the working directory.
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The save goes under <default save path>FC/save/<game id>/, and the strings are joined
        // without a separator, so the default save path is used exactly as returned.
        File dat = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "FC/save/fc_pixel_quest/load_me.dat");
        dat.getParentFile().mkdirs();
        Files.write(dat.toPath(), "state of load_me".getBytes());
        save = new StateEntity();
        save.setGameId("fc_pixel_quest");
        save.setDataId("1001");
        save.setGameName("像素冒险");
        save.setGameType("FC");
        save.setStateName("load_me");
        save.setData(dat.getAbsolutePath());
        save.setDate(System.currentTimeMillis());
        dao().addGameStateInfo(save);
        // Read back by its data path so that save holds the stored id, which the row search below
        // compares.
        save = dao().getStateByData(dat.getAbsolutePath());

        // The gameName extra picks which game's saves the screen lists.
        EmuStateChildManagerActivity child = Robolectric.buildActivity(EmuStateChildManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmuStateChildManagerActivity.class).putExtra("gameName", "像素冒险")).setup().get();
        RecyclerView list = child.findViewById(R.id.mRecyclerView);
        BaseQuickAdapter<?, ?> rows = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // Other saves of the game (earlier tests of this JVM) may be listed too: the one made here is tapped.
        TestSupport.waitUntil(() -> rows.getData().stream().anyMatch(r -> ((StateEntity) r).getId() == save.getId()));
        // The wait above has already seen this id, so the scan stops inside the list; position
        // ends as a data index, not an adapter position.
        int position = 0;
        while (((StateEntity) rows.getData().get(position)).getId() != save.getId()) {
            position++;
        }
        list.measure(0, 0);
        // A very tall layout gives every row a view holder; findViewHolderForAdapterPosition
        // returns null for rows that were not laid out.
        list.layout(0, 0, 1080, 100000);
        // Adapter positions count header rows first, so a save at data index 2 below one header is
        // adapter position 3.
        list.findViewHolderForAdapterPosition(position + rows.getHeaderLayoutCount()).itemView.performClick();
        TestSupport.waitUntil(() -> shadowOf(child).peekNextStartedActivity() != null);

        // Unlike the peek used while waiting, this takes the Intent off the shadow's queue.
        Intent game = shadowOf(child).getNextStartedActivity();
        assertEquals(RetroGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("fc_pixel_quest", game.getStringExtra("GameId"));
        assertEquals(rom.getAbsolutePath(), game.getStringExtra("RomPath"));
        // The launch carries the save path after BaseGameActivity.convertStatePath, not the raw
        // .dat path written above.
        assertEquals(BaseGameActivity.convertStatePath(dat.getAbsolutePath()), game.getStringExtra("SaveStatePath"));
        // The FC system is expected to launch with the core named fceumm.
        assertEquals("fceumm", ((EmuSystem) game.getParcelableExtra("EmuSystem")).getCoreName().name());
    }
}
