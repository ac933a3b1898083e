package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

/** Builds URLs on the hub's base URL (see {@link HostProviderManager}), or app (nx:) URLs. */
public class CompassUriBuilder {

    /** The hub's resources, each under its base path. */
    public enum UrlType {
        V3_PHOTO_UPLOAD_URL("v3/photos");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private Uri.Builder builder;

    /** Starts at the hub's base URL for the current data center. */
    public CompassUriBuilder() {
        builder = Uri.parse(HostProviderManager.getBaseUrl()).buildUpon();
    }

    /** Starts at the base path of the given resource. */
    public CompassUriBuilder(UrlType urlType) {
        this();
        appendEncodedPath(urlType.path);
    }

    /** Adds an already encoded path segment (or segments) after the current path. */
    public CompassUriBuilder appendEncodedPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    /** An absolute URL ("nx://detail") replaces the whole URL; anything else replaces the path. */
    public CompassUriBuilder encodedPath(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() != null) {
            builder = uri.buildUpon();
        } else {
            builder.encodedPath(path);
        }
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
