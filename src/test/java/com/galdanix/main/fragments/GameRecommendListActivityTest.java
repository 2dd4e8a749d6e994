/*
 * Drives the home feed's more button on the section at adapter position 2, checks that the started
 * intent carries that section's title and the tag "1", then builds GameRecommendListActivity from
 * that same intent. The new screen must show the same title and a first page of 20 games. A
 * pull-up at the end then appends the next page, bringing the list to 29 games, and the footer
 * switches to "没有更多了". The steps depend on each other, so they must run in this order.
 */
package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.testsupport.TestSupport;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** B5 a whole section: the feed's "more" opens GameRecommendListActivity, paged. */
@RunWith(RobolectricTestRunner.class)
public class GameRecommendListActivityTest {

    @Test
    public void moreOfTheHotSectionListsItWholeAndPages() {
        MainFragment feed = MainFragmentTest.startFeed();
        RecyclerView rows = feed.getView().findViewById(R.id.mRecyclerView);
        // row 2 is the hot section
        rows.scrollToPosition(2);
        MainFragmentTest.settle();
        // findViewByPosition only finds a row that is laid out, so the scroll and the settle
        // before this line must come first.
        rows.getLayoutManager().findViewByPosition(2).findViewById(R.id.btnMore).performClick();
        Intent open = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals("热门游戏", open.getStringExtra("title"));
        assertEquals("1", open.getStringExtra("tag"));

        // Building the activity from the captured intent hands it the same title and tag extras
        // the feed sent, so the page lists that section.
        GameRecommendListActivity page = Robolectric.buildActivity(GameRecommendListActivity.class, open).setup().get();
        MainFragmentTest.settle();
        assertEquals("热门游戏", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        List<GameInfo> games = ((BaseQuickAdapter<GameInfo, ?>) list.getAdapter()).getData();
        assertEquals(20, games.size());
        assertEquals("街头拳王", games.get(0).getGamename());
        assertEquals("口袋钓鱼", games.get(10).getGamename());

        // pulled up at its end, the list appends the next page, the last one, and shows it has no more
        TestSupport.pullUp(list);
        TestSupport.waitUntil(() -> games.size() > 20);
        // A size of 29 means the second page added 9 games after the first 20, so positions 20 and
        // 27 are that page's first and eighth games.
        assertEquals(29, games.size());
        assertEquals("小游戏 10", games.get(20).getGamename());
        assertEquals("小游戏 17", games.get(27).getGamename());
        SmartRefreshLayout layout = page.findViewById(R.id.mSmartRefreshLayout);
        assertEquals("没有更多了", ((TextView) layout.getRefreshFooter().getView()).getText().toString());
    }
}
