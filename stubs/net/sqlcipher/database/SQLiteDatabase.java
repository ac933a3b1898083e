// Stand-in for SQLCipher's SQLiteDatabase (SQLCipher ships only Android native code), over android.database.sqlite.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for SQLCipher's SQLiteDatabase. SQLCipher ships only Android native code, which does not run
 * here, so this delegates to android.database.sqlite. The pages are not encrypted: the key is checked
 * against a digest kept beside the file ("-cipher"), so a keyed database opens only with its key and a
 * plain one only without a key, as with SQLCipher. Errors surface as {@link SQLiteException}.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** SQLCipher's cursor factory; this stand-in always uses the platform's cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private final File keyFile;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, File keyFile) {
        this.db = db;
        this.keyFile = keyFile;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none to load. */
    public static synchronized void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        // SQLCipher keeps no key record beside the database, but here the key state lives only in
        // this side file. A database file moved without it opens only without a key. A leftover
        // side file makes a new database at the same path demand the old key.
        File keyFile = new File(file.getPath() + "-cipher");
        String key = password == null ? "" : password;
        boolean existing = file.exists() && file.length() > 0;
        try {
            if (keyFile.exists()) {
                if (!digest(key).equals(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8))) {
                    throw new SQLiteException("file is not a database");
                }
            } else if (!key.isEmpty()) {
                if (existing) {
                    throw new SQLiteException("file is not a database");
                }
                writeKey(keyFile, key);
            }
        } catch (IOException e) {
            throw new SQLiteException("cannot read the key of " + file, e);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null), keyFile);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    private static void writeKey(File keyFile, String key) throws IOException {
        Files.write(keyFile.toPath(), digest(key).getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keys (or with an empty password, un-keys) the open database. */
    public void changePassword(String password) {
        try {
            // SQLCipher re-encrypts the file itself when the password changes. This stub only
            // replaces or deletes the digest beside the file, so the pages stay as they were, and
            // an empty password simply drops the key check.
            if (password == null || password.isEmpty()) {
                Files.deleteIfExists(keyFile.toPath());
            } else {
                writeKey(keyFile, password);
            }
        } catch (IOException e) {
            throw new SQLiteException("cannot change the key", e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            return -1;
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
