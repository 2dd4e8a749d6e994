/*
 * Describes one row of operation_keys: a key belonging to a plan, whose opt_code column holds an
 * operation code, with an optional name and description and key maps saved as text in keymap_info.
 * OperationKeyDao_Impl reads and writes every column through the getters and setters. The IKeyMap
 * methods expose the key maps and a fixed button type.
 */
package com.galdanix.virtualpad.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "operation_keys")
public class OperationKeyProperties implements Serializable, IKeyMap {
    /**
     * Each OPERATION_* code is a distinct single bit, e.g. OPERATION_SHOW_MENU is 2 and
     * OPERATION_GAME_PAUSE is 131072, so no two codes share a value.
     */
    public static final int OPERATION_SHOW_MENU = 1 << 1;
    public static final int OPERATION_QUICK_SAVE = 1 << 2;
    public static final int OPERATION_SCREEN_SHOT = 1 << 3;
    public static final int OPERATION_QUICK_LOAD = 1 << 4;
    public static final int OPERATION_FRAME_SKIP = 1 << 5;
    public static final int OPERATION_GAME_VIEW = 1 << 8;
    //从2开始
    //显示帧
    public static final int OPERATION_SHOW_FPS = 1 << 7;
    //回退
    public static final int OPERATION_ROLL_BACK = 1 << 9;
    //切换光盘
    public static final int OPERATION_DISC_CHANGE = 1 << 10;
    public static final int OPERATION_QUICK_SETTING = 1 << 11;
    public static final int OPERATION_GAME_CARD = 1 << 12;
    public static final int OPERATION_GAME_PORT_CHANGE = 1 << 13;
    //屏幕交换
    public static final int OPERATION_SWAP_SCREEN = 1 << 14;
    //拨码开关
    public static final int OPERATION_DIP_SWITCH = 1 << 15;
    public static final int OPERATION_GAME_PAUSE = 1 << 17;
    public static final int OPERATION_IPS_PATCH = 1 << 16;
    /**
     * An id of 0 means the key is not yet stored: the insert turns 0 into NULL so SQLite assigns
     * the id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String name;
    @ColumnInfo(name = "opt_code")
    private int operationCode;
    @ColumnInfo(name = "desc")
    private String description;
    /**
     * Links the key to a key plan. copyPlanItem rewrites it to move copies to a new plan, and
     * clear deletes by it.
     */
    @ColumnInfo(name = "plan_id")
    private int planId;
    @ColumnInfo(name = "keymap_info")
    private List<KeyMapInfo>[] keyMaps;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }


    @Override
    public List<KeyMapInfo>[] getKeyMaps() {
        if (keyMaps == null) {
            keyMaps = new ArrayList[1];
            for (int i = 0; i < keyMaps.length; i++) {
                keyMaps[i] = new ArrayList<>();
            }
        }
        return keyMaps;
    }

    public void setKeyMaps(List<KeyMapInfo>[] keyMaps) {
        this.keyMaps = keyMaps;
    }

    /**
     * Returns 4, the same value for every operation key.
     */
    @Override
    public int getButtonType() {
        return 4;
    }
}
