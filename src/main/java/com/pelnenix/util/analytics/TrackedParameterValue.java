/*
 * TrackedParameterMap.put stores these by their toString() label, so SOCIAL_SHARE_PHOTO is kept as
 * "photo", and changing a label changes what is recorded.
 */
package com.pelnenix.util.analytics;

/** Values of recorded attributes. */
public enum TrackedParameterValue {
    EVENT_SOCIAL_ACTION_SHARE("share"),
    SOCIAL_SHARE_PHOTO("photo"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled");

    private final String name;

    TrackedParameterValue(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
