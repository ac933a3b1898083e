/*
 * Wraps a JSON payload whose "message_type" field decides how its "metadata" is read, and only the
 * "new channel" type yields typed metadata, NewChannelMetadata, with sender and receiver oids.
 * Both the message and its metadata are copied by reparsing the source object's text, so later
 * changes to the source object are not seen.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetedMessage extends JSONObject {

    public TargetedMessage(JSONObject targetedMessage) throws JSONException {
        super(targetedMessage.toString());
    }

    public TargetedMessageType getMessageType() throws JSONException {
        // A missing "message_type" makes getString throw a JSONException instead of returning
        // UNKNOWN.
        return TargetedMessageType.from(getString("message_type"));
    }

    public Metadata getMetadata() throws JSONException {
        TargetedMessageType messageType = getMessageType();
        if(messageType == TargetedMessageType.NEW_CHANNEL) {
            return new NewChannelMetadata(getJSONObject("metadata"));
        }
        return null;
    }

    public enum TargetedMessageType {
        NEW_CHANNEL("new channel"),
        UNKNOWN("unknown");

        String value;

        TargetedMessageType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public static TargetedMessageType from(String rawMessageType) {
            // Exact, case-sensitive match; any other text, including null, maps to UNKNOWN.
            if(NEW_CHANNEL.value().equals(rawMessageType)) {
                return NEW_CHANNEL;
            }
            return UNKNOWN;
        }
    }

    public static abstract class Metadata extends JSONObject{
        public Metadata(String metadata) throws JSONException {
            super(metadata);
        }
    }

    public static class NewChannelMetadata extends Metadata {
        public NewChannelMetadata(JSONObject metadata) throws JSONException {
            super(metadata.toString());
        }

        public String getSenderOid() throws JSONException {
            return getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return getString("receiver_oid");
        }
    }

}
