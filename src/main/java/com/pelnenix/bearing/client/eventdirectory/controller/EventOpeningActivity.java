/*
 * Opens a chosen event. It reads the event oid, name and secret from the launching intent,
 * registers for that event's notifications the first time the oid is opened, and shows a loading
 * hint. On resume it starts a background task that loads the event record, stores any secret
 * given, and migrates the event's data. The result is acted on only while the activity is still in
 * front. On success the event is selected and handed to the splash screen, and this activity
 * finishes; on an error a dialog backs out. migrationTask is set while a run is under way, and
 * onPauseCalled is set by onPause and cleared by onResume.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.NewRelic;

public class EventOpeningActivity extends BaseGameActivity implements IScreenLockable {

    String eventOid;
    String eventName;
    String eventSecret;

    private AsyncTask migrationTask;
    private boolean onPauseCalled;
    Event event;

    /**
     * Builds the intent that onCreate reads back, so the three extra keys must match those read
     * there.
     */
    public static Intent buildEventOpeningIntent(final Context context, final String eventOid, final String eventName, final String eventSecret) {
        final Intent i = new Intent(context, EventOpeningActivity.class);
        i.putExtra("eventOid", eventOid);
        i.putExtra("eventName", eventName);
        i.putExtra("eventSecret", eventSecret);

        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();

        setContentView(R.layout.event_opening_layout);

        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");
        eventSecret = getIntent().getStringExtra("eventSecret");

        // The flag is stored before registering, so notification registration runs only on the
        // first open of each event oid.
        if (!PreferencesHelper.hasEventOpenedBefore(eventOid)) {
            PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
            NotificationSyncHelper.registerForEventNotifications(eventOid);
        }

        TextView downloadingProgressHint = findViewById(R.id.downloading_progress_hint);
        downloadingProgressHint.setText(getString(R.string.event_loading_opening_help_text, eventName));

        showSpinner();
    }

    private void showSpinner() {
        // Only non-custom apps swap the default spinner for the hub spinner; custom apps leave
        // both spinners as the layout sets them.
        if (!ApplicationDelegate.isCustomApp()) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AndroidUtility.dismissKeyboard(this);
        // Cleared here so that a migration finishing while the activity is in front acts on its
        // result.
        onPauseCalled = false;

        // migrationTask stays non-null until onPostExecute clears it, so coming back during a run
        // does not start a second one. If a run finished while the activity was paused, its result
        // was dropped, and this starts a new run.
        if (migrationTask == null) {
            executeEventMigrationTask();
        }
    }

    public void executeEventMigrationTask() {
        migrationTask = new AsyncTask<Void, Void, MigrationStatus>() {
            @Override
            protected MigrationStatus doInBackground(Void... params) {
                // Runs off the main thread; the loaded record is kept in the field for launchEvent
                // to select and pass on.
                event = SyncObject.findFirstByOid(Event.class, eventOid);

                // A secret passed in the intent is saved onto the stored record before migrating;
                // a null or empty secret leaves the record as it is.
                if (!TextUtils.isEmpty(eventSecret)) {
                    event.setEventSecret(eventSecret);
                    event.save();
                }
                return new EventMigrationTask(eventOid).migrateEvent();
            }

            @Override
            protected void onPostExecute(MigrationStatus migrationStatus) {
                super.onPostExecute(migrationStatus);
                // Cleared before the result is checked, so a later onResume can start a fresh run
                // even when this result is dropped.
                migrationTask = null;
                // if the user moved away from this activity, the result is disregarded
                if (!isFinishing() && !onPauseCalled) {
                    openEventWithMigrationResult(migrationStatus);
                }
            }
        }.execute();

    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
    }

    protected void openEventWithMigrationResult(MigrationStatus migrationStatus) {
        switch (migrationStatus) {
            case SUCCESS:
                launchEvent();
                break;
            case OUT_OF_SPACE_ERROR:
                showOutOfSpaceError();
                break;
            case GENERAL_ERROR:
                showGeneralMigrationError();
                break;
            // Any other status does nothing, which leaves the loading screen showing.
            default:
                break;
        }
    }

    private void launchEvent() {
        //This covers cases where eventOid is null or empty.
        if (!TextUtils.isEmpty(eventOid)) {
            NewRelic.setAttribute(TrackedParameterType.EVENT_OID.toString(), eventOid);
        }

        // The event is both made the selected event and put on the intent for SplashController.
        Event.setSelectedEvent(event);

        // Banner rotation for this event starts again from index 0 on each open.
        PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);

        Intent intent = new Intent(EventOpeningActivity.this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);

        startActivity(intent);

        AuthenticationHelper.checkUserAccess(this);

        // If a synchronization check can be made, do it now while online
        CheckAccessTokenExpiry.checkWhileOnline();

        // Finished after starting the splash screen, so going back from the event does not return
        // to this loading screen.
        finish();
    }

    private void showOutOfSpaceError() {
        AlertDialogFragment.buildAndShowDialog(R.string.event_download_failed_to_open_event_dialog_title, R.string.event_database_migration_out_of_space_error_message, R.string.universal_ok, this, new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                // The dialog's only button leaves through onBackPressed without opening the event.
                onBackPressed();
            }
        });
    }

    private void showGeneralMigrationError() {
        AlertDialogFragment.buildAndShowDialog(R.string.event_download_failed_to_open_event_dialog_title, R.string.directory_event_open_failed_message, R.string.universal_ok, this, new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                onBackPressed();
            }
        });
    }

    @Override
    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }
}
