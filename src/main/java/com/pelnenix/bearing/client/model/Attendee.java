package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

/** An attendee of the event (the event database's attendees table). */
public class Attendee extends SyncObject {

    @Override
    public String getTableName() {
        return "attendees";
    }

    public String getMessagingId() {
        return getString("messaging_id");
    }

    public String getAvatarUrl() {
        return getString("avatar_url");
    }

    public String fullNameWithSuffix() {
        return fullNameWithSuffixOfColumns();
    }

    /** The order of the attendee list, from the event's "attendeeOrder" setting ("first_name", else by last name). */
    public enum AttendeeSortOrder {
        FIRST_NAME("first_name COLLATE NOCASE, last_name COLLATE NOCASE"),
        LAST_NAME("last_name COLLATE NOCASE, first_name COLLATE NOCASE");

        private final String orderBy;

        AttendeeSortOrder(String orderBy) {
            this.orderBy = orderBy;
        }

        /** The ORDER BY of the attendees table for this order. */
        public String getOrderBy() {
            return orderBy;
        }

        public static AttendeeSortOrder get() {
            return "first_name".equals(EventSetting.settingValueForName("attendeeOrder")) ? FIRST_NAME : LAST_NAME;
        }

        /** True when "attendeeOrder" differs from the order the sort index was last built for. */
        public static boolean hasChanged() {
            return !TextUtils.equals(EventSetting.settingValueForName("attendeeOrder"),
                    EventSetting.settingValueForName("last_attendee_sort_method"));
        }
    }
}
