/*
 * Writes each attendee row's sort_index as its 0-based position under the given sort order's ORDER
 * BY, in one transaction on a background thread, so later queries can order by sort_index alone.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/** Numbers the open event's attendees (sort_index 0, 1, ...) in the given order, in the background. */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {

    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // Without a writable database the task does nothing.
        if (db == null) {
            return null;
        }
        // Only pk is read; the cursor is walked inside the transaction and closed in the finally
        // block.
        Cursor attendees = db.query("attendees", new String[]{"pk"}, null, null, null, null, sortOrder.getOrderBy());
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // One ContentValues is reused, each pass overwriting sort_index, e.g. rows with pk 7,
            // 3 and 9 in sort order get 0, 1 and 2.
            for (int index = 0; attendees.moveToNext(); index++) {
                values.put("sort_index", index);
                db.update("attendees", values, "pk = ?", new String[]{attendees.getString(0)});
            }
            // If any update throws, the transaction is never marked successful and endTransaction
            // rolls back all of the updates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            attendees.close();
        }
        return null;
    }
}
