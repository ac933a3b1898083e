/*
 * Tests EventOpeningActivity. Opening a held event must select it, switch StorageManager's event
 * database and start the splash. An oid that is not held shows an error dialog whose OK finishes
 * the screen with nothing started. Once an event is open, its sync rounds, counted through the
 * downsync finished broadcast, must repeat each minute until the directory screen is started
 * again.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EventOpeningActivityTest {

    private static EventOpeningActivity open(String oid, String name) {
        // Builds the same intent the app uses, passing null as the last argument.
        Intent intent = EventOpeningActivity.buildEventOpeningIntent(RuntimeEnvironment.getApplication(), oid, name, null);
        return Robolectric.buildActivity(EventOpeningActivity.class, intent).setup().get();
    }

    @Test
    public void migratesTheEventAndStartsItsSplash() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        EventOpeningActivity activity = open("E1", "Harbour Expo");
        // The hint text uses the name passed in the intent.
        assertEquals("Opening Harbour Expo…", ((TextView) activity.findViewById(R.id.downloading_progress_hint)).getText().toString());
        TestSupport.await(activity::isFinishing);
        Intent splash = StartTestData.nextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        assertEquals("E1", ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("E1", Event.getSelectedEventOid());
        // The storage layer must now point at E1's event database.
        assertEquals("E1", StorageManager.getEventDatabaseOid());
    }

    @Test
    public void migrationErrorShowsItsDialogWhoseOkLeaves() {
        // E9 was never held, so opening it must fail.
        EventOpeningActivity activity = open("E9", "Unknown");
        // The dialog fragment is looked up by the simple class name used as its tag.
        String tag = AlertDialogFragment.class.getSimpleName();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertEquals("The event could not be opened.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button must finish the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(activity::isFinishing);
        // A failed opening must not start any activity.
        assertTrue(StartTestData.nextStartedActivity() == null);
    }

    /**
     * Builds an attendee of event E1 named after its oid; the _deleted flag controls whether a
     * sync removes it, and updated_at is the current time in milliseconds.
     */
    private static JSONObject attendee(String oid, boolean deleted) throws Exception {
        return new JSONObject().put("oid", oid).put("event_oid", "E1").put("first_name", oid)
                .put("_deleted", deleted).put("updated_at", System.currentTimeMillis());
    }

    @Test
    public void theOpenedEventSyncsEveryMinuteUntilTheDirectoryIsBack() throws Exception {
        HubServer hub = TestSupport.startHub();
        AtomicInteger rounds = new AtomicInteger();
        // Counts one broadcast per finished downsync, so rounds is the number of completed sync
        // rounds.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rounds.incrementAndGet();
            }
        }, new IntentFilter("com.pelnenix.downsync.finished"));
        try {
            StartTestData.holdEvent("E1", "Harbour Expo", true, false);
            hub.put("attendees", attendee("A1", false));
            EventOpeningActivity activity = open("E1", "Harbour Expo");
            TestSupport.await(activity::isFinishing);
            // Starting the splash from the recorded intent is what starts syncing the opened
            // event.
            Robolectric.buildActivity(SplashController.class, StartTestData.nextStartedActivity()).setup();
            // The first round must bring A1 into the local store.
            TestSupport.await(() -> rounds.get() == 1);
            assertNotNull(Attendee.findFirstByOid(Attendee.class, "A1"));

            // A1 is now marked deleted and A2 is added, so the next round must remove one attendee
            // and add the other.
            hub.put("attendees", attendee("A1", true));
            hub.put("attendees", attendee("A2", false));
            // Advancing the main looper's clock by one minute must trigger the next sync round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            TestSupport.await(() -> rounds.get() == 2);
            assertNull(Attendee.findFirstByOid(Attendee.class, "A1"));
            assertNotNull(Attendee.findFirstByOid(Attendee.class, "A2"));

            // Starting the directory screen again must stop the event's syncing.
            StartTestData.launchDirectory(new Intent());
            // Waits until no thread whose name ends in SyncThread is left.
            TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("SyncThread")));
            // Two more minutes pass with no new round, so the count must stay at 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(2, rounds.get());
        } finally {
            // Stops syncing even if an assertion above failed, so that no sync work is left
            // running when the hub is stopped.
            SynchronizationClient.getInstance().stopSync();
            hub.stop();
        }
    }
}
