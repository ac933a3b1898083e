/*
 * Keeps a process-wide count of unread messages per channel in one map, shared through
 * getInstance. Every method is synchronized on that one instance.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.HashMap;
import java.util.Map;

/** The unread message counts of the process, per channel. */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();
    private final Map<String, Integer> counts = new HashMap<>();

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    public synchronized void increment(String channel) {
        Integer count = counts.get(channel);
        // A channel's first increment stores 1.
        counts.put(channel, count == null ? 1 : count + 1);
    }

    public synchronized int getCount(String channel) {
        Integer count = counts.get(channel);
        return count == null ? 0 : count;
    }

    public synchronized void reset(String channel) {
        // Removing the entry makes getCount report 0.
        counts.remove(channel);
    }

    public synchronized void clear() {
        counts.clear();
    }
}
