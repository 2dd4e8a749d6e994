// Stand-in for J2ME Loader's profile storage (ru.playsoftware.j2meloader.config, not served): saves and loads a ProfileModel as a properties file in its folder.
package ru.playsoftware.j2meloader.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A profile lives in &lt;dir&gt;/config.properties. Loading gives null when that file is missing or
 * unreadable; a value that is missing or not a number keeps its default. Saving creates the folder
 * when needed; a write failure is printed, not thrown.
 */
public final class ProfilesManager {

    static final String CONFIG_FILE = "config.properties";

    private static final String KEY_SCREEN_WIDTH = "screenWidth";
    private static final String KEY_SCREEN_HEIGHT = "screenHeight";

    private ProfilesManager() {
    }

    public static ProfileModel loadConfig(File dir) {
        if (dir == null) {
            return null;
        }
        File file = new File(dir, CONFIG_FILE);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        ProfileModel model = new ProfileModel(dir);
        model.screenWidth = readInt(properties, KEY_SCREEN_WIDTH, model.screenWidth);
        model.screenHeight = readInt(properties, KEY_SCREEN_HEIGHT, model.screenHeight);
        return model;
    }

    public static void saveConfig(ProfileModel model) {
        if (model == null || model.dir == null) {
            return;
        }
        if (!model.dir.isDirectory() && !model.dir.mkdirs()) {
            System.err.println("ProfilesManager: cannot create " + model.dir);
            return;
        }
        Properties properties = new Properties();
        properties.setProperty(KEY_SCREEN_WIDTH, String.valueOf(model.screenWidth));
        properties.setProperty(KEY_SCREEN_HEIGHT, String.valueOf(model.screenHeight));
        try (OutputStream out = new FileOutputStream(new File(model.dir, CONFIG_FILE))) {
            properties.store(out, "J2ME profile");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int readInt(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
