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

    /** "First Last" followed by ", suffix" when there is one. */
    public String fullNameWithSuffix() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{getString("first_name"), getString("last_name")}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        if (!TextUtils.isEmpty(getString("suffix"))) {
            name.append(", ").append(getString("suffix"));
        }
        return name.toString();
    }
}
