// Stand-in for the GaldaNixUtils native library (AetherSX2Helper's natives), as a Robolectric shadow: hands out the native handle, records installHook, and lets a PS2 core stand-in deliver OSD messages to the Java callback the hook would call.
package shadows.galdanixutils;

import com.galdanix.runtime.utils.AetherSX2Helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The real hook patches the AetherSX2 core's OSD function so that its messages reach
 * AetherSX2Helper.onDisplayOsdMessage(type, key, message, duration) (private, returns whether the
 * message was handled). No core code runs here, so {@link #displayOsdMessage} does that call for
 * a stand-in, once installHook has been called on the helper.
 */
@Implements(AetherSX2Helper.class)
public class ShadowAetherSX2Helper {

    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    @RealObject
    private AetherSX2Helper real;
    private volatile boolean hookInstalled;

    @Implementation
    protected static long init(AetherSX2Helper instance) {
        return NEXT_PTR.getAndIncrement();
    }

    @Implementation
    protected void installHook() {
        hookInstalled = true;
    }

    public boolean isHookInstalled() {
        return hookInstalled;
    }

    /**
     * Delivers one OSD message to helper as the hooked core would. Returns the callback's answer,
     * or false when the hook is not installed (the core then shows the message itself).
     */
    public static boolean displayOsdMessage(AetherSX2Helper helper, int type, String key, String message, float duration) {
        ShadowAetherSX2Helper shadow = Shadow.extract(helper);
        if (!shadow.hookInstalled) {
            return false;
        }
        Boolean handled = ReflectionHelpers.callInstanceMethod(shadow.real, "onDisplayOsdMessage",
                ClassParameter.from(int.class, type),
                ClassParameter.from(String.class, key),
                ClassParameter.from(String.class, message),
                ClassParameter.from(float.class, duration));
        return handled != null && handled;
    }
}
