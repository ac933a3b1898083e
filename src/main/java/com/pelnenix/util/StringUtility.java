package com.pelnenix.util;

public final class StringUtility {

    private StringUtility() {
    }

    /** Null-safe: false when either argument is null. */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
