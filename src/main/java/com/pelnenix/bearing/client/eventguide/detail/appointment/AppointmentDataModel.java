/*
 * Builds an Appointment from the stored schedule item with the given oid, turning each of its
 * invitees into an attendee and adding the current user's ident so the appointment can find the
 * user's own answer. When no item has that oid it returns null before any invitee query is made.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.List;

/** Reads an appointment and its invitees from the event database. */
public class AppointmentDataModel {

    /** Null when there is no such schedule item. Blocking. */
    public Appointment createAppointment(String oid) {
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        if (item == null) {
            return null;
        }
        List<AppointmentAttendee> attendees = new ArrayList<>();
        // Invitees are matched on schedule_item_oid and ordered by pk; an item with none gets an
        // empty attendee list.
        for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", "pk", oid)) {
            attendees.add(new AppointmentAttendee(invitee.getIdent(), invitee.getState()));
        }
        return new Appointment(item, attendees, User.getInstance().getIdent());
    }
}
