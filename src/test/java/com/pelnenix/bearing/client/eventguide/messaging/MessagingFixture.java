/*
 * Builds the shared setup for the messaging tests. It starts a hub server and a PubNub server
 * whose origin is written into preferences, signs in a user unless userOid is null, selects event
 * ev1 and opens its database. It registers one MessagingService binder that Robolectric hands out
 * whenever the app binds that service. Tests add attendee rows and hub channels, publish messages
 * through the PubNub server and build the link intent for a conversation. Each service made
 * through newService is kept so that stop can destroy it before the servers shut down. Client
 * connects a MessagingServiceConnection straight to a binder and records its callbacks as numbers
 * plus the received payloads.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;


import com.google.gson.JsonParser;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.pubnub.PubNubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hub and PubNub stand-ins, a signed-in user of event ev1 and the MessagingService bound as the host binds it. */
public final class MessagingFixture {

    public final HubServer hub;
    public final PubNubServer pubnub;
    /** The binder of the service the app binds. */
    public final android.os.IBinder appService;
    private final List<ServiceController<MessagingService>> services = new ArrayList<>();

    public MessagingFixture(String userOid) throws Exception {
        hub = TestSupport.startHub();
        pubnub = PubNubServer.start(0);
        // The PubNub origin is saved in preferences so the app's messaging client talks to this
        // server.
        PreferencesHelper.setPubnubOrigin(pubnub.getOrigin());
        // The counter is a shared instance, so it is cleared to keep counts from an earlier test
        // out of this one.
        PendingNotificationsCount.getInstance().clear();
        // With null nobody signs in, which the signed-out tests rely on.
        if (userOid != null) {
            TestSupport.signIn(userOid);
        }
        Event.setSelectedEvent(new JSONObject().put("oid", "ev1"));
        // The ev1 database is opened before the service is created and before any screen queries
        // it.
        StorageManager.getInstance().openEventDatabase("ev1");
        Application app = RuntimeEnvironment.getApplication();
        appService = newService();
        // Every bindService call for MessagingService now receives this same binder, so a screen
        // and the test's own Client talk to one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class), appService);
    }

    /** A running MessagingService; its binder. */
    public android.os.IBinder newService() {
        // Only create runs; onBind is called directly with a null intent, and the controller is
        // kept so that stop can destroy the service.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create();
        services.add(service);
        return service.get().onBind(null);
    }

    public void attendee(String messagingId, String first, String last) {
        ContentValues row = new ContentValues();
        // The oid is derived from the messaging id, so u2 becomes att-u2; the first and last names
        // are what screens show as titles.
        row.put("oid", "att-" + messagingId);
        row.put("messaging_id", messagingId);
        row.put("first_name", first);
        row.put("last_name", last);
        StorageManager.getInstance().getWritableDatabase().insert("attendees", null, row);
    }

    /** A hub channel of these users; its name. */
    public String channel(String... users) throws Exception {
        // The hub assigns the oid. The returned record's channel field is then set to that oid,
        // and the oid is returned as the channel name.
        JSONObject channel = hub.put("messaging_channels", new JSONObject().put("user_oids", new JSONArray(Arrays.asList(users)))
                .put("blocked_by", new JSONArray()));
        channel.put("channel", channel.getString("oid"));
        return channel.getString("oid");
    }

    /** Publishes a message of the sender to the others, as their app would. */
    public void publish(String channel, String sender, String text, long sendDate, String... receivers) throws Exception {
        // The payload is a model Message of event ev1, turned into JSON text and parsed with Gson,
        // then published on the channel.
        pubnub.publish(channel, JsonParser.parseString(new com.pelnenix.bearing.client.eventguide.messaging.model.Message(
                sender, text, channel, Arrays.asList(receivers), sendDate, "ev1").toString()));
    }

    public static Intent conversation(String channel, String... users) {
        Bundle bundle = new Bundle();
        bundle.putString("messaging_channel", channel);
        bundle.putStringArray("messaging_users", users);
        return new Intent(Intent.ACTION_VIEW, Uri.parse("nx://send-message")).putExtra("channel_bundle", bundle);
    }

    public void stop() {
        for (ServiceController<MessagingService> service : services) {
            service.destroy();
        }
        pubnub.stop();
        hub.stop();
    }

    /** A client connection straight to a service binder, recording the replies. */
    public static class Client implements MessagingServiceConnection.MessagingListener {
        /**
         * Each client has its own connection; calls on it reach whichever service binder was
         * passed in.
         */
        public final MessagingServiceConnection connection = new MessagingServiceConnection();
        public final List<Integer> replies = new ArrayList<>();
        public final List<Object> received = new ArrayList<>();

        /**
         * The listener is set before onServiceConnected so that callbacks arriving as the
         * connection is made reach this client; the connection is made by hand with a null
         * component name, not through bindService.
         */
        public Client(android.os.IBinder binder) {
            connection.setListener(this);
            connection.onServiceConnected(null, binder);
        }

        /**
         * Received payloads are kept as the obj of the Android Message.
         */
        public void handleReceiveMessage(MessagingServiceConnection c, Message msg) { received.add(msg.obj); }

        /**
         * Each callback appends its own code, so tests can wait on one reply: 115 for register
         * success, 105 or 107 for a history fetch with ok true or false, 125 for PubNub not ready
         * and 116 for PubNub started.
         */
        public void handleRegisterSuccess(MessagingServiceConnection c, Message msg) { replies.add(115); }

        public void handleFetchHistory(boolean ok, MessagingServiceConnection c, Message msg) { replies.add(ok ? 105 : 107); }

        public void handlePubnubNotReady(MessagingServiceConnection c) { replies.add(125); }

        public void handlePubnubStarted(MessagingServiceConnection c) { replies.add(116); }
    }
}
