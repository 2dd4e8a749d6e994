/*
 * Stores and reads game records in the SQLite table game_info through Room, with each GameInfo
 * field mapped to one column. The constructor builds four reusable statements: an insert of a
 * whole row, a delete and a full-row update that both match on the id column, and a delete that
 * matches on gameid. The write methods run these inside a begin, mark-successful, end transaction,
 * so an item that fails rolls back the whole call. The read methods bind their argument to a
 * pooled query, turn each cursor row back into a GameInfo, and release the cursor and the query in
 * finally blocks. The screens and filelist fields pass through one shared StringConverter in both
 * directions, so whatever objectToString writes must be readable by stringToObject.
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

import com.galdanix.main.entitys.GameInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each public method runs synchronously on the calling thread. The only state is the database
 * handle, the statements prepared in the constructor and the converter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GameListDao_Impl implements GameListDao {
  // Every statement and transaction in this class goes through this handle. Each beginTransaction
  // on it is paired with an endTransaction in a finally block.
  private final RoomDatabase __db;

  // Built once and reused for every insert. It binds all 17 columns of a GameInfo in the order of
  // the column list in its SQL.
  private final EntityInsertionAdapter<GameInfo> __insertionAdapterOfGameInfo;

  // Removes one row per GameInfo, matched only by the object's id; the other fields of the passed
  // object play no part.
  private final EntityDeletionOrUpdateAdapter<GameInfo> __deletionAdapterOfGameInfo;

  // Rewrites all 17 columns of the row whose id equals the object's id. A GameInfo whose id has no
  // row changes nothing and raises no error.
  private final EntityDeletionOrUpdateAdapter<GameInfo> __updateAdapterOfGameInfo;

  // Deletes by gameid rather than by id. It is acquired before binding and released after it runs,
  // so later calls can reuse the same statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // A single converter shared by the insert and update binders and by every read method. It turns
  // the screens and filelist values into one string each and back again.
  private final StringConverter __stringConverter = new StringConverter();

  public GameListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter holds one prepared INSERT and calls bind once per item, reusing that
    // statement across all the items of a call.
    this.__insertionAdapterOfGameInfo = new EntityInsertionAdapter<GameInfo>(__db) {
      @Override
      public String createQuery() {
        // ABORT makes a conflict, such as an id that already exists, fail the statement with an
        // exception instead of replacing the row. nullif(?, 0) sends an id of 0 as NULL: a new
        // GameInfo with id 0 is inserted with NULL for id, while one with id 12 is inserted with
        // 12.
        return "INSERT OR ABORT INTO `game_info` (`id`,`dataid`,`gameid`,`orgname`,`icon`,`tv_icon`,`gamename`,`language`,`filename`,`emulatorshortname`,`categoryshortname`,`needsize`,`screens`,`description`,`filelist`,`fileurl`,`start_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameInfo value) {
        // Parameter positions follow the column list in the SQL, with 1 for id and 17 for
        // start_time. Adding or moving a column means renumbering every bind here and in the
        // update binder.
        stmt.bindLong(1, value.getId());
        // Each nullable string is bound as SQL NULL when absent instead of being passed to
        // bindString. The read methods turn NULL back into null, so null and an empty string stay
        // distinct across a round trip.
        if (value.getDataId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDataId());
        }
        if (value.getGameid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGameid());
        }
        if (value.getOrgname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrgname());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getTv_icon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTv_icon());
        }
        if (value.getGamename() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGamename());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLanguage());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFilename());
        }
        if (value.getEmulatorshortname() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEmulatorshortname());
        }
        if (value.getCategoryshortname() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCategoryshortname());
        }
        if (value.getNeedsize() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNeedsize());
        }
        // The converter first turns screens into a single string. If it yields null, the column is
        // left NULL.
        final String _tmp = __stringConverter.objectToString(value.getScreens());
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDescription());
        }
        // filelist goes through the same converter as screens, so both columns share one string
        // format.
        final String _tmp_1 = __stringConverter.objectToString(value.getFilelist());
        if (_tmp_1 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_1);
        }
        if (value.getFileurl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getFileurl());
        }
        // start_time is bound as a long with no null check, so every row written here has a value
        // in the column that getAll and getAllByType sort on.
        stmt.bindLong(17, value.getStartTime());
      }
    };
    // Delete and update both use EntityDeletionOrUpdateAdapter, whose handleMultiple runs the
    // statement once per item and sums the affected-row counts.
    this.__deletionAdapterOfGameInfo = new EntityDeletionOrUpdateAdapter<GameInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row goes. An object whose id matches no row deletes nothing
        // and adds 0 to the count.
        return "DELETE FROM `game_info` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameInfo value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfGameInfo = new EntityDeletionOrUpdateAdapter<GameInfo>(__db) {
      @Override
      public String createQuery() {
        // id appears both in SET and in WHERE and is bound to the same value both times, so this
        // statement never moves a row to a new id. ABORT makes a constraint conflict throw instead
        // of being skipped.
        return "UPDATE OR ABORT `game_info` SET `id` = ?,`dataid` = ?,`gameid` = ?,`orgname` = ?,`icon` = ?,`tv_icon` = ?,`gamename` = ?,`language` = ?,`filename` = ?,`emulatorshortname` = ?,`categoryshortname` = ?,`needsize` = ?,`screens` = ?,`description` = ?,`filelist` = ?,`fileurl` = ?,`start_time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameInfo value) {
        // Positions 1 to 17 mirror the insert binder exactly and position 18 is the WHERE key, so
        // the two binders have to change together.
        stmt.bindLong(1, value.getId());
        if (value.getDataId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDataId());
        }
        if (value.getGameid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGameid());
        }
        if (value.getOrgname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrgname());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getTv_icon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTv_icon());
        }
        if (value.getGamename() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGamename());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLanguage());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFilename());
        }
        if (value.getEmulatorshortname() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEmulatorshortname());
        }
        if (value.getCategoryshortname() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCategoryshortname());
        }
        if (value.getNeedsize() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNeedsize());
        }
        final String _tmp = __stringConverter.objectToString(value.getScreens());
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDescription());
        }
        final String _tmp_1 = __stringConverter.objectToString(value.getFilelist());
        if (_tmp_1 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_1);
        }
        if (value.getFileurl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getFileurl());
        }
        stmt.bindLong(17, value.getStartTime());
        // The id is used a second time, here as the WHERE key: an object with id 12 rewrites only
        // the row whose id is 12.
        stmt.bindLong(18, value.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This matches on gameid, not on the id column that the entity delete uses. The upper-case
        // GAME_INFO still names the game_info table, because SQLite compares table names without
        // regard to case.
        final String _query = "DELETE FROM GAME_INFO WHERE gameid=?";
        return _query;
      }
    };
  }

  // Inserts every passed item in one transaction. If any insert throws, for example on a duplicate
  // id, setTransactionSuccessful is never reached and endTransaction rolls back the items already
  // written by this call, so the call stores all items or none. An empty array opens and commits a
  // transaction that writes no rows.
  @Override
  public void addGameInfo(final GameInfo... gameListItems) {
    // Guards against running this blocking call inside a suspending Room transaction; the check
    // happens before a transaction is opened here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGameInfo.insert(gameListItems);
      // Marks the work for commit. It must come after all the inserts and before endTransaction,
      // or the finally block rolls them back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether the inserts succeed or fail, so the transaction is always closed. It commits
      // only when the transaction was marked successful.
      __db.endTransaction();
    }
  }

  // Deletes each item by its id and returns the total number of rows removed. For items with ids
  // 5, 7 and 9 where only 5 and 9 exist, the result is 2. A failure part-way rolls back the
  // deletions this call has already made.
  @Override
  public int deleteGameListItem(final GameInfo... gameListItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __deletionAdapterOfGameInfo.handleMultiple(gameListItems);
      __db.setTransactionSuccessful();
      // The count is returned from inside try. The finally block still ends the transaction, and
      // it commits because the transaction was marked successful.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each item's row by id in one transaction. Items without a matching row are passed over
  // silently. The affected-row count from handleMultiple is dropped because this method returns
  // nothing.
  @Override
  public void updateGameInfo(final GameInfo... gameListItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGameInfo.handleMultiple(gameListItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every row whose gameid equals the argument, so several rows that share one gameid all
  // go. A null argument binds NULL, and because gameid = NULL is never true in SQL, nothing is
  // deleted.
  @Override
  public void delete(final String id) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound outside the transaction but released in the finally block below, so
    // it is returned for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null id is still bound, as NULL, because the statement always has exactly one parameter.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      // The deleted-row count from executeUpdateDelete is not passed on, so the caller cannot tell
      // how many rows matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes last, after the transaction is closed, so the shared statement is returned
      // on every path.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Returns every row with the newest start_time first. WHERE 1=1 is always true and filters
  // nothing. Rows with equal start_time come back in no fixed order, and an empty table gives an
  // empty list, never null.
  @Override
  public List<GameInfo> getAll() {
    final String _sql = "SELECT * FROM game_info WHERE 1=1 ORDER BY start_time DESC";
    // A pooled query with zero argument slots. It must be released after the cursor is closed,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the live cursor instead of a copy, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop. Each lookup throws if the result
      // lacks that column, so a table missing any of these 17 columns fails here and not inside
      // the loop.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataid");
      final int _cursorIndexOfGameid = CursorUtil.getColumnIndexOrThrow(_cursor, "gameid");
      final int _cursorIndexOfOrgname = CursorUtil.getColumnIndexOrThrow(_cursor, "orgname");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfTvIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_icon");
      final int _cursorIndexOfGamename = CursorUtil.getColumnIndexOrThrow(_cursor, "gamename");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfEmulatorshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "emulatorshortname");
      final int _cursorIndexOfCategoryshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryshortname");
      final int _cursorIndexOfNeedsize = CursorUtil.getColumnIndexOrThrow(_cursor, "needsize");
      final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfFilelist = CursorUtil.getColumnIndexOrThrow(_cursor, "filelist");
      final int _cursorIndexOfFileurl = CursorUtil.getColumnIndexOrThrow(_cursor, "fileurl");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      // The list is sized to the row count because exactly one GameInfo is added for each row.
      final List<GameInfo> _result = new ArrayList<GameInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameInfo _item;
        _item = new GameInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDataId;
        // isNull is checked first so that a NULL column becomes a Java null. The same pattern
        // repeats for each nullable string column below.
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        final String _tmpGameid;
        if (_cursor.isNull(_cursorIndexOfGameid)) {
          _tmpGameid = null;
        } else {
          _tmpGameid = _cursor.getString(_cursorIndexOfGameid);
        }
        _item.setGameid(_tmpGameid);
        final String _tmpOrgname;
        if (_cursor.isNull(_cursorIndexOfOrgname)) {
          _tmpOrgname = null;
        } else {
          _tmpOrgname = _cursor.getString(_cursorIndexOfOrgname);
        }
        _item.setOrgname(_tmpOrgname);
        final String _tmpIcon;
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        _item.setIcon(_tmpIcon);
        final String _tmpTv_icon;
        if (_cursor.isNull(_cursorIndexOfTvIcon)) {
          _tmpTv_icon = null;
        } else {
          _tmpTv_icon = _cursor.getString(_cursorIndexOfTvIcon);
        }
        _item.setTv_icon(_tmpTv_icon);
        final String _tmpGamename;
        if (_cursor.isNull(_cursorIndexOfGamename)) {
          _tmpGamename = null;
        } else {
          _tmpGamename = _cursor.getString(_cursorIndexOfGamename);
        }
        _item.setGamename(_tmpGamename);
        final String _tmpLanguage;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _tmpLanguage = null;
        } else {
          _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        }
        _item.setLanguage(_tmpLanguage);
        final String _tmpFilename;
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _tmpFilename = null;
        } else {
          _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        }
        _item.setFilename(_tmpFilename);
        final String _tmpEmulatorshortname;
        if (_cursor.isNull(_cursorIndexOfEmulatorshortname)) {
          _tmpEmulatorshortname = null;
        } else {
          _tmpEmulatorshortname = _cursor.getString(_cursorIndexOfEmulatorshortname);
        }
        _item.setEmulatorshortname(_tmpEmulatorshortname);
        final String _tmpCategoryshortname;
        if (_cursor.isNull(_cursorIndexOfCategoryshortname)) {
          _tmpCategoryshortname = null;
        } else {
          _tmpCategoryshortname = _cursor.getString(_cursorIndexOfCategoryshortname);
        }
        _item.setCategoryshortname(_tmpCategoryshortname);
        final String _tmpNeedsize;
        if (_cursor.isNull(_cursorIndexOfNeedsize)) {
          _tmpNeedsize = null;
        } else {
          _tmpNeedsize = _cursor.getString(_cursorIndexOfNeedsize);
        }
        _item.setNeedsize(_tmpNeedsize);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfScreens)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfScreens);
        }
        // The stored string, or null for a NULL column, goes to the same converter the binders
        // used, so screens is rebuilt from the format objectToString wrote.
        _item.setScreens(__stringConverter.stringToObject(_tmp));
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFilelist)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFilelist);
        }
        // filelist is rebuilt the same way as screens, from the same converter.
        _item.setFilelist(__stringConverter.stringToObject(_tmp_1));
        final String _tmpFileurl;
        if (_cursor.isNull(_cursorIndexOfFileurl)) {
          _tmpFileurl = null;
        } else {
          _tmpFileurl = _cursor.getString(_cursorIndexOfFileurl);
        }
        _item.setFileurl(_tmpFileurl);
        final long _tmpStartTime;
        // start_time is read without a null check, matching the binders, which always write a
        // value for it.
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.setStartTime(_tmpStartTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, on every path, including an exception
      // thrown while mapping a row.
      _cursor.close();
      _statement.release();
    }
  }

  // Maps rows the same way as getAll, but only rows whose emulatorshortname equals type, newest
  // start_time first. A null type binds NULL and, as with any = NULL comparison, returns an empty
  // list rather than the rows whose emulatorshortname is NULL.
  @Override
  public List<GameInfo> getAllByType(final String type) {
    final String _sql = "SELECT * FROM game_info WHERE emulatorshortname=? ORDER BY start_time DESC";
    // The 1 reserves one argument slot, matching the single ? in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataid");
      final int _cursorIndexOfGameid = CursorUtil.getColumnIndexOrThrow(_cursor, "gameid");
      final int _cursorIndexOfOrgname = CursorUtil.getColumnIndexOrThrow(_cursor, "orgname");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfTvIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_icon");
      final int _cursorIndexOfGamename = CursorUtil.getColumnIndexOrThrow(_cursor, "gamename");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfEmulatorshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "emulatorshortname");
      final int _cursorIndexOfCategoryshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryshortname");
      final int _cursorIndexOfNeedsize = CursorUtil.getColumnIndexOrThrow(_cursor, "needsize");
      final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfFilelist = CursorUtil.getColumnIndexOrThrow(_cursor, "filelist");
      final int _cursorIndexOfFileurl = CursorUtil.getColumnIndexOrThrow(_cursor, "fileurl");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final List<GameInfo> _result = new ArrayList<GameInfo>(_cursor.getCount());
      // Each row builds a fresh GameInfo, so the objects in the returned list share no instance
      // with one another.
      while(_cursor.moveToNext()) {
        final GameInfo _item;
        _item = new GameInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _item.setDataId(_tmpDataId);
        final String _tmpGameid;
        if (_cursor.isNull(_cursorIndexOfGameid)) {
          _tmpGameid = null;
        } else {
          _tmpGameid = _cursor.getString(_cursorIndexOfGameid);
        }
        _item.setGameid(_tmpGameid);
        final String _tmpOrgname;
        if (_cursor.isNull(_cursorIndexOfOrgname)) {
          _tmpOrgname = null;
        } else {
          _tmpOrgname = _cursor.getString(_cursorIndexOfOrgname);
        }
        _item.setOrgname(_tmpOrgname);
        final String _tmpIcon;
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        _item.setIcon(_tmpIcon);
        final String _tmpTv_icon;
        if (_cursor.isNull(_cursorIndexOfTvIcon)) {
          _tmpTv_icon = null;
        } else {
          _tmpTv_icon = _cursor.getString(_cursorIndexOfTvIcon);
        }
        _item.setTv_icon(_tmpTv_icon);
        final String _tmpGamename;
        if (_cursor.isNull(_cursorIndexOfGamename)) {
          _tmpGamename = null;
        } else {
          _tmpGamename = _cursor.getString(_cursorIndexOfGamename);
        }
        _item.setGamename(_tmpGamename);
        final String _tmpLanguage;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _tmpLanguage = null;
        } else {
          _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        }
        _item.setLanguage(_tmpLanguage);
        final String _tmpFilename;
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _tmpFilename = null;
        } else {
          _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        }
        _item.setFilename(_tmpFilename);
        final String _tmpEmulatorshortname;
        if (_cursor.isNull(_cursorIndexOfEmulatorshortname)) {
          _tmpEmulatorshortname = null;
        } else {
          _tmpEmulatorshortname = _cursor.getString(_cursorIndexOfEmulatorshortname);
        }
        _item.setEmulatorshortname(_tmpEmulatorshortname);
        final String _tmpCategoryshortname;
        if (_cursor.isNull(_cursorIndexOfCategoryshortname)) {
          _tmpCategoryshortname = null;
        } else {
          _tmpCategoryshortname = _cursor.getString(_cursorIndexOfCategoryshortname);
        }
        _item.setCategoryshortname(_tmpCategoryshortname);
        final String _tmpNeedsize;
        if (_cursor.isNull(_cursorIndexOfNeedsize)) {
          _tmpNeedsize = null;
        } else {
          _tmpNeedsize = _cursor.getString(_cursorIndexOfNeedsize);
        }
        _item.setNeedsize(_tmpNeedsize);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfScreens)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfScreens);
        }
        _item.setScreens(__stringConverter.stringToObject(_tmp));
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFilelist)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFilelist);
        }
        _item.setFilelist(__stringConverter.stringToObject(_tmp_1));
        final String _tmpFileurl;
        if (_cursor.isNull(_cursorIndexOfFileurl)) {
          _tmpFileurl = null;
        } else {
          _tmpFileurl = _cursor.getString(_cursorIndexOfFileurl);
        }
        _item.setFileurl(_tmpFileurl);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.setStartTime(_tmpStartTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up by gameid, not by the id column. It returns the first matching row, or null when
  // nothing matches. With no ORDER BY, which row comes first when several share a gameid is not
  // fixed. A null argument always yields null.
  @Override
  public GameInfo getById(final String id) {
    final String _sql = "SELECT * FROM game_info WHERE gameid=?";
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
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataid");
      final int _cursorIndexOfGameid = CursorUtil.getColumnIndexOrThrow(_cursor, "gameid");
      final int _cursorIndexOfOrgname = CursorUtil.getColumnIndexOrThrow(_cursor, "orgname");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfTvIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "tv_icon");
      final int _cursorIndexOfGamename = CursorUtil.getColumnIndexOrThrow(_cursor, "gamename");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfEmulatorshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "emulatorshortname");
      final int _cursorIndexOfCategoryshortname = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryshortname");
      final int _cursorIndexOfNeedsize = CursorUtil.getColumnIndexOrThrow(_cursor, "needsize");
      final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfFilelist = CursorUtil.getColumnIndexOrThrow(_cursor, "filelist");
      final int _cursorIndexOfFileurl = CursorUtil.getColumnIndexOrThrow(_cursor, "fileurl");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final GameInfo _result;
      // Only moveToFirst is called, so any further matching rows are ignored. The field mapping
      // inside is the same as in getAll.
      if(_cursor.moveToFirst()) {
        _result = new GameInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getString(_cursorIndexOfDataId);
        }
        _result.setDataId(_tmpDataId);
        final String _tmpGameid;
        if (_cursor.isNull(_cursorIndexOfGameid)) {
          _tmpGameid = null;
        } else {
          _tmpGameid = _cursor.getString(_cursorIndexOfGameid);
        }
        _result.setGameid(_tmpGameid);
        final String _tmpOrgname;
        if (_cursor.isNull(_cursorIndexOfOrgname)) {
          _tmpOrgname = null;
        } else {
          _tmpOrgname = _cursor.getString(_cursorIndexOfOrgname);
        }
        _result.setOrgname(_tmpOrgname);
        final String _tmpIcon;
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        _result.setIcon(_tmpIcon);
        final String _tmpTv_icon;
        if (_cursor.isNull(_cursorIndexOfTvIcon)) {
          _tmpTv_icon = null;
        } else {
          _tmpTv_icon = _cursor.getString(_cursorIndexOfTvIcon);
        }
        _result.setTv_icon(_tmpTv_icon);
        final String _tmpGamename;
        if (_cursor.isNull(_cursorIndexOfGamename)) {
          _tmpGamename = null;
        } else {
          _tmpGamename = _cursor.getString(_cursorIndexOfGamename);
        }
        _result.setGamename(_tmpGamename);
        final String _tmpLanguage;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _tmpLanguage = null;
        } else {
          _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        }
        _result.setLanguage(_tmpLanguage);
        final String _tmpFilename;
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _tmpFilename = null;
        } else {
          _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        }
        _result.setFilename(_tmpFilename);
        final String _tmpEmulatorshortname;
        if (_cursor.isNull(_cursorIndexOfEmulatorshortname)) {
          _tmpEmulatorshortname = null;
        } else {
          _tmpEmulatorshortname = _cursor.getString(_cursorIndexOfEmulatorshortname);
        }
        _result.setEmulatorshortname(_tmpEmulatorshortname);
        final String _tmpCategoryshortname;
        if (_cursor.isNull(_cursorIndexOfCategoryshortname)) {
          _tmpCategoryshortname = null;
        } else {
          _tmpCategoryshortname = _cursor.getString(_cursorIndexOfCategoryshortname);
        }
        _result.setCategoryshortname(_tmpCategoryshortname);
        final String _tmpNeedsize;
        if (_cursor.isNull(_cursorIndexOfNeedsize)) {
          _tmpNeedsize = null;
        } else {
          _tmpNeedsize = _cursor.getString(_cursorIndexOfNeedsize);
        }
        _result.setNeedsize(_tmpNeedsize);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfScreens)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfScreens);
        }
        _result.setScreens(__stringConverter.stringToObject(_tmp));
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFilelist)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFilelist);
        }
        _result.setFilelist(__stringConverter.stringToObject(_tmp_1));
        final String _tmpFileurl;
        if (_cursor.isNull(_cursorIndexOfFileurl)) {
          _tmpFileurl = null;
        } else {
          _tmpFileurl = _cursor.getString(_cursorIndexOfFileurl);
        }
        _result.setFileurl(_tmpFileurl);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _result.setStartTime(_tmpStartTime);
      } else {
        // No row matched, so callers must handle a null result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of rows with this gameid rather than a boolean: 0 means absent, and 2 means
  // two rows share the gameid. A null argument matches nothing and returns 0.
  @Override
  public int contains(final String id) {
    final String _sql = "SELECT COUNT(*) FROM game_info WHERE gameid=?";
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
      final int _result;
      // COUNT(*) always yields exactly one row, so moveToFirst normally succeeds. The fallback of
      // 0 covers an empty cursor.
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column in this result, and it holds the count.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because the one converter this class uses, StringConverter, is created by
  // the class itself, so the database has no converter instances to supply for it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
