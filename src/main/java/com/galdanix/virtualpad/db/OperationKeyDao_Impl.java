/*
 * Stores and reads OperationKeyProperties rows of the operation_keys table through Room on the
 * calling thread. The constructor builds one insert adapter, one update adapter and one shared
 * delete statement, and every later call reuses them against the same database. Each write runs in
 * its own transaction, which is marked successful only after the statement returns, so an
 * exception rolls the whole call back. Rows are grouped by plan_id: clear and getAllKeys both
 * select by it. The keymap_info column carries the key maps as a string that KeyMapInfo builds and
 * parses.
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
public final class OperationKeyDao_Impl implements OperationKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OperationKeyProperties> __insertionAdapterOfOperationKeyProperties;

  private final EntityDeletionOrUpdateAdapter<OperationKeyProperties> __updateAdapterOfOperationKeyProperties;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public OperationKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOperationKeyProperties = new EntityInsertionAdapter<OperationKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, and SQLite assigns a new rowid for a NULL
        // integer primary key. Any other id is inserted as given, and a clash with an existing id
        // aborts the statement with a constraint error.
        return "INSERT OR ABORT INTO `operation_keys` (`id`,`name`,`opt_code`,`desc`,`plan_id`,`keymap_info`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OperationKeyProperties value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getOperationCode());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        stmt.bindLong(5, value.getPlanId());
        // The key-map array is stored as text: KeyMapInfo.fromIntArray builds the string, and a
        // null result is written as SQL NULL. getKeyMaps never returns null, since it creates a
        // one-slot array on demand.
        final String _tmp = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
    this.__updateAdapterOfOperationKeyProperties = new EntityDeletionOrUpdateAdapter<OperationKeyProperties>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten, and the row is found by the entity's current
        // id, so SET id and WHERE id carry the same value.
        return "UPDATE OR ABORT `operation_keys` SET `id` = ?,`name` = ?,`opt_code` = ?,`desc` = ?,`plan_id` = ?,`keymap_info` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OperationKeyProperties value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getOperationCode());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        stmt.bindLong(5, value.getPlanId());
        final String _tmp = KeyMapInfo.fromIntArray(value.getKeyMaps());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        // Parameter 7 is the WHERE id; an entity whose id matches no row changes nothing and
        // raises no error.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from operation_keys where plan_id=?";
        return _query;
      }
    };
  }

  /**
   * All entities in the varargs go into one transaction, so if any insert aborts, none of them
   * stay. The new ids are not handed back; use addAndReturnId when the assigned id is needed.
   */
  @Override
  public void add(final OperationKeyProperties... emuKeyProperties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOperationKeyProperties.insert(emuKeyProperties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long addAndReturnId(final OperationKeyProperties emuKeyProperties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the rowid SQLite assigned, e.g. the fresh id of a key passed in
      // with id 0.
      long _result = __insertionAdapterOfOperationKeyProperties.insertAndReturnId(emuKeyProperties);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OperationKeyProperties... emuKeyProperties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per entity, and its count of changed rows is
      // discarded.
      __updateAdapterOfOperationKeyProperties.handleMultiple(emuKeyProperties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear(final int planId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction opens. It is released only
    // in finally, after endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    _stmt.bindLong(1, planId);
    __db.beginTransaction();
    try {
      // Deletes every operation key of the plan; a planId with no rows deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  /**
   * An unknown planId yields an empty list, never null.
   */
  @Override
  public List<OperationKeyProperties> getAllKeys(final int planId) {
    final String _sql = "SELECT * FROM operation_keys WHERE plan_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, planId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a table
      // without keymap_info fails here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOperationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opt_code");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
      final int _cursorIndexOfKeyMaps = CursorUtil.getColumnIndexOrThrow(_cursor, "keymap_info");
      // The list is sized from the cursor's row count, so it need not grow while it is filled.
      final List<OperationKeyProperties> _result = new ArrayList<OperationKeyProperties>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OperationKeyProperties _item;
        _item = new OperationKeyProperties();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final int _tmpOperationCode;
        _tmpOperationCode = _cursor.getInt(_cursorIndexOfOperationCode);
        _item.setOperationCode(_tmpOperationCode);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final int _tmpPlanId;
        _tmpPlanId = _cursor.getInt(_cursorIndexOfPlanId);
        _item.setPlanId(_tmpPlanId);
        final List<KeyMapInfo>[] _tmpKeyMaps;
        final String _tmp;
        // A NULL keymap_info reaches KeyMapInfo.fromString as null. Whatever it returns is stored
        // unchanged, and getKeyMaps later replaces a null with a one-slot array.
        if (_cursor.isNull(_cursorIndexOfKeyMaps)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfKeyMaps);
        }
        _tmpKeyMaps = KeyMapInfo.fromString(_tmp);
        _item.setKeyMaps(_tmpKeyMaps);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query object both run even when a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No converter classes are declared, because keymap_info is converted by direct KeyMapInfo calls
   * in bind and getAllKeys.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
