// Stand-in for the GaldaNixCore engine (EmulatorCore.DiskControlInterface's natives), as a Robolectric shadow: a disc tray with a list of disc images, the current index and the tray state.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The images start as the running game, or the lines of its .m3u playlist, at the disc named by
 * setInitialImagePath (given before the game loads, as libretro's set_initial_image); a disc can be
 * changed only while the tray is open, as a libretro disk control interface requires.
 */
@Implements(EmulatorCore.DiskControlInterface.class)
public class ShadowDiskControlInterface implements CoreHandlerShadow {
    private ShadowEmulatorCore core;
    private final List<String> images = new ArrayList<>();
    private int current;
    private boolean trayOpen;
    private int initialIndex;
    private String initialPath;

    @Override
    public void attach(ShadowEmulatorCore owner) {
        core = owner;
    }

    private synchronized List<String> images() {
        if (images.isEmpty() && core != null && core.getGamePath() != null) {
            File game = new File(core.getGamePath());
            if (game.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".m3u")) {
                // a playlist: one disc image a line, relative to the playlist's folder
                try {
                    for (String line : java.nio.file.Files.readAllLines(game.toPath())) {
                        if (!line.trim().isEmpty()) {
                            images.add(new File(line.trim()).isAbsolute() ? line.trim() : new File(game.getParentFile(), line.trim()).getPath());
                        }
                    }
                } catch (java.io.IOException ignored) {
                    // an unreadable playlist has no discs
                }
            } else {
                images.add(game.getPath());
            }
            applyInitialImage();
        }
        return images;
    }

    @Implementation
    protected synchronized boolean setTrayOpen(boolean open) {
        trayOpen = open;
        return true;
    }

    @Implementation
    protected synchronized boolean getTrayOpen() {
        return trayOpen;
    }

    @Implementation
    protected synchronized int getNumDiscs() {
        return images().size();
    }

    @Implementation
    protected synchronized int getCurrentDiscIndex() {
        return current;
    }

    @Implementation
    protected synchronized boolean setCurrentDiscIndex(int index) {
        if (!trayOpen || index < 0 || index >= images().size()) {
            return false;
        }
        current = index;
        return true;
    }

    @Implementation
    protected synchronized boolean addDiskImageIndex() {
        if (!trayOpen) {
            return false;
        }
        images().add("");
        return true;
    }

    @Implementation
    protected synchronized boolean setInitialImagePath(int index, String path) {
        if (index < 0 || path == null) {
            return false;
        }
        // as libretro's set_initial_image: given before the game loads, used once its images are read
        initialIndex = index;
        initialPath = path;
        applyInitialImage();
        return true;
    }

    private void applyInitialImage() {
        if (initialPath != null && initialIndex < images.size() && new File(images.get(initialIndex)).equals(new File(initialPath))) {
            current = initialIndex;
        }
    }

    @Implementation
    protected synchronized boolean replaceDiskImageIndex(int index, String newPath) {
        if (!trayOpen || index < 0 || index >= images().size() || newPath == null || !new File(newPath).isFile()) {
            return false;
        }
        images().set(index, newPath);
        return true;
    }

    @Implementation
    protected synchronized String getDiscPath(int index) {
        return index >= 0 && index < images().size() ? images().get(index) : null;
    }

    @Implementation
    protected synchronized String getDiscLabel(int index) {
        String path = getDiscPath(index);
        if (path == null || path.isEmpty()) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
