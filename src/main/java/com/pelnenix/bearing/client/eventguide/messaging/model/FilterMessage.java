package com.pelnenix.bearing.client.eventguide.messaging.model;

/** A history request to the messaging service: the channel and which history (0 = its latest messages). */
public class FilterMessage {
    public String channel;
    public int filterType;
}
