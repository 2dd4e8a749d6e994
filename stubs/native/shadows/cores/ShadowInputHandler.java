// Stand-in for the GaldaNixCore engine (EmulatorCore.InputHandler's natives), as a Robolectric shadow: keeps the pressed keys per port, the last stick/touch positions, turbo keys, mouse settings and the key map mode.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(EmulatorCore.InputHandler.class)
public class ShadowInputHandler implements CoreHandlerShadow {
    private final Map<Integer, Set<Integer>> pressed = new HashMap<>();
    private final Map<String, Integer> turbo = new HashMap<>();
    private float mouseSpeed = 1f;
    private boolean touchAsMouse;
    private boolean gamePadMode;
    private float[] lastMotion = new float[2];
    private float[] lastTouch = new float[2];

    @Override
    public void attach(ShadowEmulatorCore owner) {
    }

    @Implementation
    protected synchronized void setTurboKeyConfigs(String[] configs, int[] values) {
        turbo.clear();
        for (int i = 0; configs != null && values != null && i < Math.min(configs.length, values.length); i++) {
            turbo.put(configs[i], values[i]);
        }
    }

    @Implementation
    protected synchronized void onKeyEvent(int controllerType, int port, int keyCode, boolean isDown) {
        Set<Integer> keys = pressed.computeIfAbsent(port, p -> new HashSet<>());
        if (isDown) {
            keys.add(keyCode);
        } else {
            keys.remove(keyCode);
        }
    }

    @Implementation
    protected void onMacroKeyEvent(int index, boolean macroMode, boolean textMode, String name, String displayStr,
                                   int keyCode, boolean isFromInputBox) {
    }

    @Implementation
    protected synchronized void onMotionEvent(int controllerType, int port, float x, float y, boolean isLeftStick) {
        lastMotion = new float[]{x, y};
    }

    @Implementation
    protected synchronized void clearMacroKeyCache() {
    }

    @Implementation
    protected synchronized void configMouseSpeed(float speed) {
        mouseSpeed = speed;
    }

    @Implementation
    protected synchronized void useTouchAsMouse(boolean useMouse) {
        touchAsMouse = useMouse;
    }

    @Implementation
    protected synchronized void onTouchEvent(float x, float y, int type, int isMouseOrPen) {
        lastTouch = new float[]{x, y};
    }

    @Implementation
    protected synchronized void initKeyMap(boolean isGamePadMode) {
        gamePadMode = isGamePadMode;
    }

    public synchronized Set<Integer> getPressedKeys(int port) {
        return new HashSet<>(pressed.getOrDefault(port, Set.of()));
    }

    public synchronized Map<String, Integer> getTurboKeys() {
        return new HashMap<>(turbo);
    }

    public synchronized boolean isTouchAsMouse() {
        return touchAsMouse;
    }

    public synchronized float getMouseSpeed() {
        return mouseSpeed;
    }

    /** x and y of the last stick/mouse motion. */
    public synchronized float[] getLastMotion() {
        return lastMotion.clone();
    }

    /** x and y of the last touch. */
    public synchronized float[] getLastTouch() {
        return lastTouch.clone();
    }
}
