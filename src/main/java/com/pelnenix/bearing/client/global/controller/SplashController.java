package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * The splash of an opened event: it opens the event's database when another one is open, starts its sync,
 * then hands over to the event's guide (with any URL to open next) and closes.
 */
public class SplashController extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = getIntent().getParcelableExtra(IntentBuilder.ACTIVE_EVENT);
        if (event == null) {
            event = Event.getSelectedEvent();
        } else if (Event.getSelectedEvent() == null) {
            Event.setSelectedEvent(event);
        }
        Intent guide = new Intent(this, EventGuideController.class);
        if (event != null) {
            guide.putExtra(IntentBuilder.ACTIVE_EVENT, event);
        }
        String next = getIntent().getStringExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT);
        if (next != null) {
            guide.putExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT, next);
        }
        String oid = event == null ? null : event.getOid();
        if (oid == null || oid.equals(StorageManager.getEventDatabaseOid())) {
            openGuide(guide, oid);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            new EventMigrationTask(oid).migrateEvent();
            runOnUiThread(() -> openGuide(guide, oid));
        });
    }

    /** Starts the event's sync once its database is open, then opens its guide. */
    private void openGuide(Intent guide, String oid) {
        if (oid != null && oid.equals(StorageManager.getEventDatabaseOid())) {
            SynchronizationClient.getInstance().startSync(0);
        }
        startActivity(guide);
        finish();
    }
}
