package com.pelnenix.bearing.analytics;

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

/** Records what the user does and sends each action to the hub's analytics. */
public class AnalyticsEngine {

    public static void logAction(TrackedActionType action, TrackedParameterMap parameters) {
        try {
            JSONObject attributes = new JSONObject();
            for (Map.Entry<TrackedParameterType, String> parameter : parameters.entrySet()) {
                attributes.put(parameter.getKey().toString(), parameter.getValue());
            }
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.appendEncodedPath("v3/analytics");
            CompassHttpClient.getInstance().post(uri.toString(),
                    new JSONObject().put("action", action.toString()).put("attributes", attributes), null);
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
        TrackedParameterMap parameters = entityParameters(context, "schedule_items", invitee.getScheduleItemOid());
        parameters.put(TrackedParameterType.ACTION, String.valueOf(invitee.getState()));
        logAction(TrackedActionType.EVENT_APPOINTMENT, parameters);
    }

    private static TrackedParameterMap entityParameters(TrackedParameterContext context, String table, String oid) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.EVENT_OID, Event.getSelectedEventOid());
        parameters.put(TrackedParameterType.ACTION_CONTEXT, String.valueOf(context));
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, table);
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        return parameters;
    }
}
