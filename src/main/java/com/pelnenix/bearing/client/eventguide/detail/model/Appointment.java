/*
 * Holds a schedule item, its attendees and the viewing user's ident, and exposes that user's
 * answer as an observable field. The constructor copies the answer from the attendee whose ident
 * equals selfIdent; after that the field can change on its own. Parceling writes the item, the
 * attendees, the ident and the current answer in that order, and the creator reads them back in
 * the same order.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.ObservableField;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.List;

/** An appointment: its schedule item, its attendees, and the user's own (observable) answer. */
public class Appointment implements Parcelable {

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            ScheduleItem item = in.readParcelable(ScheduleItem.class.getClassLoader());
            List<AppointmentAttendee> attendees = in.createTypedArrayList(AppointmentAttendee.CREATOR);
            Appointment appointment = new Appointment(item, attendees, in.readString());
            // The answer is set after construction because the parceled answer may differ from the
            // one the constructor copied from the matching attendee.
            appointment.appointmentState.set((ScheduleItemInvitee.State) in.readSerializable());
            return appointment;
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();
    private final ScheduleItem scheduleItem;
    private final List<AppointmentAttendee> attendees;
    private final String selfIdent;

    public Appointment(ScheduleItem scheduleItem, List<AppointmentAttendee> attendees, String selfIdent) {
        this.scheduleItem = scheduleItem;
        this.attendees = attendees;
        this.selfIdent = selfIdent;
        AppointmentAttendee self = getSelf();
        // The answer stays null when no attendee matches the user.
        appointmentState.set(self == null ? null : self.appointmentState.get());
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public List<AppointmentAttendee> getAttendees() {
        return attendees;
    }

    /** The user's own entry among the attendees, or null. */
    public AppointmentAttendee getSelf() {
        for (AppointmentAttendee attendee : attendees) {
            // An attendee with a null ident never matches, even when selfIdent is also null.
            if (attendee.getIdent() != null && attendee.getIdent().equals(selfIdent)) {
                return attendee;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(scheduleItem, flags);
        dest.writeTypedList(attendees);
        dest.writeString(selfIdent);
        dest.writeSerializable(appointmentState.get());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
