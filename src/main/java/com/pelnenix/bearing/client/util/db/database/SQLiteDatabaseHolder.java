/*
 * Lets the rest of the app use one call set over a backing database. SQLCipherDatabase is the
 * implementation shown. getSQLiteQueryBuilder gives a builder whose queries run on that same
 * implementation.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/** The database calls the app makes, whatever engine is behind them. */
public interface SQLiteDatabaseHolder {

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] selectionArgs);

    void execSQL(String sql);

    long insert(String table, String nullColumnHack, ContentValues values);

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String table, String whereClause, String[] whereArgs);

    /**
     * Call order is begin, then setTransactionSuccessful once the work succeeds, then
     * endTransaction in every case.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    SQLiteQueryBuilderHolder getSQLiteQueryBuilder();
}
