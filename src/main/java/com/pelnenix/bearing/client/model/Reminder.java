package com.pelnenix.bearing.client.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.Date;

/** An alert before a session or schedule item starts (the event database's reminders table). */
public class Reminder extends SyncObject {

    /** The broadcast an alarm sends, with the reminder's oid as "reminder_oid". */
    public static final String ACTION_REMIND = "com.pelnenix.bearing.REMIND";

    @Override
    public String getTableName() {
        return "reminders";
    }

    /**
     * Re-reads each reminder's item (schedule_items or activities) of the open event and moves the alert to
     * keep its lead time before the item's start, or drops it when the item is gone; alarms follow.
     */
    public static void updateAllReminders(String eventOid) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null || eventOid == null || !eventOid.equals(StorageManager.getEventDatabaseOid())) {
            return;
        }
        Context context = ApplicationDelegate.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Reminder reminder : findByCriteria(Reminder.class, null, PK)) {
            String table = reminder.getString("entity_table_name");
            if (!"schedule_items".equals(table) && !"activities".equals(table)) {
                continue;
            }
            Date start = null;
            Cursor item = db.query(table, new String[]{"start_datetime"}, "oid = ?",
                    new String[]{reminder.getString("entity_record_oid")}, null, null, null);
            try {
                if (item.moveToFirst()) {
                    Reminder read = new Reminder();
                    read.setString("start_datetime", item.getString(0));
                    start = read.getDate("start_datetime");
                }
            } finally {
                item.close();
            }
            Intent intent = new Intent(ACTION_REMIND).setPackage(context.getPackageName()).putExtra("reminder_oid", reminder.getOid());
            PendingIntent alarm = PendingIntent.getBroadcast(context, (int) reminder.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.cancel(alarm);
            if (start == null) {
                reminder.delete();
                continue;
            }
            Date oldStart = reminder.getDate("start_datetime");
            Date oldFire = reminder.getDate("fire_date");
            long lead = oldStart == null || oldFire == null ? 0 : oldStart.getTime() - oldFire.getTime();
            Date fire = new Date(start.getTime() - lead);
            reminder.setDate("start_datetime", start);
            reminder.setDate("fire_date", fire);
            reminder.save();
            if (fire.after(new Date())) {
                alarms.set(AlarmManager.RTC_WAKEUP, fire.getTime(), alarm);
            }
        }
    }
}
