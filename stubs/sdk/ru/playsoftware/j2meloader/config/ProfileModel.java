// Stand-in for J2ME Loader's game profile (ru.playsoftware.j2meloader.config, not served): the settings of one game, kept in a folder.
package ru.playsoftware.j2meloader.config;

import java.io.File;

/**
 * One game's settings and the folder they are saved in (ProfilesManager reads and writes them).
 * A new profile holds the defaults: a 240 x 320 screen.
 */
public class ProfileModel {

    public static final int DEFAULT_SCREEN_WIDTH = 240;
    public static final int DEFAULT_SCREEN_HEIGHT = 320;

    public final File dir;
    public int screenWidth = DEFAULT_SCREEN_WIDTH;
    public int screenHeight = DEFAULT_SCREEN_HEIGHT;

    public ProfileModel(File dir) {
        this.dir = dir;
    }
}
