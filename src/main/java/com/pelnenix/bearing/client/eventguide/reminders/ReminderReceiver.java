package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;

/** Shows the notification of a reminder whose alarm went off. */
public class ReminderReceiver extends BroadcastReceiver {

    static final String EXTRA_TITLE = "title";
    private static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; creating one with an existing id adds no second
        // channel, so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The tag is the reminder's data URI and the id is 0, so each reminder has its own
        // notification, and a repeat replaces it instead of stacking.
        manager.notify(intent.getDataString(), 0, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_default)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(context.getString(R.string.reminder_starts_soon))
                .setAutoCancel(true)
                .build());
    }
}
