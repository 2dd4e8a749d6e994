/*
 * Starts the retro game activity for FC, PSP or DOS games and feeds it touches, key events and
 * controller or mouse motion. It then checks what the core received through the shadows of its
 * input and PSP environment handlers. startGame installs the system's core and writes a ROM into
 * the system's download folder before building the start intent; startFcGame uses the FC ROM from
 * RetroGameScreen instead. The touch helper dispatches to a view and idles the looper, so the pad
 * has passed its result on before any assertion. Pad keys are read by reflection from the input
 * overlay's list of shown keys, by name and drawn bounds. Two tests start the game a second time
 * to check that a pad mode or a screen layout is kept.
 */
package com.galdanix.main.activitys.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.DosKeyboardMouseChangeFloatButton;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.testsupport.TestSupport;
import com.galdanix.virtualpad.InputOverlayButtonBase;
import com.galdanix.virtualpad.OverlayScreen;
import com.galdanix.virtualpad.ResizeOverlay;
import com.galdanix.virtualpad.keys.KeyPlanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;

import shadows.cores.ShadowInputHandler;
import shadows.cores.ShadowPspEnvHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Input jobs of the retro core's game screen: G30 custom screen layout, G46 keyboard and mouse, G47 the virtual pad,
 * G48 touch as pointer input, G49 DOS keyboard/mouse mode, G59 PSP text input.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, as the other in-game tests use.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGameInputJobsTest {

    /** The app's database and files live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    private RetroGameScreen screen;
    private RetroGameActivity activity;

    /**
     * Every start goes through here, so activity always points at the newest screen, restarts
     * included.
     */
    private void start(Intent intent) {
        screen = RetroGameScreen.start(intent);
        activity = screen.activity;
    }

    private void startFcGame() throws Exception {
        // A fresh id for each FC start; the layout test relies on its second start, under a new
        // id, still getting the moved rect.
        start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), "fc_pixel_quest_input_" + (++games), null));
    }

    /** A downloaded game of the system, with its core installed. */
    private void startGame(String systemId, String romName, byte[] rom) throws Exception {
        EmuSystem system = EmuSystemManager.getInstance().getEmuSystem(systemId, null);
        // Installed first, so the intent starts a system whose core is present.
        RetroGameScreen.installCore(system);
        // The ROM is written where the system's downloaded games are kept, and the intent then
        // points at that file.
        File file = new File(FileDirectoryManager.getInstance().getDownloadSavePathBySystemId(systemId), romName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), rom);
        start(RetroGameScreen.startIntent(system, file, romName, systemId + "_input_" + (++games), "3001", null));
    }

    private void startDosGame() throws Exception {
        // The zip is read from the stubs folder, relative to the working directory of the test
        // run.
        startGame("DOS", "dungeon_crawl.zip", Files.readAllBytes(Path.of("stubs/data/files/dungeon_crawl.zip")));
    }

    private ShadowInputHandler input() {
        // Records pressed keys per port, the last touch and the last motion, which the assertions
        // read.
        return Shadow.extract(activity.core.getInputHandler());
    }

    // ---- views and the virtual pad ----

    /** The first view of the type in the window. */
    private <T extends View> T find(Class<T> type) {
        return TestSupport.findView(activity.getWindow().getDecorView(), type);
    }

    /** The keys the pad shows now. */
    private List<InputOverlayButtonBase> padKeys() {
        // Reads the private list of keys currently shown, which changes when the DOS pad switches
        // mode.
        return ReflectionHelpers.getField(activity.getInputOverlay(), "displayInputOverlays");
    }

    private Set<String> padKeyNames() {
        return padKeys().stream().map(k -> k.getEmuKeyProperties().getName()).collect(Collectors.toSet());
    }

    private RectF padKey(String name) {
        // orElseThrow fails the test at once if the pad shows no key of that name.
        return padKeys().stream().filter(k -> name.equals(k.getEmuKeyProperties().getName())).findFirst().orElseThrow().getDrawRectBounds();
    }

    /** A finger on the view. */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, and idling then lets the pad's posted work reach
        // the core.
        event.recycle();
        TestSupport.idle();
    }

    // ---- G47 play with the virtual pad ----

    @Test
    public void touchingThePadsAButtonPressesItInTheCoreUntilReleased() throws Exception {
        startFcGame();
        View pad = find(OverlayScreen.class);
        RectF a = padKey("BUTTON_A");
        // The centre of the A key's drawn rect, in the pad view's own coordinates.
        touch(pad, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        // Port 0 holds only A, so the touch hit no other key.
        assertEquals(Set.of(KeyEvent.KEYCODE_BUTTON_A), input().getPressedKeys(0));
        touch(pad, MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        // Releasing empties the set, so the key is held only while the finger is down.
        assertTrue(input().getPressedKeys(0).isEmpty());
    }

    @Test
    public void aTouchJustBelowTheDpadsRightAxisPressesOnlyRight() throws Exception {
        startFcGame();
        View pad = find(OverlayScreen.class);
        RectF dpad = padKey("DPAD");
        // 100 right and 40 down of the centre: atan(0.4) = 21.8 degrees, inside the right sector (up to 22.5).
        touch(pad, MotionEvent.ACTION_DOWN, dpad.centerX() + 100, dpad.centerY() + 40);
        // Only right is pressed, with no down added as a diagonal sector would do.
        assertEquals(Set.of(KeyEvent.KEYCODE_DPAD_RIGHT), input().getPressedKeys(0));
    }

    /** A controller stick pushed from full left to full right in one move steers the game's stick right. */
    @Test
    public void aControllerStickFlippedFromLeftToRightInOneMoveLeavesTheCoresStickRight() throws Exception {
        startGame("PSP", "hero_tale.iso", "PSP disc".getBytes(StandardCharsets.US_ASCII));
        // Id 41 ties the device to the events through their device id; with an x range of -1 to 1
        // and a flat of 0.05, the value 0.8 is well outside the flat.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(41).setName("Gamepad").setExternal(true)
                .setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.05f, 0f, 0f).build();
        activity.dispatchGenericMotionEvent(stick(pad, -0.8f));
        // The last motion holds x and y; only x is set, so y stays 0.
        assertArrayEquals(new float[]{-0.8f, 0}, input().getLastMotion(), 0.01f);
        // The stick goes straight from -0.8 to 0.8 with no centred event between, and the core
        // must end with the new value.
        activity.dispatchGenericMotionEvent(stick(pad, 0.8f));
        assertArrayEquals(new float[]{0.8f, 0}, input().getLastMotion(), 0.01f);
    }

    /** A stick move of the controller with its x axis at the value. */
    private static MotionEvent stick(InputDevice pad, float x) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        // Only X is set, so every other axis of the pointer stays 0.
        at.setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        // One pointer, meta and button state 0, precision 1 by 1, the pad's id as the device, edge
        // flags 0, joystick source and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Attaches the built device to the event through its shadow, so code that asks the event
        // for its device gets this pad.
        Shadow.<ShadowInputEvent>extract(event).setDevice(pad);
        return event;
    }

    // ---- G48 touch as pointer input ----

    @Test
    public void touchOutsideThePadKeysGivesTheDosCoreThePosition() throws Exception {
        startDosGame();
        View pad = find(OverlayScreen.class);
        // 640,300 lies away from the pad keys, so the touch is taken as pointer input.
        touch(pad, MotionEvent.ACTION_DOWN, 640, 300);
        // The DOS core gets the view coordinates as they were touched, unscaled.
        assertArrayEquals(new float[]{640, 300}, input().getLastTouch(), 0.01f);
    }

    // ---- G46 play with keyboard and mouse ----

    @Test
    public void keyboardAndMouseReachTheDosCoreAsItsKeysAndPointer() throws Exception {
        startDosGame();
        // Only the key down is sent, so Space is still held when checked.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        // The mouse tool type and source, with the primary button in the button state, make this a
        // mouse move with the left button down.
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 400;
        at.y = 250;
        long now = SystemClock.uptimeMillis();
        MotionEvent mouse = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{at}, 0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // Sent as generic motion, the path mouse moves take, not as a touch.
        activity.dispatchGenericMotionEvent(mouse);
        // DOS keyboard codes: Space is 32, the left mouse button 2.
        assertEquals(Set.of(32, 2), input().getPressedKeys(0));
        // The pointer position reaches the core as its last motion.
        assertArrayEquals(new float[]{400, 250}, input().getLastMotion(), 0.01f);
    }

    // ---- G49 DOS keyboard/mouse mode ----

    @Test
    public void floatButtonSwitchesTheDosPadToMouseModeWhichStaysForTheNextStart() throws Exception {
        startDosGame();
        // The DOS pad starts in keyboard mode, with a Space key shown.
        assertTrue(padKeyNames().contains("KEYBOARD_SPACE"));
        DosKeyboardMouseChangeFloatButton modes = find(DosKeyboardMouseChangeFloatButton.class);
        // The click goes to the float button's root view.
        modes.findViewById(R.id.mRoot).performClick();
        TestSupport.idle();
        // After the switch the mouse stick is shown and the keyboard keys are gone.
        assertTrue(padKeyNames().contains("MOUSE_STICK"));
        assertFalse(padKeyNames().contains("KEYBOARD_SPACE"));

        // Reusing the same intent restarts the same game under the same id.
        Intent again = activity.getIntent();
        activity.exit(null);
        start(again);
        // After the restart the current key plan has group type 1, and the pad shows the mouse
        // stick again.
        assertEquals(1, KeyPlanManager.getInstance().getCurrent().getGroupType());
        assertTrue(padKeyNames().contains("MOUSE_STICK"));
    }

    // ---- G30 custom screen layout ----

    @Test
    public void screenMovedInTheLayoutEditorIsDrawnThereAndKeptForTheNextGame() throws Exception {
        startFcGame();
        screen.vmIdle();
        // Opens the float menu's default page, where the layout entry is listed.
        activity.floatMenu.findViewById(R.id.lydefault).performClick();
        TestSupport.idle();
        RetroGameScreen.clickRow(activity.floatMenu, "布局设置", 0);
        // The editor's frame for the top screen, whose rect is where the game picture is drawn.
        ResizeOverlay frame = activity.findViewById(R.id.resize_overlay_top);
        Rect before = frame.getRect();
        // Drags from the frame's centre 100 to the left in down, move and up steps, idling after
        // each step.
        touch(frame, MotionEvent.ACTION_DOWN, before.centerX(), before.centerY());
        touch(frame, MotionEvent.ACTION_MOVE, before.centerX() - 100, before.centerY());
        touch(frame, MotionEvent.ACTION_UP, before.centerX() - 100, before.centerY());
        Rect moved = frame.getRect();
        assertNotEquals(before, moved);
        // The core's render rect for screen 0 follows the drag at once, before anything is saved.
        assertEquals(moved, activity.core.getRenderRect(0));
        // Done saves the layout, and exit then ends the game before the second start.
        activity.findViewById(R.id.done_control_config).performClick();
        activity.exit(null);

        // A new FC game under a fresh id must still draw at the moved rect, so the layout is not
        // tied to the game id.
        startFcGame();
        screen.vmIdle();
        assertEquals(moved, activity.core.getRenderRect(0));
    }

    // ---- G59 PSP text input ----

    @Test
    public void textThePspCoreAsksForIsHandedBackToIt() throws Exception {
        startGame("PSP", "hero_tale.iso", "PSP disc".getBytes(StandardCharsets.US_ASCII));
        ShadowPspEnvHandler psp = Shadow.extract(activity.core.getPspEnvHandler());
        // Makes the core's PSP environment ask for text, with request id 7, a title and a hint.
        psp.askForText(7, "角色名", "请输入名字");
        TestSupport.idle();
        // Types the text into the dialog that opened and confirms it.
        RetroGameScreen.enter("阿光");
        // The answer is recorded as the request id, a success flag and the text, joined by colons.
        assertEquals("7:true:阿光", psp.getInputAnswers().get(0));
    }
}
