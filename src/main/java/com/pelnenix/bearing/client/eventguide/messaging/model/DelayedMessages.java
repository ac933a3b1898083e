package com.pelnenix.bearing.client.eventguide.messaging.model;

/** Decides which messages a history holds back for now: those dated in the future are not shown until due. */
public class DelayedMessages {

    public boolean delay(Message msg) {
        return msg.getSendDate() > System.currentTimeMillis();
    }
}
