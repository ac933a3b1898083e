package com.pelnenix.exception;

/** Wraps an OutOfMemoryError so that it can be reported as an ordinary exception. */
public class OutOfMemoryException extends Exception {

    public OutOfMemoryException(Throwable cause) {
        super(cause);
    }
}
