package com.pelnenix.bearing.client.util.resource;

import android.webkit.URLUtil;

public final class BucketUtil {

    private BucketUtil() {
    }

    /** The thumbnail URL to poll: a web URL as given; null for anything else. */
    public static String parseThumbBucketFlag(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) ? url : null;
    }
}
