/*
 * Checked exception for a failed download, carrying a message and cause.
 */
package com.pelnenix.exception;

public class DownloadException extends Exception {

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
