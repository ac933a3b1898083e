/*
 * Runs BeaconMonitoringService against two triggers that share one beacon id in event database E1.
 * Sightings are reported through BeaconScanner until a notification appears. Only the trigger
 * still inside its time window may produce the notification, which carries that trigger's name and
 * URL, and a history row with notified set.
 */
package com.pelnenix.bearing.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.stubs.beacons.BeaconScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringServiceTest {

    @Test
    public void seenBeaconOfATriggerInItsWindowIsRecordedAndNotified() {
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase("E1");
        // T1 has no end_at, so it stays active; its url is what the notification's content intent
        // must carry.
        db.execSQL("INSERT INTO beacon_triggers (oid, name, notify_when, beacon_id_uuid, beacon_id_major, beacon_id_minor, url) VALUES ('T1', 'Welcome desk', 'enter', 'abc', 1, 2, 'nx://detail?oid=S1')");
        // T2 uses T1's uuid, major and minor, but its end_at is in the past. The single
        // notification and single history row checked below depend on T2 producing neither.
        db.execSQL("INSERT INTO beacon_triggers (oid, name, notify_when, beacon_id_uuid, beacon_id_major, beacon_id_minor, end_at) VALUES ('T2', 'Ended', 'enter', 'abc', 1, 2, '2000-01-01 00:00:00')");
        // startCommand(0, 1) passes flags 0 and start id 1 to the created service.
        Robolectric.buildService(BeaconMonitoringService.class).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the radio reports the beacon until the regions are registered and it is heard
        TestSupport.await(() -> {
            BeaconScanner.getInstance().beaconSeen("abc", 1, 2, true);
            // The wait needs exactly one posted notification; if two were ever posted, the size
            // would never equal 1 and await would fail after its timeout.
            return shadowOf(manager).size() == 1;
        });
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome desk", shown.extras.getString(Notification.EXTRA_TITLE));
        // The shadow of the PendingIntent exposes the saved Intent, whose data must be T1's url.
        assertEquals("nx://detail?oid=S1", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        // History is kept in BeaconsDatabase, apart from the event database where the triggers
        // were inserted.
        try (Cursor history = new BeaconsDatabase(app).getReadableDatabase().rawQuery("SELECT region, notified FROM history", null)) {
            assertEquals(1, history.getCount());
            history.moveToFirst();
            // The region column holds the trigger's oid, here T1.
            assertEquals("T1", history.getString(0));
            // A non-null notified value shows that the recorded entry led to a notification.
            assertFalse(history.isNull(1));
        }
    }
}
