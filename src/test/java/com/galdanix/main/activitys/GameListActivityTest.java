/*
 * Opens a system's game list from the feed's header shortcut and checks the order of its games
 * under the default tab and under a sort tab. It also checks the result of a category filter
 * chosen in the side drawer, and that the tab tapped last decides what is shown. names reads game
 * names from the adapter's data, and chooseTag clicks a tag in one of the drawer's grids.
 * MainFragmentTest.settle follows each step so asynchronous loads are done before the list is
 * read.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.fragments.MainFragment;
import com.galdanix.main.fragments.MainFragmentTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B3 browse by system: header icon -> GameListActivity, sort tabs, drawer filter. */
@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, not its views, so rows that are not laid out still count.
        for (Object game : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            names.add(((GameInfo) game).getGamename());
        }
        return names;
    }

    /** Clicks the tag with this text in one of the drawer's grids. */
    private static void chooseTag(RecyclerView grid, String text) {
        // Only laid-out children are searched, so the tag must be among the grid's visible rows.
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.TextView tag = grid.getChildAt(i).findViewById(R.id.tvName);
            if (tag.getText().toString().equals(text)) {
                tag.performClick();
                return;
            }
        }
        // When no tag matches, the test fails naming the missing text rather than with a null
        // view.
        throw new AssertionError("no tag " + text);
    }

    @Test
    public void systemListIsSortedByTabAndFilteredInTheDrawer() {
        MainFragment feed = MainFragmentTest.startFeed();
        RecyclerView rows = feed.getView().findViewById(R.id.mRecyclerView);
        // The feed's first row holds the header of system shortcuts in a nested list.
        RecyclerView header = rows.getChildAt(0).findViewById(R.id.mRecyclerView);
        // the ninth shortcut is FC
        header.getChildAt(8).performClick();
        Intent open = shadowOf(feed.getActivity()).getNextStartedActivity();
        // The list page is built from the Intent the shortcut started, which carries the chosen
        // system.
        GameListActivity page = Robolectric.buildActivity(GameListActivity.class, open).setup().get();
        MainFragmentTest.settle();
        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        // The default tab's order for FC.
        assertEquals(Arrays.asList("像素冒险", "坦克守卫"), names(list));

        TabLayout tabs = page.findViewById(R.id.mTabLayout);
        tabs.selectTab(tabs.getTabAt(4)); // 最多下载
        MainFragmentTest.settle();
        // This sort tab reverses the two FC games.
        assertEquals(Arrays.asList("坦克守卫", "像素冒险"), names(list));

        page.findViewById(R.id.btnGameFilter).performClick();
        MainFragmentTest.settle();
        chooseTag(page.findViewById(R.id.mRecyclerViewCategory), "射击");
        // Confirming applies the category and, as checked below, closes the drawer.
        page.findViewById(R.id.btnOk).performClick();
        MainFragmentTest.settle();
        // Only the game tagged with the chosen category remains.
        assertEquals(Arrays.asList("坦克守卫"), names(list));
        DrawerLayout drawer = page.findViewById(R.id.mDrawerLayout);
        assertEquals(false, drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void aQuickSecondTabTapShowsOnlyThatTabsGames() {
        MainFragment feed = MainFragmentTest.startFeed();
        RecyclerView rows = feed.getView().findViewById(R.id.mRecyclerView);
        RecyclerView header = rows.getChildAt(0).findViewById(R.id.mRecyclerView);
        header.getChildAt(8).performClick(); // FC
        Intent open = shadowOf(feed.getActivity()).getNextStartedActivity();
        GameListActivity page = Robolectric.buildActivity(GameListActivity.class, open).setup().get();
        MainFragmentTest.settle();

        TabLayout tabs = page.findViewById(R.id.mTabLayout);
        // Both tabs are selected before settle, so both requests can be pending at once.
        tabs.selectTab(tabs.getTabAt(4)); // 最多下载, and back to 综合 before its answer is shown
        tabs.selectTab(tabs.getTabAt(0));
        MainFragmentTest.settle();
        // The default tab's order shows the list kept the answer for the tab tapped last.
        assertEquals(Arrays.asList("像素冒险", "坦克守卫"), names(page.findViewById(R.id.mRecyclerView)));
    }
}
