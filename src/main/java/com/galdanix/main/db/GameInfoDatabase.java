/*
 * Keeps one shared Room database for game records in the default save directory given by
 * FileDirectoryManager. createInstance first copies an existing app-internal database file and its
 * sidecar files to that directory if no external copy is there yet. It then builds Room with an
 * ExternalDatabaseContext wrapped around that directory and opens it at once. If opening throws,
 * it deletes the external files and tries once more. getInstance runs this lazily under the class
 * lock and returns the shared instance, which exposes the DAO accessors and the schema migrations
 * from version 1 to 4.
 */
package com.galdanix.main.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.ExternalDatabaseContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class GameInfoDatabase extends RoomDatabase {
  private static final String TAG = "DbGameInfoList";

  private static final String ROOM_DB_NAME = "game_info_db";

  /**
   * Set only by createInstance; null until the first successful open, and still null if both open
   * attempts fail.
   */
  private static volatile GameInfoDatabase instance;

  public static synchronized void createInstance(Context context) {
    File dir = new File(FileDirectoryManager.getInstance().getDefaultSavePath());
    // Room is handed this context, while the label, copy and delete steps all assume the database
    // file sits at dir/game_info_db.
    ExternalDatabaseContext externalContext = new ExternalDatabaseContext(context.getApplicationContext(), dir);

    // 如果外部目录没有数据库，则把 app 内部存储中的库拷贝到外部目录
    migrateInternalDbIfNeeded(context, ROOM_DB_NAME, dir);

    GameInfoDatabase localInstance = tryBuildAndOpen(externalContext, dbPathLabel(dir));
    if (localInstance == null) {
      // 最终兜底：删除外部目录里的数据库文件后重建
      PLogger.info(TAG, "open db failed, will delete and rebuild: {}", dbPathLabel(dir));
      // Removes the main file plus its -wal, -shm and -journal files so the second attempt starts
      // from an empty database; any data in them is lost.
      deleteDbFiles(dir, ROOM_DB_NAME);
      localInstance = tryBuildAndOpen(externalContext, "rebuild:" + dbPathLabel(dir));
    }
    // If the rebuild also returns null, instance stays null, and the next getInstance call runs
    // the whole copy, open and rebuild sequence again.
    instance = localInstance;
  }

  private static String dbPathLabel(File externalDir) {
    return new File(externalDir, ROOM_DB_NAME).getPath();
  }

  private static void deleteDbFiles(File dir, String dbName) {
    safeDelete(new File(dir, dbName));
    safeDelete(new File(dir, dbName + "-wal"));
    safeDelete(new File(dir, dbName + "-shm"));
    safeDelete(new File(dir, dbName + "-journal"));
  }

  /**
   * A false return from delete and a thrown error are both only logged, so the caller carries on
   * to the rebuild either way.
   */
  private static void safeDelete(File f) {
    try {
      if (f.exists()) {
        boolean deleted = f.delete();
        PLogger.info(TAG, "delete db file: {} => {}", f.getPath(), deleted);
      }
    } catch (Throwable e) {
      PLogger.info(TAG, "delete db file failed: {} : {}", f.getPath(), e.toString());
    }
  }

  /**
   * Returns null instead of throwing, so createInstance can detect a failed open and take the
   * delete-and-rebuild path; label only tags the log line.
   */
  private static GameInfoDatabase tryBuildAndOpen(Context ctx, String label) {
    try {
      // TRUNCATE journal mode uses a rollback journal rather than WAL; the three migrations step
      // versions 1 to 4 in order, and any upgrade path they do not cover falls back to dropping
      // and recreating the tables.
      GameInfoDatabase db = Room.databaseBuilder(ctx, GameInfoDatabase.class, ROOM_DB_NAME)
          .allowMainThreadQueries()
          .setJournalMode(JournalMode.TRUNCATE)
          .addMigrations(MIGRATION_1_2)
          .addMigrations(MIGRATION_2_3)
          .addMigrations(MIGRATION_3_4)
          .fallbackToDestructiveMigration()
          .addCallback(new RoomDatabase.Callback() {
            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
              super.onOpen(db);
              PLogger.info(TAG, db.getPath());
            }
          })
          .build();

      // 立刻触发打开，保证“打不开就删除重建”的逻辑能捕获到
      db.getOpenHelper().getWritableDatabase();
      return db;
    } catch (Throwable e) {
      PLogger.info(TAG, "build/open db failed ({}): {}", label, e.toString());
      return null;
    }
  }

  /**
   * Copies only when the internal file exists and the external one does not, so an existing
   * external database is never overwritten.
   */
  private static void migrateInternalDbIfNeeded(Context context, String dbName, File externalDir) {
    File internalDb = context.getDatabasePath(dbName);
    File externalDb = new File(externalDir, dbName);

    if (!internalDb.exists() || externalDb.exists()) {
      return;
    }

    File internalWal = new File(internalDb.getPath() + "-wal");
    File internalShm = new File(internalDb.getPath() + "-shm");
    File internalJournal = new File(internalDb.getPath() + "-journal");

    File externalWal = new File(externalDb.getPath() + "-wal");
    File externalShm = new File(externalDb.getPath() + "-shm");
    File externalJournal = new File(externalDb.getPath() + "-journal");

    // 先拷贝主库文件，再拷贝可能存在的 wal/shm/journal
    copyFileSafe(internalDb, externalDb);
    if (internalWal.exists()) copyFileSafe(internalWal, externalWal);
    if (internalShm.exists()) copyFileSafe(internalShm, externalShm);
    if (internalJournal.exists()) copyFileSafe(internalJournal, externalJournal);
  }

  /**
   * Streams in 8 KB chunks and syncs the descriptor before the streams close, so the bytes reach
   * disk before Room opens the copy; errors are only logged, and a partial target then fails the
   * open and leads to the rebuild.
   */
  private static void copyFileSafe(File src, File dst) {
    PLogger.info(TAG, "copy db file: {} -> {}", src.getPath(), dst.getPath());
    try (FileInputStream in = new FileInputStream(src);
         FileOutputStream out = new FileOutputStream(dst)) {
      byte[] buf = new byte[8192];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      out.getFD().sync();
    } catch (Exception e) {
      PLogger.info(TAG, "copy db failed: {} -> {} : {}", src.getPath(), dst.getPath(), e.toString());
    }
  }

  /**
   * Synchronized on the class like createInstance, so two first callers cannot build two
   * instances; it can still return null when both open attempts failed.
   */
  public static synchronized GameInfoDatabase getInstance(Context context) {
    if (instance == null) {
      createInstance(context);
    }
    return instance;
  }

  public abstract GameListDao getGameListDao();

  public abstract GameStateListDao getGameStateListDao();

  public abstract GameDownloadListDao getGameDownloadListDao();

  public abstract LocalImportGameListDao getLocalImportGameListDao();

  public abstract GameSearchHistoryDao getGameSearchHistoryDao();

  /**
   * Versions 1 to 2 and 2 to 3 each add one nullable text column to game_state, so existing rows
   * hold null there.
   */
  static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // game_state 添加 web_id
      database.execSQL("ALTER TABLE game_state  ADD COLUMN web_id TEXT ");
    }
  };
  static final Migration MIGRATION_2_3 = new Migration(2, 3) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // game_state 添加 state_name
      database.execSQL("ALTER TABLE game_state  ADD COLUMN state_name TEXT ");
    }
  };

  static final Migration MIGRATION_3_4 = new Migration(3, 4) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      database.execSQL("ALTER TABLE game_state ADD COLUMN core_name TEXT");

      // state_version、is_local 为 NOT NULL，因此给一个默认值以兼容已有数据；data_id 可为空
      database.execSQL("ALTER TABLE game_state ADD COLUMN state_version INTEGER NOT NULL DEFAULT 0");
      database.execSQL("ALTER TABLE game_state ADD COLUMN is_local INTEGER NOT NULL DEFAULT -1");
      database.execSQL("ALTER TABLE game_state ADD COLUMN data_id TEXT");
    }
  };
}
