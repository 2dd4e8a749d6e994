/*
 * Implements the key-plan DAO for the emu_key_plan table with Room, using insert, delete and
 * update adapters built once in the constructor and reused across calls. Each write runs in its
 * own transaction, so a failing batch leaves no partial changes. The two reads bind their string
 * arguments, run a pooled query, and rebuild a KeyPlanItem from each cursor row, turning the
 * stored integer flag back into a boolean. Cursors and pooled queries are released in finally
 * blocks whether or not the read throws.
 */
package com.galdanix.virtualpad.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class EmuKeyPlanDao_Impl implements EmuKeyPlanDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyPlanItem> __insertionAdapterOfKeyPlanItem;

  private final EntityDeletionOrUpdateAdapter<KeyPlanItem> __deletionAdapterOfKeyPlanItem;

  private final EntityDeletionOrUpdateAdapter<KeyPlanItem> __updateAdapterOfKeyPlanItem;

  public EmuKeyPlanDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyPlanItem = new EntityInsertionAdapter<KeyPlanItem>(__db) {
      @Override
      public String createQuery() {
        // nullif sends an id of 0 as NULL, so an item whose id is still 0 is not stored with a
        // literal 0 key.
        return "INSERT OR ABORT INTO `emu_key_plan` (`id`,`game_id`,`name`,`is_default`,`emu_type`,`group_Type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyPlanItem value) {
        stmt.bindLong(1, value.getId());
        // Nullable strings go through bindNull because bindString does not accept null.
        if (value.getGameId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGameId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0, and the reads turn any nonzero value back into true.
        _tmp = value.isDefault() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getEmuType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEmuType());
        }
        stmt.bindLong(6, value.getGroupType());
      }
    };
    this.__deletionAdapterOfKeyPlanItem = new EntityDeletionOrUpdateAdapter<KeyPlanItem>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row is removed; the item's other fields are ignored.
        return "DELETE FROM `emu_key_plan` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyPlanItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfKeyPlanItem = new EntityDeletionOrUpdateAdapter<KeyPlanItem>(__db) {
      @Override
      public String createQuery() {
        // The id is bound to both SET and WHERE, so the key stays unchanged, and an item with no
        // matching row is silently skipped.
        return "UPDATE OR ABORT `emu_key_plan` SET `id` = ?,`game_id` = ?,`name` = ?,`is_default` = ?,`emu_type` = ?,`group_Type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyPlanItem value) {
        stmt.bindLong(1, value.getId());
        if (value.getGameId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGameId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        final int _tmp;
        _tmp = value.isDefault() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getEmuType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEmuType());
        }
        stmt.bindLong(6, value.getGroupType());
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public void insert(final KeyPlanItem... properties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR ABORT a conflict throws before setTransactionSuccessful, so endTransaction rolls
      // back every item of the batch.
      __insertionAdapterOfKeyPlanItem.insert(properties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndReturnId(final KeyPlanItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported by the insert; the insert and that id are kept only if the
      // transaction commits.
      long _result = __insertionAdapterOfKeyPlanItem.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final KeyPlanItem... keyPlanItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Sums the rows removed per item; items whose id is absent add 0, so the total can be less
      // than the number of items passed.
      _total += __deletionAdapterOfKeyPlanItem.handleMultiple(keyPlanItem);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final KeyPlanItem... properties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of updated rows is discarded, so callers cannot see whether anything matched.
      __updateAdapterOfKeyPlanItem.handleMultiple(properties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<KeyPlanItem> getAll(final String emuType, final String gameId) {
    // The -1 branch also matches rows that are not tied to the requested game; for example,
    // getAll("a", null) still returns emu type "a" rows with game_id -1, because game_id = NULL
    // never matches but the -1 test does.
    final String _sql = "select * from emu_key_plan where emu_type=? and (game_id=? or game_id=-1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (emuType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, emuType);
    }
    _argIndex = 2;
    // A null gameId is bound as SQL NULL, which only removes the game-specific branch of the
    // filter.
    if (gameId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gameId);
    }
    __db.assertNotSuspendingTransaction();
    // false requests no cursor copy and null supplies no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws here rather than yielding a wrong
      // value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfEmuType = CursorUtil.getColumnIndexOrThrow(_cursor, "emu_type");
      final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "group_Type");
      // Presized from the row count; an empty result gives an empty list, never null.
      final List<KeyPlanItem> _result = new ArrayList<KeyPlanItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final KeyPlanItem _item;
        _item = new KeyPlanItem();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpIsDefault;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        // Any nonzero stored value reads as true, matching the 1 or 0 written by the adapters.
        _tmpIsDefault = _tmp != 0;
        _item.setDefault(_tmpIsDefault);
        final String _tmpEmuType;
        if (_cursor.isNull(_cursorIndexOfEmuType)) {
          _tmpEmuType = null;
        } else {
          _tmpEmuType = _cursor.getString(_cursorIndexOfEmuType);
        }
        _item.setEmuType(_tmpEmuType);
        _item.setGroupType(_cursor.getInt(_cursorIndexOfGroupType));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both run even if building an
      // item throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<KeyPlanItem> getAllByGameId(final String gameId) {
    // Unlike getAll there is no emu type filter and no -1 fallback, and a null gameId matches no
    // rows because game_id = NULL is never true.
    final String _sql = "select * from emu_key_plan where game_id=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (gameId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gameId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfEmuType = CursorUtil.getColumnIndexOrThrow(_cursor, "emu_type");
      final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "group_Type");
      final List<KeyPlanItem> _result = new ArrayList<KeyPlanItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final KeyPlanItem _item;
        _item = new KeyPlanItem();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpIsDefault;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        _tmpIsDefault = _tmp != 0;
        _item.setDefault(_tmpIsDefault);
        final String _tmpEmuType;
        if (_cursor.isNull(_cursorIndexOfEmuType)) {
          _tmpEmuType = null;
        } else {
          _tmpEmuType = _cursor.getString(_cursorIndexOfEmuType);
        }
        _item.setEmuType(_tmpEmuType);
        _item.setGroupType(_cursor.getInt(_cursorIndexOfGroupType));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because every column maps to a primitive, boolean or String, so no type converter is
   * needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
