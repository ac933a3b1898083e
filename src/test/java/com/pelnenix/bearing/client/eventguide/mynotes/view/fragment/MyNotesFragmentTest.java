/*
 * Drives the notes section from start to finish. Notes placed on a stub hub reach the local store
 * through the sync that opening the event starts. The list screen then shows them, and a long
 * press opens a delete confirmation. The test checks the ordering, that cancelling keeps the note,
 * and that confirming removes it locally and marks it deleted on the hub.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.GuideFragmentActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyNotesFragmentTest {

    private HubServer hub;

    /**
     * Sync runs on a shared singleton, so it is stopped before the hub goes down and does not
     * carry on into later tests.
     */
    @After
    public void stop() {
        SynchronizationClient.getInstance().stopSync();
        hub.stop();
    }

    /**
     * Each note is owned by U1 in event E1 and linked to activity S1, whose name the list shows
     * under the message.
     */
    private void hubNote(String oid, String message, String createdAt) throws Exception {
        hub.put("compass_items", new JSONObject().put("oid", oid).put("event_oid", "E1").put("owner_oid", "U1").put("item_type", "note")
                .put("message", message).put("created_at", createdAt).put("entity_table_name", "activities").put("entity_record_oid", "S1"));
    }

    @Test
    public void syncedNotesShowNewestFirstAndOneIsDeletedAfterACancel() throws Exception {
        hub = TestSupport.startHub();
        hubNote("N1", "Ask about slides", "2030-05-01 09:00:00");
        hubNote("N2", "Meet Bo", "2030-05-01 10:00:00");
        Event.setSelectedEvent(new JSONObject().put("oid", "E1"));
        StorageManager.getInstance().openEventDatabase("E1").execSQL("INSERT INTO activities (oid, name) VALUES ('S1', 'Keynote')");
        TestSupport.signIn("U1");
        Robolectric.buildActivity(SplashController.class).setup(); // opening the event starts its sync
        // Waiting for the newer note confirms the download has finished before the screen opens.
        await(() -> CompassItem.findFirstByOid(CompassItem.class, "N2") != null);

        GuideFragmentActivity screen = TestSupport.openSection("My Notes", GuideFragmentActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getCount() == 2);
        // N2 was created an hour after N1, so newest-first puts it at position zero. Each row is
        // the message, a newline, then the linked activity's name.
        assertEquals("Meet Bo\nKeynote", list.getItemAtPosition(0));
        // The same row is long-pressed twice. The first dialog is cancelled, which must keep both
        // notes, and the second is confirmed, which deletes N2.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // Idling the main looper runs the dialog fragment transaction, so the lookup by tag
            // can find it.
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(MyNoteDeletionConfirmDialog.TAG);
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        }
        await(() -> list.getCount() == 1);
        assertEquals("Ask about slides\nKeynote", list.getItemAtPosition(0));
        // The deletion reaches the hub as a _deleted flag on the row, which is still returned.
        await(() -> hub.get("compass_items", "N2").optBoolean("_deleted"));
    }
}
