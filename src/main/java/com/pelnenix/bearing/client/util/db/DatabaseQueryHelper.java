package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/** Statements on the app or the open event database, whichever a call names. */
public class DatabaseQueryHelper {

    private final StorageManager storageManager;

    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /** The rows updated; 0 when that database is not open. */
    public int update(DBContext.DBContextType context, String table, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabaseHolder db = storageManager.getDatabase(context);
        return db == null ? 0 : db.update(table, values, where, whereArgs);
    }
}
