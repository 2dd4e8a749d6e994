/*
 * Starts games through ShortcutGameLaunch, using the same intent a pinned launcher shortcut
 * carries, which is built by shortcut(). When the game's file is on disk, the launch activity is
 * expected to start RetroGameActivity with the ROM path and data id as extras, and then finish.
 * When every trace of the download is gone, it only shows the download-first toast and finishes.
 * The game start runs asynchronously, so both tests poll with TestSupport.waitUntil before they
 * assert anything.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** D4 launch a game from its pinned launcher shortcut (ShortcutGameLaunch). */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the game start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class ShortcutGameLaunchTest {

    /**
     * The shared Robolectric application is used both as the context for the shortcut intent and
     * as the place where started activities are read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the backend bridge is set up when the app started before the shortcut was pinned
        BaseApplication.getInstance().initAPI();
    }

    /**
     * Runs before each test because a shortcut can launch the app without the usual startup path,
     * which would leave the backend bridge uninitialised.
     */
    @Test
    public void theShortcutOfADownloadedGameStartsIt() throws Exception {
        GameInfo game = TestSupport.catalogueGame("1001");
        // Puts the catalogue game's file where the launcher looks for it and returns that file for
        // the path check.
        File rom = TestSupport.downloaded(game, game.getFilename());

        ShortcutGameLaunch launch = Robolectric.buildActivity(ShortcutGameLaunch.class, shortcut(game)).setup().get();

        AtomicReference<Intent> started = new AtomicReference<>();
        // The launch resolves the game off the main thread, so the started intent is polled until
        // it appears; a null result means nothing has been started yet.
        TestSupport.waitUntil(() -> {
            started.set(shadowOf(app).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(RetroGameActivity.class.getName(), started.get().getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), started.get().getStringExtra("RomPath"));
        assertEquals("1001", started.get().getStringExtra("DataId"));
        // The shortcut activity only forwards the user to the game and closes itself.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void theShortcutOfAGameNoLongerDownloadedAsksToDownloadIt() {
        GameInfo game = TestSupport.catalogueGame("1002");
        // The file, the download record and the database row are all removed, so none of the three
        // can mark the game as downloaded.
        GameListHelper.deleteGameFiles(game);
        DownloadServiceManager.getInstance().removeDownloadInfo(game.getGameid());
        GameInfoDatabase.getInstance(app).getGameListDao().delete(game.getGameid());

        ShortcutGameLaunch launch = Robolectric.buildActivity(ShortcutGameLaunch.class, shortcut(game)).setup().get();
        // The refusal path also ends by finishing, which gives a point to wait for before checking
        // the toast.
        TestSupport.waitUntil(launch::isFinishing);

        assertEquals("启动游戏失败,请先下载游戏!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The intent LocalGameFromNetFragment pins for a game. */
    private Intent shortcut(GameInfo game) {
        // Uses the same action, flags and two extras the shortcut carries; ShortcutGameLaunch
        // reads the game id and data id from these keys.
        return new Intent(app, ShortcutGameLaunch.class).setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("SHORTCUT_GAME_ID", game.getGameid())
                .putExtra("SHORTCUT_DATA_ID", game.getDataId());
    }
}
