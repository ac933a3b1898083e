package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/** Plain statements on the app database or the open event's database. */
public class DatabaseQueryHelper {

    private final StorageManager storageManager;

    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /** Runs one statement on the app database. */
    public void execSQL(String sql) {
        storageManager.getAppDatabase().execSQL(sql);
    }

    /** Updates rows of the given database; 0 when it is not open. */
    public int update(DBContext.DBContextType context, String table, ContentValues values, String where, String[] args) {
        SQLiteDatabaseHolder db = storageManager.getDatabase(context);
        return db == null ? 0 : db.update(table, values, where, args);
    }
}
