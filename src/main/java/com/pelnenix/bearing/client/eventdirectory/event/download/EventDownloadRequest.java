/*
 * Holds one download request as immutable values, filled in through Builder. EventDownloadService
 * reads the URL and event oid to fetch and install the database. The user-initiated flag travels
 * back to clients through EventDownloadResponse.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

/** What EventDownloadService is asked to download: an event's database file from a URL. */
public class EventDownloadRequest {

    private final String databaseUrl;
    /**
     * Handed back through EventDownloadResponse.isUserInitiated, so clients can tell requests
     * started by the user from the others.
     */
    private final boolean userInitiated;
    private final String eventOid;

    private EventDownloadRequest(Builder builder) {
        databaseUrl = builder.databaseUrl;
        userInitiated = builder.userInitiated;
        eventOid = builder.eventOid;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    public String getEventOid() {
        return eventOid;
    }

    public static class Builder {
        private String databaseUrl;
        private int taskType;
        private boolean userInitiated;
        private String eventOid;

        public Builder databaseUrl(String url) {
            databaseUrl = url;
            return this;
        }

        /** 4 = big sync; every request downloads the event's database anew, so the service needs no type. */
        public Builder taskType(int type) {
            taskType = type;
            return this;
        }

        public Builder isUserInitiated(boolean initiatedByUser) {
            userInitiated = initiatedByUser;
            return this;
        }

        public Builder eventOid(String oid) {
            eventOid = oid;
            return this;
        }

        /**
         * Nothing is checked here: a null oid or an empty URL still builds, and the service then
         * answers started and then failed.
         */
        public EventDownloadRequest build() {
            return new EventDownloadRequest(this);
        }
    }
}
