package com.pelnenix.bearing.client.model;

/** The event that is open: its feature switches. */
public class OpenedEvent {

    public boolean isFeatureEnabled(Event.Feature feature) {
        return Event.isFeatureEnabled(feature);
    }

    public boolean isMyStuffEnabled() {
        return isFeatureEnabled(Event.Feature.MY_STUFF);
    }
}
