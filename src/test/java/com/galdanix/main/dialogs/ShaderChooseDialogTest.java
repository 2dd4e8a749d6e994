/*
 * Opens the emulator settings, taps the display row to get ShaderChooseDialog, sets its three
 * wheels and confirms. It then checks the row text and the saved shader config. A second settings
 * screen built afresh must show the same text, which shows the choice was saved and not only
 * shown.
 */
package com.galdanix.main.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.EmuSettingActivity;
import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.main.views.datepicker.WheelView;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** G28/E11 shaders: the filter row of the emulator settings opens ShaderChooseDialog with ShaderManager's shaders. */
@RunWith(RobolectricTestRunner.class)
public class ShaderChooseDialogTest {

    @Test
    public void chosenShadersAreShownAndSaved() {
        EmuSettingActivity activity = Robolectric.buildActivity(EmuSettingActivity.class).setup().get();
        activity.findViewById(R.id.lyDisplay).performClick();
        TestSupport.idle();
        // The cast takes the last dialog Robolectric saw as the one the tap opened.
        ShaderChooseDialog dialog = (ShaderChooseDialog) ShadowDialog.getLatestDialog();
        // position 0 of each wheel is "无", then ShaderManager's names
        ((WheelView) dialog.findViewById(R.id.wv_choose_view)).setCurrentItem(2);
        ((WheelView) dialog.findViewById(R.id.wv_choose_view2)).setCurrentItem(1);
        ((WheelView) dialog.findViewById(R.id.wv_choose_view3)).setCurrentItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Wheels at 2, 1 and 0 give two shader names joined by +, and the third wheel at 无 adds
        // nothing; the first wheel's position, 2, is the index stored in the config.
        assertEquals("边缘平滑+扫描线", ((TextView) activity.findViewById(R.id.tvDisplay)).getText().toString());
        assertEquals(2, EmuConfigUtil.getInstance(activity).getEmuConfig().getShaderConfig().getHqShaderIndex());
        EmuSettingActivity again = Robolectric.buildActivity(EmuSettingActivity.class).setup().get();
        assertEquals("边缘平滑+扫描线", ((TextView) again.findViewById(R.id.tvDisplay)).getText().toString());
    }
}
