/*
 * A Request that carries a session and whether the user wants to register for it or remove it. It
 * is parceled as the base fields first and then its own. On failure it broadcasts the session's
 * unchanged state.
 */
package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.Session;

/** To add a session to My Schedule (register for it) or to remove it. */
public class SessionSchedulingRequest extends Request {

    public static final Creator<SessionSchedulingRequest> CREATOR = new Creator<SessionSchedulingRequest>() {
        @Override
        public SessionSchedulingRequest createFromParcel(Parcel source) {
            return new SessionSchedulingRequest(source);
        }

        @Override
        public SessionSchedulingRequest[] newArray(int size) {
            return new SessionSchedulingRequest[size];
        }
    };

    private final Session session;
    private final boolean intendingToRegister;

    public SessionSchedulingRequest(Session session, boolean intendingToRegister) {
        this.session = session;
        this.intendingToRegister = intendingToRegister;
    }

    private SessionSchedulingRequest(Parcel in) {
        // Reads in exactly the order writeToParcel writes: base fields through super, then the
        // session, then the flag as 1 or 0.
        super(in);
        session = in.readParcelable(Session.class.getClassLoader());
        intendingToRegister = in.readInt() == 1;
    }

    public Session getSession() {
        return session;
    }

    public boolean isIntendingToRegister() {
        return intendingToRegister;
    }

    /** The session keeps its state: screens are told it is (still) scheduled or not. */
    @Override
    public void onRequestFailed() {
        super.onRequestFailed();
        // Passes the opposite of the intent: false for a failed registration and true for a failed
        // removal, together with the session's oid.
        SessionRegistrationState.sendAddRemoveBroadcast(!intendingToRegister, session.getOid());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor's order; changing one side alone misreads every field
        // after the change.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(session, flags);
        dest.writeInt(intendingToRegister ? 1 : 0);
    }
}
