package com.pelnenix.bearing.client.eventdirectory.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventOpeningActivityTest {

    private static EventOpeningActivity open(String oid, String name) {
        Intent intent = EventOpeningActivity.buildEventOpeningIntent(RuntimeEnvironment.getApplication(), oid, name, null);
        return Robolectric.buildActivity(EventOpeningActivity.class, intent).setup().get();
    }

    @Test
    public void migratesTheEventAndStartsItsSplash() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        EventOpeningActivity activity = open("E1", "Harbour Expo");
        assertEquals("Opening Harbour Expo…", ((TextView) activity.findViewById(R.id.downloading_progress_hint)).getText().toString());
        TestSupport.await(activity::isFinishing);
        Intent splash = StartTestData.nextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        assertEquals("E1", ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("E1", Event.getSelectedEventOid());
        assertEquals("E1", StorageManager.getEventDatabaseOid());
    }

    @Test
    public void migrationErrorShowsItsDialogWhoseOkLeaves() {
        EventOpeningActivity activity = open("E9", "Unknown");
        String tag = AlertDialogFragment.class.getSimpleName();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertEquals("The event could not be opened.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(activity::isFinishing);
        assertTrue(StartTestData.nextStartedActivity() == null);
    }
}
