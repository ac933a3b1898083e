package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/** Told, on the main thread, how a request to the hub goes. */
public interface HttpClientResultCallback {

    void didStartRequest();

    /** @param result the parsed body: a JSONObject, a JSONArray, or null when there is none */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError error);
}
