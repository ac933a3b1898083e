package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/** A request to the hub waiting in the up-sync queue: a method, a path under the hub's base URL and a JSON body. */
public class QueuedShareItem {

    private static final String TAG = QueuedShareItem.class.getSimpleName();
    private final String method;
    private final String path;
    private final JSONObject body;
    private volatile CompassHttpResult result;

    public QueuedShareItem(String method, String path, JSONObject body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    /**
     * Sends the request (blocking). True when it is done with: sent, or refused by the hub for good (4xx);
     * false when it should be tried again later (offline, no answer, server error).
     */
    public boolean send() {
        String url = new CompassUriBuilder().appendEncodedPath(path).toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousRequest(method, url, body);
        this.result = result;
        int status = result.getStatusCode();
        if (result.getError() != null && status >= 400 && status < 500) {
            CCLogger.warn(TAG, "send", method + " " + path + " refused with " + status + "; dropped");
        }
        return result.getError() == null || (status >= 400 && status < 500);
    }

    /** The hub's answer to the last send, or null before the first. */
    public CompassHttpResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
