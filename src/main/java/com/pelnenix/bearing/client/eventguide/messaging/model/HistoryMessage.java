package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

/**
 * A history answer of the messaging service: the request's filter type (2 = the inbox's last messages),
 * the history, its channel and how many channel answers the request gives in all.
 */
public class HistoryMessage {
    public int filterType;
    public MessageHistory history;
    public MessagingChannel messageChannel;
    public int totalChannels;
}
