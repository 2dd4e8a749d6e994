package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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
        rows.getLayoutManager().findViewByPosition(2).findViewById(R.id.btnMore).performClick();
        Intent open = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals("热门游戏", open.getStringExtra("title"));
        assertEquals("1", open.getStringExtra("tag"));

        GameRecommendListActivity page = Robolectric.buildActivity(GameRecommendListActivity.class, open).setup().get();
        MainFragmentTest.settle();
        assertEquals("热门游戏", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        List<GameInfo> games = ((BaseQuickAdapter<GameInfo, ?>) list.getAdapter()).getData();
        assertEquals(11, games.size());
        assertEquals("街头拳王", games.get(0).getGamename());
        assertEquals("口袋钓鱼", games.get(10).getGamename());

        // the next page is empty: the list ends
        SmartRefreshLayout layout = page.findViewById(R.id.mSmartRefreshLayout);
        ReflectionHelpers.<OnLoadMoreListener>getField(layout, "mLoadMoreListener").onLoadMore(layout);
        MainFragmentTest.settle();
        assertEquals(11, games.size());
        assertEquals(true, ReflectionHelpers.getField(layout, "mFooterNoMoreData"));
    }
}
