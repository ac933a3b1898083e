package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Stand-in for SQLCipher's SQLiteException (SQLCipher ships only Android native code, which does not
 * run here): the unchecked error of every database call of this stand-in.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
