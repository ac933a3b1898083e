/*
 * Collects tables, a projection map and where text in an SQLiteQueryBuilder, then turns them into
 * SQL and runs it with rawQuery on the holder's database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

/** Builds a query with SQLiteQueryBuilder's rules and runs it on the database it belongs to. */
public class SQLiteQueryBuilderHolder {

    private final SQLiteDatabaseHolder db;
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    SQLiteQueryBuilderHolder(SQLiteDatabaseHolder db) {
        this.db = db;
    }

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // The builder only writes the SQL, with no limit. selectionArgs are bound by rawQuery, and
        // appendWhere text goes in as given.
        String sql = builder.buildQuery(projection, selection, groupBy, having, sortOrder, null);
        return db.rawQuery(sql, selectionArgs);
    }
}
