package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

/** Cancels the user's registration for a session (PUT v3/sessions/{oid}/unregister) and removes it from My Schedule. */
public class SessionUnregistrationTask extends SessionRegistrationTask {

    public SessionUnregistrationTask(SessionSchedulingRequest request) {
        super(request, false);
    }
}
