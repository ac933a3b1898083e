/*
 * Checked exception wrapping another exception; its message comes from the cause.
 */
package com.pelnenix.net.response;

public class ResultException extends Exception {

    public ResultException(Exception cause) {
        super(cause);
    }
}
