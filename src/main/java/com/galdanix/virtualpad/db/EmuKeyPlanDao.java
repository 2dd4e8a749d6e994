/*
 * Declares the Room operations on emu_key_plan; inserts and updates abort on a constraint
 * conflict, and deletes report how many rows they removed.
 */
package com.galdanix.virtualpad.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.io.Serializable;
import java.util.List;

@Dao
public interface EmuKeyPlanDao extends Serializable {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(KeyPlanItem... properties);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insertAndReturnId(KeyPlanItem item);

    @Delete
    int delete(KeyPlanItem... keyPlanItem);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(KeyPlanItem... properties);

    /**
     * Rows stored with game_id -1 match whatever gameId is passed, so they appear alongside that
     * game's own rows for the given emu type.
     */
    @Query("select * from emu_key_plan where emu_type=:emuType and (game_id=:gameId or game_id=-1)")
    List<KeyPlanItem> getAll(String emuType, String gameId);

    @Query("select * from emu_key_plan where game_id=:gameId ")
    List<KeyPlanItem> getAllByGameId(String gameId);

}
