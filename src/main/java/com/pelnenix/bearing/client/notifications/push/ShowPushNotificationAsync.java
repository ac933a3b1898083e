/*
 * Shows one push as a notification. The background step looks up the push's event by event_oid to
 * choose a title. The UI-thread step creates the channel on Android O and later, then posts a
 * notification whose tap sends a broadcast carrying the push Bundle. The Bundle is kept in a field
 * between the two steps, so each instance serves a single push.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/** Shows a push in the notification area; tapping it broadcasts the push to {@link PushNotificationSelectedReceiver}. */
public class ShowPushNotificationAsync extends AsyncTask<Bundle, Void, String> {

    static final String CHANNEL = "event_notifications";
    /**
     * Set in doInBackground and read in onPostExecute, which the task framework runs in that
     * order.
     */
    private Bundle push;

    /** The title: the name of the push's event, or the app's name. */
    @Override
    protected String doInBackground(Bundle... pushes) {
        push = pushes[0];
        // A missing event_oid, an unknown event or a nameless event falls back to the app name.
        Event event = SyncObject.findFirstByOid(Event.class, push.getString("event_oid"));
        return event != null && event.getName() != null ? event.getName()
                : ApplicationDelegate.getContext().getString(R.string.app_name);
    }

    @Override
    protected void onPostExecute(String title) {
        Context context = ApplicationDelegate.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The current time, cut to an int, is both the notification id and the PendingIntent
        // request code. Each push therefore gets its own notification and its own intent extras
        // instead of replacing the previous one. Two pushes in the same millisecond would share
        // them.
        int id = (int) System.currentTimeMillis();
        Intent selected = new Intent(context, PushNotificationSelectedReceiver.class).putExtra("extraPushNotification", push);
        PendingIntent tap = PendingIntent.getBroadcast(context, id, selected,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_default)
                .setContentTitle(title)
                .setContentText(push.getString("message", ""))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
