package com.pelnenix.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtility {

    private DateUtility() {
    }

    /** The date in the given SimpleDateFormat pattern, in the device's zone and locale. */
    public static String formattedTimestamp(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Whole minutes between the two dates, whichever comes first. */
    public static int differenceInMinutes(Date start, Date end) {
        return (int) (Math.abs(start.getTime() - end.getTime()) / 60000L);
    }
}
