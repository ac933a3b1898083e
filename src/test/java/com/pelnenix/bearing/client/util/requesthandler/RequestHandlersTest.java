/*
 * Exercises the session request handlers and the alert dialog that forwards requests to them,
 * under Robolectric. Requests are built from sessions stored through ScheduleTestData and passed
 * to executeRequest. Each test then polls with await until the schedule, a dialog or a toast shows
 * the outcome. Only the capacity test starts a hub, and the teardown stops it.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import static com.pelnenix.bearing.ScheduleTestData.row;
import static com.pelnenix.bearing.ScheduleTestData.session;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class RequestHandlersTest {

    /**
     * Set only by the test that needs the hub; it stays null in the others.
     */
    private HubServer hub;

    @After
    public void stopHub() {
        // The null check is needed because the other tests never start a hub.
        if (hub != null) {
            hub.stop();
        }
    }

    /**
     * Looks up the schedule item for a session and treats one marked deleted like a missing one.
     * Null therefore means "not on the schedule" whether the item was never made or was removed.
     */
    private static ScheduleItem scheduled(String sessionOid) {
        ScheduleItem item = MyScheduleHandler.findScheduleItemBySessionOid(sessionOid);
        return item == null || item.getStatus() == ScheduleItem.Status.deleted ? null : item;
    }

    @Test
    public void ruleCheckPassesAllowedRequestsOnAndFailsRefusedOnes() throws Exception {
        // s2 runs 09:30–10:30, so it overlaps s1 (09:00–10:00) by half an hour on the same day and
        // in the same room.
        ScheduleTestData.openEvent();
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        session("s2", "Overlap", "Main", "2030-05-01 09:30:00", "2030-05-01 10:30:00");
        // The activity supplies the fragment manager in which the refusal dialog is looked for.
        FragmentActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The rule check runs first, and the test expects an allowed request to reach the
        // scheduling handler after it.
        RequestHandler chain = new SessionRuleCheckRequestHandler().setNextRequestHandler(new SessionSchedulingRequestHandler());
        chain.executeRequest(new SessionSchedulingRequest(SyncObject.findFirstByOid(Session.class, "s1"), true));
        await(() -> scheduled("s1") != null);

        SessionSchedulingRequest refused = new SessionSchedulingRequest(SyncObject.findFirstByOid(Session.class, "s2"), true);
        chain.executeRequest(refused);
        // The refusal is seen as an AlertDialogFragment registered under its simple class name,
        // and the session must stay unscheduled.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName()) != null);
        assertNull(scheduled("s2"));
    }

    @Test
    public void schedulingRegistersWithinCapacityOrTogglesTheSchedule() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        session("s1", "Workshop", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        session("s2", "Full lab", "Main", "2030-05-02 09:00:00", "2030-05-02 10:00:00");
        Session workshop = SyncObject.findFirstByOid(Session.class, "s1");
        // With the session_capacity feature not yet set, scheduling only changes local data: the
        // hub has no s1 record afterwards.
        new SessionSchedulingRequestHandler().executeRequest(new SessionSchedulingRequest(workshop, true));
        await(() -> scheduled("s1") != null);
        assertNull(hub.get("sessions", "s1"));

        // Turns on the capacity feature through the app's features setting, stored as JSON text.
        SettingsHelper.saveAppSettingValueForName("{\"session_capacity\": true}", "features");
        hub.put("sessions", new JSONObject().put("oid", "s1").put("capacity", 1));
        // s2 has capacity 1 and already one registrant, so it is full and the request must fail
        // with the registration-failed toast.
        hub.put("sessions", new JSONObject().put("oid", "s2").put("capacity", 1).put("registrants", new JSONArray().put("other")));
        SessionSchedulingRequest full = new SessionSchedulingRequest(SyncObject.findFirstByOid(Session.class, "s2"), true);
        new SessionSchedulingRequestHandler().executeRequest(full);
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.session_registration_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(scheduled("s2"));

        // Unscheduling and then scheduling s1 again, now with capacity on, registers with the hub.
        // s1 has room for one, and its registrant list must start with u1.
        new SessionSchedulingRequestHandler().executeRequest(new SessionSchedulingRequest(workshop, false));
        await(() -> scheduled("s1") == null);
        new SessionSchedulingRequestHandler().executeRequest(new SessionSchedulingRequest(workshop, true));
        await(() -> scheduled("s1") != null);
        assertEquals("u1", hub.get("sessions", "s1").getJSONArray("registrants").getString(0));
    }

    /**
     * Handler that only records each request it receives, so a test can see which handler a dialog
     * called and with which request.
     */
    static class Recorder extends RequestHandler {
        final List<Request> requests = new ArrayList<>();

        @Override
        public void executeRequest(Request request) {
            requests.add(request);
        }

        /**
         * Required override; 0 flags no special contents.
         */
        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Test
    public void alertDialogRunsTheHandlersWithTheChosenAnswer() {
        FragmentActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Recorder buttons = new Recorder();
        Recorder list = new Recorder();
        Request request = new Request();
        DefaultAlertDialogFragment.Builder builder = new DefaultAlertDialogFragment.Builder().setTitle("Add session?")
                .setPositiveButtonText(R.string.appointment_save).setNegativeButtonText(R.string.universal_cancel)
                .setPositiveRequestHandler(buttons).setItems(new String[]{"Now", "Later"}, list).setMainRequest(request);
        // Runs three rounds on fresh dialogs built from one builder. Round 0 clicks the positive
        // button, round 1 picks the second item ("Later"), and round 2 cancels. Idling the main
        // looper after show creates the dialog, and idling after the action lets its handler run.
        for (int step = 0; step < 3; step++) {
            DefaultAlertDialogFragment fragment = builder.build();
            fragment.show(activity.getSupportFragmentManager(), DefaultAlertDialogFragment.TAG);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) fragment.getDialog();
            if (step == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (step == 1) {
                dialog.getListView().performItemClick(null, 1, 1);
            } else {
                dialog.cancel();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each recorder holds the main request exactly once. This shows the button went only to
        // the positive handler, the item only to the list handler, and the cancel reached neither.
        assertEquals(List.of(request), buttons.requests);
        assertEquals(List.of(request), list.requests);
    }
}
