/*
 * Exercises MessagingService through the fixture's Client. With nobody signed in, registering a
 * client draws only the 125 reply. With u1 signed in, a new-channel notice published on the u1
 * channel makes the service create a hub channel. After PubNub is started again, a message on that
 * channel reaches the client, counts as one pending notification and sends one local unread
 * broadcast. Resetting the count sends a second broadcast.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFixture;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private MessagingFixture fixture;

    @After
    public void tearDown() {
        // Destroys the services and stops both servers, whichever test built the fixture.
        fixture.stop();
    }

    @Test
    public void isNotReadyWhileNobodyIsSignedIn() throws Exception {
        fixture = new MessagingFixture(null);
        MessagingFixture.Client client = new MessagingFixture.Client(fixture.appService);
        client.connection.registerClient("any");
        TestSupport.await(() -> client.replies.contains(125));
        // A single reply means no registration success followed the not-ready answer.
        assertTrue(client.replies.size() == 1);
    }

    @Test
    public void aNewChannelIsAddedAndItsMessagesCountAsUnreadUntilReset() throws Exception {
        fixture = new MessagingFixture("u1");
        AtomicInteger broadcasts = new AtomicInteger();
        // Counts every local broadcast with the unread-messages action.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("com.pelnenix.unreadMessages"));
        MessagingFixture.Client client = new MessagingFixture.Client(fixture.appService);
        client.connection.registerClientAllChannels();
        client.connection.startPubnub();
        TestSupport.await(() -> client.replies.contains(116));

        // The notice goes out on the channel named after the signed-in user, u1.
        fixture.pubnub.publish("u1", JsonParser.parseString(new JSONObject().put("message_type", "new channel")
                .put("metadata", new JSONObject().put("sender_oid", "u2").put("receiver_oid", "u1")).toString()));
        // The service creates the channel on the hub; the test reads its channel field as the name
        // to publish on.
        TestSupport.await(() -> fixture.hub.all("messaging_channels").size() == 1);
        String channel = fixture.hub.all("messaging_channels").get(0).getString("channel");
        // Replies are cleared first so the wait below sees a new 116, not the one from the first
        // start.
        client.replies.clear();
        client.connection.startPubnub();
        TestSupport.await(() -> client.replies.contains(116));

        fixture.publish(channel, "u2", "Are you at the booth?", System.currentTimeMillis(), "u1");
        TestSupport.await(() -> client.received.size() == 1);
        // One received message gives a pending count of 1 and exactly one unread broadcast.
        assertEquals(1, PendingNotificationsCount.getInstance().getCount(channel));
        assertEquals(1, broadcasts.get());

        // Resetting the pending count brings it to zero and sends the second broadcast.
        client.connection.resetPendingCountForChannel(channel);
        TestSupport.await(() -> PendingNotificationsCount.getInstance().getCount(channel) == 0);
        assertEquals(2, broadcasts.get());
    }
}
