package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameUploadDialog;
import com.galdanix.main.entitys.GameShareItem;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import shadows.galdanixnetcore.ShadowAPI;

import java.time.Duration;
import java.util.List;

/** E20 review my uploads and resubmit a rejected one. */
@RunWith(RobolectricTestRunner.class)
public class GameShareListActivityTest {

    /** Where cloud storage keeps the files of an earlier upload (loopback: nothing is fetched from it). */
    private static final String COS = "http://127.0.0.1:9/galdanix-YOUR_APP_ID/upload/u1001/";

    private String dataId;

    /** An earlier upload of the user, as GameUploadDialog sent it after its files were in cloud storage, rejected at review. */
    @Before
    public void rejectedUpload() {
        TestSupport.login("jack");
        API.getInstance().shareGame(null, "u1001", "", COS + "icon.png", "Homebrew Hero", "中文", "u1001.zip", "FC", "动作",
                "2048", "A homebrew platformer.", COS + "u1001.zip", "FC",
                new String[]{COS + "shot1.png", COS + "shot2.png", COS + "shot3.png", COS + "shot4.png"},
                new String[]{COS + "u1001.zip"}, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        TestSupport.idle();
        dataId = GameShareJobsTest.myUploads().get(0).getDataId();
        ShadowAPI.reviewSharedGame(dataId, false, "截图不清晰");
    }

    private static View firstRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tvStatusInfo)).getText().toString();
    }

    @Test
    public void rejectedUploadIsListedAndResubmittedForReview() {
        GameShareListActivity activity = Robolectric.buildActivity(GameShareListActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        View row = firstRow(list);
        assertEquals("Homebrew Hero", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("审核未通过", status(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnRemark).getVisibility());

        row.performClick();
        TestSupport.idle();
        GameUploadDialog dialog = (GameUploadDialog) activity.getSupportFragmentManager().findFragmentByTag("GameUploadDialog");
        assertEquals("A homebrew platformer.", ((EditText) dialog.requireView().findViewById(R.id.edDetail)).getText().toString());
        ((EditText) dialog.requireView().findViewById(R.id.edDetail)).setText("A homebrew platformer with clear screenshots.");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        dialog.requireView().findViewById(R.id.btn_save).performClick();
        TestSupport.waitUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

        List<GameShareItem> mine = GameShareJobsTest.myUploads();
        assertEquals(1, mine.size());
        assertEquals(dataId, mine.get(0).getDataId());
        assertEquals(0, mine.get(0).getStatus());
        assertEquals("A homebrew platformer with clear screenshots.", mine.get(0).getDescription());
        assertEquals(COS + "u1001.zip", mine.get(0).getFileurl());
        assertEquals("正在审核", status(firstRow(list)));
    }
}
