/*
 * Drives the access-code dialog that opens when a private event is picked from the event
 * directory, using a stub hub that holds private event P1 with its code and secret. Setup searches
 * the directory, taps the single result and takes the dialog the fragment shows. The submit helper
 * types a code, taps the download button and returns the failure text once it is visible. The
 * tests cover a disabled button with no code, a wrong code, a right code typed in lower case, and
 * no network.
 */
package com.pelnenix.bearing.client.navigation.access;

import static com.pelnenix.bearing.client.eventdirectory.controller.StartTestData.find;
import static com.pelnenix.bearing.client.eventdirectory.controller.StartTestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.StartTestData;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckEventAccessDialogTest {

    private HubServer hub;
    private AlertDialog dialog;

    @Before
    public void openThePrivateEventsRow() throws Exception {
        hub = TestSupport.startHub();
        // P1 is private with access code ROWAN42 and secret s-1; the test expects that secret on
        // the started intent.
        hub.put("events", new JSONObject("{oid: 'P1', name: 'Board Retreat', is_private: true, access_code: 'ROWAN42',"
                + " event_secret: 's-1', tables: {locations: [{oid: 'L1', name: 'Lodge'}]}}"));
        StartTestData.startupDone();
        StartTestData.holdEvent("P1", "Board Retreat", false, true);
        EventDirectoryController activity = StartTestData.launchDirectory(new Intent());
        View root = activity.getWindow().getDecorView();
        ((EventDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment")).doSearch("board");
        TestSupport.await(() -> rows(root) == 1);
        find(root, ListView.class, v -> true).performItemClick(null, 0, 0);
        // The dialog fragment appears after the click rather than during it, so the test polls for
        // its tag before reading the dialog.
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CheckEventAccessDialog") != null);
        dialog = (AlertDialog) ((CheckEventAccessDialog) activity.getSupportFragmentManager().findFragmentByTag("CheckEventAccessDialog")).getDialog();
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /**
     * Waits until the failure message is visible, so this helper only suits codes that are
     * expected to fail.
     */
    private String submit(String code) {
        ((TextView) dialog.findViewById(R.id.event_passcode)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView failure = dialog.findViewById(R.id.failure_message);
        TestSupport.await(() -> failure.getVisibility() == View.VISIBLE);
        return failure.getText().toString();
    }

    @Test
    public void emptyCodeKeepsTheButtonOffAndAWrongOneShowsTheDownloadError() {
        Button download = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Download event", download.getText().toString());
        // No code has been typed yet, so the button starts disabled.
        assertFalse(download.isEnabled());
        assertEquals("The event could not be downloaded. Check the code and try again.", submit("OAK11"));
        // A rejected code leaves P1 not downloaded.
        assertFalse(Event.findFirstByOid(Event.class, "P1").isDownloaded());
    }

    @Test
    public void rightCodeStartsTheReturnedIntent() {
        ((TextView) dialog.findViewById(R.id.event_passcode)).setText("rowan42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // started[0] keeps the first intent seen, so later polls stop calling nextStartedActivity
        // and don't consume another one.
        TestSupport.await(() -> started[0] != null || (started[0] = StartTestData.nextStartedActivity()) != null);
        assertEquals(EventOpeningActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("s-1", started[0].getStringExtra("eventSecret"));
        assertTrue(Event.findFirstByOid(Event.class, "P1").isDownloaded());
        // The dialog closes once the event opens.
        TestSupport.await(() -> !dialog.isShowing());
    }

    @Test
    public void offlineShowsTheRetryText() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app offline, so even the right code fails with the retry
        // text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Could not connect. Please try again.", submit("ROWAN42"));
    }
}
