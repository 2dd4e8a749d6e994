package com.galdanix.main.entitys;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A ROM the user imported from the device (LocalGameAddDialog), a row of local_game_table.
 */
@Entity(tableName = "local_game_table")
public class LocalGameImportEntity {
    /**
     * Prefix of the game id of an imported ROM, so key layouts and saves of imports never collide
     * with catalogue game ids.
     */
    public static final String GAME_ID_PREFIX = "local_";

    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Path of the chosen icon image, or null for the default icon.
     */
    private String icon;
    private String name;
    private String filepath;
    /**
     * ROM size in bytes at import time.
     */
    private long size;
    /**
     * EmuSystemId name of the system the ROM runs on.
     */
    private String emulatorshortname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getEmulatorshortname() {
        return emulatorshortname;
    }

    public void setEmulatorshortname(String emulatorshortname) {
        this.emulatorshortname = emulatorshortname;
    }

    /**
     * Game id used for launching, saves and key layouts: "local_" plus the row id, e.g.
     * "local_12". Only meaningful once the row has been inserted.
     */
    public String getGameId() {
        return GAME_ID_PREFIX + id;
    }
}
