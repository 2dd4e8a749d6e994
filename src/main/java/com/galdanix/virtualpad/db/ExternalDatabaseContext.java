package com.galdanix.virtualpad.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context handed to Room so that a database lives in a chosen directory (the user's save folder)
 * instead of the app's private databases folder. SQLiteOpenHelper finds its file through
 * getDatabasePath or, on older platforms, opens it through openOrCreateDatabase; both are
 * redirected here. Everything else goes to the wrapped context.
 */
public class ExternalDatabaseContext extends ContextWrapper {
    private final File databaseDir;

    public ExternalDatabaseContext(Context base, File databaseDir) {
        super(base);
        this.databaseDir = databaseDir;
    }

    /**
     * The database file inside the directory, which is created if missing. An absolute name is
     * taken as is.
     */
    @Override
    public File getDatabasePath(String name) {
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(databaseDir, name);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, mode, factory, null);
    }

    /**
     * Honours MODE_ENABLE_WRITE_AHEAD_LOGGING like the platform does; other mode bits only concern
     * the private databases folder and have no meaning here.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        File file = getDatabasePath(name);
        int flags = SQLiteDatabase.CREATE_IF_NECESSARY;
        if ((mode & Context.MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0) {
            flags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }
        if ((mode & Context.MODE_NO_LOCALIZED_COLLATORS) != 0) {
            flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        }
        return SQLiteDatabase.openDatabase(file.getPath(), factory, flags, errorHandler);
    }
}
