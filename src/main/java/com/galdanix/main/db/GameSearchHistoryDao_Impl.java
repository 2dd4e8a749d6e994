package com.galdanix.main.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galdanix.main.entitys.GameSearchHistoryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO implementation for the history_key table. Every write runs in its own transaction, and
 * every read closes its cursor and releases its statement in finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GameSearchHistoryDao_Impl implements GameSearchHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GameSearchHistoryKey> __insertionAdapterOfGameSearchHistoryKey;

  private final EntityDeletionOrUpdateAdapter<GameSearchHistoryKey> __deletionAdapterOfGameSearchHistoryKey;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GameSearchHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGameSearchHistoryKey = new EntityInsertionAdapter<GameSearchHistoryKey>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new key gets the next row id from the table.
        return "INSERT OR ABORT INTO `history_key` (`id`,`data`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameSearchHistoryKey value) {
        stmt.bindLong(1, value.getId());
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getData());
        }
      }
    };
    this.__deletionAdapterOfGameSearchHistoryKey = new EntityDeletionOrUpdateAdapter<GameSearchHistoryKey>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only; the word itself is ignored.
        return "DELETE FROM `history_key` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameSearchHistoryKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history_key";
        return _query;
      }
    };
  }

  @Override
  public void addGameSearchHistoryKey(final GameSearchHistoryKey... historyKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All keys of one call commit together; an insert that throws rolls back the whole batch.
      __insertionAdapterOfGameSearchHistoryKey.insert(historyKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteGameSearchHistoryKey(final GameSearchHistoryKey... historyKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The sum of rows each delete removed; keys whose id has no row add 0.
      final int _total = __deletionAdapterOfGameSearchHistoryKey.handleMultiple(historyKeys);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned for reuse even when the delete threw.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<GameSearchHistoryKey> getAll() {
    final String _sql = "SELECT * FROM history_key";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // An empty table yields an empty list, never null.
      final List<GameSearchHistoryKey> _result = new ArrayList<GameSearchHistoryKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameSearchHistoryKey _item;
        _item = new GameSearchHistoryKey();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both columns are an int and a string, so no type converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
