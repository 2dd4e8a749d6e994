/*
 * Drives the search page: hot words, typed queries, system and language tabs on the results, and
 * the stored search history. The page swaps a single view inside mContentView between the history
 * and hot-word view and the results view. shown asserts there is exactly one such view and returns
 * it, and results and history read the results adapter and the history table. search types into
 * the box and sends the keyboard's search action, followed by MainFragmentTest.settle so
 * asynchronous work finishes first; open must run before the other helpers, since they all use
 * page.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.GameSearchHistoryKey;
import com.galdanix.main.fragments.MainFragmentTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B6 search with hot words, history and filters; B7 clear the search history. */
@RunWith(RobolectricTestRunner.class)
public class GameSearchActivityTest {

    /**
     * Set by open; every helper below reaches the screen through it.
     */
    private GameSearchActivity page;

    private void open() {
        page = Robolectric.buildActivity(GameSearchActivity.class).setup().get();
        MainFragmentTest.settle();
    }

    /** The one view shown under the search box (history/hot words, or results). */
    private View shown() {
        FrameLayout content = page.findViewById(R.id.mContentView);
        // A failure here means the content frame holds both views or none.
        assertEquals(1, content.getChildCount());
        return content.getChildAt(0);
    }

    private List<String> results() {
        RecyclerView list = shown().findViewById(R.id.mRecyclerView);
        List<String> names = new ArrayList<>();
        for (Object game : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            names.add(((GameInfo) game).getGamename());
        }
        return names;
    }

    private List<String> history() {
        List<String> keys = new ArrayList<>();
        // Read from the database, not the screen, in the order the DAO returns them, so the checks
        // see what was stored.
        for (GameSearchHistoryKey key : GameInfoDatabase.getInstance(page).getGameSearchHistoryDao().getAll()) {
            keys.add(key.getData());
        }
        return keys;
    }

    private void search(String text) {
        EditText box = page.findViewById(R.id.edSearch);
        box.setText(text);
        // Sends the same action as the keyboard's search key, which starts the search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainFragmentTest.settle();
    }

    @Test
    public void hotWordSearchIsRememberedAndFilteredBySystemAndLanguage() {
        open();
        RecyclerView hot = shown().findViewById(R.id.mHotRecyclerView);
        BaseQuickAdapter<?, ?> hotWords = (BaseQuickAdapter<?, ?>) hot.getAdapter();
        assertEquals(Arrays.asList("格斗", "像素", "赛车"), hotWords.getData().subList(0, 3));
        // Tapping a hot word fills the box and runs the search, which is also recorded in the
        // history.
        hot.getChildAt(2).performClick(); // 赛车
        MainFragmentTest.settle();
        assertEquals("赛车", ((EditText) page.findViewById(R.id.edSearch)).getText().toString());
        assertEquals(Arrays.asList("疾风赛车"), results());
        assertEquals(Arrays.asList("赛车"), history());

        search("u");
        // The query u matches four games before any filter.
        assertEquals(4, results().size());
        TabLayout systems = shown().findViewById(R.id.mTabLayout);
        for (int i = 0; i < systems.getTabCount(); i++) {
            // The FC tab is found by its text, so the check does not depend on its position.
            if ("FC".contentEquals(systems.getTabAt(i).getText())) {
                systems.selectTab(systems.getTabAt(i));
            }
        }
        MainFragmentTest.settle();
        assertEquals(Arrays.asList("像素冒险", "坦克守卫"), results());
        TabLayout languages = shown().findViewById(R.id.mTabLayoutLang);
        languages.selectTab(languages.getTabAt(2)); // 英文
        MainFragmentTest.settle();
        assertEquals(Arrays.asList("坦克守卫"), results());
        // Only the two queries are recorded; changing the system and language tabs adds no entry.
        assertEquals(Arrays.asList("赛车", "u"), history());
    }

    @Test
    public void blankQueryIsIgnored() {
        open();
        View before = shown();
        search("   ");
        // The same view object stays shown, so a blank query neither switches to results nor is
        // recorded.
        assertEquals(before, shown());
        assertTrue(history().isEmpty());
    }

    @Test
    public void clearingTheHistoryHidesItAndTheNextSearchIsRememberedAgain() {
        open();
        search("像素");
        // Back from the results returns to the history view.
        page.onBackPressed(); // back to the history
        MainFragmentTest.settle();
        View history = shown();
        assertEquals(View.VISIBLE, history.findViewById(R.id.lySearchHistory).getVisibility());

        // The delete button clears the stored history and hides its section at once.
        history.findViewById(R.id.btnDelete).performClick();
        assertEquals(View.GONE, history.findViewById(R.id.lySearchHistory).getVisibility());
        assertTrue(history().isEmpty());

        search("像素");
        // After clearing, a new search is recorded again.
        assertEquals(Arrays.asList("像素"), history());
    }
}
