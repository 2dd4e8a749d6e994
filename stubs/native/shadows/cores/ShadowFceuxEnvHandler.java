// Stand-in for the GaldaNixCore engine (EmulatorCore.FceuxEnvHandler's natives), as a Robolectric shadow: the FDS disk sides of an NES game (two per .fds disk of 65500 bytes), the inserted side and the eject state.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;

/** A .fds game has one side per 65500 bytes (header skipped); any other game is a cartridge (type 0) without sides. */
@Implements(EmulatorCore.FceuxEnvHandler.class)
public class ShadowFceuxEnvHandler implements CoreHandlerShadow {
    private static final int SIDE_SIZE = 65500;
    private ShadowEmulatorCore core;
    private int current;
    private boolean ejected;

    @Override
    public void attach(ShadowEmulatorCore owner) {
        core = owner;
    }

    private boolean isFds() {
        String game = core == null ? null : core.getGamePath();
        return game != null && game.toLowerCase(Locale.ROOT).endsWith(".fds");
    }

    @Implementation
    protected synchronized int getCurrentDisc() {
        return current;
    }

    @Implementation
    protected synchronized void setCurrentDisc(int num) {
        if (ejected && num >= 0 && num < getTotalDiscCount()) {
            current = num;
        }
    }

    @Implementation
    protected int getGameType() {
        return isFds() ? 1 : 0;
    }

    @Implementation
    protected synchronized boolean getDiscEjectStatus() {
        return ejected;
    }

    @Implementation
    protected synchronized void setDiscEjectStatus(boolean status) {
        ejected = status;
    }

    @Implementation
    protected int getTotalDiscCount() {
        if (!isFds()) {
            return 0;
        }
        long size = new File(core.getGamePath()).length();
        if (size % SIDE_SIZE == 16) {
            size -= 16;
        }
        return (int) Math.max(1, size / SIDE_SIZE);
    }
}
