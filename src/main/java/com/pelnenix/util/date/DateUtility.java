package com.pelnenix.util.date;

import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtility {

    private DateUtility() {
    }

    /** The date in the given SimpleDateFormat pattern and the device's locale, in the selected event's zone (else the device's). */
    public static String formattedTimestamp(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Event event = Event.getSelectedEvent();
        if (event != null) {
            format.setTimeZone(event.timeZone());
        }
        return format.format(date);
    }

    /** Whole minutes between the two dates, whichever comes first. */
    public static int differenceInMinutes(Date start, Date end) {
        return (int) (Math.abs(start.getTime() - end.getTime()) / 60000L);
    }
}
