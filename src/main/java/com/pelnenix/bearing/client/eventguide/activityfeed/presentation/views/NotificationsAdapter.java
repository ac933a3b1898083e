/*
 * Binds notification rows from a cursor: the superclass is given the "message" and "published_at"
 * columns, and each row's title is bold unless its notification_state equals the string form of
 * READ.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.database.Cursor;
import android.graphics.Typeface;

import com.pelnenix.bearing.client.model.Notification;

/** The notifications: message and time, unread ones in bold. */
public class NotificationsAdapter extends CursorListAdapter {

    public NotificationsAdapter(Cursor cursor) {
        super(cursor, "message", "published_at");
    }

    @Override
    protected void onBind(RowHolder holder, Cursor cursor) {
        // A null or any other stored state counts as unread, because only an exact match with READ
        // clears the bold.
        boolean unread = !Notification.NotificationState.READ.toString()
                .equals(cursor.getString(cursor.getColumnIndexOrThrow("notification_state")));
        holder.title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
    }
}
