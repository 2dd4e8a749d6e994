/*
 * Declares the queries for key entries in the emu_keys table, each tied to a plan id: batch or
 * single insert, batch update, delete all rows of a plan, and list all rows of a plan.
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
public interface EmuControllerDao extends Serializable {

  /**
   * ABORT makes an insert that hits an existing key fail instead of replacing the row.
   */
  @Insert(onConflict = OnConflictStrategy.ABORT)
  void addEmuKeyProperties(EmuKeyProperties ...keys);

  @Insert(onConflict = OnConflictStrategy.ABORT)
  long addEmuKeyPropertiesReturnId(EmuKeyProperties keys);

  @Update(onConflict = OnConflictStrategy.ABORT)
  void updateEmuKeyProperties(EmuKeyProperties ...keys);

  @Query("delete from emu_keys where plan_id=:planId")
  void clear(int planId);

  @Query("SELECT * FROM emu_keys WHERE plan_id=:planId")
  List<EmuKeyProperties> getAllKeys(int planId);
}
