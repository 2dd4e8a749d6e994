/*
 * Stores and reads DownloadingGameInfo rows in a Room database by binding each entity field to a
 * SQLite statement and rebuilding entities from cursor columns. The two writes, addGameInfo and
 * deleteGameListItem, each run inside a transaction that commits only if the statement completes.
 * The three reads acquire a pooled query, walk the cursor and release both in finally blocks.
 * Seventeen columns are kept in the same order by the insert query and every reader. The screens
 * and filelist values pass through one shared StringConverter in both directions. getById and
 * getDownloadingGameInfoByGameId run the same gameid query and return the first match or null.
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

import com.galdanix.main.entitys.DownloadingGameInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GameDownloadListDao_Impl implements GameDownloadListDao {
  // The database every method runs against; it supplies the transactions and executes each query.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every addGameInfo call; it pairs the insert SQL
  // with the per-entity binding below.
  private final EntityInsertionAdapter<DownloadingGameInfo> __insertionAdapterOfDownloadingGameInfo;

  // One converter instance serves both directions: objectToString when binding screens and
  // filelist, stringToObject when reading them back, so stored text must round-trip through it.
  private final StringConverter __stringConverter = new StringConverter();

  // A reusable compiled DELETE; callers must acquire it before binding and release it afterward so
  // later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteGameListItem;

  public GameDownloadListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds positional parameters, so the column list in createQuery and the index
    // used in bind() must stay in the same order; adding a column means updating both and every
    // cursor reader.
    this.__insertionAdapterOfDownloadingGameInfo = new EntityInsertionAdapter<DownloadingGameInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is still 0 is inserted
        // without its own key value. Any other id is inserted as given. OR ABORT makes a
        // constraint clash fail the statement and raise an exception.
        return "INSERT OR ABORT INTO `downloading_game_info` (`id`,`dataid`,`gameid`,`orgname`,`icon`,`tv_icon`,`gamename`,`language`,`filename`,`emulatorshortname`,`categoryshortname`,`needsize`,`screens`,`description`,`filelist`,`fileurl`,`start_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadingGameInfo value) {
        // Parameter 1 is the id, and the nullif in the query acts on it; for example, id 0 binds
        // 0, nullif yields NULL, and the stored row keeps no 0 key.
        stmt.bindLong(1, value.getId());
        // Each nullable String is checked first so a Java null becomes SQL NULL instead of being
        // passed to bindString; the same pattern repeats for parameters 2 through 16.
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
        // The list-typed screens value is first turned into a String by the converter, and the
        // null check runs on the converted text, so a converter that returns null stores SQL NULL.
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
        // filelist takes the same converter route into parameter 15 as screens does into 13.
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
        // start_time is bound as a primitive long with no null branch, so it always has a value in
        // the inserted row.
        stmt.bindLong(17, value.getStartTime());
      }
    };
    // Only the SQL is defined here; the statement is compiled lazily through acquire() and shared
    // between deleteGameListItem calls.
    this.__preparedStmtOfDeleteGameListItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE  FROM downloading_game_info WHERE gameid=?";
        return _query;
      }
    };
  }

  // Inserts all given entities inside one transaction: if any row fails, for example on an OR
  // ABORT key clash, the exception skips setTransactionSuccessful and endTransaction rolls back
  // the whole batch.
  @Override
  public void addGameInfo(final DownloadingGameInfo... downloadingGameInfos) {
    // Room's check on the calling context, made before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An empty varargs array runs no inserts, and the empty transaction simply commits.
      __insertionAdapterOfDownloadingGameInfo.insert(downloadingGameInfos);
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing only if setTransactionSuccessful was reached, so a
      // failure never leaves it open.
      __db.endTransaction();
    }
  }

  // Deletes every row whose gameid equals the argument; several matching rows are all removed.
  @Override
  public void deleteGameListItem(final String gameId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; the finally block must hand it back with release or
    // later deletes cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGameListItem.acquire();
    int _argIndex = 1;
    // A null gameId binds NULL, and since gameid=NULL is never true in SQL, the delete then
    // removes no rows.
    if (gameId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, gameId);
    }
    // Binding happens before the transaction opens; only the execution itself is wrapped.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement is returned even when execution throws.
      __preparedStmtOfDeleteGameListItem.release(_stmt);
    }
  }

  // Returns every stored row as a new list; an empty table yields an empty list, never null.
  @Override
  public List<DownloadingGameInfo> getAll() {
    final String _sql = "SELECT * FROM downloading_game_info WHERE 1=1";
    // The second argument is the parameter count, 0 here because the query binds nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on the database; false asks for no copy of the cursor and null
    // supplies no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once before the loop; a missing column throws here,
      // before any entity is built.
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
      // Sized from the cursor's row count so the list never grows while rows are added.
      final List<DownloadingGameInfo> _result = new ArrayList<DownloadingGameInfo>(_cursor.getCount());
      // One new entity per row; moveToNext starts before the first row, so every row, including
      // the first, is visited.
      while(_cursor.moveToNext()) {
        final DownloadingGameInfo _item;
        _item = new DownloadingGameInfo();
        final int _tmpId;
        // The id is read as an int, although the insert binds it with bindLong.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDataId;
        // Each nullable text column is tested with isNull so SQL NULL becomes a Java null rather
        // than whatever getString would return.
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
        // The raw screens text, possibly null, is handed to stringToObject, so the converter alone
        // decides what a NULL column becomes on the entity.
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
        // filelist is decoded through the same converter as screens.
        _item.setFilelist(__stringConverter.stringToObject(_tmp_1));
        final String _tmpFileurl;
        if (_cursor.isNull(_cursorIndexOfFileurl)) {
          _tmpFileurl = null;
        } else {
          _tmpFileurl = _cursor.getString(_cursorIndexOfFileurl);
        }
        _item.setFileurl(_tmpFileurl);
        final long _tmpStartTime;
        // start_time is read with getLong and has no isNull check.
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.setStartTime(_tmpStartTime);
        _result.add(_item);
      }
      // Returned before the finally runs, but the entities are already fully built, so closing the
      // cursor afterward does not affect them.
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if a column lookup or converter
      // call throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up the download by gameid and returns the first matching row, or null when nothing
  // matches, including when gameId is null.
  @Override
  public DownloadingGameInfo getDownloadingGameInfoByGameId(final String gameId) {
    final String _sql = "SELECT * FROM downloading_game_info WHERE  gameid=?";
    // One bind argument is declared to match the single placeholder in the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which gameid=? can never match, so the method returns null.
    if (gameId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gameId);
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
      final DownloadingGameInfo _result;
      // Only the first row is read; if several rows share the gameid, the others are ignored and
      // whichever row SQLite yields first wins.
      if(_cursor.moveToFirst()) {
        _result = new DownloadingGameInfo();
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
        // Same converter decoding as in getAll, so the two readers build identical entities from
        // identical rows.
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
        // No matching row gives null instead of an empty entity, so callers must null-check the
        // result.
        _result = null;
      }
      return _result;
    } finally {
      // Cleanup mirrors getAll: the cursor is closed and the query returned to its pool on every
      // path.
      _cursor.close();
      _statement.release();
    }
  }

  // Filters on gameid, not on the id column, so it gives the same result as
  // getDownloadingGameInfoByGameId for the same argument.
  @Override
  public DownloadingGameInfo getById(final String id) {
    // Identical SQL to getDownloadingGameInfoByGameId; the argument is compared against gameid.
    final String _sql = "SELECT * FROM downloading_game_info WHERE gameid=?";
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
      final DownloadingGameInfo _result;
      // As in the other lookup, only the first matching row becomes the result.
      if(_cursor.moveToFirst()) {
        _result = new DownloadingGameInfo();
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
        // An absent gameid yields null here as well.
        _result = null;
      }
      return _result;
    } finally {
      // Released in finally so a failed read does not keep the cursor open.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because the only converter used here, StringConverter, is created
  // directly in a field and needs nothing supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
