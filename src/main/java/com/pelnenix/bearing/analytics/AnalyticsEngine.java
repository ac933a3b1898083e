/*
 * Turns user actions into JSON posts to the hub's v3/analytics endpoint, each body holding the
 * action name and an attributes object. The public helpers build a TrackedParameterMap or JSON
 * attributes and funnel into logAction or send, and send adds the selected event's oid when the
 * attributes lack one. Two process-wide counters are bumped by the increment methods and are
 * reported, then reset, when the service is destroyed.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records what the user does and sends each action, with its attributes and the selected event, to the
 * hub's analytics. As a started service it sends the session's sync counts when the app stops it.
 */
public class AnalyticsEngine extends Service {

    /**
     * Static, so counts made anywhere in the process accumulate until the next onDestroy,
     * independent of any service instance.
     */
    private static final AtomicInteger bigSyncCount = new AtomicInteger();
    private static final AtomicInteger downSyncCount = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JSONObject counts = new JSONObject();
        try {
            // getAndSet(0) reads and resets in one step, so an increment landing after the read is
            // kept for the next report. Example: after 3 big syncs and 1 down sync, the attributes
            // are bigSyncs 3 and downSyncs 1, and both counters restart at 0.
            counts.put("bigSyncs", bigSyncCount.getAndSet(0)).put("downSyncs", downSyncCount.getAndSet(0));
        } catch (JSONException e) {
            // org.json throws its checked JSONException here only for a null key or a non-finite
            // number, which these fixed keys and ints cannot give, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        send("Sync Counts", counts);
    }

    public static void logAction(TrackedActionType action, TrackedParameterMap parameters) {
        JSONObject attributes = new JSONObject();
        try {
            // Each key is written under its toString form; parameters must not be null.
            for (Map.Entry<TrackedParameterType, String> parameter : parameters.entrySet()) {
                attributes.put(parameter.getKey().toString(), parameter.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(action.toString(), attributes);
    }

    /** A screen was shown: its kind, the table it shows (or null) and its attributes. */
    public static void pageViewed(TrackedActionType action, TrackedParameterType viewType, String tableName, Bundle args,
                                  TrackedParameterMap parameters) {
        TrackedParameterMap page = new TrackedParameterMap();
        if (parameters != null) {
            page.putAll(parameters);
        }
        // Written after the caller's parameters, so the view type replaces any ACTION the caller
        // supplied; the table and oid below likewise win over the caller's entries.
        page.put(TrackedParameterType.ACTION, viewType.toString());
        if (tableName != null) {
            page.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        }
        // Only a screen opened with a string "oid" argument records the entity oid.
        if (args != null && args.getString("oid") != null) {
            page.put(TrackedParameterType.ENTITY_RECORD_OID, args.getString("oid"));
        }
        logAction(action, page);
    }

    public static void logEventMessageSent(int textCount, int recipientCount) {
        try {
            send("Message Sent", new JSONObject().put("textCount", textCount).put("recipientCount", recipientCount));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A push notification was opened. */
    public static void logPushEvent(String nxUrl, String eventOid, String eventShortName) {
        try {
            send("Push Opened", new JSONObject().put("nxUrl", nxUrl).put("eventOid", eventOid).put("eventShortName", eventShortName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void incrementBigSyncCount() {
        bigSyncCount.incrementAndGet();
    }

    public static void incrementDownSyncCount() {
        downSyncCount.incrementAndGet();
    }

    private static void send(String action, JSONObject attributes) {
        try {
            String eventOid = Event.getSelectedEventOid();
            // The attributes object is changed in place; an EVENT_OID the caller already set is
            // kept rather than replaced by the selected event's.
            if (eventOid != null && !attributes.has(TrackedParameterType.EVENT_OID.toString())) {
                attributes.put(TrackedParameterType.EVENT_OID.toString(), eventOid);
            }
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.appendEncodedPath("v3/analytics");
            // The null callback means the reply, success or failure, is not handled here.
            CompassHttpClient.getInstance().post(uri.toString(), new JSONObject().put("action", action).put("attributes", attributes), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A schedule item of an entity (a session) was added to or taken off My Schedule. */
    public static void logEventScheduleItem(TrackedParameterContext context, TrackedParameterValue itemType, TrackedParameterValue action,
                                            int position, ScheduleItem item) {
        TrackedParameterMap parameters = entityParameters(context, item.getEntityTableName(), item.getEntityRecordOid());
        parameters.put(TrackedParameterType.ITEM_TYPE, itemType);
        parameters.put(TrackedParameterType.ACTION, action);
        // The position goes as text, e.g. 4 becomes "4".
        parameters.put(TrackedParameterType.POSITION, String.valueOf(position));
        logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, parameters);
    }

    /** An appointment changed; the action is its status. */
    public static void logAppointment(ScheduleItem item, TrackedParameterContext context) {
        TrackedParameterMap parameters = entityParameters(context, item.getTableName(), item.getOid());
        parameters.put(TrackedParameterType.ACTION, String.valueOf(item.getStatus()));
        logAction(TrackedActionType.EVENT_APPOINTMENT, parameters);
    }

    /** The user answered an appointment invitation; the action is the answer. */
    public static void logAppointment(ScheduleItemInvitee invitee, TrackedParameterContext context) {
        // An invitee carries only the schedule item's oid, so the table name is fixed to
        // schedule_items.
        TrackedParameterMap parameters = entityParameters(context, "schedule_items", invitee.getScheduleItemOid());
        parameters.put(TrackedParameterType.ACTION, String.valueOf(invitee.getState()));
        logAction(TrackedActionType.EVENT_APPOINTMENT, parameters);
    }

    private static TrackedParameterMap entityParameters(TrackedParameterContext context, String table, String oid) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        // String.valueOf turns a null context into the text "null" rather than failing.
        parameters.put(TrackedParameterType.ACTION_CONTEXT, String.valueOf(context));
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, table);
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        return parameters;
    }
}
