/*
 * Drives the QR scanning activity under Robolectric: a stub camera is handed a code, the test
 * waits for the post-scan dialog, taps one of its list entries and inspects the activity started
 * next. The contact test scans the same MECARD twice and expects one stored contact and a
 * different toast the second time. The link test expects a URL to open a view intent and Cancel to
 * relaunch the scanner.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.camera.QrCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRScanControllerTest {

    /** Scans the code and taps the named action of the post-scan dialog; returns the started intent. */
    private static Intent scanAndChoose(String code, String action) {
        // A fresh activity is built on every call, so the second scan in a test never reuses the
        // scanner that finished after the first.
        QRScanController scanner = Robolectric.buildActivity(QRScanController.class).setup().get();
        QrCamera.holdUp(code);
        // The dialog appears only after the camera reports the code, so the test polls for the
        // fragment and then for its dialog before touching the list.
        TestSupport.await(() -> scanner.getSupportFragmentManager().findFragmentByTag("PostScanDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("PostScanDialogFragment");
        TestSupport.await(() -> dialog.getDialog() != null);
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown label; if none equals action nothing is clicked
            // and the isFinishing assertion below fails.
            if (action.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
        assertTrue(scanner.isFinishing());
        // Robolectric removes the intent from the application's started-activity queue, so each
        // call returns only what its own scan launched.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void addsAScannedContactOnceAndOpensIt() {
        StorageManager.getInstance().openEventDatabase("E1");
        String card = "MECARD:N:Lee,Ann;EMAIL:ann@example.com;;";
        Intent guide = scanAndChoose(card, "Add as Contact");
        assertEquals("Ann Lee was added to your contacts.", ShadowToast.getTextOfLatestToast());
        assertEquals(EventGuideController.class.getName(), guide.getComponent().getClassName());
        // The guide is told to open the new contact's detail, whose oid follows "oid=" in this
        // link.
        assertTrue(guide.getStringExtra("nx_url_to_open_next").startsWith("nx://detail?tableName=contacts&oid="));

        scanAndChoose(card, "Add as Contact");
        assertEquals("Ann Lee is already in your contacts.", ShadowToast.getTextOfLatestToast());
        // A null selection counts every contact, proving the repeated scan inserted no second row.
        assertEquals(1, Contact.getCount(Contact.class, null, null));
    }

    @Test
    public void followsLinksAndCancelRestartsTheScanner() {
        Intent link = scanAndChoose("https://example.com/talk", "Follow Link");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/talk", link.getDataString());
        Intent again = scanAndChoose("plain text", "Cancel");
        assertEquals(QRScanController.class.getName(), again.getComponent().getClassName());
    }
}
