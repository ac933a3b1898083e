/*
 * Tests the reminder dialog on its own. A schedule item at 15:00 and a reminder firing at 14:45
 * are seeded, and the dialog is shown over a ScheduleActivity with a host fragment as its target.
 * Choosing an entry must report back to that target, change the stored reminder and schedule an
 * alarm at its fire date.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import static com.pelnenix.bearing.ScheduleTestData.row;
import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ScheduleTestData;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppointmentViewModelTest {

    /**
     * Host fragment that catches the dialog's result; only request code 9001 is recorded, any
     * other code is ignored.
     */
    public static class Target extends Fragment {
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 9001) {
                result = data;
            }
        }
    }

    @Test
    public void reminderDialogShowsTheIntervalAndSetsTheChosenOne() throws Exception {
        ScheduleTestData.openEvent();
        row("schedule_items", "oid", "x", "name", "Vendor call", "start_datetime", "2030-05-01 15:00:00");
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, "x");
        // The fire date is 15 minutes before the start, which the dialog title is expected to show
        // as "15 minutes before".
        row("reminders", "oid", "r", "entity_table_name", "schedule_items", "entity_record_oid", "x",
                "start_datetime", "2030-05-01 15:00:00", "fire_date", "2030-05-01 14:45:00");
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        Target target = new Target();
        // commitNow attaches the target at once, before it is set as the dialog's target.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        SessionDetailReminderDialogFrag dialog = new SessionDetailReminderDialogFrag();
        dialog.setRemindable(item);
        // Only a result sent with request code 9001 reaches target.result, so the await below
        // needs the dialog to answer with that code rather than the 0 passed here.
        dialog.setTargetFragment(target, 0);
        dialog.show(activity.getSupportFragmentManager(), "reminder");
        // Idling the main looper lets the dialog fragment build its AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Set reminder - 15 minutes before", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());

        // The entry at position 1 is the one expected to mean 60 minutes.
        alert.getListView().performItemClick(null, 1, 1);
        await(() -> target.result != null);
        assertTrue(target.result.getBooleanExtra("CREATED_OR_UPDATED", false));
        assertEquals(60, Reminder.reminderForRemindable(item).getMinutesBefore());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must fire exactly at the updated reminder's fire date.
        assertEquals(Reminder.reminderForRemindable(item).getFireDate().getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // A null remindable gives no reminder rather than an error.
        assertNull(Reminder.reminderForRemindable(null));
    }
}
