package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/** An entry of the events directory (the app database's events table), and the selected event. */
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject implements Parcelable {

    private static Event selectedEvent;
    private static Context selectedIn;

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            Event event = new Event();
            event.readFromParcel(source);
            return event;
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /** The event's switchable features, each under its name in the "features" setting. */
    public enum Feature {
        SOCIAL_WALL("social_wall"), ACTIVITY_FEED_REQUIRE_LOGIN("activity_feed_require_login"), MY_STUFF("my_stuff");

        private final String featureName;

        Feature(String featureName) {
            this.featureName = featureName;
        }

        public String getFeatureName() {
            return featureName;
        }
    }

    @Override
    public String getTableName() {
        return "events";
    }

    /** An event from its directory JSON; keys that are JSON objects or arrays are kept as their text. */
    public static Event fromJSON(JSONObject json) {
        Event event = new Event();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == JSONObject.NULL) {
                event.values.putNull(key);
            } else if (value instanceof Boolean) {
                event.setBoolean(key, (Boolean) value);
            } else {
                event.values.put(key, String.valueOf(value));
            }
        }
        return event;
    }

    public String getName() {
        return getString("name");
    }

    public String getShortName() {
        return getString("short_name");
    }

    public boolean isDownloaded() {
        return getBoolean("is_downloaded");
    }

    public void setDownloaded(boolean downloaded) {
        setBoolean("is_downloaded", downloaded);
    }

    /** The event's compliance features: each enabled one is named in its JSON array "compliance_features". */
    public enum ComplianceFeature {
        MESSAGING
    }

    public boolean isComplianceFeatureEnabled(ComplianceFeature feature) {
        String features = getString("compliance_features");
        return features != null && features.toLowerCase(java.util.Locale.US)
                .contains("\"" + feature.name().toLowerCase(java.util.Locale.US) + "\"");
    }

    public String getLocation() {
        return getString("location");
    }

    public boolean isPrivate() {
        return getBoolean("is_private");
    }

    public boolean requiresLogin() {
        return getBoolean("requires_login");
    }

    public String getDataCenter() {
        return getString("data_center");
    }

    public String getEventSecret() {
        return getString("event_secret");
    }

    public void setEventSecret(String secret) {
        setString("event_secret", secret);
    }

    public static synchronized Event getSelectedEvent() {
        return selectedIn == ApplicationDelegate.getContext() ? selectedEvent : null;
    }

    public static String getSelectedEventOid() {
        Event event = getSelectedEvent();
        return event == null ? null : event.getOid();
    }

    public static synchronized void setSelectedEvent(Event event) {
        selectedEvent = event;
        selectedIn = ApplicationDelegate.getContext();
    }

    /** Selects the event described by the JSON; null clears the selection. */
    public static void setSelectedEvent(JSONObject eventJson) {
        setSelectedEvent(eventJson == null ? null : fromJSON(eventJson));
    }

    /** Selects the stored event with that oid (none when it is not stored). */
    public static void setSelectedEvent(String eventOid) {
        setSelectedEvent(findFirstByOid(Event.class, eventOid));
    }

    /** The event's time zone id (column time_zone), else the device's. */
    public String getTimeZone() {
        String zone = getString("time_zone");
        return TextUtils.isEmpty(zone) ? TimeZone.getDefault().getID() : zone;
    }

    public TimeZone timeZone() {
        return TimeZone.getTimeZone(getTimeZone());
    }

    /** Days as "yyyy-MM-dd" in the event's zone (the form of start_date and end_date). */
    public DateFormat getDateFormatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone());
        return format;
    }

    /** The first day's midnight in the event's zone, or null. */
    public Date getStartDate() {
        return day("start_date");
    }

    /** The last day's midnight in the event's zone, or null. */
    public Date getEndDate() {
        return day("end_date");
    }

    private Date day(String column) {
        String value = getString(column);
        try {
            return value == null || value.length() < 10 ? null : getDateFormatter().parse(value.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    /** A new calendar at the event's start, in its zone. */
    public Calendar getStartCalendar() {
        Calendar calendar = Calendar.getInstance(timeZone());
        calendar.setTime(getStartDate());
        return calendar;
    }

    public boolean isSessionSchedulingEnabled() {
        return getBoolean("session_scheduling_enabled");
    }

    public boolean isCheckinEnabled() {
        return getBoolean("checkin_enabled");
    }

    public static boolean isNAXEventSelected() {
        Event event = getSelectedEvent();
        return event != null && event.getBoolean("is_nax");
    }

    /** Whether the feature is on for the open event (else as the app ships). */
    public static boolean isFeatureEnabled(Feature feature) {
        return new OpenedEvent().isFeatureEnabled(feature);
    }
}
