/*
 * Drives game downloads through the real screens and checks that removing one stops it and clears
 * its traces. A download can be removed from the queue by swiping its row or from the download
 * dialog by cancelling. Either way, its partial file, its download-manager record and its database
 * row must be gone. setUp opens a game list and slows the shadow downloader, so downloads are
 * still running when they are removed. game picks a row and clears any earlier copy, and touch and
 * swipeAndTapDelete build the swipe gesture on the queue's RecyclerView.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListAdapter;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.GameDownloadDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.fragments.GameRecommendListActivity;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.runtime.downloader.DownloadManager;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import shadows.galdanixdownloader.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** B8 the download queue with swipe delete, C3 cancel a download and its record. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the download click logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class DownloadQueueJobsTest {

    /**
     * The game list screen from which both tests start their downloads.
     */
    private GameRecommendListActivity games;

    @Before
    public void setUp() {
        // Sets up the app's network API before the list screen loads its games.
        BaseApplication.getInstance().initAPI();
        // Resets the static instance of DownloadListener, so the next use creates a fresh one
        // instead of reusing one left by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(DownloadListener.class, "instance", null);
        // slow enough that the downloads are still running when the user removes them
        ShadowDownloadManager.setLineRate(0, 50);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameRecommendListActivity.class)
                .putExtra("title", "最新").putExtra("tag", "0");
        games = Robolectric.buildActivity(GameRecommendListActivity.class, intent).setup().get();
        RecyclerView list = games.findViewById(R.id.mRecyclerView);
        // Waits for both adapter items and laid-out children, because the tests need the row views
        // at positions 0 and 1.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    /** The game of a row; a copy left by an earlier test of this JVM is deleted first, as the local list does. */
    private GameInfo game(int position) {
        RecyclerView list = games.findViewById(R.id.mRecyclerView);
        // The adapter's data list gives the GameInfo behind the row at position.
        GameInfo game = ((GameListAdapter<GameInfo>) list.getAdapter()).getData().get(position);
        GameListHelper.deleteGameFiles(game);
        // Both the files and the download record are removed, so hasRecord is false until the test
        // starts its own download.
        DownloadServiceManager.getInstance().removeDownloadInfo(game.getGameid());
        // Rebinding the row lets its download button show the cleared state before it is clicked.
        list.getAdapter().notifyItemChanged(position);
        TestSupport.idle();
        return game;
    }

    private static File partFile(GameInfo game) {
        // The in-progress file is the save path plus .part; its existence tells the tests that a
        // download has started writing.
        return new File(GameListHelper.getGameSavePath(game).getPath() + ".part");
    }

    private static boolean hasRecord(GameInfo game) {
        return DownloadManager.getInstance().getDownloadInfo(game.getGameid()) != null;
    }

    private static void touch(View target, int action, float x, float y, long downTime, long time) {
        // The event is recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        // Dispatched to the RecyclerView, not to the row, so the list's swipe handling sees the
        // whole gesture.
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Slides the row left to show its menu, then taps the menu's first button. */
    private static void swipeAndTapDelete(RecyclerView list, View row) {
        // Touches land at the row's vertical middle, starting 10 px inside its right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float startX = row.getRight() - 10;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, startX, y, down, down);
        // Ten moves, 20 ms apart, each a further 1/20 of the row width; on a row spanning 0 to
        // 1080, x goes from 1070 down to 530.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, startX - i * row.getWidth() / 20f, y, down, down + i * 20);
        }
        // The UP lands half the row width left of the start, the same x as the last move, 220 ms
        // after the DOWN.
        touch(list, MotionEvent.ACTION_UP, startX - row.getWidth() / 2f, y, down, down + 220);
        // Lets the swipe's settle animation run for 500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A negative translation shows that the row was left open with its menu exposed.
        assertTrue(row.getTranslationX() < 0);
        float menuX = row.getRight() - 5;
        // The tap is a DOWN and an UP 50 ms apart at the same point, so it reads as a click rather
        // than a drag.
        long tap = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, menuX, y, tap, tap);
        touch(list, MotionEvent.ACTION_UP, menuX, y, tap, tap + 50);
    }

    @Test
    public void swipeDeleteRemovesTheRunningDownloadFromTheQueue() {
        GameInfo game = game(0);
        RecyclerView gameList = games.findViewById(R.id.mRecyclerView);
        View button = gameList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mDownloadProgressButton);
        // The row's download button starts the download for game.
        button.performClick();
        // A .part file shows that bytes are being written, so the queue screen has a running
        // download to list.
        TestSupport.waitUntil(() -> partFile(game).isFile());

        GameDownloadingActivity queue = Robolectric.buildActivity(GameDownloadingActivity.class).setup().get();
        RecyclerView list = queue.findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(game.getGamename(), ((TextView) row.findViewById(R.id.tvName)).getText().toString());

        swipeAndTapDelete(list, row);
        // The adapter emptying is the signal that the delete has finished.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 0);

        // After the delete, the empty view is shown, and neither the database row, the download
        // record nor the partial file is left.
        assertEquals(View.VISIBLE, queue.findViewById(R.id.mEmptyView).getVisibility());
        assertNull(GameInfoDatabase.getInstance(queue).getGameDownloadListDao().getById(game.getGameid()));
        assertFalse(hasRecord(game));
        assertFalse(partFile(game).exists());
    }

    @Test
    public void cancellingTheDownloadDialogDropsTheDownloadAndItsRecord() {
        GameInfo game = game(1);
        // Showing the dialog starts the download, as the wait on the .part file below confirms.
        GameDownloadDialog dialog = new GameDownloadDialog(games, game, null, null);
        dialog.show();
        TestSupport.waitUntil(() -> partFile(game).isFile());
        assertTrue(hasRecord(game));
        assertNotNull(GameInfoDatabase.getInstance(games).getGameDownloadListDao().getById(game.getGameid()));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The manager record and the database row may be cleared after the click returns, so the
        // test waits for both.
        TestSupport.waitUntil(() -> !hasRecord(game)
                && GameInfoDatabase.getInstance(games).getGameDownloadListDao().getById(game.getGameid()) == null);

        assertFalse(dialog.isShowing());
        assertFalse(partFile(game).exists());
        // Neither the partial file nor a finished game file is left.
        assertFalse(GameListHelper.getGameSavePath(game).exists());
    }
}
