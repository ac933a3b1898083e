/*
 * Checks the push path end to end with a stub push delivery. Getting a token subscribes the held
 * events on the hub, and incoming pushes are shown only for subscribed events. Selecting a push
 * routes through the splash to the guide and its content, or to login. A fresh application start
 * listens for pushes again except in screenshot mode. Shown notifications are read from
 * Robolectric's shadow of the notification manager.
 */
package com.pelnenix.bearing.client.notifications.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.account.LoginActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.StartTestData;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.push.PushDelivery;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {

    /** An event opened through its splash starts syncing. */
    @After
    public void stopSync() {
        SynchronizationClient.getInstance().stopSync();
    }

    /**
     * Returns every notification posted so far, read from the shadow manager.
     */
    private static List<Notification> shown() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firstTokenSubscribesAllEventsAndStartsListening() throws Exception {
        HubServer hub = TestSupport.startHub();
        try {
            StartTestData.holdEvent("E1", "Harbour Expo", true, false);
            StartTestData.holdEvent("E2", "Design Summit", true, false);
            // Enabling asks for a token; the test waits for it in preferences and then for the hub
            // subscription filed under it.
            NotificationSyncHelper.getPushNotificationManager().enablePushNotifications();
            TestSupport.await(() -> !TextUtils.isEmpty(PreferencesHelper.getPushToken()));
            String token = PreferencesHelper.getPushToken();
            TestSupport.await(() -> hub.get("push_subscriptions", token) != null);
            JSONArray oids = hub.get("push_subscriptions", token).getJSONArray("event_oids");
            // Both held events are subscribed in one record.
            assertEquals(2, oids.length());
            assertTrue(oids.toString().contains("E1") && oids.toString().contains("E2"));
            // The test reads send's true result as the push being taken by a listener for this
            // token.
            assertTrue(PushDelivery.getInstance().send(token, Map.of("event_oid", "E1", "message", "Doors open")));
        } finally {
            hub.stop();
        }
    }

    @Test
    public void pushForASubscribedEventIsShownAndAnotherIsDropped() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        PreferencesHelper.setPushToken("token-1");
        // Subscribes only E1 under a fixed token before listening starts.
        new EventPushSubscription().subscribe("E1");
        NotificationSyncHelper.getPushNotificationManager().enablePushNotifications();

        // The E2 push is sent first and dropped, so the single notification must be E1's, titled
        // with the event name and carrying the message as its text.
        PushDelivery.getInstance().send("token-1", Map.of("event_oid", "E2", "message", "Not for you"));
        PushDelivery.getInstance().send("token-1", Map.of("event_oid", "E1", "message", "Doors open"));
        TestSupport.await(() -> shown().size() == 1);
        assertEquals("Harbour Expo", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Doors open", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Broadcasts a push selection to the receiver and returns the first activity intent started in
     * response.
     */
    private static Intent select(Bundle push) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, PushNotificationSelectedReceiver.class).putExtra("extraPushNotification", push));
        Intent[] started = new Intent[1];
        TestSupport.await(() -> started[0] != null || (started[0] = StartTestData.nextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Gives the target activity's class name, resolving an intent without a component through the
     * package manager.
     */
    private static String activityOf(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void selectedPushOpensItsContentOrTheLoginPage() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        Bundle push = new Bundle();
        push.putString("event_oid", "E1");
        push.putString("message", "Keynote moved");
        // nx_url names the content to open; the test expects a detail screen for S1.
        push.putString("nx_url", "nx://detail?oid=S1");
        Intent splash = select(push);
        assertEquals(SplashController.class.getName(), activityOf(splash));
        // Running the splash with the selection intent opens E1's database and starts the guide.
        Robolectric.buildActivity(SplashController.class, splash).setup();
        Intent[] guide = new Intent[1];
        TestSupport.await(() -> guide[0] != null || (guide[0] = StartTestData.nextStartedActivity()) != null);
        assertEquals("E1", StorageManager.getEventDatabaseOid());
        // The guide then starts the detail activity taken from the push URL.
        Robolectric.buildActivity(EventGuideController.class, guide[0]).setup();
        Intent content = StartTestData.nextStartedActivity();
        assertEquals(DetailActivity.class.getName(), activityOf(content));
        assertEquals("S1", content.getStringExtra("oid"));

        // Once E1 requires login, selecting the same push opens the login page instead.
        StorageManager.getInstance().getAppDatabase().execSQL("UPDATE events SET requires_login = 1 WHERE oid = 'E1'");
        assertEquals(LoginActivity.class.getName(), activityOf(select(push)));
    }

    @Test
    public void aLaterProcessTakesPushesUnlessInScreenshotMode() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        PreferencesHelper.setPushToken("token-shot");
        PreferencesHelper.setIsScreenshotMode(true);
        // onCreate repeats the application start that a later process would run; in screenshot
        // mode no listener is set up for the token, so send reports false.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(PushDelivery.getInstance().send("token-shot", Map.of("event_oid", "E1", "message", "Hidden")));

        PreferencesHelper.setIsScreenshotMode(false);
        PreferencesHelper.setPushToken("token-later");
        new EventPushSubscription().subscribe("E1");
        // Out of screenshot mode the restart listens again, and the push for subscribed E1 is
        // shown.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(PushDelivery.getInstance().send("token-later", Map.of("event_oid", "E1", "message", "Doors open")));
        TestSupport.await(() -> shown().size() == 1);
    }
}
