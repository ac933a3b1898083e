package com.pelnenix.bearing.client.global.service;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Why a request to the hub failed. */
public class HubError {

    public enum HubErrorCode {
        /** No network: the request was not sent. */
        DEVICE_OFFLINE,
        /** The request could not be completed (connection refused or broken), or the hub refused it (4xx). */
        HTTP_FAILURE,
        /** 401 or 403. */
        UNAUTHORIZED,
        /** 404. */
        NOT_FOUND,
        /** 5xx. */
        SERVER_ERROR,
        /** A reply the app could not read. */
        UNKNOWN
    }

    private final HubErrorCode statusCode;
    private final String message;

    public HubError(HubErrorCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /** The error for a reply with an HTTP error status; the message is the reply's body. */
    public static HubError fromHttpStatus(int httpStatus, String body) {
        HubErrorCode code;
        if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
            code = HubErrorCode.UNAUTHORIZED;
        } else if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND) {
            code = HubErrorCode.NOT_FOUND;
        } else if (httpStatus >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            code = HubErrorCode.SERVER_ERROR;
        } else {
            code = HubErrorCode.HTTP_FAILURE;
        }
        return new HubError(code, "HTTP " + httpStatus + (body == null || body.isEmpty() ? "" : ": " + body));
    }

    /** The error for a request that could not be completed. */
    public static HubError fromException(IOException e) {
        return new HubError(HubErrorCode.HTTP_FAILURE, e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return statusCode + " (" + message + ")";
    }
}
