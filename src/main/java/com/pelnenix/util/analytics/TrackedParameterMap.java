package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/** The attributes of one recorded action, by type; values are kept as their text. */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, String> {

    public String put(TrackedParameterType type, TrackedParameterValue value) {
        return put(type, value == null ? null : value.toString());
    }
}
