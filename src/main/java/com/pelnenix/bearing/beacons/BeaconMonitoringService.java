/*
 * Registers each beacon_triggers row of the open event as a scanner region, on a single background
 * worker, after stopping earlier monitoring. The scanner reports each entry or exit to a per-row
 * callback, which checks the row's time window, writes the transition to the history table in the
 * separate beacons database, and notifies when notify_when matches the transition. Each start
 * request re-runs this; destroying the service stops the scanner and the worker.
 */
package com.pelnenix.bearing.beacons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.stubs.beacons.BeaconScanner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Watches the beacon regions of the open event (its beacon_triggers) through the beacon scanner and
 * records each region's entry, exit and notification times in the beacon history table; a trigger counts
 * only within its start_at..end_at window, and notifying shows its name, opening its URL when tapped.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private static final String CHANNEL = "beacons";
    /**
     * One thread, so monitor runs queued by repeated starts execute in arrival order and never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Starts (or refreshes) monitoring; reason says what asked for it. */
    public static void startService(Context context, String reason) {
        context.startService(new Intent(context, BeaconMonitoringService.class).putExtra("reason", reason));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // START_STICKY below lets the system restart the service with a null intent, which gives a
        // null reason.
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
        // Clearing earlier regions first leaves only the current event's rows monitored after each
        // run.
        scanner.stopMonitoring();
        SQLiteDatabaseHolder eventDb = StorageManager.getInstance().getWritableDatabase();
        final String eventOid = StorageManager.getEventDatabaseOid();
        if (eventDb == null) {
            CCLogger.log(TAG, "monitor", "no open event; nothing to monitor (" + reason + ")");
            return;
        }
        // The cursor closes once all rows are registered; the callbacks use only the values copied
        // into the finals above.
        try (Cursor triggers = eventDb.query("beacon_triggers", null, null, null, null, null, null)) {
            while (triggers.moveToNext()) {
                final String region = triggers.getString(triggers.getColumnIndexOrThrow("oid"));
                final String notifyWhen = triggers.getString(triggers.getColumnIndexOrThrow("notify_when"));
                final String name = triggers.getString(triggers.getColumnIndexOrThrow("name"));
                final String url = triggers.getString(triggers.getColumnIndexOrThrow("url"));
                final String startAt = triggers.getString(triggers.getColumnIndexOrThrow("start_at"));
                final String endAt = triggers.getString(triggers.getColumnIndexOrThrow("end_at"));
                scanner.startMonitoring(region, triggers.getString(triggers.getColumnIndexOrThrow("beacon_id_uuid")),
                        triggers.getInt(triggers.getColumnIndexOrThrow("beacon_id_major")),
                        triggers.getInt(triggers.getColumnIndexOrThrow("beacon_id_minor")),
                        (regionId, entered) -> {
                            // Checked at each transition rather than at registration; transitions
                            // outside the window are neither recorded nor notified.
                            if (inWindow(startAt, endAt)) {
                                // Example: with notify_when "exit", an entry records only the
                                // entered time, while an exit records exited and notified and
                                // shows the notification; any other notify_when value never
                                // notifies.
                                boolean notify = entered ? "enter".equals(notifyWhen) : "exit".equals(notifyWhen);
                                record(regionId, eventOid, entered, notify);
                                if (notify) {
                                    notify(regionId, name, url);
                                }
                            }
                        });
            }
            CCLogger.log(TAG, "monitor", triggers.getCount() + " regions of " + eventOid + " (" + reason + ")");
        }
    }

    /** Whether now lies between the trigger's start_at and end_at (UTC "yyyy-MM-dd HH:mm:ss"; either may be empty). */
    private static boolean inWindow(String startAt, String endAt) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        // Both sides are fixed-width text from year to second, so string order matches time order;
        // replacing 'T' lets a value written with 'T' between date and time compare alike. An
        // empty or null bound leaves that side open.
        return (TextUtils.isEmpty(startAt) || startAt.replace('T', ' ').compareTo(now) <= 0)
                && (TextUtils.isEmpty(endAt) || endAt.replace('T', ' ').compareTo(now) >= 0);
    }

    /** A notification with the trigger's name; tapping it opens the trigger's URL (else the guide). */
    private void notify(String region, String name, String url) {
        Intent open;
        try {
            // A URL the builder cannot turn into an intent opens the event guide instead.
            open = new IntentBuilder().buildIntentFromUrl(this, url);
        } catch (NullIntentException e) {
            open = new IntentBuilder().buildEventGuideReturnIntent(this);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.beacon_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tag region with id 0 keeps one notification per region, a newer one replacing the older;
        // the region's hashCode as request code keeps the pending intents of different regions
        // apart.
        manager.notify(region, 0, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_default)
                .setContentTitle(name).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, region.hashCode(), open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    }

    /**
     * synchronized, so the update-then-insert of one call cannot interleave with another's for the
     * same region.
     */
    private synchronized void record(String region, String eventOid, boolean entered, boolean notified) {
        long now = System.currentTimeMillis();
        SQLiteDatabase db = new BeaconsDatabase(getApplicationContext()).getWritableDatabase();
        try {
            ContentValues row = new ContentValues();
            // An entry also nulls exited; an exit leaves the entered time. notified is written
            // only when notifying, so an earlier notified time otherwise stays.
            row.put(entered ? "entered" : "exited", now);
            if (entered) {
                row.putNull("exited");
            }
            if (notified) {
                row.put("notified", now);
            }
            row.put("event_oid", eventOid);
            // One row per region: it is updated in place, and inserted with its region only when
            // no row matched.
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
