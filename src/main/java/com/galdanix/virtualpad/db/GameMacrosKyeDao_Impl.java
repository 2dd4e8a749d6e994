/*
 * Stores GameMacrosKeyProperties rows in the emu_game_macros table of a Room database and reads
 * them back by plan id. The constructor builds an insert adapter, a delete adapter, an update
 * adapter and a shared delete-by-plan statement, all on the same RoomDatabase. Each write method
 * wraps its adapter or statement call in a transaction on that database. Insert and update bind
 * the same eighteen columns in the same order, storing booleans as 1 or 0 and turning arrays,
 * lists and display info into strings through static converters. getAllKeys undoes each of those
 * conversions, column by column, as it rebuilds entities from a cursor.
 */
package com.galdanix.virtualpad.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameMacrosKyeDao_Impl implements GameMacrosKyeDao {
  /**
   * The database that every adapter and statement below is built against; all transactions in the
   * write methods are opened and ended on it.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert; its bind step fills eighteen placeholders from one entity.
   */
  private final EntityInsertionAdapter<GameMacrosKeyProperties> __insertionAdapterOfGameMacrosKeyProperties;

  private final EntityDeletionOrUpdateAdapter<GameMacrosKeyProperties> __deletionAdapterOfGameMacrosKeyProperties;

  private final EntityDeletionOrUpdateAdapter<GameMacrosKeyProperties> __updateAdapterOfGameMacrosKeyProperties;

  /**
   * Compiled once and handed out through acquire and release, so clear must release it after each
   * use before the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public GameMacrosKyeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGameMacrosKeyProperties = new EntityInsertionAdapter<GameMacrosKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict fails the statement with an exception instead of
        // replacing the row. The fifth value goes through nullif, so an entity whose id is 0 is
        // inserted with a NULL id; for an integer primary key this lets SQLite assign the next id,
        // and any other id is stored as given.
        return "INSERT OR ABORT INTO `emu_game_macros` (`value`,`is_consecutive_key`,`is_system_inner_key`,`is_turbo_key`,`id`,`emu_type`,`name`,`plan_id`,`key_code`,`group_type`,`source`,`display_info`,`key_text`,`button_type`,`key_info_text`,`extra`,`drawables`,`keymap_info`) VALUES (?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameMacrosKeyProperties value) {
        // Placeholder positions follow the column list in createQuery exactly, so moving a column
        // there without moving its bind here would put values in the wrong columns. Each nullable
        // string is checked first and bound as SQL NULL when absent.
        if (value.getValue() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getValue());
        }
        final int _tmp;
        // Booleans are stored as 1 for true and 0 for false; getAllKeys reads any nonzero value
        // back as true.
        _tmp = value.isConsecutiveKey() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSystemInnerKey() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isTurboKey() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        stmt.bindLong(5, value.getId());
        if (value.getEmuType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmuType());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        stmt.bindLong(8, value.getPlanId());
        // The key code array is turned into a string by a converter, and a null result is kept as
        // SQL NULL; getAllKeys reads it back through the matching toIntArray.
        final String _tmp_3 = EmuKeyPropertyDisplayInfo.fromIntArray(value.getKeyCode());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        stmt.bindLong(10, value.getGroupType());
        stmt.bindLong(11, value.getSource());
        final String _tmp_4 = EmuKeyPropertyDisplayInfo.toString(value.getDisplayInfo());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        if (value.getKeyText() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getKeyText());
        }
        stmt.bindLong(14, value.getButtonType());
        if (value.getKeyInfoText() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getKeyInfoText());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getExtra());
        }
        // Drawables, a list of string lists, are packed into one string here and unpacked by
        // fromStringList when read.
        final String _tmp_5 = EmuKeyPropertyDisplayInfo.toStringList(value.getDrawables());
        if (_tmp_5 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_5);
        }
        // Key maps are written as JSON by KeyMapInfo's Gson converter, which returns null for a
        // null array, so an entity without key maps stores NULL here.
        final String _tmp_6 = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp_6 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_6);
        }
      }
    };
    this.__deletionAdapterOfGameMacrosKeyProperties = new EntityDeletionOrUpdateAdapter<GameMacrosKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by id, so the entity's other fields play no part in which row is
        // removed.
        return "DELETE FROM `emu_game_macros` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameMacrosKeyProperties value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfGameMacrosKeyProperties = new EntityDeletionOrUpdateAdapter<GameMacrosKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // The SET list repeats the insert columns in the same order, id included, and the WHERE
        // clause takes the entity's id again as the nineteenth value. Only the row with that id
        // changes, and it keeps its id; with OR ABORT, a constraint conflict throws instead of
        // being skipped.
        return "UPDATE OR ABORT `emu_game_macros` SET `value` = ?,`is_consecutive_key` = ?,`is_system_inner_key` = ?,`is_turbo_key` = ?,`id` = ?,`emu_type` = ?,`name` = ?,`plan_id` = ?,`key_code` = ?,`group_type` = ?,`source` = ?,`display_info` = ?,`key_text` = ?,`button_type` = ?,`key_info_text` = ?,`extra` = ?,`drawables` = ?,`keymap_info` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameMacrosKeyProperties value) {
        if (value.getValue() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getValue());
        }
        final int _tmp;
        _tmp = value.isConsecutiveKey() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSystemInnerKey() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isTurboKey() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        stmt.bindLong(5, value.getId());
        if (value.getEmuType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmuType());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        stmt.bindLong(8, value.getPlanId());
        final String _tmp_3 = EmuKeyPropertyDisplayInfo.fromIntArray(value.getKeyCode());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        stmt.bindLong(10, value.getGroupType());
        stmt.bindLong(11, value.getSource());
        final String _tmp_4 = EmuKeyPropertyDisplayInfo.toString(value.getDisplayInfo());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        if (value.getKeyText() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getKeyText());
        }
        stmt.bindLong(14, value.getButtonType());
        if (value.getKeyInfoText() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getKeyInfoText());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getExtra());
        }
        final String _tmp_5 = EmuKeyPropertyDisplayInfo.toStringList(value.getDrawables());
        if (_tmp_5 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_5);
        }
        final String _tmp_6 = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp_6 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_6);
        }
        // The same id is bound at position 5 and here, so the SET writes back the very id the
        // WHERE matched.
        stmt.bindLong(19, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every macro row that belongs to one plan; clear binds the plan id when it is
        // called.
        final String _query = "delete from emu_game_macros where  plan_id=?";
        return _query;
      }
    };
  }

  @Override
  public void addEmuKeyProperties(final GameMacrosKeyProperties... keyProperties) {
    // All given entities are inserted in one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of the call. An
    // empty argument commits a transaction that inserts nothing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGameMacrosKeyProperties.insert(keyProperties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndReturnId(final GameMacrosKeyProperties keyProperties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row id SQLite gave the new row is returned, which for an entity with id 0 is the id
      // chosen through nullif; it is returned only after endTransaction runs in finally.
      long _result = __insertionAdapterOfGameMacrosKeyProperties.insertAndReturnId(keyProperties);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final GameMacrosKeyProperties... keyProperties) {
    // The result is the total number of rows removed across all given entities, for example 2 when
    // three are passed and one has no matching id. If any delete throws, the whole call is rolled
    // back.
    int _result = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _result += __deletionAdapterOfGameMacrosKeyProperties.handleMultiple(keyProperties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _result;
  }

  @Override
  public void updateEmuKeyProperties(final GameMacrosKeyProperties... keyProperties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handleMultiple is dropped, so callers cannot tell whether an
      // entity matched a row.
      __updateAdapterOfGameMacrosKeyProperties.handleMultiple(keyProperties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear(final int planId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, planId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction inside finally, so the statement returns to the shared
      // slot even when the delete throws.
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<GameMacrosKeyProperties> getAllKeys(final int planId) {
    final String _sql = "SELECT * FROM emu_game_macros WHERE plan_id=? ";
    // One argument slot, for the plan id bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, planId);
    __db.assertNotSuspendingTransaction();
    // The cursor is read in place, without copying it first and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // when a column is absent, so a table missing any of these eighteen columns fails before any
      // row is read.
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfIsConsecutiveKey = CursorUtil.getColumnIndexOrThrow(_cursor, "is_consecutive_key");
      final int _cursorIndexOfIsSystemInnerKey = CursorUtil.getColumnIndexOrThrow(_cursor, "is_system_inner_key");
      final int _cursorIndexOfIsTurboKey = CursorUtil.getColumnIndexOrThrow(_cursor, "is_turbo_key");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmuType = CursorUtil.getColumnIndexOrThrow(_cursor, "emu_type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
      final int _cursorIndexOfKeyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "key_code");
      final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "group_type");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfDisplayInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "display_info");
      final int _cursorIndexOfKeyText = CursorUtil.getColumnIndexOrThrow(_cursor, "key_text");
      final int _cursorIndexOfButtonType = CursorUtil.getColumnIndexOrThrow(_cursor, "button_type");
      final int _cursorIndexOfKeyInfoText = CursorUtil.getColumnIndexOrThrow(_cursor, "key_info_text");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfDrawables = CursorUtil.getColumnIndexOrThrow(_cursor, "drawables");
      final int _cursorIndexOfKeyMaps = CursorUtil.getColumnIndexOrThrow(_cursor, "keymap_info");
      // Sized to the row count; when no row has this plan id the loop never runs and an empty
      // list, not null, is returned.
      final List<GameMacrosKeyProperties> _result = new ArrayList<GameMacrosKeyProperties>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameMacrosKeyProperties _item;
        _item = new GameMacrosKeyProperties();
        final String _tmpValue;
        // Each nullable text column is checked with isNull and mapped to Java null before its
        // value is used.
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _item.setValue(_tmpValue);
        final boolean _tmpIsConsecutiveKey;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsConsecutiveKey);
        // Any nonzero integer reads as true, matching the 1 or 0 written by the insert and update
        // binds.
        _tmpIsConsecutiveKey = _tmp != 0;
        _item.setConsecutiveKey(_tmpIsConsecutiveKey);
        final boolean _tmpIsSystemInnerKey;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSystemInnerKey);
        _tmpIsSystemInnerKey = _tmp_1 != 0;
        _item.setSystemInnerKey(_tmpIsSystemInnerKey);
        final boolean _tmpIsTurboKey;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsTurboKey);
        _tmpIsTurboKey = _tmp_2 != 0;
        _item.setTurboKey(_tmpIsTurboKey);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpEmuType;
        if (_cursor.isNull(_cursorIndexOfEmuType)) {
          _tmpEmuType = null;
        } else {
          _tmpEmuType = _cursor.getString(_cursorIndexOfEmuType);
        }
        _item.setEmuType(_tmpEmuType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final int _tmpPlanId;
        _tmpPlanId = _cursor.getInt(_cursorIndexOfPlanId);
        _item.setPlanId(_tmpPlanId);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfKeyCode)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfKeyCode);
        }
        final int[] _tmpKeyCode;
        // The stored string, or null, goes to toIntArray, the reverse of the fromIntArray used
        // when binding.
        _tmpKeyCode = EmuKeyPropertyDisplayInfo.toIntArray(_tmp_3);
        _item.setKeyCode(_tmpKeyCode);
        final int _tmpGroupType;
        _tmpGroupType = _cursor.getInt(_cursorIndexOfGroupType);
        _item.setGroupType(_tmpGroupType);
        final int _tmpSource;
        _tmpSource = _cursor.getInt(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDisplayInfo)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDisplayInfo);
        }
        // Display info is parsed by fromString and assigned straight to the field rather than
        // through a setter.
        _item.displayInfo = EmuKeyPropertyDisplayInfo.fromString(_tmp_4);;
        final String _tmpKeyText;
        if (_cursor.isNull(_cursorIndexOfKeyText)) {
          _tmpKeyText = null;
        } else {
          _tmpKeyText = _cursor.getString(_cursorIndexOfKeyText);
        }
        _item.setKeyText(_tmpKeyText);
        final int _tmpButtonType;
        _tmpButtonType = _cursor.getInt(_cursorIndexOfButtonType);
        _item.setButtonType(_tmpButtonType);
        final String _tmpKeyInfoText;
        if (_cursor.isNull(_cursorIndexOfKeyInfoText)) {
          _tmpKeyInfoText = null;
        } else {
          _tmpKeyInfoText = _cursor.getString(_cursorIndexOfKeyInfoText);
        }
        _item.setKeyInfoText(_tmpKeyInfoText);
        final String _tmpExtra;
        if (_cursor.isNull(_cursorIndexOfExtra)) {
          _tmpExtra = null;
        } else {
          _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        }
        _item.setExtra(_tmpExtra);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDrawables)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfDrawables);
        }
        final List<List<String>> _tmpDrawables;
        _tmpDrawables = EmuKeyPropertyDisplayInfo.fromStringList(_tmp_5);
        _item.setDrawables(_tmpDrawables);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfKeyMaps)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfKeyMaps);
        }
        final List<KeyMapInfo>[] _tmpKeyMaps;
        // A NULL column passes null to KeyMapInfo.fromString, which returns null, so setKeyMaps
        // receives null; otherwise Gson parses the JSON back into an array of lists.
        _tmpKeyMaps = KeyMapInfo.fromString(_tmp_6);;
        _item.setKeyMaps(_tmpKeyMaps);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here returns both even when a column lookup or
      // a converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No converter classes are declared as required, so callers get an empty list.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
