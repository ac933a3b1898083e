/*
 * Checks a session schedule change against entity policy before letting it continue.
 * executeRequest runs the policy lookup on a background AsyncTask, then back on the UI thread
 * either passes the request to runNextRequestHandler or marks it failed and, when it can, shows
 * the policy error dialog. The class is Parcelable so it can travel inside a dialog's arguments
 * and be rebuilt through CREATOR.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;

public class SessionRuleCheckRequestHandler extends RequestHandler {
    /**
     * Rebuilds handlers from a parcel, as when a restored Bundle is read; the parcel constructor
     * delegates to the superclass reader.
     */
    public static final Parcelable.Creator<SessionRuleCheckRequestHandler> CREATOR =
            new Parcelable.Creator<SessionRuleCheckRequestHandler>() {
                @Override
                public SessionRuleCheckRequestHandler createFromParcel(final Parcel parcel) {
                    return new SessionRuleCheckRequestHandler(parcel);
                }

                @Override
                public SessionRuleCheckRequestHandler[] newArray(final int size) {
                    return new SessionRuleCheckRequestHandler[size];
                }
            };

    public SessionRuleCheckRequestHandler() {
        super();
    }

    public SessionRuleCheckRequestHandler(final Parcel parcel) {
        super.readFromParcel(parcel);
    }

    @Override
    public void executeRequest(Request request) {
        if (request instanceof SessionSchedulingRequest) {
            final SessionSchedulingRequest sessionRequest = (SessionSchedulingRequest) request;
            // Plain execute() queues the task on AsyncTask's serial executor; doInBackground does
            // the lookup off the UI thread, and onPostExecute returns to it.
            new AsyncTask<SessionSchedulingRequest, Void, Integer>() {

                SessionSchedulingRequest request;
                EntityPolicyHelper helper = new EntityPolicyHelper();

                @Override
                protected Integer doInBackground(SessionSchedulingRequest... sessionSchedulingRequests) {
                    // Kept in a field because onPostExecute receives only the error code but still
                    // needs the request.
                    this.request = sessionSchedulingRequests[0];
                    boolean willRegister = this.request.isIntendingToRegister();
                    String sessionOid = this.request.getSession().getOid();
                    // Registering and removing use different policy calls; both return the code
                    // that onPostExecute interprets.
                    if (willRegister) {
                        return this.helper.isAddingSessionAllowed(sessionOid);
                    } else {
                        return this.helper.isRemovingFromScheduleAllowed(sessionOid);
                    }
                }

                @Override
                protected void onPostExecute(Integer policyErrorCode) {
                    super.onPostExecute(policyErrorCode);
                    // 0 means the policy allows the action
                    if (policyErrorCode == 0) {
                        runNextRequestHandler(request);
                    } else {
                        // The request is failed before the dialog checks. It therefore stays
                        // failed even when no dialog appears because the context is not an
                        // ApplicationDelegate or the current activity is not a FragmentActivity.
                        request.onRequestFailed();
                        Activity currentActivity;
                        if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                            currentActivity = ((ApplicationDelegate) ApplicationDelegate.getContext()).getCurrentActivity();
                        } else {
                            return;
                        }
                        if (!(currentActivity instanceof FragmentActivity)) {
                            return;
                        }
                        this.helper.showPolicyErrorDialog(policyErrorCode, (FragmentActivity) currentActivity);
                    }
                }
            }.execute(sessionRequest);
        } else {
            // Any other type is logged; a non-null one is also failed, while null gets only the
            // warning.
            CCLogger.warn(
                    SessionRuleCheckRequestHandler.class,
                    "executeRequest",
                    "expecting to have a session scheduling request to proceed"
            );
            if (request != null) {
                request.onRequestFailed();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
