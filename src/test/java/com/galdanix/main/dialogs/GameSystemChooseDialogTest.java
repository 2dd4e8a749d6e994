/*
 * Checks the core-choice dialog that GameListHelper.getEmuSystem shows for an arcade game with
 * HomeActivity as its host. The dialog's list is measured and laid out by hand so its rows exist,
 * and then each row's name and system-plus-version line is read. Closing must call the callback
 * with null and leave nothing stored for the game in the game_system_record store.
 */
package com.galdanix.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * C5 core choice: launching a game of a system with several cores lists each core with its system and version;
 * closing the list starts nothing and remembers nothing. (Picking a core is GameLaunchJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class GameSystemChooseDialogTest {

    @Test
    public void eachCoreOfTheSystemIsListedAndClosingPicksNone() {
        // The home screen is built first because the dialog is looked up in its fragment manager.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle();
        AtomicReference<EmuSystem> picked = new AtomicReference<>();
        // called tells a callback that got null apart from a callback that never ran.
        AtomicBoolean called = new AtomicBoolean();
        GameListHelper.getEmuSystem("arcade-game-1", "ARCADE", null, system -> {
            called.set(true);
            picked.set(system);
        });
        TestSupport.idle();

        GameSystemChooseDialog dialog = (GameSystemChooseDialog) home.getSupportFragmentManager().findFragmentByTag("GameSystemChooseDialog");
        RecyclerView list = dialog.requireView().findViewById(R.id.mRecyclerView);
        // A laid-out size of 1080 by 1920 makes the recycler create its rows; without it
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The system has two cores, listed FBNeo then MAME.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("FBNeo", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("MAME", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());

        // The info line is the system label, a separator and the version reported by the MAME core
        // file's info, so the check follows whatever version that file carries.
        assertEquals("街机 丨 " + EmuSystemManager.getInstance().getCoreFileInfo("mame_libretro_android.so").getVersionName(),
                ((TextView) list.getChildAt(1).findViewById(R.id.tvInfo)).getText().toString());

        dialog.requireView().findViewById(R.id.btnClose).performClick();
        TestSupport.idle();
        assertTrue(called.get());
        assertNull(picked.get());
        // Closing stores nothing: decodeString falls back to the null default for the game id.
        assertNull(MMKVUtils.MMKVWithName("game_system_record").decodeString("arcade-game-1", null));
    }
}
