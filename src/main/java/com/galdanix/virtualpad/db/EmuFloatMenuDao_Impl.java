/*
 * Stores and reads rows of the emu_float_menu table through Room, using one insert, delete and
 * update adapter and one shared delete statement, all built once in the constructor and reused by
 * every call. Each write runs inside its own transaction, so a failure part-way through a batch
 * leaves the table unchanged. The two reads bind emu type and orientation (query also binds cmd),
 * run a pooled query, and copy each cursor row into a fresh FloatMenuEntity. Every pooled
 * statement and cursor is released in a finally block, whether the call succeeds or throws.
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
public final class EmuFloatMenuDao_Impl implements EmuFloatMenuDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FloatMenuEntity> __insertionAdapterOfFloatMenuEntity;

  private final EntityDeletionOrUpdateAdapter<FloatMenuEntity> __deletionAdapterOfFloatMenuEntity;

  private final EntityDeletionOrUpdateAdapter<FloatMenuEntity> __updateAdapterOfFloatMenuEntity;

  /**
   * One compiled delete statement shared by all clear calls; it is acquired and bound at the start
   * of each call and released afterwards so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public EmuFloatMenuDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFloatMenuEntity = new EntityInsertionAdapter<FloatMenuEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is inserted
        // with a NULL id rather than a literal 0.
        return "INSERT OR ABORT INTO `emu_float_menu` (`id`,`orientation`,`emu_type`,`cmd`,`x`,`y`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FloatMenuEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrientation());
        // A null emu type must go through bindNull because bindString does not accept null.
        if (value.getEmuType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmuType());
        }
        stmt.bindLong(4, value.getCmd());
        // x and y are written as doubles but read back with getFloat in getAll and query, so they
        // come back at float precision.
        stmt.bindDouble(5, value.getX());
        stmt.bindDouble(6, value.getY());
      }
    };
    this.__deletionAdapterOfFloatMenuEntity = new EntityDeletionOrUpdateAdapter<FloatMenuEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone; the other fields of the passed entity play no part in the
        // delete.
        return "DELETE FROM `emu_float_menu` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FloatMenuEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfFloatMenuEntity = new EntityDeletionOrUpdateAdapter<FloatMenuEntity>(__db) {
      @Override
      public String createQuery() {
        // The id fills both the SET slot and the WHERE slot, so the key never changes, and an
        // entity whose id has no row updates nothing and raises no error.
        return "UPDATE OR ABORT `emu_float_menu` SET `id` = ?,`orientation` = ?,`emu_type` = ?,`cmd` = ?,`x` = ?,`y` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FloatMenuEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrientation());
        if (value.getEmuType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmuType());
        }
        stmt.bindLong(4, value.getCmd());
        stmt.bindDouble(5, value.getX());
        stmt.bindDouble(6, value.getY());
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null emuType bound here matches no rows, because emu_type = NULL is never true in SQL,
        // so clear(null, 0) deletes nothing.
        final String _query = "delete from emu_float_menu where emu_type=? and orientation= ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final FloatMenuEntity... entities) {
    // Room throws here if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR ABORT a constraint conflict throws; setTransactionSuccessful is then skipped and
      // endTransaction rolls back every row of the batch, not only the conflicting one.
      __insertionAdapterOfFloatMenuEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final FloatMenuEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple adds up the rows changed per entity; an entity whose id is absent adds 0,
      // so deleting three entities of which one is missing returns 2.
      _total += __deletionAdapterOfFloatMenuEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FloatMenuEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of updated rows is discarded, so callers cannot tell whether any entity matched
      // a row.
      __updateAdapterOfFloatMenuEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear(final String emuType, final int orientation) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction begins; release runs last in the finally block so
    // the statement is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    int _argIndex = 1;
    if (emuType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, emuType);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, orientation);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<FloatMenuEntity> getAll(final String emu, final int orientation) {
    // As in clear, a null emu never matches, so getAll(null, 0) returns an empty list; no match
    // always yields an empty list, never null.
    final String _sql = "SELECT * FROM emu_float_menu WHERE emu_type=? and orientation=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (emu == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, emu);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, orientation);
    __db.assertNotSuspendingTransaction();
    // false requests no copy of the cursor and null supplies no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so column order in SELECT * does not matter, but a missing
      // column throws at this point.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfEmuType = CursorUtil.getColumnIndexOrThrow(_cursor, "emu_type");
      final int _cursorIndexOfCmd = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      // Sized from the cursor's row count so the list does not grow while filling.
      final List<FloatMenuEntity> _result = new ArrayList<FloatMenuEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FloatMenuEntity _item;
        _item = new FloatMenuEntity();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setOrientation(_cursor.getInt(_cursorIndexOfOrientation));
        final String _tmpEmuType;
        if (_cursor.isNull(_cursorIndexOfEmuType)) {
          _tmpEmuType = null;
        } else {
          _tmpEmuType = _cursor.getString(_cursorIndexOfEmuType);
        }
        _item.setEmuType(_tmpEmuType);
        _item.setCmd(_cursor.getInt(_cursorIndexOfCmd));
        _item.setX(_cursor.getFloat(_cursorIndexOfX));
        _item.setY(_cursor.getFloat(_cursorIndexOfY));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FloatMenuEntity query(final String emuType, final int orientation, final int cmd) {
    // Only the first matching row becomes the result; further rows with the same emu type,
    // orientation and cmd are ignored, and no match returns null.
    final String _sql = "SELECT * FROM emu_float_menu WHERE emu_type=? and orientation=? and cmd=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (emuType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, emuType);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, orientation);
    _argIndex = 3;
    _statement.bindLong(_argIndex, cmd);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfEmuType = CursorUtil.getColumnIndexOrThrow(_cursor, "emu_type");
      final int _cursorIndexOfCmd = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final FloatMenuEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new FloatMenuEntity();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setOrientation(_cursor.getInt(_cursorIndexOfOrientation));
        final String _tmpEmuType;
        if (_cursor.isNull(_cursorIndexOfEmuType)) {
          _tmpEmuType = null;
        } else {
          _tmpEmuType = _cursor.getString(_cursorIndexOfEmuType);
        }
        _result.setEmuType(_tmpEmuType);
        _result.setCmd(_cursor.getInt(_cursorIndexOfCmd));
        _result.setX(_cursor.getFloat(_cursorIndexOfX));
        _result.setY(_cursor.getFloat(_cursorIndexOfY));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because each column maps directly to a primitive or a String, so no type converter is
   * needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
