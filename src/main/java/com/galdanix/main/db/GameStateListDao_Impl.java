/*
 * Maps StateEntity objects to and from rows of the game_state SQLite table through Room. The
 * constructor prepares four reusable statement holders on the one RoomDatabase it is given: an
 * insert and an update that bind fourteen columns in one fixed order, a delete keyed on id, and a
 * bulk text rewrite of three path-like columns. Each write method runs its whole batch inside one
 * transaction, which commits only if no statement throws. Each read method binds its arguments
 * into a pooled query, copies cursor rows field by field into new StateEntity objects or a value,
 * and closes the cursor and releases the query in a finally block. Every call blocks the calling
 * thread until its SQL finishes.
 */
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

import com.galdanix.main.entitys.StateEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements GameStateListDao against a single RoomDatabase. Its only state is the final statement
 * holders built in the constructor, so no call depends on an earlier one and the methods may be
 * called in any order.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GameStateListDao_Impl implements GameStateListDao {
  // The database that every statement and query runs on. It also supplies the begin,
  // mark-successful and end calls that wrap each write.
  private final RoomDatabase __db;

  // Builds and reuses the INSERT statement; insert() calls bind() once for each entity in the
  // array.
  private final EntityInsertionAdapter<StateEntity> __insertionAdapterOfStateEntity;

  // Deletes by primary key only. Every field except id is ignored when the row is matched.
  private final EntityDeletionOrUpdateAdapter<StateEntity> __deletionAdapterOfStateEntity;

  // Overwrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<StateEntity> __updateAdapterOfStateEntity;

  // Holds the compiled bulk path-rewrite statement. updateFilePath borrows it with acquire() and
  // must hand it back with release().
  private final SharedSQLiteStatement __preparedStmtOfUpdateFilePath;

  // Only wires up SQL text and binders; no SQL runs here. Each holder compiles its statement when
  // a DAO method first uses it.
  public GameStateListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStateEntity = new EntityInsertionAdapter<StateEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is 0 gets its key from
        // the database, while any nonzero id is stored as given. OR ABORT makes a constraint
        // conflict throw, for example an id that already exists, instead of skipping the row.
        return "INSERT OR ABORT INTO `game_state` (`id`,`rom_path`,`game_id`,`img`,`data`,`date`,`game_name`,`game_type`,`web_id`,`state_name`,`core_name`,`state_version`,`is_local`,`data_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StateEntity value) {
        // Placeholder positions follow the column list in createQuery: 1 is id, 2 rom_path, 3
        // game_id and so on up to 14 data_id. If one list is reordered without the other, values
        // land in the wrong columns.
        stmt.bindLong(1, value.getId());
        // The same compiled statement is reused for every entity in a batch, so each placeholder
        // is bound on every call. A null String is bound as SQL NULL rather than left unbound.
        if (value.getRomPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRomPath());
        }
        if (value.getGameId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGameId());
        }
        if (value.getImg() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImg());
        }
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
        // date, state_version and is_local are primitives, so they are bound directly with no null
        // branch.
        stmt.bindLong(6, value.getDate());
        if (value.getGameName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGameName());
        }
        if (value.getGameType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGameType());
        }
        if (value.getWebId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWebId());
        }
        if (value.getStateName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStateName());
        }
        if (value.getCoreName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCoreName());
        }
        stmt.bindLong(12, value.getStateVersion());
        // is_local is stored as whatever int the entity holds. Nothing here limits it to 0 or 1.
        stmt.bindLong(13, value.getIsLocal());
        if (value.getDataId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDataId());
        }
      }
    };
    // The delete statement binds a single value, the entity's id.
    this.__deletionAdapterOfStateEntity = new EntityDeletionOrUpdateAdapter<StateEntity>(__db) {
      @Override
      public String createQuery() {
        // An entity whose id has no matching row deletes nothing and adds 0 to the total returned
        // by deleteGameStateListItem.
        return "DELETE FROM `game_state` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StateEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update reuses the insert's fourteen bindings and adds one more for the WHERE clause.
    this.__updateAdapterOfStateEntity = new EntityDeletionOrUpdateAdapter<StateEntity>(__db) {
      @Override
      public String createQuery() {
        // There are fifteen placeholders. The first fourteen set every column and the fifteenth
        // selects the row. Because id is set and matched with the same value, this statement never
        // changes a row's key. OR ABORT turns a constraint failure into an exception.
        return "UPDATE OR ABORT `game_state` SET `id` = ?,`rom_path` = ?,`game_id` = ?,`img` = ?,`data` = ?,`date` = ?,`game_name` = ?,`game_type` = ?,`web_id` = ?,`state_name` = ?,`core_name` = ?,`state_version` = ?,`is_local` = ?,`data_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StateEntity value) {
        // Positions 1 to 14 repeat the insert binding order exactly. A column added to the entity
        // must be added to both binders and to both SQL strings.
        stmt.bindLong(1, value.getId());
        if (value.getRomPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRomPath());
        }
        if (value.getGameId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGameId());
        }
        if (value.getImg() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImg());
        }
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
        stmt.bindLong(6, value.getDate());
        if (value.getGameName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGameName());
        }
        if (value.getGameType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGameType());
        }
        if (value.getWebId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWebId());
        }
        if (value.getStateName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStateName());
        }
        if (value.getCoreName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCoreName());
        }
        stmt.bindLong(12, value.getStateVersion());
        stmt.bindLong(13, value.getIsLocal());
        if (value.getDataId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDataId());
        }
        // This is the WHERE id value. If no row has this id, the update changes nothing and raises
        // no error.
        stmt.bindLong(15, value.getId());
      }
    };
    // A single shared statement rewrites path text across the whole table.
    this.__preparedStmtOfUpdateFilePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // REPLACE swaps every occurrence of the first argument inside each of rom_path, img and
        // data, anywhere in the text and not only at the start. WHERE 1=1 applies this to every
        // row. For example, with src "/old" and dest "/new", "/old/a/old.png" becomes
        // "/new/a/new.png". A column that is NULL stays NULL.
        final String _query = "UPDATE game_state set rom_path= REPLACE(rom_path,?,?),img= REPLACE(img,?,?),data= REPLACE(data,?,?) WHERE 1=1";
        return _query;
      }
    };
  }

  // Inserts every given entity as a new row. Nothing is returned, so callers do not see the keys
  // the database assigns.
  @Override
  public void addGameStateInfo(StateEntity... gameListItems) {
    // Room's check that this blocking call is not made while a suspending transaction is open. It
    // runs before any SQL.
    __db.assertNotSuspendingTransaction();
    // One transaction spans the whole array, so either every entity is inserted or, if any insert
    // throws, none are.
    __db.beginTransaction();
    try {
      // Binds and executes the INSERT once per entity, in array order. An empty array executes
      // nothing and commits an empty transaction.
      __insertionAdapterOfStateEntity.insert(gameListItems);
      // This line is reached only if every insert returned normally. An exception skips it, and
      // the endTransaction call in finally then rolls the batch back.
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction. It commits if the transaction was marked successful and rolls
      // back otherwise.
      __db.endTransaction();
    }
  }

  // Deletes each given entity by id and returns how many rows were actually removed.
  @Override
  public int deleteGameStateListItem(StateEntity... gameListItems) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity and sums the affected-row counts. For
      // example, three entities of which one id no longer exists give 2. An empty array gives 0.
      _total +=__deletionAdapterOfStateEntity.handleMultiple(gameListItems);
      __db.setTransactionSuccessful();
      // The return value is computed first, then finally ends and commits the transaction before
      // the caller receives the count.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes each entity's current field values over its existing row inside one transaction. All
  // rows are written, or none if any update throws.
  @Override
  public void updateGameStateInfo(StateEntity... gameListItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The per-row counts that handleMultiple returns are discarded here, so the caller gets no
      // sign of whether any id matched.
      __updateAdapterOfStateEntity.handleMultiple(gameListItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces src with dest inside rom_path, img and data in every row of the table. It returns how
  // many rows the UPDATE matched.
  @Override
  public int updateFilePath(final String src, final String dest) {
    // The assertion runs before the shared statement is borrowed, so a failed check leaves nothing
    // to release.
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement. The finally block below hands it back even if
    // execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFilePath.acquire();
    // Placeholders come in (src, dest) pairs, one pair per REPLACE call: 1 and 2 for rom_path, 3
    // and 4 for img, 5 and 6 for data.
    int _argIndex = 1;
    // A null src or dest is bound as SQL NULL. SQLite's REPLACE returns NULL when any argument is
    // NULL, so in that case all three columns become NULL in every row.
    if (src == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, src);
    }
    _argIndex = 2;
    if (dest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dest);
    }
    // The second pair repeats the same two values for the img column.
    _argIndex = 3;
    if (src == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, src);
    }
    _argIndex = 4;
    if (dest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dest);
    }
    // The third pair repeats the same two values for the data column.
    _argIndex = 5;
    if (src == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, src);
    }
    _argIndex = 6;
    if (dest == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dest);
    }
    // Binding happens outside the transaction; only execution runs inside it.
    __db.beginTransaction();
    try {
      // Returns the number of rows the UPDATE matched. With WHERE 1=1 that is the table's row
      // count, whether or not any text actually changed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, and both run in finally, so the statement is returned
      // to the holder on success and on failure.
      __preparedStmtOfUpdateFilePath.release(_stmt);
    }
  }

  // Returns every row whose rom_path equals romPath. A null romPath matches nothing, because
  // rom_path = NULL is never true in SQL, and the result is an empty list.
  @Override
  public List<StateEntity> getStateAll(final String romPath) {
    final String _sql = "SELECT * FROM game_state WHERE rom_path=?";
    // Borrows a pooled query object sized for one argument. It is released in finally so it can be
    // reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (romPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, romPath);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal. The cursor
    // stays open until the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the column order of
      // SELECT * does not matter. A missing column throws IllegalArgumentException before any row
      // is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      // The list is presized to the row count. When nothing matches, the loop never runs and an
      // empty list, not null, is returned.
      final List<StateEntity> _result = new ArrayList<StateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StateEntity _item;
        _item = new StateEntity();
        final int _tmpId;
        // id, state_version and is_local are read with getInt and date with getLong, with no null
        // check, because the entity stores them as primitives.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpRomPath;
        // String columns are checked with isNull first, so a SQL NULL becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _item.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _item.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _item.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _item.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _item.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _item.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _item.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _item.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if reading a row throws. The list is
      // built fully in memory before it is returned.
      _cursor.close();
      _statement.release();
    }
  }

  // Loads every row of game_state into one list. There is no ORDER BY, so rows come back in
  // whatever order SQLite produces.
  @Override
  public List<StateEntity> getStateAll() {
    final String _sql = "SELECT * FROM game_state";
    // The query takes zero arguments, so nothing is bound before it runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Uses the same name-based index lookup and field-by-field copy as the rom_path query. Every
      // row copy in this class must stay in step with the column list when the entity changes.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      final List<StateEntity> _result = new ArrayList<StateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StateEntity _item;
        _item = new StateEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpRomPath;
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _item.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _item.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _item.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _item.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _item.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _item.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _item.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _item.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows whose game_name equals name. A null name returns an empty list, so rows with
  // a NULL game_name cannot be fetched through this method.
  @Override
  public List<StateEntity> getStateAllByName(final String name) {
    final String _sql = "SELECT * FROM game_state WHERE game_name=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A renamed or missing column throws here rather than leaving an entity field unset.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      final List<StateEntity> _result = new ArrayList<StateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StateEntity _item;
        _item = new StateEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpRomPath;
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _item.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _item.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _item.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _item.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _item.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _item.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _item.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _item.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same as the name lookup, but filtered on game_id. The id argument is compared with the game_id
  // text column, not with the integer primary key.
  @Override
  public List<StateEntity> getStateAllByGameId(final String id) {
    final String _sql = "SELECT * FROM game_state WHERE game_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column lookups and row copy below repeat the other list queries one for one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      final List<StateEntity> _result = new ArrayList<StateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StateEntity _item;
        _item = new StateEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpRomPath;
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _item.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _item.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _item.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _item.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _item.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _item.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _item.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _item.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _item.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns each distinct game_name once. GROUP BY folds all NULL names into one group, so the
  // list can contain a single null entry. There is no ORDER BY, so the order is not fixed by the
  // SQL.
  @Override
  public List<String> getAllStateGameName() {
    // WHERE 1=1 filters nothing; the grouping alone removes duplicates. For example, rows named A,
    // B, A give A and B once each.
    final String _sql = "select game_name from game_state where 1=1 group by game_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized to the number of distinct names. An empty table gives an empty list.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // The query selects a single column, so it is read by position 0 rather than by name.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose data column equals the argument, or null when no row does. With
  // several matches, which one is returned is left to SQLite, since there is no ORDER BY.
  @Override
  public StateEntity getStateByData(final String data) {
    // No LIMIT is given, so SQLite may produce several rows, but only the first is read.
    final String _sql = "SELECT * FROM game_state WHERE data=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      final StateEntity _result;
      // moveToFirst returns false on an empty result, which leads to the null return below. Any
      // rows after the first are never read.
      if(_cursor.moveToFirst()) {
        _result = new StateEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpRomPath;
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _result.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _result.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _result.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _result.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _result.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _result.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _result.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _result.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _result.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _result.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _result.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _result.setDataId(_tmpDataId);
      } else {
        // Callers must handle null here. Both an argument with no matching row and a null argument
        // end up in this branch.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Single-row lookup keyed on web_id. A null webId always yields null, because web_id = NULL
  // matches no row.
  @Override
  public StateEntity getStateByWebId(final String webId) {
    final String _sql = "SELECT * FROM game_state WHERE web_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (webId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, webId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRomPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rom_path");
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "game_id");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGameName = CursorUtil.getColumnIndexOrThrow(_cursor, "game_name");
      final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "game_type");
      final int _cursorIndexOfWebId = CursorUtil.getColumnIndexOrThrow(_cursor, "web_id");
      final int _cursorIndexOfStateName = CursorUtil.getColumnIndexOrThrow(_cursor, "state_name");
      final int _cursorIndexOfCoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "core_name");
      final int _cursorIndexOfStateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "state_version");
      final int _cursorIndexOfIsLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "data_id");
      final StateEntity _result;
      // Only the first matching row is copied; the others are left unread.
      if(_cursor.moveToFirst()) {
        _result = new StateEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpRomPath;
        if (_cursor.isNull(_cursorIndexOfRomPath)) {
          _tmpRomPath = null;
        } else {
          _tmpRomPath = _cursor.getString(_cursorIndexOfRomPath);
        }
        _result.setRomPath(_tmpRomPath);
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        _result.setGameId(_tmpGameId);
        final String _tmpImg;
        if (_cursor.isNull(_cursorIndexOfImg)) {
          _tmpImg = null;
        } else {
          _tmpImg = _cursor.getString(_cursorIndexOfImg);
        }
        _result.setImg(_tmpImg);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _result.setData(_tmpData);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpGameName;
        if (_cursor.isNull(_cursorIndexOfGameName)) {
          _tmpGameName = null;
        } else {
          _tmpGameName = _cursor.getString(_cursorIndexOfGameName);
        }
        _result.setGameName(_tmpGameName);
        final String _tmpGameType;
        if (_cursor.isNull(_cursorIndexOfGameType)) {
          _tmpGameType = null;
        } else {
          _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
        }
        _result.setGameType(_tmpGameType);
        final String _tmpWebId;
        if (_cursor.isNull(_cursorIndexOfWebId)) {
          _tmpWebId = null;
        } else {
          _tmpWebId = _cursor.getString(_cursorIndexOfWebId);
        }
        _result.setWebId(_tmpWebId);
        final String _tmpStateName;
        if (_cursor.isNull(_cursorIndexOfStateName)) {
          _tmpStateName = null;
        } else {
          _tmpStateName = _cursor.getString(_cursorIndexOfStateName);
        }
        _result.setStateName(_tmpStateName);
        final String _tmpCoreName;
        if (_cursor.isNull(_cursorIndexOfCoreName)) {
          _tmpCoreName = null;
        } else {
          _tmpCoreName = _cursor.getString(_cursorIndexOfCoreName);
        }
        _result.setCoreName(_tmpCoreName);
        final int _tmpStateVersion;
        _tmpStateVersion = _cursor.getInt(_cursorIndexOfStateVersion);
        _result.setStateVersion(_tmpStateVersion);
        final int _tmpIsLocal;
        _tmpIsLocal = _cursor.getInt(_cursorIndexOfIsLocal);
        _result.setIsLocal(_tmpIsLocal);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _result.setDataId(_tmpDataId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the rows whose web_id is set to any non-NULL value.
  @Override
  public int getWebStateCount() {
    final String _sql = "SELECT COUNT(*) FROM game_state WHERE web_id is NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row, so the 0 fallback only covers a cursor that
      // unexpectedly has no rows.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows with this game_id whose date equals timestamp exactly. For example, stored dates
  // 1000 and 1001 for the same game, queried with timestamp 1000, give 1. A null gameId gives 0.
  @Override
  public int getStateCount(final String gameId, final long timestamp) {
    final String _sql = "SELECT COUNT(*) FROM game_state WHERE game_id=? and date=?";
    // Two arguments are bound in SQL order: game_id first, then date.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (gameId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gameId);
    }
    _argIndex = 2;
    // timestamp is a primitive long, so it is bound with no null branch, the same way the insert
    // writes date.
    _statement.bindLong(_argIndex, timestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate query returns one row even when nothing matches, so a game with no saved
      // state yields 0 through getInt rather than through the else branch.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports which type converter classes this DAO depends on. The list is empty because every
  // column maps directly to a String, int or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
