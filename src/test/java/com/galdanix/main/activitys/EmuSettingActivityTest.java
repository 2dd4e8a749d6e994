/*
 * Exercises the global emulator settings screen and the vibration settings screen through their
 * rows and choice dialogs, then reads back what EmuConfigUtil stores. choose finds the ListView
 * inside the dialog now showing, clicks the matching entry and confirms. findList searches the
 * dialog's view tree depth first. The tests cover an orientation change applied to all emulators
 * on leaving, a change of aspect ratio and back, and a vibration switch with its intensity.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;
import com.galdanix.virtualpad.VibrateIntensityConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

/** E11 global emulator settings (EmuSettingActivity), E12 vibration settings (VibrateSettingActivity): KV emuconfig_v1.1. */
@RunWith(RobolectricTestRunner.class)
public class EmuSettingActivityTest {

    @Test
    public void aChangedOrientationIsSavedAndAppliedToAllEmulatorsOnLeaving() {
        EmuSettingActivity settings = Robolectric.buildActivity(EmuSettingActivity.class).setup().get();
        // Gives FC a config of its own first, so the last assertion can show that leaving the
        // screen removed it.
        EmuConfigUtil.getInstance(settings).saveEmuConfig(new EmuConfig(), EmuSystemId.FC);

        settings.findViewById(R.id.lyScreen).performClick();
        // The orientation is stored as soon as it is picked, before the screen is left; the next
        // two lines check both the label and the stored config.
        choose("自动");
        assertEquals("自动", ((TextView) settings.findViewById(R.id.tvScreen)).getText().toString());
        assertEquals(EmuConfig.ScreenOrientationConfig.AUTO, EmuConfigUtil.getInstance(settings).getEmuConfig().getScreenOrientation());

        // Leaving after a change raises a prompt, and confirming it is what finishes the screen
        // and drops the FC entry.
        settings.findViewById(R.id.btnBack).performClick();
        AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
        apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // isFinishing shows that the confirmed prompt closed the screen.
        assertTrue(settings.isFinishing());
        assertEquals(EmuConfig.ScreenOrientationConfig.AUTO, EmuConfigUtil.getInstance(settings).getEmuConfig().getScreenOrientation());
        // the FC settings of its own are gone: every emulator now follows the global settings
        assertNull(MMKVUtils.MMKVWithName("emuconfig_v1.1").decodeString("FC_emu_config_v1.1", null));
    }

    @Test
    public void pickingTheOriginalAspectRatioBackAfterAChangeSavesIt() {
        EmuSettingActivity settings = Robolectric.buildActivity(EmuSettingActivity.class).setup().get();
        // The starting ratio is read first, so the loop can switch away from it and then back.
        EmuConfig.AspectRatioConfig original = EmuConfigUtil.getInstance(settings).getEmuConfig().getAspectRatio();

        // Each pick is followed by a prompt that must be showing; it is accepted before the label
        // is compared.
        for (String ratio : new String[]{"16:9", original.getName()}) {
            settings.findViewById(R.id.lyEmuType).performClick();
            choose(ratio);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("change prompt for " + ratio, prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            assertEquals(ratio, ((TextView) settings.findViewById(R.id.tvEmuType)).getText().toString());
        }
        // Equality with the starting value shows that the second pick, back to the original, was
        // saved.
        assertEquals(original, EmuConfigUtil.getInstance(settings).getEmuConfig().getAspectRatio());
    }

    @Test
    public void vibrationOnReleaseAndItsIntensityAreSaved() {
        VibrateSettingActivity vibrate = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        // Reads the current state, so the test holds whichever value an earlier run left.
        boolean upWasOn = EmuConfigUtil.getInstance(vibrate).getEmuConfig().isVibrationUpEnable();

        vibrate.findViewById(R.id.mRumbleVibrationUp).performClick();
        TestSupport.idle();
        assertEquals(!upWasOn, EmuConfigUtil.getInstance(vibrate).getEmuConfig().isVibrationUpEnable());
        // lyUpVibrate is hidden when the toggle ends off and shown when it ends on.
        assertEquals(upWasOn ? View.GONE : View.VISIBLE, vibrate.findViewById(R.id.lyUpVibrate).getVisibility());

        vibrate.findViewById(R.id.lyVibrateDownIntensity).performClick();
        choose("极弱");
        assertEquals("极弱", ((TextView) vibrate.findViewById(R.id.tvVibrateDownIntensity)).getText().toString());
        // The 极弱 label is stored as VibrateIntensityConfig.VERY_WEAK.
        assertEquals(VibrateIntensityConfig.VERY_WEAK, EmuConfigUtil.getInstance(vibrate).getEmuConfig().getVibrateIntensityDownConfig());
    }

    /** Picks the entry of the choice dialog now shown and confirms it. */
    private static void choose(String entry) {
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog does not expose its list, so the list is found by searching the decor view.
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by the adapter item's toString, so the shown label must equal the item's
            // string form.
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                // getView builds a row view to pass to the click. Every matching entry is clicked,
                // and with no match nothing is picked before the confirm.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The positive button commits the checked item.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static ListView findList(View view) {
        // Returns the first ListView in depth-first order, or null when the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
