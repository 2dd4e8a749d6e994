package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.common.utils.DpPxConvertUtil;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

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
        RecyclerView list = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalGameFragment) {
                list = f.getChildFragmentManager().findFragmentByTag("LocalGameFromNetFragment").requireView()
                        .findViewById(R.id.mRecyclerView);
            }
        }

        swipeMenu(list, 0, 1);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        TestSupport.waitUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty());

        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(game.getGameid(), pinned.get(0).getId());
        assertEquals(game.getGamename(), pinned.get(0).getShortLabel().toString());
        assertEquals(ShortcutGameLaunch.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals(game.getDataId(), pinned.get(0).getIntent().getStringExtra("SHORTCUT_DATA_ID"));
    }

    /** Swipes the row to the left and taps the given button of the menu it reveals. */
    private static void swipeMenu(RecyclerView list, int position, int button) {
        TestSupport.layout(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 5;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, t);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y, t + 50);
        touch(list, MotionEvent.ACTION_MOVE, x - 600, y, t + 100);
        touch(list, MotionEvent.ACTION_UP, x - 600, y, t + 150);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        int width = DpPxConvertUtil.dip2px(list.getContext(), 70);
        float menuX = row.getRight() + row.getTranslationX() + width * button + width / 2f;
        t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, menuX, y, t);
        touch(list, MotionEvent.ACTION_UP, menuX, y, t + 50);
        TestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
