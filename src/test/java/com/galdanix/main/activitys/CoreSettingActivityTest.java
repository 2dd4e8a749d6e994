/*
 * Checks that a per-core option for the FC system is saved when its settings screen is destroyed
 * and is shown again by a fresh screen. open builds CoreSettingActivity for the first FC entry
 * that EmuSystemManager returns. row lays out the option list and finds a row by its title. The
 * test picks a new value from the choice dialog, tears the screen down and opens it again.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** E10 per-core settings: an option changed for the FC core is saved when the screen goes and shown again. */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingActivityTest {

    private static ActivityController<CoreSettingActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoreSettingActivity.class);
        // getEmuSystem returns an array and its first entry is used; the cast makes putExtra pick
        // the Parcelable overload.
        intent.putExtra("emuSystem", (Parcelable) EmuSystemManager.getInstance().getEmuSystem("FC")[0]);
        ActivityController<CoreSettingActivity> controller = Robolectric.buildActivity(CoreSettingActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /** The option row titled name, after laying the list out in full. */
    private static View row(CoreSettingActivity activity, String name) {
        // The option list is taken as the first child of mCoreSettingHolder.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.mCoreSettingHolder)).getChildAt(0);
        // An exact height of 20000 px lets the RecyclerView create a view for every option at
        // once, so rows far down the list can still be found by title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvName);
            // contentEquals compares against the CharSequence text, which need not be a String.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        // Failing with the missing title is clearer than a null view further on.
        throw new AssertionError("no option " + name);
    }

    @Test
    public void aChangedOptionIsSavedAndReadBack() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ActivityController<CoreSettingActivity> controller = open();
        // On a fresh run the 调色板 option starts at 默认; row lays the list out again on each call, so
        // it shows the latest value.
        assertEquals("默认", ((TextView) row(controller.get(), "调色板").findViewById(R.id.tvValue)).getText().toString());

        row(controller.get(), "调色板").performClick();
        TestSupport.idle();
        ListView choices = TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Item 3 of the dialog's list is clicked, and the next check expects it to be RGB;
        // ListView.performItemClick accepts a null view.
        choices.performItemClick(null, 3, 3);
        TestSupport.idle();
        assertEquals("RGB", ((TextView) row(controller.get(), "调色板").findViewById(R.id.tvValue)).getText().toString());
        // Pausing, stopping and destroying the screen runs the lifecycle steps on which the option
        // is saved.
        controller.pause().stop().destroy();

        // A new instance reads the stored value, so RGB here proves the value was persisted and
        // not merely held in the first screen's views.
        CoreSettingActivity again = open().get();
        assertEquals("RGB", ((TextView) row(again, "调色板").findViewById(R.id.tvValue)).getText().toString());
    }
}
