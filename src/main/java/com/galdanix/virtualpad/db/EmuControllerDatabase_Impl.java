/*
 * Builds the SQLite database behind five DAOs, creating five entity tables on first run and
 * checking on every open that the file's schema matches what the entities expect. Room calls
 * createOpenHelper, whose RoomOpenHelper delegate creates, drops and validates tables and forwards
 * create, open and destructive-migration events to registered callbacks. The identity hash written
 * into room_master_table at creation is the one the helper compares on later opens.
 * createInvalidationTracker names the same five tables so observers learn of writes, and each DAO
 * is built lazily once and cached in a volatile field shared by all threads.
 */
package com.galdanix.virtualpad.db;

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
public final class EmuControllerDatabase_Impl extends EmuControllerDatabase {
  // Cached DAO; volatile so the unlocked null check in its getter never sees a half-built object
  // published by another thread.
  private volatile EmuControllerDao _emuControllerDao;

  // Same lazy, volatile caching as the field above, for the macros DAO.
  private volatile GameMacrosKyeDao _gameMacrosKyeDao;

  // Same lazy, volatile caching, for the key plan DAO.
  private volatile EmuKeyPlanDao _emuKeyPlanDao;

  // Same lazy, volatile caching, for the floating menu DAO.
  private volatile EmuFloatMenuDao _emuFloatMenuDao;

