package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

/** The outcome of a request to the hub: a status, headers and parsed body, or an error. */
public class CompassHttpResult {

    private final int statusCode;
    private final HttpHeaders headers;
    private final Result result;
    private final HubError error;

    public CompassHttpResult(int statusCode, HttpHeaders headers, Result result, HubError error) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public HubError getError() {
        return error;
    }

    /** The parsed body, or null when there is none. */
    public Result getResult() {
        return result;
    }

    /** The HTTP status, or 0 when no reply came. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The body as a JSON object; null after an error or for any other body. */
    public JSONObject getJSONObject() {
        Object body = error == null && result != null ? result.getObject() : null;
        return body instanceof JSONObject ? (JSONObject) body : null;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
