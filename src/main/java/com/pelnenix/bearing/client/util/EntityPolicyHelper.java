/*
 * Answers My Schedule policy checks from the local database and turns a refusal code into an
 * alert. A code returned by either check can be passed straight to showPolicyErrorDialog.
 */
package com.pelnenix.bearing.client.util;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The event's rules for changing My Schedule. Codes: 0 allowed; {@link #SCHEDULE_CONFLICT} a session
 * overlapping one already scheduled cannot be added; {@link #SESSION_MANDATORY} a mandatory session cannot
 * be removed.
 */
public class EntityPolicyHelper {

    public static final int SCHEDULE_CONFLICT = 1;
    public static final int SESSION_MANDATORY = 2;

    public int isAddingSessionAllowed(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        // An unknown session, or one missing either time, cannot be checked for overlap, so it is
        // allowed.
        if (session == null || session.getStartDatetime() == null || session.getEndDatetime() == null) {
            return 0;
        }
        // Two ranges overlap when each starts before the other ends. An item from 10:00 to 11:00
        // conflicts with a session from 10:30 to 12:00, while an item ending exactly at 10:30 does
        // not. Deleted items, pending registrations and the session itself are skipped. ifnull
        // stops rows with a null status from failing the != tests.
        ScheduleItem overlapping = ScheduleItem.findFirstByCriteria(ScheduleItem.class,
                "ifnull(status, '') != ? AND ifnull(registration_status, '') != ? AND ifnull(entity_record_oid, '') != ?"
                        + " AND start_datetime < ? AND end_datetime > ?",
                ScheduleItem.Status.deleted.toString(), ScheduleItem.RegistrationStatus.pending_registration.toString(), sessionOid,
                session.getContentValues().getAsString("end_datetime"), session.getContentValues().getAsString("start_datetime"));
        return overlapping == null ? 0 : SCHEDULE_CONFLICT;
    }

    public int isRemovingFromScheduleAllowed(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        return session != null && session.isMandatory() ? SESSION_MANDATORY : 0;
    }

    /** An alert saying why the change was refused. */
    public void showPolicyErrorDialog(int code, FragmentActivity activity) {
        int message = code == SCHEDULE_CONFLICT ? R.string.schedule_policy_conflict
                : code == SESSION_MANDATORY ? R.string.schedule_policy_mandatory : R.string.schedule_policy_refused;
        AlertDialogFragment.buildAndShowDialog(R.string.schedule_policy_title, message, 0, activity, null);
    }
}
