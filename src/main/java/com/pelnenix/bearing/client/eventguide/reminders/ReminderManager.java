/*
 * Creates, moves and removes reminders for remindable items, keeping each saved Reminder row and
 * its alarm in step: each change saves or deletes the row, then sets or cancels the alarm built by
 * alert. The alarm fires a broadcast to ReminderReceiver. The intent's data is unique per reminder
 * oid, so one reminder always maps to the same PendingIntent; setting it again replaces its alarm,
 * and cancel finds it.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

/** Keeps reminders (rows and alarms) for schedule items, as chosen from R.array.reminder_intervals. */
public class ReminderManager {

    /** Minutes before the start for each entry of R.array.reminder_intervals; entry 0 is "no reminder". */
    private static final int[] MINUTES_BEFORE = {0, 60, 30, 15, 5};

    private final Context context;

    public ReminderManager(Context context) {
        // The application context is held, not the caller's, so no activity is kept alive by this
        // manager.
        this.context = context.getApplicationContext();
    }

    /** Option 0 removes the item's reminder; the others set it. True when a reminder was created or updated. */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int index, IRemindable remindable, TrackedParameterContext context) {
        if (index < 0 || index >= MINUTES_BEFORE.length || remindable == null) {
            throw new IllegalArgumentException("no reminder option " + index + " for " + remindable);
        }
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (index == 0) {
            if (reminder != null) {
                remove(reminder);
            }
            // Removing a reminder, or choosing none when there was none, returns false.
            return false;
        }
        if (remindable.getStartDatetime() == null) {
            throw new IllegalStateException("no start time to remind of: " + remindable);
        }
        if (reminder == null) {
            reminder = Reminder.create(remindable);
        }
        // E.g. index 2 fires 30 minutes before the start; an item that already has a reminder
        // reuses its row, so choosing again moves it instead of adding a second.
        reminder.setTimes(remindable.getReminderTitle(), remindable.getStartDatetime(), MINUTES_BEFORE[index]);
        reminder.save();
        schedule(reminder);
        return true;
    }

    /** Moves the reminder with its item (same minutes before), or drops it when the item is gone. */
    public void update(Reminder reminder) {
        // Only reminders on schedule_items are looked up; any other table gives null, and the
        // reminder is removed.
        ScheduleItem item = "schedule_items".equals(reminder.getEntityTableName())
                ? SyncObject.findFirstByOid(ScheduleItem.class, reminder.getEntityRecordOid()) : null;
        if (item == null || item.getStatus() == ScheduleItem.Status.deleted) {
            remove(reminder);
            return;
        }
        // The item is refreshed from its backing activity before its name and start are read.
        item.updateWithBackingActivity();
        if (item.getStartDatetime() == null) {
            remove(reminder);
            return;
        }
        reminder.setTimes(item.getName(), item.getStartDatetime(), reminder.getMinutesBefore());
        reminder.save();
        schedule(reminder);
    }

    private void remove(Reminder reminder) {
        alarms().cancel(alert(reminder));
        reminder.delete();
    }

    private void schedule(Reminder reminder) {
        // RTC_WAKEUP takes a wall-clock fire time and wakes the device.
        alarms().set(AlarmManager.RTC_WAKEUP, reminder.getFireDate().getTime(), alert(reminder));
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent alert(Reminder reminder) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setData(Uri.parse("reminder://" + reminder.getOid()))
                .putExtra(ReminderReceiver.EXTRA_TITLE, reminder.getTitle());
        // The request code 0 is shared by all reminders; the data URI tells them apart, and
        // FLAG_UPDATE_CURRENT puts the newest title into an existing intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
