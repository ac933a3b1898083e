package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Hashtable;

/** Reads the app's nx:// URLs. */
public final class NavigatorUrl {

    private NavigatorUrl() {
    }

    /** The nx URL of a record's detail screen. */
    public static String detailUrl(String tableName, String oid, String title) {
        return new Uri.Builder().scheme("nx").authority("detail").appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid).appendQueryParameter("title", title).build().toString();
    }

    /** The URL's query parameters (the first value of each); empty for a null or bare URL. */
    public static Hashtable<String, String> parseQueryParameters(String url) {
        Hashtable<String, String> parameters = new Hashtable<>();
        if (TextUtils.isEmpty(url)) {
            return parameters;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return parameters;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (value != null) {
                parameters.put(name, value);
            }
        }
        return parameters;
    }
}
