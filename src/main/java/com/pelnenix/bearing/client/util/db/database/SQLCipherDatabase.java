/*
 * Each SQLiteDatabaseHolder call is passed straight to the wrapped SQLCipher database with the
 * same arguments, so results, cursors and exceptions are the database's own.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/** A {@link SQLiteDatabaseHolder} over an SQLCipher database. */
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * The wrapped database. This class has no close, so closing it is left to whoever opened it,
     * such as StorageManager through its open helper.
     */
    private final SQLiteDatabase db;

    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // The seven-argument form is the eight-argument one with no limit.
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Arguments are bound to the ? marks in order.
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * Transactions follow the engine's rule of begin, mark successful, end. Ending without the
     * mark rolls the work back.
     */
    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // A new builder is made on each call and bound to this wrapper, so the SQL it builds runs
        // through rawQuery here.
        return new SQLiteQueryBuilderHolder(this);
    }
}
