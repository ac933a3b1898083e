package com.pelnenix.bearing.client.model;

import java.util.UUID;

/** A person invited to a schedule item (an appointment), with their answer. */
public class ScheduleItemInvitee extends SyncObject {

    public enum State { PENDING, ACCEPTED, DECLINED }

    @Override
    public String getTableName() {
        return "schedule_item_invitees";
    }

    /** The invitee of that user on that item, or null. */
    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        if (ident == null || scheduleItemOid == null) {
            return null;
        }
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", ident, scheduleItemOid);
    }

    public void saveWithState(State state) {
        setString("state", state.name());
        save();
    }

    /** Gives the invitee an oid first, so the hub can know it. */
    @Override
    public void save() {
        if (getOid() == null) {
            setOid(UUID.randomUUID().toString());
        }
        super.save();
    }

    public State getState() {
        String state = getString("state");
        return state == null ? null : State.valueOf(state);
    }

    public String getIdent() {
        return getString("ident");
    }

    public String getScheduleItemOid() {
        return getString("schedule_item_oid");
    }
}
