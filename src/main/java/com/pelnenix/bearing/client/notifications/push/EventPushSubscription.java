/*
 * Keeps the set of subscribed event oids in preferences. Every change reads the stored set, edits
 * it and passes it to store. store saves the set locally first, then PUTs the whole set to the hub
 * on one background thread, but only if a push token exists. Because that executor has a single
 * thread, each request finishes before the next one is sent, so sets reach the hub in the order
 * they were stored.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The events whose pushes this device takes, kept on the device and sent with the push token to the hub
 * (PUT v3/push_subscriptions/&lt;token&gt; {"event_oids": [...]}), one request after another.
 */
public class EventPushSubscription {

    private static final String TAG = EventPushSubscription.class.getSimpleName();
    /**
     * One thread shared by all instances, so requests from every caller go out one at a time, in
     * submission order.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    public boolean hasEventSubscription(String eventOid) {
        return PreferencesHelper.getPushSubscriptions().contains(eventOid);
    }

    public void subscribe(String eventOid) {
        Set<String> oids = PreferencesHelper.getPushSubscriptions();
        // Adding an oid that is already present leaves the set unchanged, but the set is still
        // saved and sent again.
        oids.add(eventOid);
        store(oids);
    }

    /** Subscribes every downloaded event as well as those already subscribed. */
    public void subscribeAll() {
        Set<String> oids = PreferencesHelper.getPushSubscriptions();
        // Only rows with is_downloaded = 1 are added; existing subscriptions to events that are
        // not downloaded are kept.
        for (Event event : SyncObject.findByCriteria(Event.class, "is_downloaded = 1", (String) null)) {
            oids.add(event.getOid());
        }
        store(oids);
    }

    public void unsubscribeAll() {
        Set<String> oids = PreferencesHelper.getPushSubscriptions();
        // An empty set is still saved and, with a token, sent as an empty event_oids list.
        oids.clear();
        store(oids);
    }

    /** True until the subscriptions have reached the hub once. */
    public boolean isFirstOpen() {
        return !PreferencesHelper.getPushSubscriptionsSent();
    }

    private void store(Set<String> oids) {
        PreferencesHelper.setPushSubscriptions(oids);
        final String token = PreferencesHelper.getPushToken();
        // Without a token the set is only saved locally; it is sent only by a later store call
        // made once a token is stored.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("event_oids", new JSONArray(oids));
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked so callers do not have to handle it.
            throw new IllegalStateException(e);
        }
        final String url = new CompassUriBuilder().appendEncodedPath("v3/push_subscriptions").appendEncodedPath(token).toString();
        SENDER.execute(() -> {
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, body);
            // The sent flag is set only on success and is never reset here, so isFirstOpen turns
            // false after the first successful PUT. Failures are only logged, not retried.
            if (result.getError() == null) {
                PreferencesHelper.setPushSubscriptionsSent(true);
            } else {
                CCLogger.warn(TAG, "store", "subscriptions not sent: " + result.getError());
            }
        });
    }
}
