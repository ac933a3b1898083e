/*
 * Models rows of the notifications table and builds unread notifications from the extras of a push
 * message. fromBundle copies every extra as text into a JSON object and requires a message. It
 * takes the oid, event, link and publish time when they are present, and uses the current time
 * when no publish date results. A shared Observable lets screens register for state changes, and
 * forceNotifyObservers wakes all of them.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/** A notification of an event (the event database's notifications table), as pushed or synced. */
public class Notification extends SyncObject {

    public enum NotificationState {
        UNREAD,
        READ
    }

    /**
     * Observable only notifies after it is marked changed, so this override marks it first;
     * without that, notifyObservers would reach no observer.
     */
    private static final Observable stateChanges = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    @Override
    public String getTableName() {
        return "notifications";
    }

    /** A notification from a push message's extras: "message", "event_oid", "nx_url", "oid", "published_at". */
    public static Notification fromBundle(Bundle pushMessage) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : pushMessage.keySet()) {
            // String.valueOf turns every extra into text, so numbers or other types read back as
            // strings.
            json.put(key, String.valueOf(pushMessage.get(key)));
        }
        Notification notification = new Notification();
        notification.setOid(json.optString("oid", null));
        // getString throws JSONException when the message is absent, so a push without one yields
        // no notification.
        notification.setString("message", json.getString("message"));
        notification.setString("event_oid", json.optString("event_oid", null));
        notification.setString("nx_url", json.optString("nx_url", null));
        notification.setString("published_at", json.optString("published_at", null));
        // When getDate gives no date for published_at, the time of arrival is used instead.
        if (notification.getPublishedAt() == null) {
            notification.setDate("published_at", new Date());
        }
        notification.setString("notification_state", NotificationState.UNREAD.toString());
        return notification;
    }

    public String getMessage() {
        return getString("message");
    }

    public String getEventOid() {
        return getString("event_oid");
    }

    public Date getPublishedAt() {
        return getDate("published_at");
    }

    public String getNxUrl() {
        return getString("nx_url");
    }

    public static void registerStateChangeObserver(Observer observer) {
        stateChanges.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        stateChanges.deleteObserver(observer);
    }

    /** Tells the observers that notification states changed. */
    public static void forceNotifyObservers() {
        stateChanges.notifyObservers(null);
    }
}
