package com.pelnenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.exception.DatabaseException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import java.io.File;
import java.security.SecureRandom;

/** Encryption of the app's database files with the app-level key. */
public final class DbUtility {

    private static final String PREFERENCES = "bearing_database";
    private static final String PASSWORD = "app_level_password";

    private DbUtility() {
    }

    private static File databaseFile(String dbName) {
        return ApplicationDelegate.getContext().getDatabasePath(dbName);
    }

    /**
     * Whether the named database needs no conversion: true when it cannot be read without a key, or
     * when there is no file yet (it is then created with the key).
     */
    public static boolean isDatabaseEncrypted(String dbName) {
        File file = databaseFile(dbName);
        if (!file.exists() || file.length() == 0) {
            return true;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, "", null);
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master", null);
            cursor.close();
            return false;
        } catch (SQLiteException e) {
            return true;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /** Keys a plain database file with the app-level password. */
    public static void encryptDatabase(String dbName) throws DatabaseException {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile(dbName), "", null);
            db.changePassword(getAppLevelDatabasePassword());
        } catch (SQLiteException e) {
            throw new DatabaseException("cannot encrypt " + dbName, e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /** The key of the app's databases: made once per installation and kept in private preferences. */
    public static synchronized String getAppLevelDatabasePassword() {
        SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String password = preferences.getString(PASSWORD, null);
        if (password == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            password = hex.toString();
            preferences.edit().putString(PASSWORD, password).commit();
        }
        return password;
    }
}
