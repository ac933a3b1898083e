/*
 * Checked exception for a failed database operation, with message and cause.
 */
package com.pelnenix.exception;

public class DatabaseException extends Exception {

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
