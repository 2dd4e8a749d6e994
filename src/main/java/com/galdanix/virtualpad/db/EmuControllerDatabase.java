/*
 * Holds one process-wide Room database for key plans and their rows, kept in the save directory
 * given by FileDirectoryManager, and exposes its five DAOs. getInstance builds it on first use.
 * createInstance opens it eagerly and, if opening fails, deletes the database files and tries once
 * more. cleanupGameKeyConfig ties the DAOs together to remove every plan of a game and the rows
 * attached to each plan.
 */
package com.galdanix.virtualpad.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.PLogger;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public abstract class EmuControllerDatabase extends RoomDatabase implements Serializable {
    private static final String TAG = "DbEmuController";
    /**
     * Written only under the class lock in createInstance. It stays null until an open succeeds,
     * and is null again if a rebuild fails.
     */
    private static volatile EmuControllerDatabase instance = null;

    private static final String ROOM_DB_NAME = "emu_controller_db";

    public void cleanupGameKeyConfig(String gameId) {
        // Plans are deleted first and their dependent rows after, each DAO call in its own
        // transaction. A failure part way leaves the earlier deletions in place, and any error is
        // only logged.
        try {
            List<KeyPlanItem> plans = getEmuKeyPlanDao().getAllByGameId(gameId);
            getEmuKeyPlanDao().delete(plans.toArray(new KeyPlanItem[0]));
            // The plan list was read before the delete, so its ids are still at hand for clearing
            // the key, macro and operation rows.
            for (KeyPlanItem plan : plans) {
                getEmuControllerDao().clear(plan.getId());
                getGameMacrosKyePropertiesDao().clear(plan.getId());
                getOperationKeyDao().clear(plan.getId());
            }
        } catch (Throwable e) {
            PLogger.info(TAG, "cleanupGameKeyConfig failed: {}", e.toString());
        }
    }

    public static synchronized void createInstance(Context context) {
        Context appCtx = context.getApplicationContext();

        File external = new File(FileDirectoryManager.getInstance().getDefaultSavePath());
        ExternalDatabaseContext dbCtx = new ExternalDatabaseContext(appCtx, external);

        // A first failure leads to deleting the files and one rebuild. If that also fails,
        // instance becomes null and the next getInstance call tries again.
        EmuControllerDatabase db = tryBuildAndOpen(dbCtx, dbPathLabel(external));
        if (db == null) {
            // 打开失败就删除旧库文件并重建
            PLogger.info(TAG, "open db failed, will delete and rebuild: {}", dbPathLabel(external));
            // The WAL, shared-memory and rollback journal files are removed as well, so nothing of
            // the old database is left beside the new file.
            deleteDbFiles(external, ROOM_DB_NAME);
            db = tryBuildAndOpen(dbCtx, "rebuild:" + dbPathLabel(external));
        }
        instance = db;
    }

    /**
     * Builds the expected database path, used only in log text.
     */
    private static String dbPathLabel(File external) {
        File f = new File(external, ROOM_DB_NAME);
        return f.getPath();
    }

    private static void deleteDbFiles(File external, String baseName) {
        // 删除主库与常见伴随文件
        safeDelete(new File(external, baseName));
        safeDelete(new File(external, baseName + "-wal"));
        safeDelete(new File(external, baseName + "-shm"));
        safeDelete(new File(external, baseName + "-journal"));
    }

    private static void safeDelete(File f) {
        try {
            // Missing files are skipped, and a failed delete is logged rather than thrown, so the
            // rebuild still goes ahead.
            if (f.exists()) {
                boolean ok = f.delete();
                PLogger.info(TAG, "delete db file: {} => {}", f.getPath(), ok);
            }
        } catch (Throwable t) {
            PLogger.info(TAG, "delete db file failed: {} : {}", f.getPath(), t.toString());
        }
    }

    private static EmuControllerDatabase tryBuildAndOpen(Context dbCtx, String label) {
        try {
            // The builder sets TRUNCATE journal mode and allows main-thread queries. Its
            // destructive fallback drops and recreates the tables when a migration is missing,
            // losing their data. The getWritableDatabase call after build forces the file open
            // here, so an unopenable file fails inside this try and returns null instead of
            // failing on the first query.
            EmuControllerDatabase db = Room.databaseBuilder(dbCtx,
                            EmuControllerDatabase.class,
                            ROOM_DB_NAME)
                    .setJournalMode(JournalMode.TRUNCATE)
                    .allowMainThreadQueries()
                    .addCallback(new RoomDatabase.Callback() {
                        @Override
                        public void onOpen(@NonNull SupportSQLiteDatabase db) {
                            super.onOpen(db);
                            PLogger.info(TAG, db.getPath());
                        }
                    })
                    .fallbackToDestructiveMigration()
                    .build();

            // 触发真正打开（以及迁移）
            db.getOpenHelper().getWritableDatabase();
            return db;
        } catch (Throwable e) {
            PLogger.info(TAG, "build/open db failed ({}): {}", label, e.toString());
            return null;
        }
    }

    /**
     * This is synchronized with createInstance, so concurrent first calls open the database only
     * once.
     */
    public static synchronized EmuControllerDatabase getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    public abstract EmuKeyPlanDao getEmuKeyPlanDao();

    public abstract EmuControllerDao getEmuControllerDao();

    public abstract OperationKeyDao getOperationKeyDao();

    public abstract GameMacrosKyeDao getGameMacrosKyePropertiesDao();

    public abstract EmuFloatMenuDao getEmuFloatMenuDao();
}
