package com.pelnenix.bearing.client.eventguide.messaging.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message, kept as the JSON that is published and stored in the history: sender_oid, text,
 * channel, receiver_oids, send_date (ms) and event_oid. Two messages are equal when sender, text and
 * send date are.
 */
public class Message extends JSONObject {

    public Message(String senderOid, String text, String channel, List<String> receiverOids, long sendDate,
                   String eventOid) throws JSONException {
        put("sender_oid", senderOid);
        put("text", text);
        put("channel", channel);
        put("receiver_oids", new JSONArray(receiverOids == null ? new ArrayList<String>() : receiverOids));
        put("send_date", sendDate);
        put("event_oid", eventOid);
    }

    /** A stored or received message of the channel. */
    public Message(String channel, JSONObject json) throws JSONException {
        super(json.toString());
        put("channel", channel);
    }

    public String getText() {
        return optString("text");
    }

    public String getSenderOid() {
        return optString("sender_oid", null);
    }

    public String getChannel() {
        return optString("channel", null);
    }

    public List<String> getReceiverOids() {
        JSONArray array = optJSONArray("receiver_oids");
        if (array == null) {
            return null;
        }
        List<String> oids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            oids.add(array.optString(i));
        }
        return oids;
    }

    public long getSendDate() {
        return optLong("send_date");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        return getSendDate() == other.getSendDate() && getText().equals(other.getText())
                && String.valueOf(getSenderOid()).equals(String.valueOf(other.getSenderOid()));
    }

    @Override
    public int hashCode() {
        return (String.valueOf(getSenderOid()) + getText()).hashCode() * 31 + Long.hashCode(getSendDate());
    }
}
