// Stand-in for the J2ME engine (javax.microedition, not available here): checks a game's files, reads its MIDlet list and loads its profile.
package javax.microedition.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.microedition.lcdui.ViewHandler;
import javax.microedition.util.IJ2meGameActivity;

import ru.playsoftware.j2meloader.config.ProfileModel;
import ru.playsoftware.j2meloader.config.ProfilesManager;

/**
 * Loader for one game, given as a .jar, a .jad descriptor, or a folder holding
 * META-INF/MANIFEST.MF. Creating it registers the game screen with ViewHandler. The MIDlets are
 * read from the MIDlet-1, MIDlet-2, ... attributes ("label, icon, class"), stopping at the first
 * number that is missing. The profile is the one in the configs folder beside the game's parent
 * folder (/a/b/game.jar uses /a/configs/game.jar), or the defaults when there is none.
 */
public class MicroLoader {

    private final String path;
    private ProfileModel profile;

    public MicroLoader(IJ2meGameActivity activity, String path) {
        this.path = path;
        ViewHandler.setActivity(activity);
    }

    /**
     * true when the game's file or folder exists and can be read.
     */
    public boolean init() {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    /**
     * Loads the game's profile (defaults when none was saved); it is kept for the running game.
     */
    public void applyConfiguration() {
        File game = new File(path);
        File parent = game.getParentFile();
        File root = parent != null ? parent.getParentFile() : null;
        File dir = new File(new File(root, "configs"), game.getName());
        ProfileModel loaded = ProfilesManager.loadConfig(dir);
        profile = loaded != null ? loaded : new ProfileModel(dir);
    }

    /**
     * MIDlet class name to label, in the order of the descriptor. Empty when the descriptor lists
     * none; an IOException when it can't be read.
     */
    public LinkedHashMap<String, String> loadMIDletList() throws IOException {
        Attributes attributes = readDescriptor();
        LinkedHashMap<String, String> midlets = new LinkedHashMap<>();
        for (int i = 1; ; i++) {
            String value = attributes.getValue("MIDlet-" + i);
            if (value == null) {
                break;
            }
            String[] parts = value.split(",", -1);
            String label = parts[0].trim();
            String className = parts.length >= 3 ? parts[2].trim() : "";
            if (!className.isEmpty()) {
                midlets.put(className, label.isEmpty() ? className : label);
            }
        }
        return midlets;
    }

    private Attributes readDescriptor() throws IOException {
        File file = new File(path);
        if (file.isDirectory()) {
            File manifest = new File(file, JarFile.MANIFEST_NAME);
            try (InputStream in = new FileInputStream(manifest)) {
                return new Manifest(in).getMainAttributes();
            }
        }
        if (file.getName().toLowerCase().endsWith(".jad")) {
            return readJad(file);
        }
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                throw new IOException("No manifest in " + file);
            }
            return manifest.getMainAttributes();
        }
    }

    /**
     * A .jad is "Name: value" lines; a line that is not of that form is skipped.
     */
    private static Attributes readJad(File file) throws IOException {
        Attributes attributes = new Attributes();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                try {
                    attributes.putValue(name, line.substring(colon + 1).trim());
                } catch (IllegalArgumentException e) {
                    // Not a valid attribute name: skip the line.
                }
            }
        }
        return attributes;
    }
}
