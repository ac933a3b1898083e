package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONObject;

import java.util.Iterator;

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

    /** Switches an event may turn on, each read as the lower-case feature name. */
    public enum Feature {
        SOCIAL_WALL,
        ACTIVITY_FEED_REQUIRE_LOGIN,
        MY_STUFF
    }

    /** Whether the feature is on for the open event (else as the app ships). */
    public static boolean isFeatureEnabled(Feature feature) {
        return com.pelnenix.bearing.client.ApplicationSettings.isFeatureEnabled(feature.name().toLowerCase(java.util.Locale.US));
    }
}
