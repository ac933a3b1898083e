package com.pelnenix.bearing.client.model;

/** A banner of the event guide (the event database's banners table): an image shown for some seconds. */
public class Banner extends SyncObject {

    private static final int DEFAULT_SECONDS = 60;

    @Override
    public String getTableName() {
        return "banners";
    }

    /** How long the banner shows; a banner without a positive time shows for a minute. */
    public int getBannerIntervalSeconds() {
        int seconds = getInt("seconds");
        return seconds > 0 ? seconds : DEFAULT_SECONDS;
    }

    public String getImageUrl() {
        return getString("image_url");
    }

    /** Where a tap on the banner leads, or null. */
    public String getNxUrl() {
        return getString("nx_url");
    }
}
