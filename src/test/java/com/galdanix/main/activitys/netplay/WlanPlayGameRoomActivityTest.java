/*
 * Checks that the LAN room screen refuses an address typed without a port. Confirming the join
 * dialog with a bare IP only shows a toast asking for the ip:port format, and the screen binds no
 * service.
 */
package com.galdanix.main.activitys.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.galdanix.main.R;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** W2 join a LAN room by ip:port. */
@RunWith(RobolectricTestRunner.class)
public class WlanPlayGameRoomActivityTest {

    @Test
    public void joiningWithoutAPortOnlyAsksForTheRightFormat() {
        // The screen is built straight from an intent that carries only the game name and hash
        // extras; no launcher activity is involved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WlanPlayGameRoomActivity.class)
                .putExtra("GameName", "游戏").putExtra("GameHash", "hash");
        WlanPlayGameRoomActivity room = Robolectric.buildActivity(WlanPlayGameRoomActivity.class, intent).setup().get();

        room.findViewById(R.id.btnJoin).performClick();
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edIp)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals("请输入正确的IP地址格式如:192.168.1.1:8855", ShadowToast.getTextOfLatestToast());
        // An empty list of bound connections shows the join stopped before the screen tried to
        // reach the netplay service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
