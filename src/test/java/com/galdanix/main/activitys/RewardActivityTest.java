/*
 * Drives the reward screen and its supporters list through Robolectric while a user is signed in.
 * The product test loads the product list and taps the first product. It then picks the first
 * entry of the payment dialog, checks the view intent sent to the payment app, and pauses and
 * resumes the activity to act as a return without paying. The supporters test follows the list
 * button's intent into RewardListActivity and checks the row order. Both tests use shownList so
 * that the RecyclerView has bound rows to inspect.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E21 reward products (payment stays unpaid), E22 supporters list. */
@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    private static RecyclerView shownList(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition returns null; the fixed 1080x1920 box gives
        // the rows room to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void payingForAProductOpensThePaymentAppAndAnUnpaidOrderIsReported() {
        TestSupport.login("frank");
        ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class).setup();
        RewardActivity activity = controller.get();
        // Runs the main-looper work posted by setup, such as the product load, before the
        // adapter's items are counted.
        TestSupport.idle();
        RecyclerView products = shownList(activity);
        assertEquals(3, products.getAdapter().getItemCount());
        View coffee = products.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("6元", ((TextView) coffee.findViewById(R.id.tvPrice)).getText().toString());

        coffee.performClick();
        // The click opens a dialog of payment ways, and the newest dialog Robolectric recorded is
        // taken to be that one.
        Dialog payWays = ShadowDialog.getLatestDialog();
        ListView ways = TestSupport.findView(payWays.getWindow().getDecorView(), ListView.class);
        ways.performItemClick(null, 0, 0); // 支付宝
        TestSupport.idle();

        // The payment app is opened with an ACTION_VIEW intent whose URI carries the order number
        // as the utno parameter; only its prefix is checked.
        Intent payApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payApp.getAction());
        assertTrue(payApp.getDataString().startsWith("alipays://galdanix.pay/order?utno="));
        // back from the payment app without paying
        controller.pause().resume();
        // The order check that runs on resume may post its toast, so the looper is drained before
        // the toast is read.
        TestSupport.idle();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportersListRanksTheLargestFirstWithMedals() {
        TestSupport.login("gina");
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        reward.findViewById(R.id.btnList).performClick();
        // The list button only starts RewardListActivity, so the captured intent is replayed to
        // build that screen with the same extras.
        Intent started = shadowOf(reward).getNextStartedActivity();
        assertEquals(RewardListActivity.class.getName(), started.getComponent().getClassName());

        RewardListActivity list = Robolectric.buildActivity(RewardListActivity.class, started).setup().get();
        TestSupport.idle();
        RecyclerView rows = shownList(list);
        assertEquals(3, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("像素玩家", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("66", ((TextView) first.findViewById(R.id.tvPrice)).getText().toString());
        // The top-ranked row shows ivIcon, and the third row checks that the smallest supporter
        // comes last.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivIcon).getVisibility());
        assertEquals("弹珠达人", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tvName)).getText().toString());
    }
}
