/*
 * Implements the key-entry queries directly over a RoomDatabase. Each EmuKeyProperties is
 * flattened into the fourteen emu_keys columns. Its array, list and map fields are turned into
 * text by static converters on EmuKeyPropertyDisplayInfo and KeyMapInfo, and are parsed back the
 * same way on read. The constructor builds one insert adapter, one update adapter and one shared
 * delete statement, and the write methods reuse them. Every write runs in its own transaction that
 * commits only after setTransactionSuccessful, so a failure part way through rolls back the whole
 * call. getAllKeys runs outside a transaction and rebuilds each row column by column.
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

@SuppressWarnings("unchecked")
public final class EmuControllerDao_Impl implements EmuControllerDao {
  /**
   * All statements run against this database, and its transactions wrap every write below.
   */
  private final RoomDatabase __db;

  /**
   * This prepared insert is reused by both insert methods and binds one entity per execution.
   */
  private final EntityInsertionAdapter<EmuKeyProperties> __insertionAdapterOfEmuKeyProperties;

  /**
   * This prepared update matches rows by id; an entity whose id has no row changes nothing and
   * raises no error.
   */
  private final EntityDeletionOrUpdateAdapter<EmuKeyProperties> __updateAdapterOfEmuKeyProperties;

  /**
   * This delete-by-plan statement is reusable, but each acquire must be paired with a release so
   * the next clear can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public EmuControllerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmuKeyProperties = new EntityInsertionAdapter<EmuKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, leaving the key to the database, while any
        // other id is inserted as given. OR ABORT makes a duplicate key throw. The column order
        // here fixes bind positions 1 to 14 below.
        return "INSERT OR ABORT INTO `emu_keys` (`id`,`emu_type`,`name`,`plan_id`,`key_code`,`group_type`,`source`,`display_info`,`key_text`,`button_type`,`key_info_text`,`extra`,`drawables`,`keymap_info`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EmuKeyProperties value) {
        // Bind positions follow the column list exactly. Moving a column in the query without
        // moving its bind would write values into the wrong columns.
        stmt.bindLong(1, value.getId());
        if (value.getEmuType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmuType());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getPlanId());
        // The int array of key codes is stored as one text value; when the converter returns null
        // the column gets NULL instead of a string.
        final String _tmp = EmuKeyPropertyDisplayInfo.fromIntArray(value.getKeyCode());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.getGroupType());
        stmt.bindLong(7, value.getSource());
        // The nested display-info map is stored as text through the same class's converter and is
        // read back with its fromString.
        final String _tmp_1 = EmuKeyPropertyDisplayInfo.toString(value.getDisplayInfo());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getKeyText() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getKeyText());
        }
        stmt.bindLong(10, value.getButtonType());
        if (value.getKeyInfoText() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getKeyInfoText());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtra());
        }
        // Drawables, a list of string lists, are packed into a single text column.
        final String _tmp_2 = EmuKeyPropertyDisplayInfo.toStringList(value.getDrawables());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        // Key maps are written with KeyMapInfo.fromIntArray and read back with
        // KeyMapInfo.fromString in getAllKeys, so both must agree on the text form.
        final String _tmp_3 = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp_3 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_3);
        }
      }
    };
    this.__updateAdapterOfEmuKeyProperties = new EntityDeletionOrUpdateAdapter<EmuKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // The update sets every column, including id to its own value, and picks the row by the id
        // bound at position 15. OR ABORT fails the statement on a constraint clash.
        return "UPDATE OR ABORT `emu_keys` SET `id` = ?,`emu_type` = ?,`name` = ?,`plan_id` = ?,`key_code` = ?,`group_type` = ?,`source` = ?,`display_info` = ?,`key_text` = ?,`button_type` = ?,`key_info_text` = ?,`extra` = ?,`drawables` = ?,`keymap_info` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EmuKeyProperties value) {
        // Positions 1 to 14 match the SET list and use the same conversions as the insert, so a
        // row written by either path reads back the same.
        stmt.bindLong(1, value.getId());
        if (value.getEmuType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmuType());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getPlanId());
        final String _tmp = EmuKeyPropertyDisplayInfo.fromIntArray(value.getKeyCode());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.getGroupType());
        stmt.bindLong(7, value.getSource());
        final String _tmp_1 = EmuKeyPropertyDisplayInfo.toString(value.getDisplayInfo());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getKeyText() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getKeyText());
        }
        stmt.bindLong(10, value.getButtonType());
        if (value.getKeyInfoText() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getKeyInfoText());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtra());
        }
        final String _tmp_2 = EmuKeyPropertyDisplayInfo.toStringList(value.getDrawables());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        final String _tmp_3 = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp_3 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_3);
        }
        // Position 15 feeds the WHERE clause: an entity with id 7 updates only the row whose id is
        // 7.
        stmt.bindLong(15, value.getId());
      }
    };
    // The plan id is bound on each use, so one compiled statement serves every plan.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from emu_keys where plan_id=?";
        return _query;
      }
    };
  }

  @Override
  public void addEmuKeyProperties(final EmuKeyProperties... keys) {
    // Room refuses to run this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole batch shares one transaction. If any insert aborts, endTransaction runs without
    // the success flag and none of the batch is kept.
    __db.beginTransaction();
    try {
      // An empty array inserts nothing and still commits.
      __insertionAdapterOfEmuKeyProperties.insert(keys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long addEmuKeyPropertiesReturnId(final EmuKeyProperties keys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This is the row id SQLite reports for the inserted row. It is returned after
      // setTransactionSuccessful, and the finally block then commits.
      long _result = __insertionAdapterOfEmuKeyProperties.insertAndReturnId(keys);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEmuKeyProperties(final EmuKeyProperties... keys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated in turn by id. The count of changed rows is discarded, so entities
      // with no matching row pass silently.
      __updateAdapterOfEmuKeyProperties.handleMultiple(keys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear(final int planId) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and given back in finally after
    // endTransaction, so it returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, planId);
    __db.beginTransaction();
    try {
      // This removes every key row of the plan; a plan with no rows deletes nothing and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<EmuKeyProperties> getAllKeys(final int planId) {
    final String _sql = "SELECT * FROM emu_keys WHERE plan_id=?";
    // The pooled query has one argument slot and is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, planId);
    __db.assertNotSuspendingTransaction();
    // The query runs without a transaction and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop, so a missing column throws here
      // before any row is read.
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
      // The list is sized from the row count; no matching rows gives an empty list, not null.
      final List<EmuKeyProperties> _result = new ArrayList<EmuKeyProperties>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EmuKeyProperties _item;
        _item = new EmuKeyProperties();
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
        final int[] _tmpKeyCode;
        final String _tmp;
        // A NULL column reaches the converter as null, so the converter decides what an absent
        // value becomes.
        if (_cursor.isNull(_cursorIndexOfKeyCode)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfKeyCode);
        }
        _tmpKeyCode = EmuKeyPropertyDisplayInfo.toIntArray(_tmp);
        _item.setKeyCode(_tmpKeyCode);
        final int _tmpGroupType;
        _tmpGroupType = _cursor.getInt(_cursorIndexOfGroupType);
        _item.setGroupType(_tmpGroupType);
        final int _tmpSource;
        _tmpSource = _cursor.getInt(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final java.util.TreeMap<Integer, java.util.TreeMap<Integer, EmuKeyPropertyDisplayInfo>> _tmpDisplayInfo;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDisplayInfo)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDisplayInfo);
        }
        _tmpDisplayInfo = EmuKeyPropertyDisplayInfo.fromString(_tmp_1);
        // Display info is assigned to the field directly, not through a setter like the other
        // columns.
        _item.displayInfo = _tmpDisplayInfo;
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
        final List<List<String>> _tmpDrawables;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDrawables)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfDrawables);
        }
        _tmpDrawables = EmuKeyPropertyDisplayInfo.fromStringList(_tmp_2);
        _item.setDrawables(_tmpDrawables);
        final List<KeyMapInfo>[] _tmpKeyMaps;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfKeyMaps)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfKeyMaps);
        }
        // Key maps come back as an array of lists, parsed from the same text that was written at
        // position 14.
        _tmpKeyMaps = KeyMapInfo.fromString(_tmp_3);
        _item.setKeyMaps(_tmpKeyMaps);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally keeps both from leaking when a
      // converter throws mid-loop.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * This is empty because every column conversion above is a direct static call, so no converter
   * instances have to be supplied.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
