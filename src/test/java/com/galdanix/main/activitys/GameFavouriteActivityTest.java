/*
 * Signs in, opens the favourites screen and keeps its adapter, then favourites and unfavourites
 * the first FC game from its detail sheet, checking that same adapter each time. The favourites
 * screen is never rebuilt, so the test shows it follows changes while open.
 * MainFragmentTest.settle runs after every step so asynchronous loads finish before the checks.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameDetailActivity;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.fragments.MainFragmentTest;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** B11 my favourites: GameFavouriteActivity lists what the user favourited and follows changes. */
@RunWith(RobolectricTestRunner.class)
public class GameFavouriteActivityTest {

    @Test
    public void favouritedGameIsListedAndLeavesTheListWhenUnfavourited() {
        TestSupport.login("收藏家");
        GameFavouriteActivity favourites = Robolectric.buildActivity(GameFavouriteActivity.class).setup().get();
        MainFragmentTest.settle();
        RecyclerView list = favourites.findViewById(R.id.mRecyclerView);
        // Held across the test; every later check reads this same adapter.
        BaseQuickAdapter<GameInfo, ?> adapter = (BaseQuickAdapter<GameInfo, ?>) list.getAdapter();
        // The newly signed-in user starts with no favourites.
        assertEquals(0, adapter.getData().size());

        // favourite 像素冒险 on its detail sheet
        Intent games = new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class)
                .putExtra("type", "FC").putExtra("name", "FC");
        GameListActivity fc = Robolectric.buildActivity(GameListActivity.class, games).setup().get();
        MainFragmentTest.settle();
        ((RecyclerView) fc.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class,
                shadowOf(fc).getNextStartedActivity()).setup().get();
        MainFragmentTest.settle();
        detail.findViewById(R.id.ivFavourite).performClick();
        MainFragmentTest.settle();

        List<GameInfo> listed = adapter.getData();
        assertEquals(1, listed.size());
        assertEquals("像素冒险", listed.get(0).getGamename());

        // A second click on the same icon removes the favourite.
        detail.findViewById(R.id.ivFavourite).performClick();
        MainFragmentTest.settle();
        assertEquals(0, adapter.getData().size());
    }
}
