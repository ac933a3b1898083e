package com.pelnenix.bearing.net.httpclient;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The headers of a hub reply; names are matched without regard to case. */
public class HttpHeaders {

    /** Value of the {@code PelneNix-Release} request header: the hub API release the app speaks. */
    public static final String PELNENIX_RELEASE_VALUE = "3";

    private final Map<String, String> values = new TreeMap<>();

    /** @param fields as {@link java.net.URLConnection#getHeaderFields()} gives them */
    public HttpHeaders(Map<String, List<String>> fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
                values.put(field.getKey().toLowerCase(Locale.US), String.join(", ", field.getValue()));
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
