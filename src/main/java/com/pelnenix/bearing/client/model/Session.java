package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.Date;

/** A session of the event (the event database's activities table). */
public class Session extends SyncObject implements Parcelable {

    /** The callback type of toggleScheduleSingleAsync; nothing reports through it (callers pass null). */
    public interface ScheduleToggleCallback {
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            Session session = new Session();
            session.readFromParcel(source);
            return session;
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    @Override
    public String getTableName() {
        return "activities";
    }

    public String getName() {
        return getString("name");
    }

    public String getLocationName() {
        return getString("location_name");
    }

    public String getLocationOid() {
        return getString("location_oid");
    }

    public Date getStartDatetime() {
        return getDate("start_datetime");
    }

    public Date getEndDatetime() {
        return getDate("end_datetime");
    }

    /** A mandatory session cannot be taken off a schedule. */
    public boolean isMandatory() {
        return getBoolean("is_mandatory");
    }

    public boolean userHasCheckedIn() {
        return getBoolean("checked_in");
    }

    /** Adds the session to, or removes it from, My Schedule in the background; the my-schedule list is told. */
    public static void toggleScheduleSingleAsync(final Session session, final boolean add, final ScheduleToggleCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return add ? MyScheduleHandler.addToSchedule(session)
                        : MyScheduleHandler.removeFromSchedule(session.getTableName(), session.getOid());
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                EventContentProvider.notifyListChanged("my-schedule");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
