package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user for a session that has a capacity (PUT v3/sessions/{oid}/register; the hub refuses a
 * full session), then adds it to My Schedule; when the schedule refuses it, the seat is given back
 * (PUT .../unregister). A refusal fails the request.
 */
public class SessionRegistrationTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = SessionRegistrationTask.class.getSimpleName();
    private final SessionSchedulingRequest request;
    private final boolean register;

    public SessionRegistrationTask(SessionSchedulingRequest request) {
        this(request, true);
    }

    SessionRegistrationTask(SessionSchedulingRequest request, boolean register) {
        this.request = request;
        this.register = register;
    }

    /** @return MyScheduleHandler's code, or -1 when the hub refused or could not be reached */
    @Override
    protected Integer doInBackground(Void... params) {
        Session session = request.getSession();
        if (!put(session, register ? "register" : "unregister")) {
            return -1;
        }
        if (!register) {
            return MyScheduleHandler.removeFromSchedule(session.getTableName(), session.getOid());
        }
        int code = MyScheduleHandler.addToSchedule(session);
        if (code != 0) {
            // the schedule refused it: give the seat back
            put(session, "unregister");
        }
        return code;
    }

    /** PUT v3/sessions/{oid}/{action}; whether the hub took it. */
    private boolean put(Session session, String action) {
        try {
            String url = new CompassUriBuilder().appendEncodedPath("v3/sessions/" + session.getOid() + "/" + action).toString();
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, new JSONObject().put("ident", User.getInstance().getIdent()));
            if (result.getError() != null) {
                CCLogger.warn(TAG, action, session.getOid() + ": " + result.getError());
            }
            return result.getError() == null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        if (resultCode == 0) {
            EventContentProvider.notifyListChanged("my-schedule");
        } else {
            request.onRequestFailed();
            Toast.makeText(ApplicationDelegate.getContext(), register ? R.string.session_registration_failed : R.string.session_unregistration_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
