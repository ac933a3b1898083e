/*
 * Exercises the methods that add sessions to and remove them from the personal schedule, read one
 * day's schedule, answer appointment invitations and decide check-in actions. Each test works on
 * an event database opened by the shared test-data helper. Where uploads matter, a stub hub is
 * also running and its stored rows are inspected. Adds and removes return integer codes that the
 * test compares directly, and schedule changes are observed through a local broadcast.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import static com.pelnenix.bearing.ScheduleTestData.row;
import static com.pelnenix.bearing.ScheduleTestData.session;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyScheduleHandlerTest {

    private HubServer hub;

    /**
     * Not every test starts a hub, so the field may still be null here.
     */
    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    @Test
    public void addsAndRemovesSessionsWithBroadcastSyncAndPolicy() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        session("s2", "Overlap", "Main", "2030-05-01 09:30:00", "2030-05-01 10:30:00");
        List<Intent> broadcasts = new ArrayList<>();
        // Every ACTION_SCHEDULE_ITEMS_CHANGED intent is collected, so the test can count them and
        // read their extras.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SessionRegistrationState.ACTION_SCHEDULE_ITEMS_CHANGED));

        Session keynote = SyncObject.findFirstByOid(Session.class, "s1");
        // A first add returns 0 and creates a schedule item that copies the session's name.
        assertEquals(0, MyScheduleHandler.addToSchedule(keynote));
        ScheduleItem item = MyScheduleHandler.findScheduleItemBySessionOid("s1");
        assertEquals("Keynote", item.getName());
        await(() -> broadcasts.size() == 1);
        assertTrue(broadcasts.get(0).getBooleanExtra(SessionRegistrationState.EXTRA_ADDED, false));
        // Once the broadcast has arrived, the hub already holds the new item with status added.
        assertEquals("added", hub.get("schedule_items", item.getOid()).getString("status"));
        // The second session starts half an hour into the keynote's hour, and adding it returns 3
        // rather than 0.
        assertEquals(3, MyScheduleHandler.addToSchedule(SyncObject.findFirstByOid(Session.class, "s2")));

        // Removal keeps the item's row on the hub but changes its status to deleted.
        assertEquals(0, MyScheduleHandler.removeFromSchedule("activities", "s1"));
        assertEquals("deleted", hub.get("schedule_items", item.getOid()).getString("status"));
        // A session oid that has no schedule item gives 4.
        assertEquals(4, MyScheduleHandler.removeFromSchedule("activities", "unknown"));
        // A session marked mandatory can still be added, but removing it returns 2.
        row("activities", "oid", "s10", "is_mandatory", "1");
        MyScheduleHandler.addToSchedule(SyncObject.findFirstByOid(Session.class, "s10"));
        assertEquals(2, MyScheduleHandler.removeFromSchedule("activities", "s10"));
    }

    @Test
    public void aRemovalWhileTheHubIsDownIsSentByUpSyncOnceItIsBack() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        MyScheduleHandler.addToSchedule(SyncObject.findFirstByOid(Session.class, "s1"));
        String oid = MyScheduleHandler.findScheduleItemBySessionOid("s1").getOid();
        // With the hub stopped, the removal still returns 0 locally, and a toast announces that
        // the cancellation will be sent later.
        hub.stop();
        assertEquals(0, MyScheduleHandler.removeFromSchedule("activities", "s1"));
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.appointment_offline_cancellation_toast).equals(ShadowToast.getTextOfLatestToast()));

        // The hub restarts on the same port, so the address the app already uses reaches it again.
        // Opening the splash screen then starts the sync that uploads the pending change.
        hub = HubServer.start(Uri.parse(hub.getBaseUrl()).getPort());
        Robolectric.buildActivity(SplashController.class).setup();
        try {
            await(() -> hub.get("schedule_items", oid) != null);
            assertEquals("deleted", hub.get("schedule_items", oid).getString("status"));
        } finally {
            // Sync is stopped even when the wait fails, so it does not outlive the test.
            SynchronizationClient.getInstance().stopSync();
        }
    }

    @Test
    public void myScheduleOfADayLeavesOutDeletedAndPendingItems() throws Exception {
        // No hub is needed, because only local rows are read.
        ScheduleTestData.openEvent();
        row("schedule_items", "oid", "a", "name", "Breakfast", "start_datetime", "2030-05-01 08:00:00", "status", "added");
        row("schedule_items", "oid", "b", "name", "Gone", "start_datetime", "2030-05-01 09:00:00", "status", "deleted");
        // Row b is deleted, row c is in the day but pending registration, and row d falls on the
        // next day, so only Breakfast is left for the first day.
        row("schedule_items", "oid", "c", "name", "Waiting", "start_datetime", "2030-05-01 09:00:00", "registration_status", "pending_registration");
        row("schedule_items", "oid", "d", "name", "Dinner", "start_datetime", "2030-05-02 19:00:00");
        List<String> names = new ArrayList<>();
        for (ScheduleItem item : new MyScheduleHandler().getMySchedule("2030-05-01")) {
            names.add(item.getName());
        }
        assertEquals(List.of("Breakfast"), names);
        // A null day drops the day filter, and two of the four rows come back.
        assertEquals(2, new MyScheduleHandler().getMySchedule(null).size());
    }

    @Test
    public void answersInvitationsAndDropsDeclinedExternalAppointments() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        // The appointment is external, and its only invitee, u1, starts as PENDING.
        row("schedule_items", "oid", "x", "name", "Vendor call", "appointment_type", "external");
        row("schedule_item_invitees", "oid", "iv", "schedule_item_oid", "x", "ident", "u1", "state", "PENDING");
        MyScheduleHandler handler = new MyScheduleHandler();
        // Answers are sent asynchronously, so each check waits for the hub row to change.
        handler.updateInviteeAsync("x", "u1", ScheduleItemInvitee.State.ACCEPTED, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        await(() -> hub.get("schedule_item_invitees", "iv") != null);
        assertEquals("ACCEPTED", hub.get("schedule_item_invitees", "iv").getString("state"));

        handler.updateInviteeAsync("x", "u1", ScheduleItemInvitee.State.DECLINED, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        // After a decline, the local appointment is gone, but the invitee row stays with state
        // DECLINED.
        await(() -> "DECLINED".equals(hub.get("schedule_item_invitees", "iv").optString("state")));
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, "x"));
        assertEquals(ScheduleItemInvitee.State.DECLINED, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("u1", "x").getState());
    }

    @Test
    public void offersCheckInForSessionsNotYetCheckedInto() throws Exception {
        ScheduleTestData.openEvent();
        row("activities", "oid", "s1", "checked_in", "0");
        row("activities", "oid", "s2", "checked_in", "1");
        MyScheduleHandler handler = new MyScheduleHandler();
        // A session with checked_in 0 offers CHECKIN and one with 1 reports CHECKED_IN. Asking
        // about the organizations table gives no action.
        assertEquals(AvailableAction.CHECKIN, handler.getNextAvailableCheckinUserAction("activities", "s1"));
        assertEquals(AvailableAction.CHECKED_IN, handler.getNextAvailableCheckinUserAction("activities", "s2"));
        assertEquals(AvailableAction.NO_AVAILABLE_ACTION, handler.getNextAvailableCheckinUserAction("organizations", "s1"));
        // The schedule item is resolved through entity_table_name and entity_record_oid to session
        // s1, so it gets s1's answer.
        row("schedule_items", "oid", "i1", "entity_table_name", "activities", "entity_record_oid", "s1");
        assertEquals(AvailableAction.CHECKIN, handler.getNextAvailableCheckinUserAction("schedule_items", "i1"));
    }
}
