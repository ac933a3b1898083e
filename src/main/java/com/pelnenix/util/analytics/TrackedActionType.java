/*
 * Each constant carries a label that toString() returns, so EVENT_APPOINTMENT gives "Event
 * Appointment"; name() still gives the constant's name.
 */
package com.pelnenix.util.analytics;

/** The kinds of action the analytics engine records. */
public enum TrackedActionType {
    EVENT_PAGE_VIEWED("Event Page Viewed"),
    EVENT_SOCIAL_ACTION("Event Social Action"),
    EVENT_SCHEDULE_ITEM("Event Schedule Item"),
    EVENT_APPOINTMENT("Event Appointment");

    private final String name;

    TrackedActionType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
