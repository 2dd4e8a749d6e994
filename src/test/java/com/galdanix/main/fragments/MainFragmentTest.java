package com.galdanix.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.adapters.GameAllListAdapter;
import com.galdanix.main.entitys.GameAllListItem;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.testsupport.TestSupport;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B1 home feed: the four partitions, pull-to-refresh and load-more of the featured list. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The launcher screen with storage granted, showing the home feed. */
    public static MainFragment startFeed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // a fresh install: no storage path kept by an earlier test's app
        FileDirManager.getInstance().clearInitPath();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return (MainFragment) home.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    private static List<String> firstGames(GameAllListAdapter feed) {
        List<String> names = new ArrayList<>();
        for (GameAllListItem section : feed.getData()) {
            if (section.getItemType() > 1) {
                names.add(section.getData().get(0).getGamename());
            }
        }
        return names;
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void feedShowsThePartitionsRefreshesAndLoadsMore() {
        MainFragment fragment = startFeed();
        RecyclerView list = fragment.getView().findViewById(R.id.mRecyclerView);
        GameAllListAdapter feed = (GameAllListAdapter) list.getAdapter();
        // header, then latest / hot / most downloaded / featured
        assertEquals(5, feed.getData().size());
        assertEquals(Arrays.asList("魔法学院", "街头拳王", "街头拳王", "街头拳王"), firstGames(feed));
        GameAllListItem featuredBefore = feed.getData().get(4);
        assertEquals(20, featuredBefore.getData().size());

        // pulled down, the feed reloads and the layout finishes refreshing
        SmartRefreshLayout refresh = fragment.getView().findViewById(R.id.mSmartRefreshLayout);
        TestSupport.pullDown(list);
        settle();
        assertNotSame(featuredBefore, feed.getData().get(4));
        assertEquals(RefreshState.None, refresh.getState());
        assertEquals(Arrays.asList("魔法学院", "街头拳王", "街头拳王", "街头拳王"), firstGames(feed));

        // the featured list is the last row: pulled up at the feed's end, it appends its next page, the last one
        TestSupport.pullUp(list);
        TestSupport.waitUntil(() -> feed.getAdapterByType(6).getData().size() > 20);
        List<GameInfo> featured = feed.getAdapterByType(6).getData();
        assertEquals(21, featured.size());
        assertEquals("小游戏 17", featured.get(20).getGamename());
        assertEquals("没有更多了", ((TextView) refresh.getRefreshFooter().getView()).getText().toString());
    }
}
