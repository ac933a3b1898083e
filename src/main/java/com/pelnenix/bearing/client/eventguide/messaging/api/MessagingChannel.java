package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A conversation as the hub holds it: {"channel", "user_oids": [...], "blocked_by": [...]}. */
public class MessagingChannel {

    private final String name;
    private final List<String> blockedBy;

    public MessagingChannel(JSONObject json) {
        name = json.optString("channel");
        blockedBy = strings(json.optJSONArray("blocked_by"));
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    /** True if that user has blocked the channel. */
    public boolean isBlockedBy(String userOid) {
        return blockedBy.contains(userOid);
    }
}
