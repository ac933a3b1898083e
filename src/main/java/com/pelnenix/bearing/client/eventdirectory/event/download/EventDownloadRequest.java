package com.pelnenix.bearing.client.eventdirectory.event.download;

/** What EventDownloadService is asked to download: an event's database file from a URL. */
public class EventDownloadRequest {

    private final String databaseUrl;
    private final int taskType;
    private final boolean userInitiated;
    private final String eventOid;

    private EventDownloadRequest(Builder builder) {
        databaseUrl = builder.databaseUrl;
        taskType = builder.taskType;
        userInitiated = builder.userInitiated;
        eventOid = builder.eventOid;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    /** 4 = big sync (the event's database downloaded anew). */
    public int getTaskType() {
        return taskType;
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

        public EventDownloadRequest build() {
            return new EventDownloadRequest(this);
        }
    }
}
