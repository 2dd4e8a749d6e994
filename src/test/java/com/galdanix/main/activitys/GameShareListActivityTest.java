/*
 * Checks the list of the user's uploads and the resubmit path. The setup makes a real upload
 * through GameShareJobsTest's helpers, records its id and ROM URL, and marks it rejected through
 * ShadowAPI; the test then finds it listed as rejected, opens it by tapping its row, edits the
 * description and submits again. Afterwards the same record, with the same id and ROM URL, is back
 * under review and its row shows that status.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.GameUploadDialog;
import com.galdanix.main.entitys.GameShareItem;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shadows.galdanixnetcore.ShadowAPI;

import java.util.List;

/** E20 review my uploads and resubmit a rejected one. */
@RunWith(RobolectricTestRunner.class)
public class GameShareListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are captured in the setup and compared after resubmission: the same id shows the record
     * was updated rather than a second one added.
     */
    private String dataId;
    private String romUrl;

    /** An earlier upload of the user, made on the share screen (files to cloud storage, then the game), rejected at review. */
    @Before
    public void rejectedUpload() throws Exception {
        // Set before the upload, which writes its files under this root.
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
        TestSupport.login("jack");
        GameShareJobsTest.uploadFromTheShareScreen(tmp);

        GameShareItem upload = GameShareJobsTest.myUploads().get(0);
        dataId = upload.getDataId();
        romUrl = upload.getFileurl();
        // The URL is passed as the message so a failure prints the actual value.
        assertTrue(romUrl, romUrl.startsWith("http://127.0.0.1:"));
        // Rejects the upload with a reason text, as a reviewer would.
        ShadowAPI.reviewSharedGame(dataId, false, "截图不清晰");
        // Clears the upload's success toast; otherwise the resubmit's wait for 提交成功 would match
        // the old toast at once.
        ShadowToast.reset();
    }

    @After
    public void forgetCosRoot() {
        System.clearProperty("cos.local.root");
    }

    private static View firstRow(RecyclerView list) {
        // Lays out the list first, since findViewHolderForAdapterPosition returns null for rows
        // that have no bound view holder.
        TestSupport.layout(list);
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
        // A rejected upload shows its remark button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnRemark).getVisibility());

        // Tapping the row opens the upload dialog filled from the stored upload.
        row.performClick();
        TestSupport.idle();
        GameUploadDialog dialog = (GameUploadDialog) activity.getSupportFragmentManager().findFragmentByTag("GameUploadDialog");
        assertEquals("A homebrew platformer.", ((EditText) dialog.requireView().findViewById(R.id.edDetail)).getText().toString());
        ((EditText) dialog.requireView().findViewById(R.id.edDetail)).setText("A homebrew platformer with clear screenshots.");
        GameShareJobsTest.submit(dialog);

        List<GameShareItem> mine = GameShareJobsTest.myUploads();
        assertEquals(1, mine.size());
        assertEquals(dataId, mine.get(0).getDataId());
        assertEquals(0, mine.get(0).getStatus());
        assertEquals("A homebrew platformer with clear screenshots.", mine.get(0).getDescription());
        assertEquals(romUrl, mine.get(0).getFileurl()); // the stored files are remote: kept, not uploaded again
        // The list is laid out again, so the row read here shows the status after resubmission.
        assertEquals("正在审核", status(firstRow(list)));
    }
}
