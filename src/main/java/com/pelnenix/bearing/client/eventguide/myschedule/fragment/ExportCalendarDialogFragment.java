/*
 * Shows a confirm dialog whose export button first checks the read and write calendar permissions,
 * asks for them when any is missing, and exports once all are granted; a refusal closes the
 * dialog. The export runs on a worker thread. It picks the first calendar with at least
 * contributor access and inserts one event for each schedule item that has a name and a start. A
 * toast then reports the count, or that no calendar was found.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.TimeZone;

/**
 * Offers to copy My Schedule into the device calendar: each named item becomes an event of the first
 * calendar the app may write to (CalendarContract), after the calendar permission is granted.
 */
public class ExportCalendarDialogFragment extends DialogFragment {

    /**
     * Matched in onRequestPermissionsResult; any other request code counts as refused.
     */
    private static final int CALENDAR_PERMISSION_REQUEST = 4711;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button gets no listener here, because a builder listener would close the
        // dialog on click; the real one is attached on show.
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.my_schedule_export_title)
                .setMessage(R.string.my_schedule_export_message)
                .setPositiveButton(R.string.my_schedule_export_button, null)
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
        // the dialog stays (and this fragment with it) while the permission is asked for
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> exportOrAsk()));
        return dialog;
    }

    private void exportOrAsk() {
        for (String permission : PERMISSIONS) {
            // One missing permission is enough to ask for both again.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, CALENDAR_PERMISSION_REQUEST);
                return;
            }
        }
        export();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, or one of another length counts as
        // refused, and every single result must be granted.
        boolean granted = requestCode == CALENDAR_PERMISSION_REQUEST && grantResults.length == PERMISSIONS.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            export();
        } else {
            dismiss();
        }
    }

    private void export() {
        // The application context outlives this fragment, which is dismissed right after the task
        // starts, so the toast can still be shown.
        final Context context = requireContext().getApplicationContext();
        final Event event = Event.getSelectedEvent();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Times are tagged with the selected event's zone, or with the device zone when no
                // event is selected.
                return exportTo(context.getContentResolver(), event == null ? TimeZone.getDefault().getID() : event.getTimeZone());
            }

            @Override
            protected void onPostExecute(Integer exported) {
                Toast.makeText(context, exported < 0 ? context.getString(R.string.my_schedule_export_no_calendar)
                        : context.getString(R.string.my_schedule_export_done, exported), Toast.LENGTH_SHORT).show();
            }
        }.execute();
        dismiss();
    }

    /** @return how many items were written, or -1 without a writable calendar */
    private static int exportTo(ContentResolver resolver, String timeZone) {
        long calendarId;
        // Only calendars whose access level is at least CAL_ACCESS_CONTRIBUTOR can take new
        // events; the first one returned is used.
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            // A null cursor or one without rows gives -1, which the toast shows as no calendar.
            if (calendars == null || !calendars.moveToFirst()) {
                return -1;
            }
            calendarId = calendars.getLong(0);
        }
        int exported = 0;
        for (ScheduleItem item : new MyScheduleHandler().getMySchedule(null)) {
            // Items without a name or a start are skipped and not counted.
            if (item.getName() == null || item.getStartDatetime() == null) {
                continue;
            }
            long start = item.getStartDatetime().getTime();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, item.getName());
            values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocation());
            values.put(CalendarContract.Events.DTSTART, start);
            // Without an end time the event ends at its start, giving a zero-length event.
            values.put(CalendarContract.Events.DTEND, item.getEndDatetime() == null ? start : item.getEndDatetime().getTime());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
            // Only inserts the provider confirms with a URI are counted, so the toast can report
            // fewer than the schedule holds.
            if (resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                exported++;
            }
        }
        return exported;
    }
}
