package com.galdanix.main.entitys;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One search word the user searched for, a row of history_key.
 */
@Entity(tableName = "history_key")
public class GameSearchHistoryKey {
    /**
     * Left at 0 for a new key, so the database assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
