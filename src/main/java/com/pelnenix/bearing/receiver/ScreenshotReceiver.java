/*
 * Takes a broadcast that carries a screenshot-mode flag and an URL, stores both through
 * PreferencesHelper, and, when an URL is present, opens the event named by the URL's eventOid
 * query parameter. onReceive hands the event id and URL to migrateAndLaunchEventNxUrl. That method
 * looks up and migrates the event on a background thread, then starts EventGuideController on the
 * main thread. The launch happens only if migration returned SUCCESS and the reloaded event is
 * downloaded.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.CCLogger;

public class ScreenshotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            boolean isScreenshotMode = intent.getBooleanExtra("screenshot_mode", false);
            String screenshotNxUrl = intent.getStringExtra("screenshot_nx_url");

            // Both values are stored before the null check, so a broadcast without the extras
            // still passes false and a null URL to the helper.
            PreferencesHelper.setIsScreenshotMode(isScreenshotMode);
            PreferencesHelper.setScreenshotNxUrl(screenshotNxUrl);
            // Without a URL there is no event to open.
            if (screenshotNxUrl == null) return;

            Uri screenshotNxUri = Uri.parse(screenshotNxUrl);
            // The id comes from the query string, so "...?eventOid=42" yields "42". An URL without
            // that parameter passes null on.
            migrateAndLaunchEventNxUrl(screenshotNxUri.getQueryParameter("eventOid"), screenshotNxUrl);
        }
    }

    private void migrateAndLaunchEventNxUrl(final String eventOid, final String nxUrl) {
        //Migrate the event first
        new AsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>() {
            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... voids) {
                // GENERAL_ERROR is the default, and it is what comes back when no event matches
                // the id.
                EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.MigrationStatus.GENERAL_ERROR;
                Event event = SyncObject.findFirstByOid(Event.class, eventOid);
                if (event != null) {
                    status = EventMigrationTask.newInstance(event.getOid()).migrateEvent();
                } else {
                    // cancel(false) marks the task cancelled without interrupting it. AsyncTask
                    // then hands the result to onCancelled instead of onPostExecute, so nothing is
                    // launched.
                    cancel(false);
                }
                return status;
            }

            @Override
            protected void onPostExecute(EventDatabaseMigrationUtility.MigrationStatus migrationStatus) {
                super.onPostExecute(migrationStatus);
                if (isCancelled()) return;
                //Then launch the event if migration was successful.
                if (migrationStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                    // The event is read again here because doInBackground keeps no reference to
                    // it, and isDownloaded is checked on this fresh copy.
                    Event event = SyncObject.findFirstByOid(Event.class, eventOid);
                    if (event != null && event.isDownloaded()) {
                        Event.setSelectedEvent(event);
                        Bundle extraData = new Bundle();
                        extraData.putParcelable("com.pelnenix.activeEvent", event);

                        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                        // The activity is started from the application context rather than an
                        // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
                        launchIntent.setData(Uri.parse(nxUrl));
                        launchIntent.putExtras(extraData);
                        launchIntent.putExtra("nx_url_to_open_next", nxUrl);
                        launchIntent.putExtra("eventOid", eventOid);
                        launchIntent.putExtra("com.pelnenix.activeEvent", event);
                        launchIntent.putExtra("com.pelnenix.extraData", extraData);
                        ApplicationDelegate.getContext().startActivity(launchIntent);
                    } else {
                        // Reached only when migration succeeded but the event is missing or not
                        // downloaded; any other migration status is dropped silently.
                        CCLogger.warn(ScreenshotReceiver.class.getSimpleName(), "openEventUrl",
                                "event is not downloaded. Ignoring navigation.");
                    }
                }
            }
        }.execute();
    }
}
