package com.galdanix.main.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.galdanix.main.entitys.LocalGameImportEntity;

import java.util.List;

/**
 * ROMs imported from the device (local_game_table).
 */
@Dao
public interface LocalImportGameListDao {

    @Insert
    void addGameInfo(LocalGameImportEntity... localGameImportEntities);

    /**
     * Oldest import first.
     */
    @Query("SELECT * FROM local_game_table")
    List<LocalGameImportEntity> getAll();

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM local_game_table WHERE id=:id")
    LocalGameImportEntity getById(int id);

    /**
     * Returns the number of rows removed, 0 or 1.
     */
    @Query("DELETE FROM local_game_table WHERE id=:id")
    int delete(int id);
}
