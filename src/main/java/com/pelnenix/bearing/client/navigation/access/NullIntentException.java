package com.pelnenix.bearing.client.navigation.access;

/** No screen can be opened for a URL. */
public class NullIntentException extends Exception {

    public NullIntentException(String url) {
        super("no intent for " + url);
    }
}