  // Same lazy, volatile caching, for the operation key DAO.
  private volatile OperationKeyDao _operationKeyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 93, and the two strings after it are the identity hash
    // and legacy hash RoomOpenHelper checks the stored file against; changing any table below
    // without updating these makes opening an existing file fail or migrate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(93) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run against a file that already has the table; the column list
        // and NOT NULL flags must stay in step with the emu_keys map in onValidateSchema or the
        // next open fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emu_keys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `emu_type` TEXT, `name` TEXT, `plan_id` INTEGER NOT NULL, `key_code` TEXT, `group_type` INTEGER NOT NULL, `source` INTEGER NOT NULL, `display_info` TEXT, `key_text` TEXT, `button_type` INTEGER NOT NULL, `key_info_text` TEXT, `extra` TEXT, `drawables` TEXT, `keymap_info` TEXT)");
        // After four macro-specific columns this repeats all fourteen emu_keys columns, so a
        // change to those shared columns shows up in both tables and both validation maps.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emu_game_macros` (`value` TEXT, `is_consecutive_key` INTEGER NOT NULL, `is_system_inner_key` INTEGER NOT NULL, `is_turbo_key` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `emu_type` TEXT, `name` TEXT, `plan_id` INTEGER NOT NULL, `key_code` TEXT, `group_type` INTEGER NOT NULL, `source` INTEGER NOT NULL, `display_info` TEXT, `key_text` TEXT, `button_type` INTEGER NOT NULL, `key_info_text` TEXT, `extra` TEXT, `drawables` TEXT, `keymap_info` TEXT)");
        // group_Type is the only column with a SQL default, 1, and it is spelled with a capital T;
        // the validation map below records the same name and default, and the two must agree.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emu_key_plan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `game_id` TEXT, `name` TEXT, `is_default` INTEGER NOT NULL, `emu_type` TEXT, `group_Type` INTEGER NOT NULL DEFAULT 1)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emu_float_menu` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orientation` INTEGER NOT NULL, `emu_type` TEXT, `cmd` INTEGER NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `operation_keys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `opt_code` INTEGER NOT NULL, `desc` TEXT, `plan_id` INTEGER NOT NULL, `keymap_info` TEXT)");
        // room_master_table holds the identity hash that RoomOpenHelper reads back on later opens
        // to confirm the file was built from this exact schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row at this id, so recreating tables overwrites the
        // stored hash rather than adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a41c21f63d966873ab95dd92daf7f443')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `emu_keys`");
        _db.execSQL("DROP TABLE IF EXISTS `emu_game_macros`");
        _db.execSQL("DROP TABLE IF EXISTS `emu_key_plan`");
        _db.execSQL("DROP TABLE IF EXISTS `emu_float_menu`");
        _db.execSQL("DROP TABLE IF EXISTS `operation_keys`");
        // The null check lets this and the other hooks run when no callback list was supplied.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker set up on it before user callbacks
        // run, so code in an onOpen callback sees a fully initialised database.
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
        // Clears Room's FTS sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks each table in turn: builds the expected TableInfo from the entity definition, reads
      // the actual one from the file, and returns a failure naming the entity with both dumps at
      // the first mismatch; only when all five match does it return success.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // Column arguments are name, type affinity, not-null flag, primary-key position (1 for id,
        // 0 for every other column), SQL default and origin; the capacity 14 equals the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsEmuKeys = new HashMap<String, TableInfo.Column>(14);
        _columnsEmuKeys.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("emu_type", new TableInfo.Column("emu_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("key_code", new TableInfo.Column("key_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("group_type", new TableInfo.Column("group_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("source", new TableInfo.Column("source", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("display_info", new TableInfo.Column("display_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("key_text", new TableInfo.Column("key_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("button_type", new TableInfo.Column("button_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("key_info_text", new TableInfo.Column("key_info_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("extra", new TableInfo.Column("extra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("drawables", new TableInfo.Column("drawables", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeys.put("keymap_info", new TableInfo.Column("keymap_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmuKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmuKeys = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmuKeys = new TableInfo("emu_keys", _columnsEmuKeys, _foreignKeysEmuKeys, _indicesEmuKeys);
        // TableInfo.read inspects the live file, so this compares the real schema, not what
        // createAllTables was meant to produce.
        final TableInfo _existingEmuKeys = TableInfo.read(_db, "emu_keys");
        // Returning on the first mismatch means a failure message names only one table even when
        // several differ, checked in the order emu_keys, emu_game_macros, emu_key_plan,
        // emu_float_menu, operation_keys.
        if (!_infoEmuKeys.equals(_existingEmuKeys)) {
          // The message names the table and its entity class, followed by the expected and found
          // structures for comparison.
          return new RoomOpenHelper.ValidationResult(false, "emu_keys(com.galdanix.virtualpad.db.EmuKeyProperties).\n"
                  + " Expected:\n" + _infoEmuKeys + "\n"
                  + " Found:\n" + _existingEmuKeys);
        }
        // 18 columns: four macro columns plus the fourteen it shares with emu_keys.
        final HashMap<String, TableInfo.Column> _columnsEmuGameMacros = new HashMap<String, TableInfo.Column>(18);
        _columnsEmuGameMacros.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("is_consecutive_key", new TableInfo.Column("is_consecutive_key", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("is_system_inner_key", new TableInfo.Column("is_system_inner_key", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("is_turbo_key", new TableInfo.Column("is_turbo_key", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is the primary key here too (position 1), even though it comes fifth in the column
        // list.
        _columnsEmuGameMacros.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("emu_type", new TableInfo.Column("emu_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("key_code", new TableInfo.Column("key_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("group_type", new TableInfo.Column("group_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("source", new TableInfo.Column("source", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("display_info", new TableInfo.Column("display_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("key_text", new TableInfo.Column("key_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("button_type", new TableInfo.Column("button_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("key_info_text", new TableInfo.Column("key_info_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("extra", new TableInfo.Column("extra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("drawables", new TableInfo.Column("drawables", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuGameMacros.put("keymap_info", new TableInfo.Column("keymap_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmuGameMacros = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmuGameMacros = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmuGameMacros = new TableInfo("emu_game_macros", _columnsEmuGameMacros, _foreignKeysEmuGameMacros, _indicesEmuGameMacros);
        final TableInfo _existingEmuGameMacros = TableInfo.read(_db, "emu_game_macros");
        if (!_infoEmuGameMacros.equals(_existingEmuGameMacros)) {
          return new RoomOpenHelper.ValidationResult(false, "emu_game_macros(com.galdanix.virtualpad.db.GameMacrosKeyProperties).\n"
                  + " Expected:\n" + _infoEmuGameMacros + "\n"
                  + " Found:\n" + _existingEmuGameMacros);
        }
        final HashMap<String, TableInfo.Column> _columnsEmuKeyPlan = new HashMap<String, TableInfo.Column>(6);
        _columnsEmuKeyPlan.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeyPlan.put("game_id", new TableInfo.Column("game_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeyPlan.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeyPlan.put("is_default", new TableInfo.Column("is_default", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuKeyPlan.put("emu_type", new TableInfo.Column("emu_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is stored as the string "1" to match DEFAULT 1 in the CREATE statement;
        // dropping it on either side alone makes validation fail.
        _columnsEmuKeyPlan.put("group_Type", new TableInfo.Column("group_Type", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmuKeyPlan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmuKeyPlan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmuKeyPlan = new TableInfo("emu_key_plan", _columnsEmuKeyPlan, _foreignKeysEmuKeyPlan, _indicesEmuKeyPlan);
        final TableInfo _existingEmuKeyPlan = TableInfo.read(_db, "emu_key_plan");
        if (!_infoEmuKeyPlan.equals(_existingEmuKeyPlan)) {
          return new RoomOpenHelper.ValidationResult(false, "emu_key_plan(com.galdanix.virtualpad.db.KeyPlanItem).\n"
                  + " Expected:\n" + _infoEmuKeyPlan + "\n"
                  + " Found:\n" + _existingEmuKeyPlan);
        }
        final HashMap<String, TableInfo.Column> _columnsEmuFloatMenu = new HashMap<String, TableInfo.Column>(6);
        _columnsEmuFloatMenu.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuFloatMenu.put("orientation", new TableInfo.Column("orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuFloatMenu.put("emu_type", new TableInfo.Column("emu_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuFloatMenu.put("cmd", new TableInfo.Column("cmd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // x and y are the only REAL columns, both NOT NULL, matching the CREATE statement for
        // emu_float_menu.
        _columnsEmuFloatMenu.put("x", new TableInfo.Column("x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmuFloatMenu.put("y", new TableInfo.Column("y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmuFloatMenu = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmuFloatMenu = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmuFloatMenu = new TableInfo("emu_float_menu", _columnsEmuFloatMenu, _foreignKeysEmuFloatMenu, _indicesEmuFloatMenu);
        final TableInfo _existingEmuFloatMenu = TableInfo.read(_db, "emu_float_menu");
        if (!_infoEmuFloatMenu.equals(_existingEmuFloatMenu)) {
          return new RoomOpenHelper.ValidationResult(false, "emu_float_menu(com.galdanix.virtualpad.db.FloatMenuEntity).\n"
                  + " Expected:\n" + _infoEmuFloatMenu + "\n"
                  + " Found:\n" + _existingEmuFloatMenu);
        }
        // Six columns; plan_id is NOT NULL here as in emu_keys and emu_game_macros.
        final HashMap<String, TableInfo.Column> _columnsOperationKeys = new HashMap<String, TableInfo.Column>(6);
        _columnsOperationKeys.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationKeys.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationKeys.put("opt_code", new TableInfo.Column("opt_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationKeys.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationKeys.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationKeys.put("keymap_info", new TableInfo.Column("keymap_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOperationKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOperationKeys = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOperationKeys = new TableInfo("operation_keys", _columnsOperationKeys, _foreignKeysOperationKeys, _indicesOperationKeys);
        final TableInfo _existingOperationKeys = TableInfo.read(_db, "operation_keys");
        if (!_infoOperationKeys.equals(_existingOperationKeys)) {
          return new RoomOpenHelper.ValidationResult(false, "operation_keys(com.galdanix.virtualpad.db.OperationKeyProperties).\n"
                  + " Expected:\n" + _infoOperationKeys + "\n"
                  + " Found:\n" + _existingOperationKeys);
        }
        // Reached only after all five tables matched, so a null message means no error.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a41c21f63d966873ab95dd92daf7f443", "0535098156b871b52de4bed44214c5fb");
    // The callback built above is attached under the file name from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Whatever helper factory the builder configured produces the helper that actually opens the
    // file and drives the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views are declared, so both maps are empty; the varargs list must
    // name every table that observers may watch.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "emu_keys","emu_game_macros","emu_key_plan","emu_float_menu","operation_keys");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, so callers must clear from a background thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five DELETEs share one transaction, so a failure part way leaves
      // setTransactionSuccessful unreached and everything rolls back rather than leaving some
      // tables cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `emu_keys`");
      _db.execSQL("DELETE FROM `emu_game_macros`");
      _db.execSQL("DELETE FROM `emu_key_plan`");
      _db.execSQL("DELETE FROM `emu_float_menu`");
      _db.execSQL("DELETE FROM `operation_keys`");
      super.setTransactionSuccessful();
    } finally {
      // These steps sit in finally, so the checkpoint and possible VACUUM run even if a DELETE
      // failed.
      super.endTransaction();
      // A full WAL checkpoint copies the log back into the main file so the following VACUUM can
      // shrink it; the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is skipped while a caller's outer transaction is still open, since SQLite refuses
      // to run VACUUM inside a transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // at initialisation that the builder supplied them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EmuControllerDao.class, EmuControllerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GameMacrosKyeDao.class, GameMacrosKyeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmuKeyPlanDao.class, EmuKeyPlanDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmuFloatMenuDao.class, EmuFloatMenuDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OperationKeyDao.class, OperationKeyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migration specs are required.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations, so schema changes rely only on migrations supplied to the builder.
    return Arrays.asList();
  }

  @Override
  public EmuControllerDao getEmuControllerDao() {
    if (_emuControllerDao != null) {
      return _emuControllerDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock because another thread may have built the DAO between the first
        // check and acquiring the lock.
        if(_emuControllerDao == null) {
          _emuControllerDao = new EmuControllerDao_Impl(this);
        }
        return _emuControllerDao;
      }
    }
  }

  @Override
  public GameMacrosKyeDao getGameMacrosKyePropertiesDao() {
    if (_gameMacrosKyeDao != null) {
      return _gameMacrosKyeDao;
    } else {
      synchronized(this) {
        if(_gameMacrosKyeDao == null) {
          _gameMacrosKyeDao = new GameMacrosKyeDao_Impl(this);
        }
        return _gameMacrosKyeDao;
      }
    }
  }

  @Override
  public EmuKeyPlanDao getEmuKeyPlanDao() {
    if (_emuKeyPlanDao != null) {
      return _emuKeyPlanDao;
    } else {
      synchronized(this) {
        if(_emuKeyPlanDao == null) {
          _emuKeyPlanDao = new EmuKeyPlanDao_Impl(this);
        }
        return _emuKeyPlanDao;
      }
    }
  }

  @Override
  public EmuFloatMenuDao getEmuFloatMenuDao() {
    if (_emuFloatMenuDao != null) {
      return _emuFloatMenuDao;
    } else {
      synchronized(this) {
        if(_emuFloatMenuDao == null) {
          _emuFloatMenuDao = new EmuFloatMenuDao_Impl(this);
        }
        return _emuFloatMenuDao;
      }
    }
  }

  @Override
  public OperationKeyDao getOperationKeyDao() {
    if (_operationKeyDao != null) {
      return _operationKeyDao;
    } else {
      synchronized(this) {
        if(_operationKeyDao == null) {
          _operationKeyDao = new OperationKeyDao_Impl(this);
        }
        return _operationKeyDao;
      }
    }
  }
}
