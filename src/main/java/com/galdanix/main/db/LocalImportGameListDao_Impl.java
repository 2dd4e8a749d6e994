/*
 * Gives LocalImportGameListDao its SQLite-backed behaviour. The constructor prepares one insertion
 * adapter and one shared delete statement, both bound to the same database, and every method first
 * asserts it is not inside a suspending transaction. The two writes, addGameInfo and delete, run
 * their statement between beginTransaction and endTransaction and mark success only after the
 * statement returns, so a throw commits nothing. The two reads, getAll and getById, acquire a
 * pooled RoomSQLiteQuery, copy each cursor row field by field onto a new LocalGameImportEntity,
 * and close the cursor and release the query in finally.
 */
package com.galdanix.main.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdanix.main.entitys.LocalGameImportEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation for the local_game_table table. The insert column list, the bind indices
 * and the cursor reads all name the same six columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalImportGameListDao_Impl implements LocalImportGameListDao {
  // Every adapter and statement in this class is bound to this database, and every transaction
  // begins and ends on it.
  private final RoomDatabase __db;

  // Created once and reused by every addGameInfo call; it binds each entity to the six
  // placeholders of its INSERT in column order.
  private final EntityInsertionAdapter<LocalGameImportEntity> __insertionAdapterOfLocalGameImportEntity;

  // Pooled DELETE-by-id statement; each use acquires it and must release it afterwards, which
  // delete does in finally.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public LocalImportGameListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalGameImportEntity = new EntityInsertionAdapter<LocalGameImportEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new import gets the next row id from the table.
        return "INSERT OR ABORT INTO `local_game_table` (`id`,`icon`,`name`,`filepath`,`size`,`emulatorshortname`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalGameImportEntity value) {
        // Index 1 pairs with nullif(?, 0): an entity whose id is still 0 gets a fresh id. A
        // nonzero id is written as given, and if that id already exists the OR ABORT conflict
        // makes the insert throw.
        stmt.bindLong(1, value.getId());
        // Each nullable string is checked first so a null field is stored as SQL NULL.
        if (value.getIcon() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIcon());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getFilepath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilepath());
        }
        // size is a primitive and is always bound, matching its NOT NULL column.
        stmt.bindLong(5, value.getSize());
        if (value.getEmulatorshortname() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmulatorshortname());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_game_table WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public void addGameInfo(final LocalGameImportEntity... localGameImportEntities) {
    // Fails fast when the calling thread is inside a suspending transaction, before any
    // transaction is opened here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities of one call commit together; an insert that throws rolls back the batch.
      __insertionAdapterOfLocalGameImportEntity.insert(localGameImportEntities);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; after an exception it rolls
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The id fills the only placeholder of the DELETE before the transaction opens; the statement
    // then runs inside it.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows matched, e.g. delete(7) on a table with no id 7
      // returns 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Returned for reuse even when the delete threw.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<LocalGameImportEntity> getAll() {
    final String _sql = "SELECT * FROM local_game_table";
    // The 0 is the argument count, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by column name, so the mapping holds whatever order SELECT * yields;
      // a missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFilepath = CursorUtil.getColumnIndexOrThrow(_cursor, "filepath");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfEmulatorshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "emulatorshortname");
      // An empty table yields an empty list, never null.
      final List<LocalGameImportEntity> _result = new ArrayList<LocalGameImportEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalGameImportEntity _item;
        _item = new LocalGameImportEntity();
        final int _tmpId;
        // id and size are primitives on the entity, so they are read without an isNull check.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpIcon;
        // Every string column checks isNull first so a stored NULL becomes a null field.
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        _item.setIcon(_tmpIcon);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpFilepath;
        if (_cursor.isNull(_cursorIndexOfFilepath)) {
          _tmpFilepath = null;
        } else {
          _tmpFilepath = _cursor.getString(_cursorIndexOfFilepath);
        }
        _item.setFilepath(_tmpFilepath);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpEmulatorshortname;
        if (_cursor.isNull(_cursorIndexOfEmulatorshortname)) {
          _tmpEmulatorshortname = null;
        } else {
          _tmpEmulatorshortname = _cursor.getString(_cursorIndexOfEmulatorshortname);
        }
        _item.setEmulatorshortname(_tmpEmulatorshortname);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalGameImportEntity getById(final int id) {
    final String _sql = "SELECT * FROM local_game_table WHERE id=?";
    // The 1 reserves one argument slot for the id bound next.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFilepath = CursorUtil.getColumnIndexOrThrow(_cursor, "filepath");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfEmulatorshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "emulatorshortname");
      final LocalGameImportEntity _result;
      // id is the primary key, so at most one row comes back; none gives null.
      if(_cursor.moveToFirst()) {
        _result = new LocalGameImportEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpIcon;
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        _result.setIcon(_tmpIcon);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpFilepath;
        if (_cursor.isNull(_cursorIndexOfFilepath)) {
          _tmpFilepath = null;
        } else {
          _tmpFilepath = _cursor.getString(_cursorIndexOfFilepath);
        }
        _result.setFilepath(_tmpFilepath);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpEmulatorshortname;
        if (_cursor.isNull(_cursorIndexOfEmulatorshortname)) {
          _tmpEmulatorshortname = null;
        } else {
          _tmpEmulatorshortname = _cursor.getString(_cursorIndexOfEmulatorshortname);
        }
        _result.setEmulatorshortname(_tmpEmulatorshortname);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column is a string, int or long, so no type converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
