/*
 * A schedule row in schedule_items that can be built from a session and later refreshed from it.
 * forSession copies the session's name, location and start and end times into the item's own
 * columns, and points entity_table_name and entity_record_oid at the session.
 * updateWithBackingActivity copies the same values again from the stored session. save assigns a
 * random UUID oid before the base save, so the base first tries an update by that oid and inserts
 * only when no row matched. The remaining getters supply the reminder interface with the table,
 * oid, title and start time.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.UUID;

/**
 * An entry of the user's schedule (schedule_items): a session the user added (entity_table_name
 * "activities") or an appointment. Rows are kept with a status; removed ones stay as "deleted".
 */
public class ScheduleItem extends SyncObject implements IRemindable {

    /**
     * getStatus maps stored text back with valueOf, so the column must hold exactly one of these
     * lowercase names. Any other text throws IllegalArgumentException.
     */
    public enum Status { added, updated, deleted }

    public enum RegistrationStatus { registered, pending_registration }

    /** The quarter of the hour an item starts in (device time). */
    public enum TimeInterval { FIRST_QUARTER, SECOND_QUARTER, THIRD_QUARTER, FOURTH_QUARTER }

    /**
     * Rebuilds an item by replacing its values with the ContentValues read from the parcel, the
     * counterpart of writeToParcel.
     */
    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel source) {
            ScheduleItem item = new ScheduleItem();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    @Override
    public String getTableName() {
        return "schedule_items";
    }

    /** An unsaved item showing the session (as the sessions list does). */
    public static ScheduleItem forSession(Session session) {
        ScheduleItem item = new ScheduleItem();
        // This "activities" marker is what updateWithBackingActivity tests, ignoring case, before
        // it reloads from the session.
        item.setEntityTableName("activities");
        item.setEntityRecordOid(session.getOid());
        item.copyFrom(session);
        return item;
    }

    private void copyFrom(Session session) {
        setName(session.getName());
        setLocation(session.getLocationName());
        // The dates are copied as their stored text without parsing, so the session's exact format
        // carries over into the item.
        copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
        copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
    }

    /** Takes name, location and times from the backing session, when the item has one. */
    public void updateWithBackingActivity() {
        // Items backed by other tables, such as appointments, are left unchanged. So is an item
        // whose session is not found, including one with a null oid, for which findFirstByField
        // returns null.
        if ("activities".equalsIgnoreCase(getEntityTableName())) {
            Session session = findFirstByOid(Session.class, getEntityRecordOid());
            if (session != null) {
                copyFrom(session);
            }
        }
    }

    public void copyDateValueFromSyncObject(SyncObject source, String sourceColumn, String column) {
        // A column the source lacks reads as null and is put as null, which clears the target
        // column.
        values.put(column, source.values.getAsString(sourceColumn));
    }

    /** Gives the item an oid first, so the hub can know it. */
    @Override
    public void save() {
        // An item that already has an oid keeps it, so saving again updates the stored row with
        // that oid instead of inserting a duplicate.
        if (getOid() == null) {
            setOid(UUID.randomUUID().toString());
        }
        super.save();
    }

    public void saveWithStatus(Status status) {
        setStatus(status);
        save();
    }

    public Status getStatus() {
        String status = getString("status");
        return status == null ? null : Status.valueOf(status);
    }

    public void setStatus(Status status) {
        // Requires a non-null status, since toString is called on it. The text written equals the
        // enum name that getStatus parses.
        setString("status", status.toString());
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        setString("name", name);
    }

    public String getLocation() {
        return getString("location");
    }

    public void setLocation(String location) {
        setString("location", location);
    }

    public void setLongitude(String longitude) {
        setString("longitude", longitude);
    }

    public void setLatitude(String latitude) {
        setString("latitude", latitude);
    }

    public String getEntityTableName() {
        return getString("entity_table_name");
    }

    public void setEntityTableName(String table) {
        setString("entity_table_name", table);
    }

    public String getEntityRecordOid() {
        return getString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        setString("entity_record_oid", oid);
    }

    public String getAppointmentType() {
        return getString("appointment_type");
    }

    public void setAppointmentType(String type) {
        setString("appointment_type", type);
    }

    @Override
    public Date getStartDatetime() {
        return getDate("start_datetime");
    }

    public void setStartDatetime(Date start) {
        setDate("start_datetime", start);
    }

    public Date getEndDatetime() {
        return getDate("end_datetime");
    }

    public void setEndDatetime(Date end) {
        setDate("end_datetime", end);
    }

    /** Null without a start time. */
    public TimeInterval getStartTimeInterval() {
        Date start = getStartDatetime();
        if (start == null) {
            return null;
        }
        // Formats the start with pattern "m" and divides that minute by 15 to index the four
        // quarters. For minute 47, 47 / 15 = 3 picks FOURTH_QUARTER. For minute 14, 14 / 15 = 0
        // picks FIRST_QUARTER.
        return TimeInterval.values()[Integer.parseInt(DateUtility.formattedTimestamp("m", start)) / 15];
    }

    @Override
    public String getReminderTableName() {
        // Reminders refer back to this item by the schedule_items table and the item's oid.
        return getTableName();
    }

    @Override
    public String getReminderOid() {
        return getOid();
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }
}
