/*
 * Exercises the event-guide detail screen against a stub hub server. Each test seeds local rows,
 * opens a detail by tapping a row in the schedule or My Schedule list, picks an entry from the
 * actions grid and then waits for the hub or local storage to reflect it. Setup starts the hub and
 * creates two sessions in one room, the second overlapping the first by half an hour; teardown
 * stops the hub. The tests cover fields and photos, adding and removing schedule items, conflict
 * and capacity refusals, invitations, reminders with alarms, ratings and photo sharing through the
 * image picker.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import static com.pelnenix.bearing.ScheduleTestData.row;
import static com.pelnenix.bearing.ScheduleTestData.session;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * JUnit gives each test a new folder for the generated PNG files and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started anew before each test and stopped after it, so no test sees records another one
     * uploaded.
     */
    private HubServer hub;

    @Before
    public void openEvent() throws Exception {
        hub = TestSupport.startHub();
        ScheduleTestData.openEvent();
        // s1 runs 09:00 to 10:00 and s2 runs 09:30 to 10:30, overlapping from 09:30 to 10:00; the
        // tests expect s1 at row 0 and s2 at row 1.
        session("s1", "Keynote", "Main", "2030-05-01 09:00:00", "2030-05-01 10:00:00");
        session("s2", "Overlap", "Main", "2030-05-01 09:30:00", "2030-05-01 10:30:00");
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /** Opens the sessions list (nx://schedule) or My Schedule (nx://mySchedule), taps the row and opens the detail it starts. */
    private static DetailActivity open(String host, int row) {
        // The host of the nx URI chooses the list: "schedule" for all sessions, "mySchedule" for
        // the user's own items.
        ScheduleActivity list = Robolectric.buildActivity(ScheduleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nx://" + host))).setup().get();
        RecyclerView rows = list.findViewById(R.id.schedule_list);
        // Rows are bound after the activity starts, so the test waits until the row at that index
        // exists before clicking it.
        await(() -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();
        // The detail is built from the intent the list row started, not from a hand-made one, so
        // the extras the row click sets are covered too.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Opens the detail's actions and taps the one with that text. */
    private static void act(DetailActivity detail, int text) {
        detail.findViewById(R.id.detail_actions).performClick();
        // Runs the queued main-looper work so the "actions" dialog fragment is attached before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("actions")).getDialog();
        // The grid is the first child of the dialog's custom container.
        GridView grid = (GridView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each grid item is a Map whose "text" entry holds the label, compared with the
            // resolved string resource.
            if (detail.getString(text).equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("text"))) {
                grid.performItemClick(null, i, i);
                // Runs the chosen action's queued work before returning, so callers can find any
                // dialog it shows.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no grid item carries the wanted label.
        fail("no action " + detail.getString(text));
    }

    private static AlertDialog dialog(DetailActivity detail, String tag) {
        // Throws if no fragment has that tag or its dialog is not an AlertDialog.
        return (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private File png(int rgb) throws Exception {
        File file = tmp.newFile();
        // A new TYPE_INT_RGB image starts all zero, so only pixel (0,0) takes rgb; red and blue
        // thus give two different files.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void aSessionRowOpensItsFieldsPhotosAndCheckinState() throws Exception {
        // The main image belongs only to s1, so the detail of s2 opened at the end has no photo
        // grid.
        row("assets", "oid", "a1", "entity_table_name", "activities", "entity_record_oid", "s1", "asset_type", "IMAGE_MAIN",
                "asset_url", png(0).getPath(), "position", "1");
        DetailActivity detail = open("schedule", 0);
        ListView fields = detail.findViewById(R.id.detail_fields);
        assertEquals("name: Keynote", fields.getAdapter().getItem(1));
        assertEquals("Keynote", detail.getTitle().toString());
        assertEquals("Check-in open", ((TextView) detail.findViewById(R.id.detail_checkin)).getText().toString());
        // The photo grid is filled by work posted to the main looper, so it is idled before
        // counting children.
        ShadowLooper.idleMainLooper();
        GridLayout photos = detail.findViewById(R.id.cc_event_guide_detail_photos);
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping a thumbnail shows the full-screen viewer under the "FullScreenImageLoader" tag.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("FullScreenImageLoader"));

        assertNull(open("schedule", 1).findViewById(R.id.cc_event_guide_detail_photos));
    }

    @Test
    public void addThenRemoveAfterConfirming() throws Exception {
        row("assets", "oid", "a1", "entity_table_name", "activities", "entity_record_oid", "s1", "asset_type", "IMAGE_MAIN",
                "asset_url", png(0).getPath(), "position", "1");
        act(open("schedule", 0), R.string.detail_add_to_schedule);
        // Adding is uploaded asynchronously; the hub record points back to session s1 through
        // entity_record_oid.
        await(() -> hub.all("schedule_items").size() == 1);
        String oid = hub.all("schedule_items").get(0).optString("oid");
        assertEquals("s1", hub.get("schedule_items", oid).optString("entity_record_oid"));

        // The item just added appears as the first row of My Schedule, and its detail still shows
        // the session's check-in state and photo.
        DetailActivity mine = open("mySchedule", 0);
        assertEquals("Check-in open", ((TextView) mine.findViewById(R.id.detail_checkin)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((GridLayout) mine.findViewById(R.id.cc_event_guide_detail_photos)).getChildCount());
        act(mine, R.string.detail_remove_from_schedule);
        // Removal goes ahead only after the positive button of the confirmation dialog is clicked.
        dialog(mine, DefaultAlertDialogFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal marks the hub record "deleted" instead of dropping it, which is why hub.get
        // still finds it.
        await(() -> "deleted".equals(hub.get("schedule_items", oid).optString("status")));
        ScheduleActivity myScheduleAgain = Robolectric.buildActivity(ScheduleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nx://mySchedule"))).setup().get();
        // My Schedule shows its empty view once no added item is left.
        await(() -> myScheduleAgain.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anOverlappingSessionIsRefusedByTheRulesAndAFullOneByTheHub() throws Exception {
        // s1 is already in the schedule locally, so adding s2 (09:30 to 10:30) overlaps it and the
        // rules refuse it.
        row("schedule_items", "oid", "i1", "entity_table_name", "activities", "entity_record_oid", "s1", "status", "added",
                "start_datetime", "2030-05-01 09:00:00", "end_datetime", "2030-05-01 10:00:00");
        DetailActivity overlap = open("schedule", 1);
        act(overlap, R.string.detail_add_to_schedule);
        await(() -> overlap.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        assertEquals(overlap.getString(R.string.schedule_policy_conflict),
                ((TextView) dialog(overlap, "AlertDialogFragment").findViewById(android.R.id.message)).getText().toString());
        // A refused add leaves no schedule item for s2.
        assertNull(MyScheduleHandler.findScheduleItemBySessionOid("s2"));

        // s3 at 14:00 overlaps nothing, so only capacity can refuse it.
        session("s3", "Lab", "Main", "2030-05-01 14:00:00", "2030-05-01 15:00:00");
        // The session_capacity feature flag turns on the capacity check against the hub.
        SettingsHelper.saveAppSettingValueForName("{\"session_capacity\": true}", "features");
        // The hub reports capacity 1 with one other registrant, so s3 is full.
        hub.put("sessions", new JSONObject().put("oid", "s3").put("capacity", 1).put("registrants", new JSONArray().put("other")));
        // s3 is the third row of the sessions list, index 2.
        act(open("schedule", 2), R.string.detail_add_to_schedule);
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.session_registration_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MyScheduleHandler.findScheduleItemBySessionOid("s3"));
    }

    @Test
    public void acceptOneAppointmentAndDeleteAnother() {
        // a1 has two invitees, u1 pending and u2 accepted; a2 has none and no end time.
        row("schedule_items", "oid", "a1", "name", "Vendor call", "location", "Room 4", "status", "added",
                "start_datetime", "2030-05-01 08:00:00", "end_datetime", "2030-05-01 08:30:00");
        row("schedule_item_invitees", "oid", "v1", "schedule_item_oid", "a1", "ident", "u1", "state", "PENDING");
        row("schedule_item_invitees", "oid", "v2", "schedule_item_oid", "a1", "ident", "u2", "state", "ACCEPTED");
        row("schedule_items", "oid", "a2", "name", "Lunch", "status", "added", "start_datetime", "2030-05-01 12:00:00");
        // Row 0 is expected to be a1 and row 1 a2.
        DetailActivity invited = open("mySchedule", 0);
        await(() -> invited.findViewById(R.id.appointment_answer).getVisibility() == View.VISIBLE);
        assertEquals("Vendor call", invited.getTitle().toString());
        ListView fields = invited.findViewById(R.id.detail_fields);
        // Field 0 holds the formatted start, field 1 the location, and the invitees follow as
        // "ident: STATE".
        assertTrue(((String) fields.getAdapter().getItem(0)).startsWith("May 1, 2030, 8:00"));
        assertEquals("Room 4", fields.getAdapter().getItem(1));
        assertEquals("u2: ACCEPTED", fields.getAdapter().getItem(3));
        // The delete button stays hidden on an appointment the user is invited to.
        assertEquals(View.GONE, invited.findViewById(R.id.appointment_delete).getVisibility());
        invited.findViewById(R.id.appointment_accept).performClick();
        // The field list updates as soon as Accept is tapped, before the hub has the change.
        assertEquals("u1: ACCEPTED", fields.getAdapter().getItem(2));
        // The invitee update reaches the hub asynchronously, so the test waits for the record
        // before reading its state.
        await(() -> hub.get("schedule_item_invitees", "v1") != null);
        assertEquals("ACCEPTED", hub.get("schedule_item_invitees", "v1").optString("state"));
        assertEquals(View.GONE, invited.findViewById(R.id.appointment_answer).getVisibility());

        DetailActivity own = open("mySchedule", 1);
        await(() -> own.findViewById(R.id.appointment_delete).getVisibility() == View.VISIBLE);
        own.findViewById(R.id.appointment_delete).performClick();
        // Deleting finishes the detail activity; the hub then holds a2 as "deleted".
        await(own::isFinishing);
        assertEquals("deleted", hub.get("schedule_items", "a2").optString("status"));

        // A detail for an oid with no row shows no actions and no fields.
        DetailActivity unknown = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("tableName", "schedule_items")
                .putExtra("oid", "nope")).setup().get();
        assertEquals(View.GONE, unknown.findViewById(R.id.detail_actions).getVisibility());
        assertEquals(0, ((ListView) unknown.findViewById(R.id.detail_fields)).getCount());
    }

    @Test
    public void aReminderChosenIsStoredWithItsAlarm() {
        row("schedule_items", "oid", "i1", "name", "Keynote", "entity_table_name", "activities", "entity_record_oid", "s1", "status", "added",
                "start_datetime", "2030-05-01 09:00:00", "end_datetime", "2030-05-01 10:00:00");
        DetailActivity detail = open("mySchedule", 0);
        act(detail, R.string.reminder_set_reminder);
        // The entry at position 2 is the one the assertion below expects to mean 30 minutes.
        dialog(detail, "reminder").getListView().performItemClick(null, 2, 2);
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The reminder is keyed by the schedule item oid i1, not by the session oid s1.
        Reminder reminder = SyncObject.findFirstByCriteria(Reminder.class, "entity_record_oid = ?", "i1");
        assertEquals(30, reminder.getMinutesBefore());
        // The alarm fires at the reminder's fire date, in milliseconds.
        assertEquals(reminder.getFireDate().getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aRatingOfFourIsHeldByTheHubAndShownOnReopening() {
        DetailActivity detail = open("schedule", 0);
        act(detail, R.string.session_detail_rating_dialog_text);
        AlertDialog rating = dialog(detail, "rating");
        ((RatingBar) rating.findViewById(R.id.view_session_detail_main_ratingbar_dialog)).setRating(4);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> hub.all("ratings").size() == 1);
        // The hub holds one rating record carrying the value 4 and session s1.
        assertEquals(4, hub.all("ratings").get(0).optInt("rating"));
        assertEquals("s1", hub.all("ratings").get(0).optString("entity_record_oid"));

        DetailActivity again = open("schedule", 0);
        act(again, R.string.session_detail_rating_dialog_text);
        // Reopening the detail loads the saved rating into the dialog; a delta of 0 demands an
        // exact match.
        assertEquals(4f, ((RatingBar) dialog(again, "rating").findViewById(R.id.view_session_detail_main_ratingbar_dialog)).getRating(), 0f);
    }

    /** Taps "Share a photo" and answers the picker with the image (none: cancelled); then shares with the caption. */
    private static void share(DetailActivity detail, File image, String caption) {
        act(detail, R.string.detail_share_photo);
        // The picker is launched for a result with a GET_CONTENT intent restricted to images.
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // A null image answers RESULT_CANCELED with no data; otherwise RESULT_OK carries the file
        // URI.
        shadowOf(detail).receiveResult(picker, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                image == null ? null : new Intent().setData(Uri.fromFile(image)));
        if (image != null) {
            // After a picked image the caption prompt is the latest dialog shown.
            AlertDialog captionDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) captionDialog.findViewById(android.R.id.edit)).setText(caption);
            captionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs with Robolectric's native graphics so the shared PNGs are handled as real bitmaps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedPhotosEndFinishedOnTheHubWithCaptionAndSession() throws Exception {
        // Signing in as u1 lets uploads reach the hub; the signed-out test expects a failed upload
        // instead.
        TestSupport.signIn("u1");
        share(open("schedule", 0), png(Color.RED.getRGB()), "Stage");
        share(open("schedule", 1), png(Color.BLUE.getRGB()), "Crowd");
        // Both uploads must reach the "finished" state on the hub before their fields are checked.
        await(() -> hub.all("photos").stream().filter(photo -> "finished".equals(photo.optString("state"))).count() == 2);
        for (JSONObject photo : hub.all("photos")) {
            assertEquals("Activity", photo.getString("entity_type"));
            // The caption tells the photos apart: "Stage" was shared from s1 and "Crowd" from s2,
            // both as entity type "Activity".
            assertEquals("Stage".equals(photo.getString("caption")) ? "s1" : "s2", photo.getString("entity_oid"));
        }
        // Locally both items end marked UPLOADED.
        await(() -> SyncObject.getCount(CompassItem.class, "attachment_status = ?", new String[]{"UPLOADED"}) == 2);
    }

    @Test
    public void aCancelledPickerOrASignedOutUserSendsNothing() throws Exception {
        DetailActivity detail = open("schedule", 0);
        share(detail, null, null);
        // A cancelled picker stores no item at all.
        assertEquals(0, SyncObject.getCount(CompassItem.class, null, null));
        share(detail, png(0), "Signed out");
        CompassItem item = SyncObject.findFirstByCriteria(CompassItem.class, "message = ?", "Signed out");
        // Signed out, the item is still stored locally but marked UPLOADING_FAILED, and the hub
        // receives no photo.
        assertEquals(CompassItem.AttachmentStatus.UPLOADING_FAILED, item.getAttachmentStatus());
        assertTrue(hub.all("photos").isEmpty());
    }
}
