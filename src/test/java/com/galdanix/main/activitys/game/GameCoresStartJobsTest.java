/*
 * Checks, under Robolectric, that the Wii screen and both PS2 screens start a game in their native
 * core when entered through their static start method. Each test uses install to copy the system's
 * core file and write a small game file, then startGame calls the screen's start method from a
 * plain activity, checks that the fired intent targets the expected screen, and builds that screen
 * from the intent. The test then gives the screen's surface view its surfaces, waits until the
 * shadowed core reports it is running, and reads back what the shadow received. The PS2 tests pick
 * their core variant through the stubs.abis system property, which clearAbis removes after every
 * test.
 */
package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdanix.main.activitys.game.utils.NativeLibraryProxy;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import shadows.cores.ShadowCalveviaNativeLibrary;
import shadows.cores.ShadowPcsx2NativeLibrary;
import shadows.cores.ShadowZalrorioNativeLibrary;

/** G1: a game starts in its core from each non-retro game screen's start method (Wii, PS2 on x86 and on arm64). */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class GameCoresStartJobsTest {

    /**
     * Runs after each test, so a stubs.abis value set by one PS2 test cannot choose the core
     * variant for a later test in the same JVM.
     */
    @After
    public void clearAbis() {
        System.clearProperty("stubs.abis");
    }

    /** The system's core installed as GameStartTask leaves it, the game file at its download path. */
    private static String install(EmuSystem system, String romName, byte[] rom) throws Exception {
        // Systems with an empty core file name get no core copied; only the game file is written
        // for them.
        if (!system.getCoreFileName().isEmpty()) {
            File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), system.getCoreFileName());
            // REPLACE_EXISTING lets a core copied by an earlier test in the same run be
            // overwritten instead of failing with FileAlreadyExistsException.
            Files.copy(new File("target/stub-cores", system.getCoreFileName()).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File file = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId(system.getSystemId().name()), romName);
        // The per-system download directory need not exist yet, so it is created before the game
        // bytes are written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), rom);
        // The start methods take the game's location as this absolute path.
        return file.getAbsolutePath();
    }

    /**
     * Lets each test pass its screen's static start call as a lambda, because static methods of
     * the three screens cannot be reached through a common type.
     */
    private interface Starter {
        void start(Activity from, EmuSystem system, String romPath);
    }

    /** Starts the game through the screen's start method and builds the screen it asked for. */
    private static <T extends BaseGameActivity> T startGame(String systemId, String romName, byte[] rom, Class<T> screen,
                                                           Starter starter) throws Exception {
        EmuSystem system = EmuSystemManager.getInstance().getEmuSystem(systemId, null);
        String romPath = install(system, romName, rom);
        // A fully set-up throwaway activity acts as the screen the game is started from; its
        // shadow records the intent the start method fires.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        starter.start(from, system, romPath);
        // getNextStartedActivity removes the intent from the shadow's queue; it is null if nothing
        // was launched, and the next line then fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the screen through create, start and resume with the fired intent, as the
        // system would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void wiiScreenStartsTheGameInTheWiiCore() throws Exception {
        WIIGameActivity activity = startGame("WII", "sky_ring.iso", "RSKE01 Wii disc".getBytes(StandardCharsets.US_ASCII),
                WIIGameActivity.class, (from, system, rom) ->
                        WIIGameActivity.start(from, system, rom, "天空之环", "wii_sky_ring", "2002", null, new Bundle(), false));
        // Robolectric shows no window, so the surfaces are handed over by hand before waiting on
        // the core.
        TestSupport.giveSurfaces(activity.getGameSurfaceView());
        // Polls until the Wii core reports it is running and started, so the asserts below read a
        // settled state.
        TestSupport.waitUntil(org.zalrorio.zalrorio.NativeLibrary::IsRunningAndStarted);
        assertEquals("sky_ring.iso", new File(ShadowZalrorioNativeLibrary.getGamePath()).getName());
        // The asserted ID matches the opening characters of the bytes written as the disc file.
        assertEquals("RSKE01", org.zalrorio.zalrorio.NativeLibrary.GetCurrentGameID());
        assertTrue(!activity.isEmulationPaused());
    }

    @Test
    public void pcsx2ScreenStartsTheGameInThePs2Core() throws Exception {
        // The ABI list the stubs report is set to x86_64 before anything installs or starts the
        // PS2 core.
        System.setProperty("stubs.abis", "x86_64");
        PCSX2GameActivity activity = startGame("PS2", "iron_march.iso", "PS2 disc".getBytes(StandardCharsets.US_ASCII),
                PCSX2GameActivity.class, (from, system, rom) ->
                        PCSX2GameActivity.start(from, system, rom, "钢铁行军", "ps2_iron_march", "2003", null, new Bundle(), false));
        TestSupport.giveSurfaces(activity.getGameSurfaceView());
        TestSupport.waitUntil(ShadowCalveviaNativeLibrary::isStarted);
        assertTrue(NativeLibraryProxy.getInstance().isThread());
        assertEquals("iron_march.iso", new File(ShadowCalveviaNativeLibrary.getGamePath()).getName());
        assertEquals("IRONMARCH", ShadowCalveviaNativeLibrary.getSerial());
        // Ends the core's run so it does not outlive this test.
        activity.stopEmulation();
    }

    @Test
    public void pcsx2Arm64ScreenStartsTheGameInTheArm64Ps2Core() throws Exception {
        System.setProperty("stubs.abis", "arm64-v8a");
        PCSX2ARM64GameActivity activity = startGame("PS2", "iron_march.iso", "PS2 disc".getBytes(StandardCharsets.US_ASCII),
                PCSX2ARM64GameActivity.class, (from, system, rom) ->
                        PCSX2ARM64GameActivity.start(from, system, rom, "钢铁行军", "ps2_iron_march", "2003", null, new Bundle(), false));
        TestSupport.giveSurfaces(activity.getGameSurfaceView());
        // Here readiness is judged by the VM state reaching the shadow's running value rather than
        // by a started flag.
        TestSupport.waitUntil(() -> com.galdanix.pcsx2.NativeLibrary.getVMState() == ShadowPcsx2NativeLibrary.VM_RUNNING);
        assertEquals("iron_march.iso", new File(ShadowPcsx2NativeLibrary.getGamePath()).getName());
        // Expects the running VM to yield a screenshot.
        assertNotNull(com.galdanix.pcsx2.NativeLibrary.screenShot());
    }
}
