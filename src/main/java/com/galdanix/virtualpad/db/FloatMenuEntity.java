package com.galdanix.virtualpad.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A menu button the player dragged onto the game screen, a row of emu_float_menu. It is kept per
 * system and screen orientation, at the position it was dropped.
 */
@Entity(tableName = "emu_float_menu")
public class FloatMenuEntity implements Serializable {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private int orientation;
    /**
     * EmuSystemId name of the system the button belongs to.
     */
    @ColumnInfo(name = "emu_type")
    private String emuType;
    /**
     * The menu command the button runs, one OperationKeyProperties.OPERATION_* bit.
     */
    private int cmd;
    /**
     * Top-left corner of the button in its parent, in pixels.
     */
    private float x;
    private float y;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getEmuType() {
        return emuType;
    }

    public void setEmuType(String emuType) {
        this.emuType = emuType;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
