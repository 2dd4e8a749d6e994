/*
 * Launches a downloaded arcade game from the game list and checks the core it remembers. stkingRow
 * opens the ARCADE list, copies the stub ROM to 街头拳王's save path so the game counts as downloaded,
 * then rebinds the list and returns the game's row. The first test taps the row's button, picks
 * MAME in the core chooser, picks 单人游戏 in the start-type dialog and checks the game screen's
 * intent. The second test seeds the remembered core, long-presses the row to clear it, and checks
 * that the chooser opens again.
 */
package com.galdanix.main.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.GameListActivity;
import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.dialogs.GameStartTypeDialog;
import com.galdanix.main.dialogs.GameSystemChooseDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** C5 launch a downloaded game from the game list (core chooser, start type, GameStartTask, game screen); C6 forget the remembered core. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the launch logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class GameLaunchJobsTest {

    /**
     * Measuring and laying out on a 1080 by 1920 area makes the list create and bind its child
     * rows; without this, getChildCount stays 0 and findViewHolderForAdapterPosition returns null.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The arcade list with 街头拳王's ROM already at its save path (downloaded); answers its row. */
    private static View stkingRow(GameListActivity[] page) throws Exception {
        Intent open = new Intent().putExtra("type", "ARCADE").putExtra("name", "街机");
        open.setClassName("com.galdanix.main", GameListActivity.class.getName());
        page[0] = Robolectric.buildActivity(GameListActivity.class, open).setup().get();
        RecyclerView list = page[0].findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getData().size(); i++) {
            if ("arcade_stking".equals(((GameInfo) adapter.getData().get(i)).getGameid())) {
                // Adapter positions count header views before the data, so the header count is
                // added to the data index: with one header, data item 3 sits at position 4.
                position = i + adapter.getHeaderLayoutCount();
                File rom = GameListHelper.getGameSavePath((GameInfo) adapter.getData().get(i));
                rom.getParentFile().mkdirs();
                // REPLACE_EXISTING lets a ROM already copied by an earlier test in this JVM be
                // overwritten instead of failing.
                Files.copy(new File("stubs/data/files/stking.zip").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Fails when the list has no game with the id arcade_stking.
        assertTrue(position >= 0);
        // Rebinding after the copy makes the row show its downloaded state, and the layout call
        // creates the view holder read next.
        adapter.notifyDataSetChanged();
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the core named in the chooser the row's button opened. */
    private static void chooseCore(GameListActivity page, String title) {
        // The chooser is a dialog fragment, found by its tag rather than through ShadowDialog.
        GameSystemChooseDialog chooser = (GameSystemChooseDialog) page.getSupportFragmentManager().findFragmentByTag("GameSystemChooseDialog");
        assertNotNull(chooser);
        RecyclerView cores = chooser.requireView().findViewById(R.id.mRecyclerView);
        // The chooser's list needs its own layout before its children can be searched.
        layout(cores);
        for (int i = 0; i < cores.getChildCount(); i++) {
            if (title.equals(((TextView) cores.getChildAt(i).findViewById(R.id.tvName)).getText().toString())) {
                cores.getChildAt(i).performClick();
                TestSupport.idle();
                return;
            }
        }
        // Reached only when no row carries the title, so a renamed core fails here with a clear
        // message.
        throw new AssertionError("no core " + title);
    }

    @Test
    public void downloadedGameStartsInTheChosenCore() throws Exception {
        GameListActivity[] page = new GameListActivity[1];
        View row = stkingRow(page);
        row.findViewById(R.id.mDownloadProgressButton).performClick();
        TestSupport.idle();
        chooseCore(page[0], "MAME");
        // Picking a core stores its lowercase name under the game id in the game_system_record
        // store.
        assertEquals("mame", MMKVUtils.MMKVWithName("game_system_record").decodeString("arcade_stking", null));

        // The start-type dialog appears after the chooser closes, so the test polls for it.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GameStartTypeDialog);
        GameStartTypeDialog startType = (GameStartTypeDialog) ShadowDialog.getLatestDialog();
        RecyclerView types = startType.findViewById(R.id.mRecyclerView);
        layout(types);
        for (int i = 0; i < types.getChildCount(); i++) {
            View item = types.getChildAt(i);
            // Each start-type item's label is read from the view with this id.
            if ("单人游戏".equals(((TextView) item.findViewById(R.id.umeng_socialize_shareboard_pltform_name)).getText().toString())) {
                item.performClick();
            }
        }
        TestSupport.waitUntil(() -> shadowOf(page[0]).peekNextStartedActivity() != null);
        Intent game = shadowOf(page[0]).getNextStartedActivity();
        assertEquals(RetroGameActivity.class.getName(), game.getComponent().getClassName());
        // The chosen core reaches the game screen through the EmuSystem extra.
        assertEquals("mame", ((EmuSystem) game.getParcelableExtra("EmuSystem")).getCoreName().name());
        assertEquals("stking.zip", new File(game.getStringExtra("RomPath")).getName());
    }

    @Test
    public void longPressForgetsTheRememberedCore() throws Exception {
        // Seeds a remembered core, as an earlier pick of MAME would leave it.
        MMKVUtils.MMKVWithName("game_system_record").putString("arcade_stking", "mame");
        GameListActivity[] page = new GameListActivity[1];
        View row = stkingRow(page);
        // performLongClick returns true only when a listener handled the press.
        assertTrue(row.performLongClick());
        TestSupport.idle();
        // The record is left holding an empty value rather than removed, because the null default
        // is not what comes back.
        assertEquals("", MMKVUtils.MMKVWithName("game_system_record").decodeString("arcade_stking", null));
        assertEquals("当前游戏所关联的模拟器核心已重置.", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.mDownloadProgressButton).performClick();
        TestSupport.idle();
        // With no core remembered, tapping the button opens the chooser again instead of
        // launching.
        assertNotNull(page[0].getSupportFragmentManager().findFragmentByTag("GameSystemChooseDialog"));
    }
}
