package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MyNoteDeletionConfirmDialogTest {

    private HubServer hub;

    @After
    public void stopHub() {
        hub.stop();
    }

    private static AlertDialog show(AppCompatActivity activity, MyNoteDeletionConfirmDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "delete");
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void deleteRemovesTheNoteCancelOnlyDismisses() throws Exception {
        hub = TestSupport.startHub();
        StorageManager.getInstance().openEventDatabase("E1").execSQL("INSERT INTO compass_items (oid, item_type, message) VALUES ('N1', 'note', 'Remember')");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicInteger deleted = new AtomicInteger();

        MyNoteDeletionConfirmDialog cancel = MyNoteDeletionConfirmDialog.newInstance(SyncObject.findFirstByOid(CompassItem.class, "N1"));
        cancel.setOnDeletedListener(deleted::incrementAndGet);
        show(activity, cancel).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(cancel.isAdded());
        assertNotNull(SyncObject.findFirstByOid(CompassItem.class, "N1"));

        MyNoteDeletionConfirmDialog delete = MyNoteDeletionConfirmDialog.newInstance(SyncObject.findFirstByOid(CompassItem.class, "N1"));
        delete.setOnDeletedListener(deleted::incrementAndGet);
        show(activity, delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, deleted.get());
        assertNull(SyncObject.findFirstByOid(CompassItem.class, "N1"));
        TestSupport.await(() -> hub.get("compass_items", "N1") != null);
        assertEquals(true, hub.get("compass_items", "N1").getBoolean("is_deleted"));
    }
}
