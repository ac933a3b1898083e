package com.pelnenix.bearing.beacons;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.stubs.beacons.BeaconScanner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Watches the beacon regions of the open event (its beacon_triggers) through the beacon scanner and
 * records each region's entry, exit and notification times in the beacon history table.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Starts (or refreshes) monitoring; reason says what asked for it. */
    public static void startService(Context context, String reason) {
        context.startService(new Intent(context, BeaconMonitoringService.class).putExtra("reason", reason));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String reason = intent == null ? null : intent.getStringExtra("reason");
        worker.execute(() -> monitor(reason));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        BeaconScanner.getInstance().stopMonitoring();
        worker.shutdown();
        super.onDestroy();
    }

    private void monitor(String reason) {
        BeaconScanner scanner = BeaconScanner.getInstance();
        scanner.stopMonitoring();
        SQLiteDatabaseHolder eventDb = StorageManager.getInstance().getWritableDatabase();
        final String eventOid = StorageManager.getEventDatabaseOid();
        if (eventDb == null) {
            CCLogger.log(TAG, "monitor", "no open event; nothing to monitor (" + reason + ")");
            return;
        }
        try (Cursor triggers = eventDb.query("beacon_triggers", null, null, null, null, null, null)) {
            while (triggers.moveToNext()) {
                final String region = triggers.getString(triggers.getColumnIndexOrThrow("oid"));
                final String notifyWhen = triggers.getString(triggers.getColumnIndexOrThrow("notify_when"));
                scanner.startMonitoring(region, triggers.getString(triggers.getColumnIndexOrThrow("beacon_id_uuid")),
                        triggers.getInt(triggers.getColumnIndexOrThrow("beacon_id_major")),
                        triggers.getInt(triggers.getColumnIndexOrThrow("beacon_id_minor")),
                        (regionId, entered) -> record(regionId, eventOid, entered, entered ? "enter".equals(notifyWhen) : "exit".equals(notifyWhen)));
            }
        }
        CCLogger.log(TAG, "monitor", scanner.monitoredRegionCount() + " regions of " + eventOid + " (" + reason + ")");
    }

    private synchronized void record(String region, String eventOid, boolean entered, boolean notified) {
        long now = System.currentTimeMillis();
        SQLiteDatabase db = new BeaconsDatabase(getApplicationContext()).getWritableDatabase();
        try {
            ContentValues row = new ContentValues();
            row.put(entered ? "entered" : "exited", now);
            if (entered) {
                row.putNull("exited");
            }
            if (notified) {
                row.put("notified", now);
            }
            row.put("event_oid", eventOid);
            if (db.update("history", row, "region = ?", new String[]{region}) == 0) {
                row.put("region", region);
                db.insert("history", null, row);
            }
        } finally {
            db.close();
        }
        BeaconHistoryTable.notifyChanged(getApplicationContext());
    }
}
