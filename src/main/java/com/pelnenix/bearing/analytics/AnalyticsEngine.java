package com.pelnenix.bearing.analytics;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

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
}
