/*
 * Checks that choosing another storage card in the settings copies the whole data root there and
 * moves the app over to it. The test builds an old root holding a ROM, a finished download record
 * and a save-state row. It then walks through the dialogs in order: the card list, the confirm
 * button, the migration warning and its confirm button. After that it waits for the path label to
 * show the target. Finally it asserts that the files were copied, that every stored path was
 * rewritten to the new root, and that the source was kept while the delete question is still open.
 * latestDialog and message read whichever AlertDialog the screen opened last.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** C8 move storage: Settings "save path" copies the data root to another card with progress and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveJobsTest {

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog, such as the
     * ProgressDialog shown during the copy.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Reads the standard android.R.id.message view, so it only works for dialogs built with a
        // plain message.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clearing the initial path stops later tests from resolving files under this test's deleted
     * temporary root.
     */
    @After
    public void forgetTheMovedRoot() {
        // the root lives in this test's temporary folders; FileDirManager outlives the test
        FileDirManager.getInstance().clearInitPath();
    }

    @Test
    public void theDataRootIsCopiedToTheChosenCardAndUsedFromThen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the primary storage and the app's external files folder must report as mounted, and
        // the storage permissions must be granted, for getSdCardPaths to list more than one card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a second volume: the app's files folder on it is mounted
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> cards = BaseApplication.getInstance().getSdCardPaths();
        // The first listed card is the source and the last is the target; if only one card were
        // listed, the two would be the same path.
        String src = cards.get(0);
        String target = cards.get(cards.size() - 1);
        // Both directory managers are pointed at the source so that the move starts from a
        // consistent old root.
        FileDirManager.getInstance().setDefaultSavePath(src);
        FileDirectoryManager.getInstance().setCurrentDir(src);
        // the app opens its database under the root when it starts (the singleton outlives a test)
        GameInfoDatabase.createInstance(app);
        // a downloaded game, its record and a save state under the old root
        File rom = new File(src, "Roms/FC/pixel_quest.nes");
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), new byte[]{'N', 'E', 'S', 26, 1, 2, 3});
        // Records the ROM as a finished download at its old absolute path, which is the path the
        // move must rewrite.
        DownloadServiceManager.getInstance().addDownloadInfo("game-7", rom.getAbsolutePath(), 1, 1, DownloadTaskStatus.FINISH.ordinal());
        StateEntity state = new StateEntity();
        state.setGameId("game-7");
        state.setGameName("Moving Quest");
        // The save-state path starts with the source root, so its prefix should be replaced with
        // the target after the move.
        state.setData(src + "/Save/FC/save/game-7/slot1.dat");
        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(app, state);

        CommonSettingActivity activity = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        activity.findViewById(R.id.btnSavePath).performClick();
        TestSupport.idle();
        // Chooses the target card by its position in the same list that getSdCardPaths returned.
        TestSupport.findView(latestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, cards.indexOf(target), 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the card shows a warning first, and only the second positive button starts
        // the copy.
        assertEquals("切换SD卡路径会进行数据迁移,过程中请尽量不要退出.", message());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The path label changes to the target only once the move is done, which makes it the
        // completion signal.
        TestSupport.waitUntil(() -> target.contentEquals(((TextView) activity.findViewById(R.id.tvPath)).getText()));

        // Compares the bytes, not just the existence, of the copied ROM.
        assertArrayEquals(Files.readAllBytes(rom.toPath()), Files.readAllBytes(new File(target, "Roms/FC/pixel_quest.nes").toPath()));
        assertEquals(target, FileDirectoryManager.getInstance().getCurrentDir());
        assertEquals(target + "/Roms/FC/pixel_quest.nes", DownloadServiceManager.getInstance().getDownloadTaskInfo("game-7").getLocalFilePath());
        assertEquals(target + "/Save/FC/save/game-7/slot1.dat",
                GameInfoDatabase.getInstance(app).getGameStateListDao().getStateAllByName("Moving Quest").get(0).getData());
        // When the copy ends, the screen asks whether to delete the source, and the source ROM
        // must still exist because that question is left unanswered.
        assertEquals("数据迁移已完成，是否删除源目录?", message());
        assertTrue(rom.exists());
        // A ProgressDialog was shown during the copy and has been dismissed by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
    }
}

