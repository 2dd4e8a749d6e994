package com.galdanix.main.activitys.game;

import static com.galdanix.main.activitys.game.RetroGameScreen.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.DialogBindingKeyInput;
import com.galdanix.main.dialogs.PortBindingViewDialog;
import com.galdanix.testsupport.TestSupport;
import com.galdanix.virtualpad.InputOverlay;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import shadows.cores.ShadowInputHandler;

import java.util.Set;

/**
 * The in-game pad jobs of the retro core, through the menu as a user reaches them: G42 composite key, G43 combo key, G39 joystick/D-pad, G50 ports, G45 remap a controller key, G41 edit the pad layout.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the start logs an event) lacks stack map frames; instrumenting it adds them.
// A tablet-sized landscape screen, so the whole menu grid is laid out.
@Config(instrumentedPackages = "com.umeng.", qualifiers = "w1920dp-h1080dp-land")
public class RetroGamePadJobsTest {

    /** The app's database and files live across the tests of this JVM: each test plays under a game id of its own. */
    private static int games;
    private RetroGameScreen screen;
    private RetroGameActivity activity;

    private void startFcGame() throws Exception {
        screen = RetroGameScreen.start(RetroGameScreen.fcGame(RetroGameScreen.fcRom(), "fc_pixel_quest_pad_" + (++games), null));
        activity = screen.activity;
    }

    private void click(int id) {
        screen.pageView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** The key configuration of the game as it is stored, read afresh. */
    private BaseEmuKeysConfigure storedKeys() {
        return new BaseEmuKeysConfigure(activity, activity.getHandlerTypeName(), activity.gameSystem, false);
    }

    // ---- G42 composite key ----

    @Test
    public void compositeKeyOfTwoButtonsIsAddedToThePadAndStored() throws Exception {
        startFcGame();
        screen.openMenuItem("组合键");
        RecyclerView keys = screen.pageView().findViewById(R.id.mRecyclerView);
        keys.getChildAt(0).findViewById(R.id.tvName).performClick();
        keys.getChildAt(1).findViewById(R.id.tvName).performClick();
        TestSupport.idle();
        click(R.id.btnCommit);
        click(R.id.btnSave);
        GameMacrosKeyProperties stored = storedKeys().loadMacrosKeyProperties().stream()
                .filter(k -> !k.isConsecutiveKey() && !k.isSystemInnerKey()).findFirst().orElseThrow();
        assertEquals(2, stored.getValue().split(",").length);
        assertTrue(activity.emuKeysConfigure.loadMacrosKeyProperties().stream().anyMatch(k -> k.getId() == stored.getId()));
    }

    // ---- G43 combo key ----

    @Test
    public void comboKeyOfTwoStepsIsAddedToThePadAndStored() throws Exception {
        startFcGame();
        screen.openMenuItem("一键大招");
        ((EditText) screen.pageView().findViewById(R.id.edName)).setText("波动拳");
        RecyclerView keys = screen.pageView().findViewById(R.id.mRecyclerView);
        keys.getChildAt(0).findViewById(R.id.tvName).performClick();
        keys.getChildAt(1).findViewById(R.id.tvName).performClick();
        TestSupport.idle();
        click(R.id.btnCommit);
        click(R.id.btnSave);
        GameMacrosKeyProperties stored = storedKeys().loadMacrosKeyProperties().stream()
                .filter(GameMacrosKeyProperties::isConsecutiveKey).findFirst().orElseThrow();
        assertEquals("波动拳", stored.getKeyText());
        assertTrue(stored.getValue().matches("[^,|]+\\|\\d+,[^,|]+\\|\\d+"));
    }

    // ---- G39 joystick / D-pad ----

    @Test
    public void chosenPadModeIsStored() throws Exception {
        startFcGame();
        int before = activity.emuKeysConfigure.getCurrentPadType();
        String other = before == 3 ? "摇杆" : "十字键";
        screen.openMenuItem("摇杆十字键");
        choose(other);
        int after = before == 3 ? 2 : 3;
        assertNotEquals(before, after);
        assertEquals(after, activity.emuKeysConfigure.getCurrentPadType());
        assertEquals(after, storedKeys().getCurrentPadType());
    }

    // ---- G50 ports ----

    @Test
    public void tappedPortIsActivatedForTheVirtualPad() throws Exception {
        startFcGame();
        activity.floatMenu.findViewById(R.id.lydefault).performClick();
        TestSupport.idle();
        RetroGameScreen.clickRow(activity.floatMenu, "输入端口", 0);
        PortBindingViewDialog ports = (PortBindingViewDialog) activity.getSupportFragmentManager().findFragmentByTag(PortBindingViewDialog.class.getName());
        boolean before = InputOverlay.isPortActive(1);
        try {
            RetroGameScreen.clickRow(ports.getDialog().getWindow().getDecorView(), "2P", 0);
            assertEquals(!before, InputOverlay.isPortActive(1));
        } finally {
            // The active ports are app-wide: the next tests start from the ports as they were.
            if (before) {
                InputOverlay.activatePort(1);
            } else {
                InputOverlay.deactivatePort(1);
            }
        }
    }

    // ---- G45 remap a controller key ----

    private Set<Integer> pressedInTheCore() {
        return ((ShadowInputHandler) Shadow.extract(activity.core.getInputHandler())).getPressedKeys(0);
    }

    @Test
    public void keyBoundToAPadButtonPressesItInTheCore() throws Exception {
        startFcGame();
        screen.openMenuItem("手柄映射");
        RetroGameScreen.clickRow(screen.pageView(), "A", R.id.btnAdd);
        DialogBindingKeyInput input = (DialogBindingKeyInput) ShadowDialog.getLatestDialog();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        TestSupport.idle();
        click(R.id.btnBack);
        screen.pressBack();
        assertTrue(pressedInTheCore().isEmpty());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        screen.vmIdle();
        assertEquals(1, pressedInTheCore().size());
    }

    // ---- G41 edit the pad layout ----

    private float storedScaleOfTheFirstKey() {
        BaseEmuKeysConfigure keys = storedKeys();
        return keys.loadNormalKeyProperties().get(0).getDisplayInfo(keys.getKeyPlanItem().getGroupType()).getScale();
    }

    @Test
    public void keysMadeBiggerInTheEditorAreStored() throws Exception {
        startFcGame();
        float before = storedScaleOfTheFirstKey();
        screen.openMenuItem("按键设置");
        click(R.id.btnEdit);
        screen.vmIdle();
        // With no key picked the size counter applies to every key; its second button is "+".
        RetroGameScreen.clickRow(screen.pageView(), "按键大小", 0);
        RecyclerView rows = RetroGameScreen.findList(screen.pageView(), "按键大小");
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.mCounterControlButton)).getChildAt(1).performClick();
        TestSupport.idle();
        click(R.id.btnSave);
        assertEquals(before + 0.05f, storedScaleOfTheFirstKey(), 0.001f);
    }
}
