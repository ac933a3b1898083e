/*
 * Performs the actual schedule change for a SessionSchedulingRequest and picks the path by the
 * session_capacity feature flag. With the flag on, a registration or unregistration task runs on
 * AsyncTask's thread pool. With it off, Session.toggleScheduleSingleAsync handles both directions.
 * Like the other handlers, it is Parcelable and rebuilt through CREATOR.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionRegistrationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionUnregistrationTask;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

public class SessionSchedulingRequestHandler extends RequestHandler {
    public static final Parcelable.Creator<SessionSchedulingRequestHandler> CREATOR =
            new Parcelable.Creator<SessionSchedulingRequestHandler>() {
                public SessionSchedulingRequestHandler createFromParcel(
                        Parcel in) {
                    return new SessionSchedulingRequestHandler(in);
                }

                public SessionSchedulingRequestHandler[] newArray(int size) {
                    return new SessionSchedulingRequestHandler[size];
                }
            };

    public SessionSchedulingRequestHandler() {
        super();
    }

    /**
     * Private because only CREATOR needs it; the superclass restores the parcelled state.
     */
    private SessionSchedulingRequestHandler(final Parcel parcel) {
        super.readFromParcel(parcel);
    }

    public void executeRequest(Request request) {
        if (request instanceof SessionSchedulingRequest) {
            SessionSchedulingRequest sessionRequest = (SessionSchedulingRequest) request;
            // Checked on every call, so a flag change applies to the next request without
            // rebuilding the handler.
            if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                if (sessionRequest.isIntendingToRegister()) {
                    // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queuing
                    // behind other tasks on the default serial executor.
                    new SessionRegistrationTask(sessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SessionUnregistrationTask(sessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // The intent flag picks adding or removing; no callback is passed.
                Session.toggleScheduleSingleAsync(sessionRequest.getSession(), sessionRequest.isIntendingToRegister(), null);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
