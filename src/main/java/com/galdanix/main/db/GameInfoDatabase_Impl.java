/*
 * Implements the Room database behind five tables: game_info, local_game_table,
 * downloading_game_info, game_state and history_key. createOpenHelper gives SQLite a
 * RoomOpenHelper whose delegate creates or drops these tables and forwards lifecycle events to
 * registered callbacks. The same delegate checks on open that each table's columns match what its
 * entity expects. When the database opens, onOpen stores the connection and starts the
 * invalidation tracker built by createInvalidationTracker, which watches the same five tables.
 * Each DAO getter builds its implementation once, on first call, under a lock on this database.
 * clearAllTables empties every table in one transaction, then checkpoints and vacuums the file.
 */
package com.galdanix.main.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GameInfoDatabase_Impl extends GameInfoDatabase {
  // This field and the four below start null and are filled lazily by their getters; volatile lets
  // each getter's unsynchronized fast-path read see a fully built object published by another
  // thread, which double-checked locking depends on.
  private volatile GameListDao _gameListDao;

  private volatile GameStateListDao _gameStateListDao;

  private volatile GameSearchHistoryDao _gameSearchHistoryDao;

  private volatile GameDownloadListDao _gameDownloadListDao;

  private volatile LocalImportGameListDao _localImportGameListDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version; when the file's stored version differs, RoomOpenHelper runs
    // migrations instead of createAllTables, and this delegate supplies the per-table work for
    // each path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run against a file that already holds some of these tables
        // without failing; game_info and downloading_game_info are declared with identical columns
        // but are separate tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `game_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataid` TEXT, `gameid` TEXT, `orgname` TEXT, `icon` TEXT, `tv_icon` TEXT, `gamename` TEXT, `language` TEXT, `filename` TEXT, `emulatorshortname` TEXT, `categoryshortname` TEXT, `needsize` TEXT, `screens` TEXT, `description` TEXT, `filelist` TEXT, `fileurl` TEXT, `start_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_game_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `icon` TEXT, `name` TEXT, `filepath` TEXT, `size` INTEGER NOT NULL, `emulatorshortname` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloading_game_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataid` TEXT, `gameid` TEXT, `orgname` TEXT, `icon` TEXT, `tv_icon` TEXT, `gamename` TEXT, `language` TEXT, `filename` TEXT, `emulatorshortname` TEXT, `categoryshortname` TEXT, `needsize` TEXT, `screens` TEXT, `description` TEXT, `filelist` TEXT, `fileurl` TEXT, `start_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `game_state` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rom_path` TEXT, `game_id` TEXT, `img` TEXT, `data` TEXT, `date` INTEGER NOT NULL, `game_name` TEXT, `game_type` TEXT, `web_id` TEXT, `state_name` TEXT, `core_name` TEXT, `state_version` INTEGER NOT NULL, `is_local` INTEGER NOT NULL, `data_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        // room_master_table keeps a single row, id 42, holding the schema's identity hash; INSERT
        // OR REPLACE overwrites it on every create, so the stored hash matches the first hash
        // passed to RoomOpenHelper below, and a mismatch on a later open makes Room refuse the
        // file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '90ccbcd915a114680fbf3ac984452428')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: drops every entity table but leaves room_master_table,
        // whose row createAllTables replaces afterwards, then lets each callback react.
        _db.execSQL("DROP TABLE IF EXISTS `game_info`");
        _db.execSQL("DROP TABLE IF EXISTS `local_game_table`");
        _db.execSQL("DROP TABLE IF EXISTS `downloading_game_info`");
        _db.execSQL("DROP TABLE IF EXISTS `game_state`");
        _db.execSQL("DROP TABLE IF EXISTS `history_key`");
        // mCallbacks can be null, so it is checked before the indexed loop, which visits callbacks
        // in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs once, after createAllTables has built a fresh schema, so callbacks can seed rows
        // into tables that already exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first because the base class and the invalidation tracker issue their
        // queries through it; the tracker is then attached to this connection, and user callbacks
        // run last with tracking already active.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any Room FTS content-sync triggers before migrations alter tables; this schema
        // declares no FTS tables, so nothing needs rebuilding afterwards, which is why
        // onPostMigrate is empty.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the tables in creation order and returns at the first mismatch, with a message
      // naming the table and entity and printing the expected and found structure; Room then
      // refuses to open the database. Only when all five match is the result valid.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, type affinity, not-null flag, primary-key position (1 for id, 0
        // otherwise), default value and origin; the capacity 17 is the column count. For example
        // start_time is INTEGER NOT NULL in createAllTables, so its flag is true, while every TEXT
        // column is nullable.
        final HashMap<String, TableInfo.Column> _columnsGameInfo = new HashMap<String, TableInfo.Column>(17);
        _columnsGameInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("dataid", new TableInfo.Column("dataid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("gameid", new TableInfo.Column("gameid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("orgname", new TableInfo.Column("orgname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("tv_icon", new TableInfo.Column("tv_icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("gamename", new TableInfo.Column("gamename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("emulatorshortname", new TableInfo.Column("emulatorshortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("categoryshortname", new TableInfo.Column("categoryshortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("needsize", new TableInfo.Column("needsize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("screens", new TableInfo.Column("screens", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("filelist", new TableInfo.Column("filelist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("fileurl", new TableInfo.Column("fileurl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameInfo.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys or indices, so an index or foreign key added to
        // the file by other means makes the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGameInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGameInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGameInfo = new TableInfo("game_info", _columnsGameInfo, _foreignKeysGameInfo, _indicesGameInfo);
        // TableInfo.read takes the live table's structure from the file; a missing or altered
        // table therefore fails the equals check.
        final TableInfo _existingGameInfo = TableInfo.read(_db, "game_info");
        if (!_infoGameInfo.equals(_existingGameInfo)) {
          // The message pairs the table with its entity class so a failure names which class and
          // file disagree.
          return new RoomOpenHelper.ValidationResult(false, "game_info(com.galdanix.main.entitys.GameInfo).\n"
                  + " Expected:\n" + _infoGameInfo + "\n"
                  + " Found:\n" + _existingGameInfo);
        }
        // In local_game_table, size is the only NOT NULL column besides id, matching its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsLocalGameTable = new HashMap<String, TableInfo.Column>(6);
        _columnsLocalGameTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameTable.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameTable.put("filepath", new TableInfo.Column("filepath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameTable.put("emulatorshortname", new TableInfo.Column("emulatorshortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalGameTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalGameTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalGameTable = new TableInfo("local_game_table", _columnsLocalGameTable, _foreignKeysLocalGameTable, _indicesLocalGameTable);
        final TableInfo _existingLocalGameTable = TableInfo.read(_db, "local_game_table");
        if (!_infoLocalGameTable.equals(_existingLocalGameTable)) {
          return new RoomOpenHelper.ValidationResult(false, "local_game_table(com.galdanix.main.entitys.LocalGameImportEntity).\n"
                  + " Expected:\n" + _infoLocalGameTable + "\n"
                  + " Found:\n" + _existingLocalGameTable);
        }
        // Same 17 columns and flags as game_info, checked separately against
        // downloading_game_info.
        final HashMap<String, TableInfo.Column> _columnsDownloadingGameInfo = new HashMap<String, TableInfo.Column>(17);
        _columnsDownloadingGameInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("dataid", new TableInfo.Column("dataid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("gameid", new TableInfo.Column("gameid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("orgname", new TableInfo.Column("orgname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("tv_icon", new TableInfo.Column("tv_icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("gamename", new TableInfo.Column("gamename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("emulatorshortname", new TableInfo.Column("emulatorshortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("categoryshortname", new TableInfo.Column("categoryshortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("needsize", new TableInfo.Column("needsize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("screens", new TableInfo.Column("screens", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("filelist", new TableInfo.Column("filelist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("fileurl", new TableInfo.Column("fileurl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadingGameInfo.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadingGameInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadingGameInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadingGameInfo = new TableInfo("downloading_game_info", _columnsDownloadingGameInfo, _foreignKeysDownloadingGameInfo, _indicesDownloadingGameInfo);
        final TableInfo _existingDownloadingGameInfo = TableInfo.read(_db, "downloading_game_info");
        if (!_infoDownloadingGameInfo.equals(_existingDownloadingGameInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "downloading_game_info(com.galdanix.main.entitys.DownloadingGameInfo).\n"
                  + " Expected:\n" + _infoDownloadingGameInfo + "\n"
                  + " Found:\n" + _existingDownloadingGameInfo);
        }
        // In game_state, date, state_version and is_local are the NOT NULL columns besides id; a
        // nullability change must be made both here and in createAllTables or validation fails.
        final HashMap<String, TableInfo.Column> _columnsGameState = new HashMap<String, TableInfo.Column>(14);
        _columnsGameState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("rom_path", new TableInfo.Column("rom_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("game_id", new TableInfo.Column("game_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("img", new TableInfo.Column("img", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("game_name", new TableInfo.Column("game_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("game_type", new TableInfo.Column("game_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("web_id", new TableInfo.Column("web_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("state_name", new TableInfo.Column("state_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("core_name", new TableInfo.Column("core_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("state_version", new TableInfo.Column("state_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameState.put("data_id", new TableInfo.Column("data_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGameState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGameState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGameState = new TableInfo("game_state", _columnsGameState, _foreignKeysGameState, _indicesGameState);
        final TableInfo _existingGameState = TableInfo.read(_db, "game_state");
        if (!_infoGameState.equals(_existingGameState)) {
          return new RoomOpenHelper.ValidationResult(false, "game_state(com.galdanix.main.entitys.StateEntity).\n"
                  + " Expected:\n" + _infoGameState + "\n"
                  + " Found:\n" + _existingGameState);
        }
        // history_key has only the autoincrement id and a nullable data column.
        final HashMap<String, TableInfo.Column> _columnsHistoryKey = new HashMap<String, TableInfo.Column>(2);
        _columnsHistoryKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryKey.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistoryKey = new TableInfo("history_key", _columnsHistoryKey, _foreignKeysHistoryKey, _indicesHistoryKey);
        final TableInfo _existingHistoryKey = TableInfo.read(_db, "history_key");
        if (!_infoHistoryKey.equals(_existingHistoryKey)) {
          return new RoomOpenHelper.ValidationResult(false, "history_key(com.galdanix.main.entitys.GameSearchHistoryKey).\n"
                  + " Expected:\n" + _infoHistoryKey + "\n"
                  + " Found:\n" + _existingHistoryKey);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "90ccbcd915a114680fbf3ac984452428", "a807f2b4938e3a8050f01b9a48130a50");
    // The platform helper is configured with Room's file name and with _openCallback, so SQLite's
    // create, upgrade and open events reach the delegate through RoomOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration; the file is opened lazily on the first
    // readable or writable database request, which is when the delegate's methods run.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty; the listed names must match the
    // created tables, since a table left out would never notify observers of its changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "game_info","local_game_table","downloading_game_info","game_state","history_key");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed on the builder, because
    // the deletes and VACUUM below can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction makes the five deletes all-or-nothing: if any fails, endTransaction in
      // finally rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `game_info`");
      _db.execSQL("DELETE FROM `local_game_table`");
      _db.execSQL("DELETE FROM `downloading_game_info`");
      _db.execSQL("DELETE FROM `game_state`");
      _db.execSQL("DELETE FROM `history_key`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even after an exception, so the connection is never left inside an
      // open transaction.
      super.endTransaction();
      // A full checkpoint moves the write-ahead log into the main file before VACUUM; the cursor
      // is closed at once since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call sits within an
      // outer transaction still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares, so Room can
    // check them against the converters given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GameListDao.class, GameListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GameStateListDao.class, GameStateListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GameSearchHistoryDao.class, GameSearchHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GameDownloadListDao.class, GameDownloadListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalImportGameListDao.class, LocalImportGameListDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, so a new empty set is returned on each call.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list, so Room adds no automatic migrations for any version change.
    return Arrays.asList();
  }

  @Override
  public GameListDao getGameListDao() {
    if (_gameListDao != null) {
      return _gameListDao;
    } else {
      synchronized(this) {
        if(_gameListDao == null) {
          _gameListDao = new GameListDao_Impl(this);
        }
        return _gameListDao;
      }
    }
  }

  @Override
  public GameStateListDao getGameStateListDao() {
    if (_gameStateListDao != null) {
      return _gameStateListDao;
    } else {
      synchronized(this) {
        if(_gameStateListDao == null) {
          _gameStateListDao = new GameStateListDao_Impl(this);
        }
        return _gameStateListDao;
      }
    }
  }

  @Override
  public GameSearchHistoryDao getGameSearchHistoryDao() {
    if (_gameSearchHistoryDao != null) {
      return _gameSearchHistoryDao;
    } else {
      synchronized(this) {
        if(_gameSearchHistoryDao == null) {
          _gameSearchHistoryDao = new GameSearchHistoryDao_Impl(this);
        }
        return _gameSearchHistoryDao;
      }
    }
  }

  @Override
  public GameDownloadListDao getGameDownloadListDao() {
    if (_gameDownloadListDao != null) {
      return _gameDownloadListDao;
    } else {
      synchronized(this) {
        if(_gameDownloadListDao == null) {
          _gameDownloadListDao = new GameDownloadListDao_Impl(this);
        }
        return _gameDownloadListDao;
      }
    }
  }

  @Override
  public LocalImportGameListDao getLocalImportGameListDao() {
    if (_localImportGameListDao != null) {
      return _localImportGameListDao;
    } else {
      synchronized(this) {
        if(_localImportGameListDao == null) {
          _localImportGameListDao = new LocalImportGameListDao_Impl(this);
        }
        return _localImportGameListDao;
      }
    }
  }
}
