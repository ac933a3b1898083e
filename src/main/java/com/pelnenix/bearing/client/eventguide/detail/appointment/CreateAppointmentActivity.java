/*
 * Collects a personal appointment's name, start, end and optional place, checks them, and hands a
 * new ScheduleItem to MyScheduleHandler.addToSchedule. The save button is disabled while the
 * request runs. A status under 400 finishes with the item. A status of 400 or more deletes the
 * item, shows a toast and enables the button again. An error callback finishes with no item. Both
 * finishing paths notify the "my-schedule" list before setting the result.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The form for a new appointment: name, start and end ("yyyy-MM-dd HH:mm" in the event's zone) and place.
 * Saving adds it to My Schedule and sends it to the hub; the result carries the item ("addedScheduleItem")
 * once the hub has it, or no data while it is queued; when the hub refuses it the form stays open.
 */
public class CreateAppointmentActivity extends AViewController {

    private EditText name;
    private EditText start;
    private EditText end;
    private EditText location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.appointment_add);
        setContentView(R.layout.create_appointment);
        name = findViewById(R.id.appointment_name);
        start = findViewById(R.id.appointment_start);
        end = findViewById(R.id.appointment_end);
        location = findViewById(R.id.appointment_location);
        findViewById(R.id.appointment_save).setOnClickListener(v -> save());
    }

    /**
     * Parses one field strictly in the active event's time zone, or in the device zone when no
     * event is active; on failure it marks that field with an error and returns null.
     */
    private Date parse(EditText field) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Non-lenient parsing rejects an out-of-range part such as month 13 or minute 75, rather
        // than rolling it over into the next year or hour.
        format.setLenient(false);
        format.setTimeZone(event == null ? TimeZone.getDefault() : event.timeZone());
        try {
            return format.parse(field.getText().toString().trim());
        } catch (ParseException e) {
            field.setError(getString(R.string.appointment_bad_time));
            return null;
        }
    }

    private void save() {
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(getString(R.string.appointment_name_required));
            return;
        }
        // Both fields are parsed before the null check, so each bad field gets its own error mark
        // in one tap.
        Date from = parse(start);
        Date to = parse(end);
        if (from == null || to == null) {
            return;
        }
        // Equal times fail too, so with minute precision an appointment lasts at least one minute.
        if (!to.after(from)) {
            end.setError(getString(R.string.appointment_end_before_start));
            return;
        }
        final ScheduleItem item = new ScheduleItem();
        item.setName(name.getText().toString().trim());
        // An empty place field is stored as null.
        item.setLocation(TextUtils.isEmpty(location.getText()) ? null : location.getText().toString().trim());
        item.setStartDatetime(from);
        item.setEndDatetime(to);
        item.setAppointmentType("personal");
        // The disabled button stops a second tap from adding another item while the request is in
        // flight; only the refusal path enables it again.
        findViewById(R.id.appointment_save).setEnabled(false);
        new MyScheduleHandler().addToSchedule(item, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (statusCode < 400) {
                    finishWith(item);
                    return;
                }
                // refused for good: not kept, and the form stays open
                item.delete();
                Toast.makeText(CreateAppointmentActivity.this, R.string.appointment_refused, Toast.LENGTH_LONG).show();
                findViewById(R.id.appointment_save).setEnabled(true);
            }

            @Override
            public void didFinishWithError(HubError error) {
                // not reachable now: queued for up-sync
                finishWith(null);
            }
        });
    }

    private void finishWith(ScheduleItem item) {
        EventContentProvider.notifyListChanged("my-schedule");
        // With no item the result has no intent, so the caller gets RESULT_OK without the
        // "addedScheduleItem" extra.
        setResult(RESULT_OK, item == null ? null : new Intent().putExtra("addedScheduleItem", item));
        finish();
    }
}
