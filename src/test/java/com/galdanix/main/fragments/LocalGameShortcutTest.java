/*
 * Pins a launcher shortcut for a downloaded game by swiping its row on the games tab and tapping
 * the second menu button, then reads the pins back from ShortcutManager. The game table is emptied
 * first, so the row at position 0 is the one game added here. The pinned shortcut's id, label,
 * target activity and data-id extra must all match that game.
 */
package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.activitys.ShortcutGameLaunch;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** D3 pin a launcher shortcut of a downloaded game (tab 游戏, swipe a row, 快捷方式). */
@RunWith(RobolectricTestRunner.class)
public class LocalGameShortcutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void swipingARowAndTappingShortcutPinsTheGameToTheLauncher() throws Exception {
        // the launcher permissions are normal ones of the manifest, granted at install on a device (Robolectric grants
        // none): without them addShortcut's permission request never answers and the icon is never loaded
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                "com.android.launcher.permission.INSTALL_SHORTCUT", "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        // The activity is built after the grant, so the shortcut flow finds the permissions
        // already held.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle();
        GameInfoDatabase db = GameInfoDatabase.getInstance(app);
        for (GameInfo g : db.getGameListDao().getAll()) {
            db.getGameListDao().delete(g.getGameid());
        }
        GameInfo game = TestSupport.catalogueGame("1001");
        TestSupport.downloaded(game, game.getFilename());
        TabLayout tabs = home.findViewById(R.id.mTabLayout);
        tabs.selectTab(tabs.getTabAt(1));
        TestSupport.idle();
        // This stays null unless a LocalGameFragment is attached once the tab switch has idled.
        RecyclerView list = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalGameFragment) {
                list = f.getChildFragmentManager().findFragmentByTag("LocalGameFromNetFragment").requireView()
                        .findViewById(R.id.mRecyclerView);
            }
        }

        // Button index 1 of the revealed menu is the shortcut action; LocalGameFragmentTest taps
        // index 0 to delete.
        LocalGameFragmentTest.swipeMenu(list, 0, 1);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Pinning completes only after the icon loads, so the test polls until a pinned shortcut
        // appears.
        TestSupport.waitUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty());

        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut id is the game id, while the launch intent carries the data id in its
        // SHORTCUT_DATA_ID extra.
        assertEquals(game.getGameid(), pinned.get(0).getId());
        assertEquals(game.getGamename(), pinned.get(0).getShortLabel().toString());
        assertEquals(ShortcutGameLaunch.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals(game.getDataId(), pinned.get(0).getIntent().getStringExtra("SHORTCUT_DATA_ID"));
    }
}
