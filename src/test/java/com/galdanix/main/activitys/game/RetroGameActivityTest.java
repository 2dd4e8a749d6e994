package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.galdanix.main.config.EmuConfigUtil;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import shadows.cores.CoreFiles;
import shadows.cores.ShadowEmulatorCore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** G1 start a game in the retro core, G2 start from a saved state, G4 exit, G5 restart, G6 pause/resume, G7 screenshot, G8 FPS, G9 sound, G11/G12 quick save and load. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class RetroGameActivityTest {

    /** The FC game of the catalogue, downloaded, with its core installed as GameStartTask leaves them. */
    private static Intent fcGame(String statePath) throws Exception {
        EmuSystem fc = EmuSystemManager.getInstance().getEmuSystem("FC", null);
        File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), fc.getCoreFileName());
        Files.copy(new File("target/stub-cores", fc.getCoreFileName()).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File rom = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId("FC"), "pixel_quest.nes");
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RetroGameActivity.start(from, fc, rom.getAbsolutePath(), "像素冒险", "fc_pixel_quest",
                "1001", statePath, new Bundle(), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** Starts the screen and hands it its surface, as the window does when it shows. */
    private static RetroGameActivity start(Intent intent) {
        RetroGameActivity activity = Robolectric.buildActivity(RetroGameActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(activity.getGameSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        TestSupport.waitUntil(() -> activity.core.isRunning());
        return activity;
    }

    private static ShadowEmulatorCore core(RetroGameActivity activity) {
        return Shadow.extract(activity.core);
    }

    private static void vmIdle(RetroGameActivity activity) {
        assertTrue(core(activity).awaitVmIdle(5000));
        TestSupport.idle();
    }

    @Test
    public void startsTheGameInTheRetroCore() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        ShadowEmulatorCore core = core(activity);
        assertTrue(core.isCoreLoaded());
        assertEquals("pixel_quest.nes", new File(core.getGamePath()).getName());
        assertFalse(activity.isEmulationPaused());
        assertNotNull(activity.core.screenShot(0));
    }

    @Test
    public void quickSaveThenQuickLoadRestoresTheState() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(4);
        vmIdle(activity);
        String savePath = activity.mGameFilePathManager.getGameSavePath() + "/temp_save";
        File state = new File(BaseGameActivity.convertStatePath(savePath));
        Map<String, String> values = CoreFiles.readState(state);
        assertNotNull(values);
        assertTrue(new File(savePath + ".png").isFile());
        long savedFrame = Long.parseLong(values.get("frame"));

        activity.doGameOperation(2);
        TestSupport.idle();
        activity.onRestartGame();
        activity.doGameOperation(16);
        vmIdle(activity);
        assertEquals(savedFrame, core(activity).getFrameCount());
        assertTrue(core(activity).getOsdMessages().get(core(activity).getOsdMessages().size() - 1).startsWith("Quick loading state from"));
    }

    @Test
    public void startsFromASavedState() throws Exception {
        RetroGameActivity first = start(fcGame(null));
        first.doGameOperation(4);
        vmIdle(first);
        String savePath = first.mGameFilePathManager.getGameSavePath() + "/temp_save";
        first.exit(null);

        RetroGameActivity activity = start(fcGame(savePath));
        vmIdle(activity);
        assertTrue(core(activity).getOsdMessages().contains("Loading state from " + BaseGameActivity.convertStatePath(savePath)));
    }

    @Test
    public void exitAsksFirstThenStopsTheCore() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.exitGame();
        TestSupport.idle();
        assertFalse(activity.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        assertFalse(activity.core.isRunning());
    }

    @Test
    public void pauseButtonPausesAndResumes() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(131072);
        assertTrue(activity.isEmulationPaused());
        activity.doGameOperation(131072);
        assertFalse(activity.isEmulationPaused());
    }

    @Test
    public void restartStartsTheGameOver() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(131072);
        activity.doGameOperation(131072);
        long before = core(activity).getFrameCount();
        activity.onRestartGame();
        assertTrue(core(activity).getFrameCount() < before);
    }

    @Test
    public void screenshotSavesTheFrameAndOffersToShareIt() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.doGameOperation(8);
        vmIdle(activity);
        File shot = new File(activity.mGameFilePathManager.getStateImgSavePath(), "temp.png");
        assertTrue(shot.isFile());
        assertEquals(ShadowEmulatorCore.FRAME_COLOUR, BitmapFactory.decodeFile(shot.getAbsolutePath()).getPixel(10, 10));
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.galdanix.main.dialogs.ShareDialog);
    }

    @Test
    public void fpsButtonShowsTheFpsAndRemembersIt() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        boolean before = core(activity).isFpsShown();
        activity.doGameOperation(128);
        assertEquals(!before, core(activity).isFpsShown());
        assertEquals(!before, EmuConfigUtil.getInstance(activity).getEmuConfig().isShowFps());
    }

    @Test
    public void soundSwitchMutesTheCoreAndIsSavedForTheSystem() throws Exception {
        RetroGameActivity activity = start(fcGame(null));
        activity.onAudioSet(false);
        assertFalse(core(activity).isSoundEnabled());
        assertFalse(EmuConfigUtil.getInstance(activity).getEmuConfig(EmuSystemId.FC).isVoiceEnable());
    }
}
