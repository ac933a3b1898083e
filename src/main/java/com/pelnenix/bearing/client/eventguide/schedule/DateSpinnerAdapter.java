/*
 * Turns each cursor row into a spinner label and a key at the same index. Date rows get a
 * "yyyy-MM-dd" key and a label like "EEE, MMM d"; other rows become BEFORE or AFTER and keep their
 * text. Callers map a selected position to its key, a key back to its position, or a calendar date
 * to the row that fits it best.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.database.Cursor;

import android.widget.ArrayAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The day spinner's rows from the dates cursor ({_id, display_text "year month day weekday"}, or the
 * before/after-the-event texts). Each row has a key: the day as "yyyy-MM-dd", or BEFORE / AFTER.
 */
public class DateSpinnerAdapter extends ArrayAdapter<String> {

    public static final String BEFORE = "before";
    public static final String AFTER = "after";

    /**
     * Index i holds the key of adapter row i.
     */
    private final List<String> keys = new ArrayList<>();

    public DateSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void swapCursor(Cursor cursor) {
        clear();
        keys.clear();
        List<String> labels = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            String before = getContext().getString(R.string.schedule_schedule_before_event);
            do {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("display_text"));
                String[] parts = text.split(" ");
                // Year, two-digit month, two-digit day and a one-digit weekday; the first three
                // parts, joined with dashes, form the key.
                if (text.matches("\\d+ \\d\\d \\d\\d \\d")) {
                    String key = parts[0] + "-" + parts[1] + "-" + parts[2];
                    keys.add(key);
                    labels.add(label().format(parse(key).getTime()));
                } else {
                    // Any other text besides the before text counts as AFTER.
                    keys.add(text.equals(before) ? BEFORE : AFTER);
                    labels.add(text);
                }
            } while (cursor.moveToNext());
        }
        addAll(labels);
    }

    private static SimpleDateFormat label() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        // Formatting in UTC matches parse's midnight-UTC time, so the label names the same day in
        // any device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The day at midnight UTC. */
    private static Calendar parse(String day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            calendar.setTime(format.parse(day));
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
        return calendar;
    }

    public String getDateKey(int position) {
        return position >= 0 && position < keys.size() ? keys.get(position) : null;
    }

    public int getPositionOfKey(String key) {
        return keys.indexOf(key);
    }

    /** The row of that day (in the date's zone), else the before/after row or the nearest day; -1 without rows. */
    public int getClosestPositionToDate(Event event, Calendar date) {
        // The day is read in the calendar's own zone; zero-padded month and day make string order
        // match date order.
        String day = String.format(Locale.US, "%d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE));
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // BEFORE wins when the next row's key is later than the day, AFTER when the previous
            // row's key is earlier; so a day ahead of the first date picks a leading BEFORE row.
            if (key.equals(day)
                    || (BEFORE.equals(key) && keys.size() > i + 1 && day.compareTo(keys.get(i + 1)) < 0)
                    || (AFTER.equals(key) && i > 0 && day.compareTo(keys.get(i - 1)) > 0)) {
                return i;
            }
            if (!BEFORE.equals(key) && !AFTER.equals(key)) {
                // Otherwise the nearest date row is kept, measured between UTC midnights (one day
                // is 86,400,000 ms); on a tie the earlier row stays, since only a smaller distance
                // replaces it.
                long distance = Math.abs(parse(key).getTimeInMillis() - parse(day).getTimeInMillis());
                if (distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        // -1 when no row matched and there is no date row.
        return best;
    }
}
