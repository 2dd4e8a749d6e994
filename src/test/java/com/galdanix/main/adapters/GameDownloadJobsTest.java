/*
 * Exercises game downloads from the rows of the 最新 game list: start, pause and resume, an offline
 * click, switching a running download to the high-speed line after a rewarded ad, a ROM already on
 * disk, and the download service as a second process sees it. Each test opens the list and clears
 * any file or task an earlier test left for its game. It then clicks the row's progress button and
 * reads the button's text through reflection. The stubbed download manager's line rate paces each
 * line, while awaitDownloads and waitUntil wait for progress to reach the button and the database.
 */
package com.galdanix.main.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.fragments.GameRecommendListActivity;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shadows.galdanixdownloader.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** C1 download/pause/resume a game from its row, C2 high-speed line, C4 ROM already on disk, C9 download service. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the download click logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class GameDownloadJobsTest {

    /**
     * Screen of the current test; openLatestGames sets it, and aRomAlreadyOnDiskCountsAsDownloaded
     * replaces it by reopening.
     */
    private GameRecommendListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // HomeActivity sets up the backend bridge at start; the download hub is a process singleton
        // that registered with the previous test's download service.
        BaseApplication.getInstance().initAPI();
        // Clearing the static instance makes DownloadListener be created afresh against this
        // test's download service.
        ReflectionHelpers.setStaticField(DownloadListener.class, "instance", null);
    }

    /** The "latest" section (首页 -> whole section) with its game rows. */
    private void openLatestGames() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameRecommendListActivity.class)
                .putExtra("title", "最新").putExtra("tag", "0");
        activity = Robolectric.buildActivity(GameRecommendListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.mRecyclerView);
        // More than two bound rows are needed because the tests use positions 0, 1 and 2.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 2 && list.getChildCount() > 2);
    }

    /** The game of a row; a copy left by an earlier test of this JVM is deleted first, as the local list does. */
    private GameInfo game(int position) {
        GameInfo game = ((GameListAdapter<GameInfo>) list.getAdapter()).getData().get(position);
        // Deleting the files and the task record returns the row to its 获取 (get) state, and
        // notifyItemChanged rebinds it so the button shows that state.
        GameListHelper.deleteGameFiles(game);
        DownloadServiceManager.getInstance().removeDownloadInfo(game.getGameid());
        list.getAdapter().notifyItemChanged(position);
        TestSupport.idle();
        return game;
    }

    private View row(int position) {
        // This holds only for bound rows; the wait in openLatestGames makes sure positions 0 to 2
        // are bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View button(int position) {
        return row(position).findViewById(R.id.mDownloadProgressButton);
    }

    private static String text(View button) {
        // The shown text lives in the button's private mCurrentText field, so every text check
        // here reads it by reflection and breaks if that field is renamed.
        return ReflectionHelpers.getField(button, "mCurrentText").toString();
    }

    private static File servedFile(GameInfo game) {
        // The stub server's copy of the game's file, whose size the downloaded ROM must match.
        return new File("stubs/data/files", GameListHelper.getValidGameFileName(game));
    }

    @Test
    public void downloadPauseResumeMovesTheGameToTheLocalList() throws Exception {
        ShadowDownloadManager.setLineRate(0, 200);
        openLatestGames();
        GameInfo game = game(0);
        assertEquals("获取", text(button(0)));

        button(0).performClick();
        // While running, the button shows a percentage.
        TestSupport.waitUntil(() -> text(button(0)).endsWith("%"));
        GameInfoDatabase db = GameInfoDatabase.getInstance(activity);
        // A started download gets a row in the download list table.
        assertNotNull(db.getGameDownloadListDao().getById(game.getGameid()));

        button(0).performClick();
        // The second click pauses, and the button then reads 继续 (continue).
        TestSupport.waitUntil(() -> text(button(0)).equals("继续"));

        ShadowDownloadManager.setLineRate(0, 0);
        button(0).performClick();
        TestSupport.awaitDownloads();
        // A finished game's button reads 启动 (launch).
        TestSupport.waitUntil(() -> text(button(0)).equals("启动"));

        File rom = GameListHelper.getGameSavePath(game);
        assertTrue(rom.isFile());
        // The saved ROM has the same byte count as the served file.
        assertEquals(Files.size(servedFile(game).toPath()), rom.length());
        // On finishing, the game moves from the download table to the game list table.
        assertNotNull(db.getGameListDao().getById(game.getGameid()));
        assertNull(db.getGameDownloadListDao().getById(game.getGameid()));
    }

    @Test
    public void offlineClickOnlyToasts() {
        openLatestGames();
        GameInfo game = game(1);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        button(1).performClick();
        TestSupport.idle();

        assertEquals("网络不可用，请检查您的网络连接", ShadowToast.getTextOfLatestToast());
        // The click changes nothing: the button stays 获取 and no download row is written.
        assertEquals("获取", text(button(1)));
        assertNull(GameInfoDatabase.getInstance(activity).getGameDownloadListDao().getById(game.getGameid()));
    }

    @Test
    public void rewardedAdSwitchesARunningDownloadToTheHighSpeedLine() throws Exception {
        // so slow on the normal line that only the high-speed line can finish it in time
        ShadowDownloadManager.setLineRate(0, 20);
        openLatestGames();
        GameInfo game = game(2);
        button(2).performClick();
        // lyStatus is the high-speed tap target; the test taps it only after ivSpeed has turned
        // visible while the download runs.
        View highSpeed = row(2).findViewById(R.id.lyStatus);
        TestSupport.waitUntil(() -> row(2).findViewById(R.id.ivSpeed).getVisibility() == View.VISIBLE);

        // Marks the next ad as available before the high-speed tap, which then leads to a confirm
        // dialog.
        TTAdSdk.setNextAdAvailable(true);
        highSpeed.performClick();
        TestSupport.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(button(2)).equals("启动"));

        assertEquals(1, DownloadServiceManager.getInstance().getDownloadTask(game.getGameid()).getCurrentDownloadChannel());
        assertTrue(GameListHelper.getGameSavePath(game).isFile());
    }

    @Test
    public void aRomAlreadyOnDiskCountsAsDownloaded() throws Exception {
        openLatestGames();
        GameInfo game = game(0);
        File rom = GameListHelper.getGameSavePath(game);
        rom.getParentFile().mkdirs();
        // The ROM is copied to its save path by hand and the screen is closed, so reopening it has
        // to find the file without any download.
        Files.copy(servedFile(game).toPath(), rom.toPath());
        activity.finish();

        openLatestGames();
        assertEquals("启动", text(button(0)));
        DownloadTaskInfo info = DownloadServiceManager.getInstance().getDownloadTaskInfo(game.getGameid());
        // Finding the file creates a task record: its status is FINISH and its id is nonzero.
        assertEquals(DownloadTaskStatus.FINISH, info.getStatus());
        assertNotEquals(0, info.getId());
    }

    @Test
    public void theServiceShowsOneNotificationPerTaskAndReachesOtherProcesses() throws Exception {
        // the game process's front of the download service finds the main process's service
        // through the manifest's service registry (PonyServiceManager); the main front starts
        // fresh, as in a new process, so it registers the service in this test's registry
        Context app = RuntimeEnvironment.getApplication();
        // The main front starts from a reset Java side, so its init registers the service again in
        // this test's registry.
        ShadowDownloadManager.resetJavaSide();
        DownloadServiceManager.getInstance().init(app, app.getPackageName(), true);
        // A second DownloadServiceManager, built through its private constructor, stands for the
        // game process's front, apart from the getInstance singleton.
        Constructor<DownloadServiceManager> ctor = DownloadServiceManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        DownloadServiceManager gameProcess = ctor.newInstance();
        List<DownloadTaskStatus> seenInGame = new CopyOnWriteArrayList<>();
        ShadowDownloadManager.setLineRate(0, 1000);
        openLatestGames();
        GameInfo game = game(1);
        // Initialised with the ":game" process name and false, whereas the main front passed the
        // bare package name and true.
        gameProcess.init(app, app.getPackageName() + ":game", false);
        gameProcess.registerDownloadStatusChangeListener(info -> seenInGame.add(info.getStatus()));

        button(1).performClick();
        gameProcess.getDownloadTaskInfo(game.getGameid());
        TestSupport.waitUntil(() -> text(button(1)).endsWith("%"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // One running task gives exactly one notification, titled with the game's name.
        assertEquals(1, shown.size());
        assertEquals(game.getGamename(), shadowOf(shown.get(0)).getContentTitle().toString());

        TestSupport.awaitDownloads();
        TestSupport.waitUntil(() -> text(button(1)).equals("启动"));
        // Once the download finishes, the notification is gone.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The game front's listener must have seen RUNNING; the filename in the message helps when
        // tracing a failure.
        assertTrue(seenInGame + " " + game.getFilename(), seenInGame.contains(DownloadTaskStatus.RUNNING));
        // The last status the game front received is FINISH.
        assertEquals(DownloadTaskStatus.FINISH, seenInGame.get(seenInGame.size() - 1));
    }
}
