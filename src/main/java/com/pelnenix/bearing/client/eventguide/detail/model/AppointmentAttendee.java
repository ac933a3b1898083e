/*
 * A parcelable invitee holding an ident and an observable answer that views can bind to and
 * change. It writes the ident and then the answer, and the creator reads them back in that order
 * and passes them to the constructor.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.ObservableField;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/** A person invited to an appointment, with their (observable) answer. */
public class AppointmentAttendee implements Parcelable {

    public static final Creator<AppointmentAttendee> CREATOR = new Creator<AppointmentAttendee>() {
        @Override
        public AppointmentAttendee createFromParcel(Parcel in) {
            return new AppointmentAttendee(in.readString(), (ScheduleItemInvitee.State) in.readSerializable());
        }

        @Override
        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };

    /**
     * Starts with the constructor's state; a later set is seen by any bound observer.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();
    private final String ident;

    public AppointmentAttendee(String ident, ScheduleItemInvitee.State state) {
        this.ident = ident;
        appointmentState.set(state);
    }

    public String getIdent() {
        return ident;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ident);
        // The answer is written as a Serializable, so a null state comes back as null.
        dest.writeSerializable(appointmentState.get());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
