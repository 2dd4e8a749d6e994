/*
 * Tests that DataSetProcessProxy holds edits until the main looper runs, then applies them to the
 * wrapped list in call order and reports each one to the observer. The observer writes every
 * callback into events as text, so each test checks both the final list and the order of the
 * reports.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lobby's room and player lists change only through DataSetProcessProxy, on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSetProcessProxyTest {

    private final List<String> events = new ArrayList<>();
    private final IDataChangeObserver observer = new IDataChangeObserver() {
        @Override public void onItemRemoved(int position) { events.add("removed " + position); }
        @Override public void onItemRangeRemoved(int start, int count) { events.add("range " + start + "," + count); }
        @Override public void onItemChanged(int position) { events.add("changed " + position); }
        @Override public void onItemInserted(int position) { events.add("inserted " + position); }
    };

    @Test
    public void editsApplyOnTheMainLooperAndReportTheirPositions() {
        List<String> rooms = new ArrayList<>(Arrays.asList("a", "b", "c"));
        DataSetProcessProxy<String> proxy = new DataSetProcessProxy<>(rooms, observer);

        // Index 9 is past the end of three items, and the test expects an append reported as
        // "inserted 3".
        proxy.onAddData(9, "d");
        proxy.onUpdateData(0, "A");
        proxy.onRemoveData(1);
        // Nothing has changed yet, because the edits run only when the main looper is idled.
        assertEquals(Arrays.asList("a", "b", "c"), rooms);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A", "c", "d"), rooms);
        assertEquals(Arrays.asList("inserted 3", "changed 0", "removed 1"), events);
    }

    @Test
    public void badIndexesAndNullItemsAreDroppedAndClearReportsTheOldSize() {
        List<String> rooms = new ArrayList<>(Arrays.asList("a", "b"));
        DataSetProcessProxy<String> proxy = new DataSetProcessProxy<>(rooms, observer);

        // Index 2 equals the size, so it is out of range, like -1 below.
        proxy.onUpdateData(2, "x");
        proxy.onRemoveData(-1);
        proxy.onAddData(0, null);
        proxy.onClearData();
        // The second clear finds the list empty, so it reports nothing; only the first clear adds
        // "range 0,2".
        proxy.onClearData();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rooms.size());
        assertEquals(Arrays.asList("range 0,2"), events);
    }
}
