/*
 * Refuses to start when less than MIN_FREE_BYTES is free. Otherwise it opens the event database
 * through StorageManager and compares each CREATE TABLE of the schema resource with the columns
 * actually present. Failures are logged and returned as a status instead of thrown, with a full
 * disk told apart from other errors.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens an event's database and brings it up to the app's event schema (res/raw/event_schema.sql):
 * tables the file lacks are created, columns it lacks are added.
 */
public final class EventDatabaseMigrationUtility {

    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    /** Below this much free space the database is not touched. */
    static final long MIN_FREE_BYTES = 1024 * 1024;

    private EventDatabaseMigrationUtility() {
    }

    public static MigrationStatus migrate(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        File folder = context.getDatabasePath(StorageManager.eventDatabaseName(eventOid)).getParentFile();
        // The folder is created if missing so its free space can be measured. If it cannot be
        // created, the check is skipped and opening the database decides the outcome.
        if (folder != null && (folder.isDirectory() || folder.mkdirs()) && folder.getUsableSpace() < MIN_FREE_BYTES) {
            return MigrationStatus.OUT_OF_SPACE_ERROR;
        }
        try {
            SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase(eventOid);
            for (String statement : schema(context)) {
                int open = statement.indexOf('(');
                // The table name is the text between CREATE TABLE and the first parenthesis, e.g.
                // "CREATE TABLE notes (id TEXT)" gives notes.
                String table = statement.substring("CREATE TABLE".length(), open).trim();
                Set<String> columns = columnsOf(db, table);
                // No columns means no such table, so the full statement creates it.
                if (columns.isEmpty()) {
                    db.execSQL(statement);
                    continue;
                }
                // Each comma-separated piece of the column list is one definition, e.g. "id TEXT,
                // seen INTEGER DEFAULT 0" gives two.
                for (String definition : statement.substring(open + 1, statement.lastIndexOf(')')).split(",")) {
                    String[] words = definition.trim().split("\\s+");
                    // A piece becomes a column only if it has a name and a type, the name is new,
                    // and it is not a table constraint.
                    if (words.length > 1 && !columns.contains(words[0]) && !words[0].matches("(?i)PRIMARY|UNIQUE|FOREIGN|CHECK|CONSTRAINT")) {
                        // Only the type and any DEFAULT clause are carried over, so "seen INTEGER
                        // DEFAULT 0" becomes ADD COLUMN seen INTEGER DEFAULT 0.
                        int defaultAt = definition.toUpperCase().indexOf(" DEFAULT ");
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + words[0] + " " + words[1]
                                + (defaultAt < 0 ? "" : definition.substring(defaultAt)));
                    }
                }
            }
            return MigrationStatus.SUCCESS;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "migrate", "event " + eventOid + " could not be migrated", e);
            // A full disk is recognized by the exception type or by SQLITE_FULL in the message.
            // String.valueOf keeps a null message from failing the check.
            boolean full = e instanceof SQLiteFullException || String.valueOf(e.getMessage()).contains("SQLITE_FULL");
            return full ? MigrationStatus.OUT_OF_SPACE_ERROR : MigrationStatus.GENERAL_ERROR;
        }
    }

    /** The table's column names; none when no table has that name (so no other name reaches the SQL). */
    public static Set<String> columnsOf(SQLiteDatabaseHolder db, String table) {
        Set<String> columns = new LinkedHashSet<>();
        try (Cursor exists = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            if (!exists.moveToFirst()) {
                return columns;
            }
        }
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return columns;
    }

    /**
     * Other statements of the resource, such as indexes, are ignored here, and the match ignores
     * case.
     */
    private static List<String> schema(Context context) {
        List<String> tables = new ArrayList<>();
        for (String statement : SchemaOpenHelper.statements(context, R.raw.event_schema)) {
            if (statement.toUpperCase().startsWith("CREATE TABLE")) {
                tables.add(statement);
            }
        }
        return tables;
    }
}
