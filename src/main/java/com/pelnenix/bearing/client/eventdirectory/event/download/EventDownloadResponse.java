package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.os.Message;

/**
 * A status of a download, sent to the service's clients as what 2. Its message's what is the status
 * (2 started, 0 succeeded, 5 failed) and its obj this response, which marks it as the service's.
 */
public class EventDownloadResponse {

    public static final int STARTED = 2;
    public static final int SUCCEEDED = 0;
    public static final int FAILED = 5;

    private final Message message;
    private final EventDownloadRequest request;

    public EventDownloadResponse(int status, EventDownloadRequest request) {
        this.request = request;
        message = Message.obtain(null, status, this);
    }

    public Message getMessage() {
        return message;
    }

    public boolean isUserInitiated() {
        return request.isUserInitiated();
    }
}
