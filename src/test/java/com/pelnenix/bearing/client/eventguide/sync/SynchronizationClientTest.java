/*
 * Runs the event sync client against a stub hub server under Robolectric and counts the local
 * broadcasts it sends for the finished, started, success and failed actions. Each test seeds the
 * hub or the selected event's database, calls startSync, and then waits on those counters or on
 * database columns. It advances the main looper to drive the one-minute repeat. The client is a
 * shared singleton, so tearDown stops its sync before the hub goes down. The cases cover a regular
 * download with sorting and event filtering, a stop while a request is in flight, a database
 * replacement turned into a big sync, a failed forced download, and a reminder following a moved
 * session.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationClientTest {

    /**
     * Action names the client broadcasts; setUp registers one receiver for all four and keys the
     * counters by them.
     */
    private static final String FINISHED = "com.pelnenix.downsync.finished";
    private static final String STARTED = "com.pelnenix.synchronizationClient.started";
    private static final String SUCCESS = "com.pelnenix.synchronizationClient.success";
    private static final String FAILED = "com.pelnenix.synchronizationClient.failed";

    /**
     * The singleton outlives each test, which is why tearDown must stop its sync.
     */
    private final SynchronizationClient client = SynchronizationClient.getInstance();
    /**
     * Per-action counters, filled before the receiver is registered so every lookup finds its key;
     * written by the receiver and read by the await polls.
     */
    private final Map<String, AtomicInteger> broadcasts = new ConcurrentHashMap<>();
    private HubServer hub;
    private SQLiteDatabaseHolder db;

    @Before
    public void setUp() throws Exception {
        hub = TestSupport.startHub();
        // Selects E1 and opens its database, so the test's direct inserts and the sync work on the
        // same tables.
        Event.setSelectedEvent(new JSONObject().put("oid", "E1").put("name", "Expo"));
        db = StorageManager.getInstance().openEventDatabase("E1");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FINISHED, STARTED, SUCCESS, FAILED}) {
            filter.addAction(action);
            broadcasts.put(action, new AtomicInteger());
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the four registered actions reach the receiver, so get never returns null
                // here.
                broadcasts.get(intent.getAction()).incrementAndGet();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the singleton's sync threads so they don't keep calling the hub that is shut down
        // next.
        client.stopSync();
        hub.stop();
    }

    private int count(String action) {
        return broadcasts.get(action).get();
    }

    /**
     * Builds a hub record for event E1 stamped with the current time; extra fields come as
     * name/value pairs, and a later event_oid pair overrides E1.
     */
    private JSONObject record(String oid, Object... fields) throws Exception {
        JSONObject record = new JSONObject().put("oid", oid).put("event_oid", "E1").put("updated_at", System.currentTimeMillis());
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return record;
    }

    /**
     * Reads one column of the row with the given oid, returning null when no row matches;
     * try-with-resources closes the cursor.
     */
    private String column(String table, String oid, String column) {
        try (Cursor c = StorageManager.getInstance().getWritableDatabase().query(table, new String[]{column}, "oid = ?", new String[]{oid}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Makes bindService for EventDownloadService return the binder of a Robolectric-created
     * service, which the big-sync tests need to download a database.
     */
    private void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        EventDownloadService service = Robolectric.buildService(EventDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EventDownloadService.class), service.onBind(null));
    }

    @Test
    public void startSyncWritesEveryTasksChangesAndSyncsAgainAMinuteLater() throws Exception {
        hub.put("attendees", record("A1", "first_name", "Zoe", "last_name", "Adams"));
        hub.put("attendees", record("A2", "first_name", "Ada", "last_name", "Byron"));
        // A9 belongs to event E2 and must not be stored.
        hub.put("attendees", record("A9", "first_name", "Other", "event_oid", "E2"));
        hub.put("notifications", record("N1", "message", "Doors open at nine"));
        hub.put("settings", record("S1", "name", "attendeeOrder", "value", "first_name"));

        client.startSync(0);
        await(() -> count(FINISHED) == 1);
        // A regular sync finishes without a success broadcast.
        assertEquals(0, count(SUCCESS));
        assertEquals("Doors open at nine", Notification.findFirstByOid(Notification.class, "N1").getMessage());
        assertEquals("Ada Byron", Attendee.findFirstByOid(Attendee.class, "A2").fullNameWithSuffix());
        // sort_index follows the attendeeOrder setting: ordered by first name, Ada (A2) gets 0 and
        // Zoe (A1) gets 1.
        assertEquals("0", column("attendees", "A2", "sort_index"));
        assertEquals("1", column("attendees", "A1", "sort_index"));
        assertNull(Attendee.findFirstByOid(Attendee.class, "A9"));

        hub.put("attendees", record("A3", "first_name", "Cy", "last_name", "Chan"));
        // Fifty-nine seconds of looper time is one short of the repeat delay, so no second finish
        // yet; the next second crosses the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, count(FINISHED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> count(FINISHED) == 2);
        assertNotNull(Attendee.findFirstByOid(Attendee.class, "A3"));

        // Both threads are captured before stopSync so the test can join them afterwards and check
        // that each exits within five seconds.
        Thread down = client.getDownsyncManager().getDownSyncThread();
        Thread up = client.getUpSyncThread();
        client.stopSync();
        down.join(5000);
        up.join(5000);
        assertFalse(down.isAlive());
        assertFalse(up.isAlive());
    }

    @Test
    public void aStoppedManagerIgnoresTheReportOfATaskStillRunning() throws Exception {
        // entered tells the test that the notifications request has reached the hub; release holds
        // that request until after stopSync.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        hub.route("GET", "/v3/sync/notifications", ex -> {
            entered.countDown();
            release.await(5, TimeUnit.SECONDS);
            // This late 503 is the report that the stopped manager must ignore.
            ex.error(503, "busy");
        });
        client.startSync(0);
        await(() -> entered.getCount() == 0);
        Thread down = client.getDownsyncManager().getDownSyncThread();
        client.stopSync();
        release.countDown();
        down.join(5000);
        // Two minutes of looper time would cover a repeat if one had been scheduled; the zero
        // count shows none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, count(FINISHED));
        assertFalse(client.getDownsyncManager().isSyncing());
    }

    @Test
    public void aTaskAskingForANewDatabaseTurnsTheFinishIntoABigSync() throws Exception {
        StorageManager storage = StorageManager.getInstance();
        // Builds a second event database holding attendee A7 and a database_version setting of 2
        // while BUILT is open; the hub then serves its file as E1's newer database.
        SQLiteDatabaseHolder built = storage.openEventDatabase("BUILT");
        ContentValues row = new ContentValues();
        row.put("oid", "A7");
        row.put("first_name", "Grace");
        built.insert("attendees", null, row);
        EventSetting.saveSettingValueForName("2", "database_version");
        // Reopening E1 makes it the current database again, so A7 can only show up there through
        // the download.
        storage.openEventDatabase("E1");
        Application app = RuntimeEnvironment.getApplication();
        hub.putFile("db/E1.db", Files.readAllBytes(app.getDatabasePath(StorageManager.eventDatabaseName("BUILT")).toPath()));
        // The databases record announces version 2 for E1 and points at the file just served.
        hub.put("databases", new JSONObject().put("oid", "E1").put("version", 2).put("file", "db/E1.db"));
        TestSupport.signIn("U1");
        ContentValues groups = new ContentValues();
        // Gives signed-in user U1 a single group, which the final assertion counts after the sync.
        groups.put("user_group_oids", "[\"G1\"]");
        storage.getAppDatabase().update("users", groups, "oid = ?", new String[]{"U1"});
        bindDownloadService();

        client.startSync(0);
        // One started and one success broadcast mark the big sync, after which A7 is read from
        // E1's tables.
        await(() -> count(SUCCESS) == 1);
        assertEquals(1, count(STARTED));
        assertEquals("Grace", column("attendees", "A7", "first_name"));
        assertFalse(client.isBigSyncing());
        // the big sync's finish, then the regular sync that started again, which asks for no second download
        await(() -> count(FINISHED) == 2);
        // STARTED stays at 1, so the regular sync that follows did not start a second download.
        assertEquals(1, count(STARTED));
        assertEquals(1, UserGroup.getGroupOidsCountFromDb());
    }

    @Test
    public void aForcedDownloadOfAMissingFileFailsAndSyncStartsAgain() throws Exception {
        ContentValues row = new ContentValues();
        // A1 exists locally so the test can check that a failed download leaves the current
        // database in place.
        row.put("oid", "A1");
        db.insert("attendees", null, row);
        bindDownloadService();
        client.startSync(0);
        await(() -> count(FINISHED) == 1);

        // The URL points at a file the hub does not hold; big syncing is already on when the call
        // returns.
        client.forceRedownloadDatabase(hub.getBaseUrl() + "/files/db/missing.db");
        assertTrue(client.isBigSyncing());
        await(() -> count(FAILED) == 1);
        assertEquals(1, count(STARTED));
        assertFalse(client.isBigSyncing());
        assertNotNull(Attendee.findFirstByOid(Attendee.class, "A1"));
        // After the failure a regular sync runs again and finishes, still without a success
        // broadcast.
        await(() -> count(FINISHED) == 2);
        assertEquals(0, count(SUCCESS));
    }

    @Test
    public void aChangedSessionMovesItsReminder() throws Exception {
        // Seeds session S1 at 09:00, a schedule item for it, and a reminder that fires 15 minutes
        // earlier.
        db.execSQL("INSERT INTO activities (oid, name, start_datetime) VALUES ('S1', 'Keynote', '2030-05-01 09:00:00')");
        db.execSQL("INSERT INTO schedule_items (oid, name, entity_table_name, entity_record_oid, start_datetime) "
                + "VALUES ('I1', 'Keynote', 'activities', 'S1', '2030-05-01 09:00:00')");
        db.execSQL("INSERT INTO reminders (oid, entity_table_name, entity_record_oid, start_datetime, fire_date) "
                + "VALUES ('R1', 'schedule_items', 'I1', '2030-05-01 09:00:00', '2030-05-01 08:45:00')");
        hub.put("activities", record("S1", "name", "Keynote", "start_datetime", "2030-05-01 10:00:00"));

        client.startSync(0);
        // The hub moves S1 to 10:00, and the reminder keeps its 15-minute lead: 10:00 minus 15
        // minutes gives 09:45.
        await(() -> "2030-05-01 09:45:00".equals(column("reminders", "R1", "fire_date")));
    }
}
