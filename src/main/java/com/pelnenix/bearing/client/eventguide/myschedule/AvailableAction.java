package com.pelnenix.bearing.client.eventguide.myschedule;

/** What the user can do next about checking in to a session. */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    CHECKIN,
    CHECKED_IN
}
