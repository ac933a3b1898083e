package com.pelnenix.bearing.client.model;

import java.util.Date;

/** A message an event sent to its attendees, and when it was sent. */
public class EventNotification {

    private final String eventMessage;
    private final Date createdAt;

    public EventNotification(String eventMessage, Date createdAt) {
        this.eventMessage = eventMessage;
        this.createdAt = createdAt;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
