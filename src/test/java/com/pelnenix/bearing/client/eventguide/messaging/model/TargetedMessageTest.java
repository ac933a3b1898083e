/*
 * Parses TargetedMessage from JSON. A message_type of exactly "new channel" yields
 * NewChannelMetadata with sender and receiver oids, while the differently cased "New Channel" maps
 * to UNKNOWN with null metadata.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetedMessageTest {

    @Test
    public void newChannelMessageGivesSenderAndReceiverOtherTypesAreUnknown() throws Exception {
        JSONObject source = new JSONObject("{\"message_type\":\"new channel\",\"metadata\":{\"sender_oid\":\"S1\",\"receiver_oid\":\"R1\"}}");
        TargetedMessage message = new TargetedMessage(source);
        // Changing the source after construction leaves the parsed metadata unchanged, which shows
        // the values are read when the message is built.
        source.put("message_type", "changed");
        TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) message.getMetadata();
        assertEquals("S1", metadata.getSenderOid());
        assertEquals("R1", metadata.getReceiverOid());

        TargetedMessage other = new TargetedMessage(new JSONObject("{\"message_type\":\"New Channel\"}"));
        assertEquals(TargetedMessage.TargetedMessageType.UNKNOWN, other.getMessageType());
        assertNull(other.getMetadata());
    }
}
