// Stand-in for the GaldaNixCore engine (EmulatorCore.PspEnvHandler's natives), as a Robolectric shadow: the disc id of the running PSP game, disc change, the core's request for text (askForText) and the answers to its text input boxes.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The disc id is the game file's name without extension, upper case, letters and digits only (at most 9). */
@Implements(EmulatorCore.PspEnvHandler.class)
public class ShadowPspEnvHandler implements CoreHandlerShadow {
    @RealObject
    private EmulatorCore.PspEnvHandler real;
    private ShadowEmulatorCore core;
    private String disc;
    private final List<String> inputAnswers = new ArrayList<>();

    @Override
    public void attach(ShadowEmulatorCore owner) {
        core = owner;
    }

    @Implementation
    protected String gameDiscId() {
        String path = disc != null ? disc : core == null ? null : core.getGamePath();
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String id = (dot > 0 ? name.substring(0, dot) : name).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return id.length() > 9 ? id.substring(0, 9) : id;
    }

    @Implementation
    protected boolean changeDisc(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        disc = filePath;
        return true;
    }

    @Implementation
    protected synchronized void sendInputBox(int id, boolean endInput, String value) {
        inputAnswers.add(id + ":" + endInput + ":" + value);
    }

    /** The core asks for text, as the engine does through the handler's callOpenInputBox. */
    public void askForText(int id, String title, String description) {
        ReflectionHelpers.callInstanceMethod(real, "callOpenInputBox", ClassParameter.from(int.class, id),
                ClassParameter.from(String.class, title), ClassParameter.from(String.class, description));
    }

    public synchronized List<String> getInputAnswers() {
        return new ArrayList<>(inputAnswers);
    }
}
