/*
 * Builds a generic detail screen from intent extras. It lists every non-null column of the given
 * table row as a "column: value" line and takes the title from the extras or the row's name
 * column. It adds a photo gallery, a check-in line and, when a session is found, an actions
 * button. A schedule_items record is resolved to the session it points to; one with no entity
 * table is treated as an appointment, whose view model loads its data and triggers showAppointment
 * on each change. The session field, set once in onCreate, is the target of every action:
 * scheduling, rating, photo sharing and reminders.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.Observable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.GridDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.RatingBarAlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryGridFragment;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.PhotoSharingHubHandler;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionRuleCheckRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingRequestHandler;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

/**
 * The detail screen of nx://detail?tableName=…&oid=…&title=…: the record's filled fields under its title, its
 * photos, and for a session (or a schedule item of one) its check-in state and its actions; for an appointment (a
 * schedule item of no entity) what its view model loads.
 */
public class DetailActivity extends GuideActivity {

    /**
     * Request code that ties the image picker's result to onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    private Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras act as an empty bundle, so the reads below yield null instead of failing.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String table = extras.getString("tableName");
        String oid = extras.getString("oid");
        // Inflated into the container first, because the lookups below search the inflated views.
        getLayoutInflater().inflate(R.layout.view_detail, (ViewGroup) findViewById(R.id.container));
        List<String> fields = readFields(table, oid);
        ((ListView) findViewById(R.id.detail_fields)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fields));
        // the given title, else the record's name when it has one
        String title = extras.getString("title");
        // The first "name: " line wins, since title stops being null once set, e.g. a name column
        // "Keynote" gives the title "Keynote".
        for (String field : fields) {
            if (title == null && field.startsWith("name: ")) {
                title = field.substring("name: ".length());
            }
        }
        if (title != null) {
            setTitle(title);
        }
        MyScheduleHandler handler = new MyScheduleHandler();
        // Only rows of schedule_items are looked up as items; for other tables the session is
        // resolved directly from table and oid.
        ScheduleItem item = "schedule_items".equals(table) ? SyncObject.findFirstByOid(ScheduleItem.class, oid) : null;
        // For a schedule item the session comes from the entity it points to, so an item of a
        // session shows that session's actions.
        session = item == null ? handler.findSession(table, oid) : handler.findSession(item.getEntityTableName(), item.getEntityRecordOid());
        GalleryGridFragment gallery = new GalleryGridFragment();
        // A copy of the extras, so the session's table and oid can replace the item's without
        // changing the intent's bundle.
        Bundle galleryArgs = new Bundle(extras);
        if (item != null && session != null) {
            galleryArgs.putString(GalleryGridFragment.ARG_TABLE_NAME, session.getTableName());
            galleryArgs.putString(GalleryGridFragment.ARG_OID, session.getOid());
        }
        gallery.setArguments(galleryArgs);
        // The gallery is added only on first creation, since the fragment manager restores it
        // after recreation, and only when it has images for the arguments just set.
        if (savedInstanceState == null && !gallery.getDetailImages().isEmpty()) {
            getSupportFragmentManager().beginTransaction().add(R.id.detail_photos, gallery).commit();
        }
        // Check-in is asked for the record as opened, not for the resolved session.
        AvailableAction checkin = handler.getNextAvailableCheckinUserAction(table, oid);
        TextView checkinState = findViewById(R.id.detail_checkin);
        // Hidden when no check-in action exists; otherwise CHECKED_IN reads as checked in and any
        // other action as open.
        checkinState.setVisibility(checkin == AvailableAction.NO_AVAILABLE_ACTION ? View.GONE : View.VISIBLE);
        checkinState.setText(checkin == AvailableAction.CHECKED_IN ? R.string.detail_checked_in : R.string.detail_checkin_open);
        View actions = findViewById(R.id.detail_actions);
        // Actions need a session, as every action uses the session field.
        actions.setVisibility(session == null ? View.GONE : View.VISIBLE);
        actions.setOnClickListener(v -> showActions());
        // A schedule item with no entity table is an appointment.
        if (item != null && TextUtils.isEmpty(item.getEntityTableName())) {
            bindAppointment(new AppointmentViewModel(oid, new AppointmentDataModel()));
        }
    }

    /** Accept / Decline answer for the user as an invitee; Delete removes the appointment and closes the screen. */
    private void bindAppointment(AppointmentViewModel model) {
        // Each change of the loaded appointment repaints the screen; the callback is added before
        // loadData so the first result is not missed.
        model.appointment.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                showAppointment(model.getData());
            }
        });
        findViewById(R.id.appointment_accept).setOnClickListener(v -> answer(model.getData(), ScheduleItemInvitee.State.ACCEPTED));
        findViewById(R.id.appointment_decline).setOnClickListener(v -> answer(model.getData(), ScheduleItemInvitee.State.DECLINED));
        // Deleting is left to the view model, which is given this activity.
        findViewById(R.id.appointment_delete).setOnClickListener(v -> model.deleteAppointment(this));
        model.loadData(false);
    }

    /** The view model sends the answer on; the screen then shows it. */
    private void answer(Appointment appointment, ScheduleItemInvitee.State state) {
        // Sets the observable answer and repaints at once, without waiting for the model's change
        // callback.
        appointment.appointmentState.set(state);
        showAppointment(appointment);
    }

    /** Title, time (in the event's zone), place and attendees with their answers; answering while pending, deleting for the owner (not invited). */
    private void showAppointment(Appointment appointment) {
        // Nothing is shown until the model has data.
        if (appointment == null) {
            return;
        }
        ScheduleItem item = appointment.getScheduleItem();
        setTitle(item.getName());
        List<String> lines = new ArrayList<>();
        Date start = item.getStartDatetime();
        if (start != null) {
            // A missing end time formats the range as the single start time.
            long end = item.getEndDatetime() == null ? start.getTime() : item.getEndDatetime().getTime();
            // Formatted in the selected event's time zone, not the device's, so the time reads the
            // same on any device.
            lines.add(DateUtils.formatDateRange(this, new Formatter(), start.getTime(), end,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME, Event.getSelectedEvent().timeZone().getID()).toString());
        }
        if (item.getLocation() != null) {
            lines.add(item.getLocation());
        }
        for (AppointmentAttendee attendee : appointment.getAttendees()) {
            lines.add(getString(R.string.appointment_attendee, attendee.getIdent(), attendee.appointmentState.get()));
        }
        ((ListView) findViewById(R.id.detail_fields)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // The user counts as invited when the appointment has a self attendee; an invitee can
        // answer only while the own state is PENDING, and only a non-invitee sees Delete.
        boolean invited = appointment.getSelf() != null;
        findViewById(R.id.appointment_answer).setVisibility(invited && appointment.appointmentState.get() == ScheduleItemInvitee.State.PENDING ? View.VISIBLE : View.GONE);
        findViewById(R.id.appointment_delete).setVisibility(invited ? View.GONE : View.VISIBLE);
    }

    /** The session's actions: add to or remove from My Schedule, rate, share a photo and, once it is scheduled, a reminder. */
    private void showActions() {
        ScheduleItem found = MyScheduleHandler.findScheduleItemBySessionOid(session.getOid());
        // A deleted schedule item counts as not scheduled, so the first action offers Add again.
        final ScheduleItem scheduled = found == null || found.getStatus() == ScheduleItem.Status.deleted ? null : found;
        String[] texts = {getString(scheduled == null ? R.string.detail_add_to_schedule : R.string.detail_remove_from_schedule),
                getString(R.string.session_detail_rating_dialog_text), getString(R.string.detail_share_photo), getString(R.string.reminder_set_reminder)};
        Bundle args = new Bundle();
        args.putString("dialogTitle", session.getName());
        // Three texts when not scheduled and four with the reminder, e.g. an unscheduled session
        // gets Add, Rate and Share; the icons array always keeps four entries.
        args.putStringArray("textsArray", Arrays.copyOf(texts, scheduled == null ? 3 : 4));
        args.putIntArray("iconsResourceArray", new int[]{scheduled == null ? R.drawable.ic_detail_add : R.drawable.ic_detail_remove,
                R.drawable.ic_detail_rate, R.drawable.ic_detail_share, R.drawable.ic_detail_reminder});
        args.putInt("numOfColumns", 2);
        GridDialogFragment grid = new GridDialogFragment();
        grid.setArguments(args);
        // The default branch handles index 3, the reminder, which the texts offer only when
        // scheduled is non-null.
        grid.setDialogOnClickDelegate(index -> {
            switch (index) {
                case 0:
                    // scheduled was fixed when the dialog opened, so the tap adds when the session
                    // was absent and removes when it was present.
                    changeSchedule(scheduled == null);
                    break;
                case 1:
                    rate();
                    break;
                case 2:
                    // The pick's result comes back in onActivityResult under PICK_PHOTO.
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
                    break;
                default:
                    SessionDetailReminderDialogFrag reminder = new SessionDetailReminderDialogFrag();
                    reminder.setRemindable(scheduled);
                    reminder.show(getSupportFragmentManager(), "reminder");
            }
        });
        grid.show(getSupportFragmentManager(), "actions");
    }

    /** Adds the session through the schedule rules; a removal is confirmed first. */
    private void changeSchedule(boolean add) {
        SessionSchedulingRequest request = new SessionSchedulingRequest(session, add);
        // The rule check runs first and passes the request on to scheduling as the next handler in
        // the chain.
        RequestHandler chain = new SessionRuleCheckRequestHandler().setNextRequestHandler(new SessionSchedulingRequestHandler());
        if (add) {
            // Adding runs at once; removing waits for the dialog's positive button, which runs the
            // same chain with the same request.
            chain.executeRequest(request);
            return;
        }
        new DefaultAlertDialogFragment.Builder().setTitle(R.string.detail_remove_from_schedule).setMessage(R.string.detail_remove_message)
                .setPositiveButtonText(R.string.detail_remove).setNegativeButtonText(R.string.universal_cancel)
                .setPositiveRequestHandler(chain).setMainRequest(request).build()
                .show(getSupportFragmentManager(), DefaultAlertDialogFragment.TAG);
    }

    /** The rating bar at the user's rating; OK saves the stars chosen (none: nothing is saved). */
    private void rate() {
        final RatingManager ratings = new RatingManager(session.getTableName(), session.getOid());
        Bundle args = new Bundle();
        args.putInt(AlertDialogFragment.TITLE, R.string.session_detail_rating_dialog_text);
        args.putInt(AlertDialogFragment.LAYOUT, R.layout.dialog_rating_bar);
        // The dialog starts at the stored rating.
        args.putInt("rating", ratings.getRating());
        RatingBarAlertDialogFragment dialog = new RatingBarAlertDialogFragment();
        dialog.setArguments(args);
        // The stars are rounded to a whole number before saving, e.g. 3.5 becomes 4; null is
        // passed as the second argument.
        dialog.setDialogOnClickListener(shown -> ratings.saveRating(Math.round(((RatingBar) shown.getDialog()
                .findViewById(R.id.view_session_detail_main_ratingbar_dialog)).getRating()), null));
        dialog.show(getSupportFragmentManager(), "rating");
    }

    /** A picked image is shared on the session with the caption asked for. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a URI goes on; a cancel or another request code is
        // ignored.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri image = data.getData();
        final EditText caption = new EditText(this);
        caption.setId(android.R.id.edit);
        caption.setHint(R.string.detail_photo_caption);
        // The caption is read when Share is tapped, not when the dialog opens.
        new AlertDialog.Builder(this).setTitle(R.string.detail_share_photo).setView(caption)
                .setPositiveButton(R.string.detail_share, (dialog, which) -> sharePhoto(image, caption.getText().toString()))
                .setNegativeButton(R.string.universal_cancel, null).show();
    }

    private void sharePhoto(Uri image, String caption) {
        // The photo item stores the image URI as a string and is saved locally before the upload
        // starts, so it exists even if the request fails.
        final CompassItem item = CompassItem.createPhotoItem(session.getTableName(), session.getOid(), caption, image.toString());
        item.save();
        new PhotoSharingHubHandler().add(item, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Only success marks the attachment as uploaded; the status is set on the
                // in-memory item, with no save here.
                item.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADED);
            }

            // Errors are ignored, leaving the item with the status it was saved with.
            @Override
            public void didFinishWithError(HubError error) {
            }
        }, TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
    }

    /** "column: value" for each filled column of the record; none when the table or record is unknown. */
    static List<String> readFields(String table, String oid) {
        List<String> fields = new ArrayList<>();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // A null table or oid, or no database, gives an empty list.
        if (db == null || table == null || oid == null) {
            return fields;
        }
        // The table name goes into the query as an identifier, not a bound argument, so it is
        // first looked up in sqlite_master; an unknown name returns an empty list instead of
        // reaching the query.
        try (Cursor known = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            if (!known.moveToFirst()) {
                return fields;
            }
        }
        // oid is bound as a parameter; only the first matching row is read.
        try (Cursor row = db.query(table, null, "oid = ?", new String[]{oid}, null, null, null)) {
            if (row.moveToFirst()) {
                for (int i = 0; i < row.getColumnCount(); i++) {
                    // Null columns and pk are left out, and every other value is read as a string,
                    // e.g. a capacity of 120 gives "capacity: 120".
                    if (!row.isNull(i) && !"pk".equals(row.getColumnName(i))) {
                        fields.add(row.getColumnName(i) + ": " + row.getString(i));
                    }
                }
            }
        }
        return fields;
    }
}
