/*
 * Opens the system-shortcut screen and uses hand-built touch events to drag the first shortcut
 * past the middle of the second. It then checks the order saved as JSON under the MMKV key
 * emu_type_display_1.2, and the order EmuTypes.loadDisplayList reads back. The main looper is
 * idled by hand after each step, so the long press, each drag step and the drop each get their
 * time.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.entitys.EmuTypes;
import com.galdanix.runtime.utils.MMKVUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** B4 reorder the system shortcuts by dragging; the order is kept in KV emu_type_display_1.2. */
@RunWith(RobolectricTestRunner.class)
public class EmuTypeDisplayActivityTest {

    private static void touch(RecyclerView list, int action, float x, float y, long downTime) {
        // Every event carries the time of the first ACTION_DOWN, so the list treats them as one
        // gesture; recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheFirstShortcutOntoTheSecondSavesTheNewOrder() {
        EmuTypeDisplayActivity page = Robolectric.buildActivity(EmuTypeDisplayActivity.class).setup().get();
        // Idling lets the list lay out its children, so getChildAt finds the first two shortcuts.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // The pointer stays at the vertical middle of the first shortcut; the drag is horizontal
        // only.
        float y = first.getTop() + first.getHeight() / 2f;
        float startX = first.getLeft() + first.getWidth() / 2f;
        // past the middle of the second shortcut
        float endX = second.getLeft() + second.getWidth() * 0.75f;

        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, startX, y, down);
        // a long press picks the shortcut up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ten steps of a tenth each, 20 ms apart, so the drag moves gradually; step 5 is halfway
        // from startX to endX.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, startX + (endX - startX) * i / 10f, y, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(list, MotionEvent.ACTION_UP, endX, y, down);
        // Two seconds let the drop settle and the new order be saved before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        EmuTypes[] saved = new Gson().fromJson(MMKVUtils.defaultMMKV().getString("emu_type_display_1.2", null), EmuTypes[].class);
        // The first two shortcuts have traded places.
        assertEquals("3DS", saved[0].getName());
        assertEquals("街机", saved[1].getName());
        assertEquals("3DS", EmuTypes.loadDisplayList().get(0).getName());
    }
}
