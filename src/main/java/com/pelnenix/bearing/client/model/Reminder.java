package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Date;
import java.util.UUID;

/** An alert before a schedule item starts (the event database's reminders table). */
public class Reminder extends SyncObject {

    @Override
    public String getTableName() {
        return "reminders";
    }

    /** The stored reminder of the item, or null. */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        if (remindable == null || remindable.getReminderOid() == null) {
            return null;
        }
        return findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                remindable.getReminderTableName(), remindable.getReminderOid());
    }

    /** A new, unsaved reminder of the item. */
    public static Reminder create(IRemindable remindable) {
        Reminder reminder = new Reminder();
        reminder.setOid(UUID.randomUUID().toString());
        reminder.setString("entity_table_name", remindable.getReminderTableName());
        reminder.setString("entity_record_oid", remindable.getReminderOid());
        return reminder;
    }

    /** Re-reads every reminder's item of the open event and moves or drops its alert to match (after a sync). */
    public static void updateAllReminders(String eventOid) {
        if (eventOid == null || !eventOid.equals(StorageManager.getEventDatabaseOid())) {
            return;
        }
        ReminderManager manager = new ReminderManager(ApplicationDelegate.getContext());
        for (Reminder reminder : findByCriteria(Reminder.class, null, "pk")) {
            manager.update(reminder);
        }
    }

    /** Sets the alert to the given minutes before the start. */
    public void setTimes(String title, Date start, int minutesBefore) {
        setString("title", title);
        setDate("start_datetime", start);
        setDate("fire_date", new Date(start.getTime() - minutesBefore * 60000L));
    }

    public int getMinutesBefore() {
        return (int) ((getStartDatetime().getTime() - getFireDate().getTime()) / 60000L);
    }

    public String getEntityTableName() {
        return getString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getString("entity_record_oid");
    }

    public String getTitle() {
        return getString("title");
    }

    public Date getStartDatetime() {
        return getDate("start_datetime");
    }

    public Date getFireDate() {
        return getDate("fire_date");
    }
}
