package org.zalrorio.zalrorio;

import java.io.File;

import org.zalrorio.zalrorio.utils.DirectoryInitialization;

/**
 * Locates the core's ini files inside the user directory set by DirectoryInitialization.init.
 */
public final class SettingsFile {

    private SettingsFile() {
    }

    /**
     * @param fileName The ini name without extension, e.g. "WiimoteNew".
     * @return The file Config/&lt;fileName&gt;.ini in the user directory.
     */
    public static File getSettingsFile(String fileName) {
        return new File(DirectoryInitialization.getUserDirectory() + "/Config/" + fileName + ".ini");
    }

    /**
     * @param gameId The running game's id (NativeLibrary.GetCurrentGameID).
     * @return The per-game override file GameSettings/&lt;gameId&gt;.ini in the user directory.
     */
    public static File getCustomGameSettingsFile(String gameId) {
        return new File(DirectoryInitialization.getUserDirectory() + "/GameSettings/" + gameId + ".ini");
    }
}
