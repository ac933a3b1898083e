package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/** A request that failed: its error, and the reply's status and headers if one came. */
public class ErrorHttpResult extends CompassHttpResult {

    public ErrorHttpResult(int statusCode, HttpHeaders headers, HubError error) {
        super(statusCode, headers, null, error);
    }
}
