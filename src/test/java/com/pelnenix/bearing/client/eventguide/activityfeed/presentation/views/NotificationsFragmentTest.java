package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.GuideFragmentActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    /**
     * Inserts one UNREAD notification into the given event database; the published_at text decides
     * the list order.
     */
    private static void notification(SQLiteDatabaseHolder db, String oid, String message, String publishedAt) {
        ContentValues row = new ContentValues();
        row.put("oid", oid);
        row.put("message", message);
        row.put("published_at", publishedAt);
        row.put("notification_state", Notification.NotificationState.UNREAD.toString());
        db.insert("notifications", null, row);
    }

    @Test
    public void listsTheNotificationsNewestFirstAndMarksTheShownOnesReadOnLeaving() throws Exception {
        Event.setSelectedEvent(new JSONObject().put("oid", "E1"));
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase("E1");
        notification(db, "N1", "Doors open", "2024-05-01 08:00:00");
        notification(db, "N2", "Keynote moved", "2024-05-01 09:30:00");
        notification(db, "N3", "Lunch", "2024-05-01 12:00:00");
        AtomicBoolean told = new AtomicBoolean();
        // The observer only records that some state change was announced.
        Notification.registerStateChangeObserver((o, arg) -> told.set(true));

        ActivityController<GuideFragmentActivity> controller = Robolectric.buildActivity(GuideFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nx://notifications"))).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        // Layout creates the child views, so the first two rows can be read by position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView newest = list.getChildAt(0).findViewById(android.R.id.text1);
        // N3 has the latest published_at, so it comes first, then N2, then N1.
        assertEquals("Lunch", newest.getText().toString());
        // An unread row is drawn in bold.
        assertEquals(Typeface.BOLD, newest.getTypeface().getStyle());
        assertEquals("Keynote moved", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // This row is added after the list was built, so it is not among the shown rows.
        notification(db, "N4", "Arrived after the list showed", "2024-05-01 13:00:00");
        // Pausing marks the shown rows read; the wait lets that finish and the observer fire
        // before the checks.
        controller.pause();
        TestSupport.await(told::get);
        try (Cursor states = db.rawQuery("SELECT oid FROM notifications WHERE notification_state = 'READ' ORDER BY oid", null)) {
            // The three listed rows, N1 to N3, are now READ.
            assertEquals(3, states.getCount());
        }
        // N4 was never shown, so it is still UNREAD.
        assertEquals(1, (int) Notification.getCount(Notification.class, "notification_state = 'UNREAD' AND oid = 'N4'", null));
        assertTrue(told.get());
    }
}
