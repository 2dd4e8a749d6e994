/*
 * Declares Room access to the emu_operation_key table, keyed by plan id: list a plan's rows,
 * insert rows with abort on conflict, update rows by primary key, and delete every row of one
 * plan.
 */
package com.galdanix.virtualpad.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.io.Serializable;
import java.util.List;

@Dao
public interface OperationKeyDao extends Serializable {
    @Query("SELECT * FROM emu_operation_key WHERE  plan_id=:planId")
    List<OperationKeyProperties> getAllKeys(int planId);
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void add(OperationKeyProperties... propertiesList);
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long addAndReturnId(OperationKeyProperties propertiesList);
    @Update()
    void update(OperationKeyProperties... propertiesList);
    @Query("delete from emu_operation_key where  plan_id=:planId")
    void clear(int planId) ;
}
