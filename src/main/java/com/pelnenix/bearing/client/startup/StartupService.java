/*
 * Does its work on one background thread per service instance: each start command queues runTask
 * and then stops that start id. runTask skips the load when the stored app setting already holds
 * the current version code. Otherwise it fetches the directory, stores each data center's base
 * URL, and writes or updates one events row per entry. The version is recorded only when an events
 * array arrived, so a failed load runs again on the next start.
 */
package com.pelnenix.bearing.client.startup;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one-time startup task (once per app version): it loads the event directory from the hub
 * (GET v3/events) into the events table, telling the directory through local broadcasts
 * SPLASH_TASK_STARTED, SPLASH_TASK_PROGRESS ("message" or "progress" 0..100) and SPLASH_TASK_FINISHED.
 */
public class StartupService extends Service {

    public static final String STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    public static final String PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";
    public static final String FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";
    /** App setting: the app version whose startup task has run. */
    static final String DONE_SETTING = "startupTaskVersion";
    private static final String TAG = StartupService.class.getSimpleName();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Compares version codes as strings; any difference, including no stored value at all, makes
     * the task run.
     */
    public static boolean startupTaskNeeded() {
        return !appVersion().equals(AppSetting.settingValueForName(DONE_SETTING));
    }

    /**
     * A plain startService call: the work intent itself must name this service for onStartCommand
     * to run.
     */
    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    private static String appVersion() {
        Context context = ApplicationDelegate.getContext();
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Starts are queued on the single worker, so overlapping starts run one after another.
        // stopSelf(startId) stops the service only if no later start has arrived since.
        worker.execute(() -> {
            runTask();
            stopSelf(startId);
        });
        // Not sticky: if the process is killed, the system does not restart the service, and the
        // task runs again only when the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    void runTask() {
        broadcast(new Intent(STARTED));
        // On every path that returns normally, STARTED is sent first and FINISHED last, even when
        // nothing is loaded.
        if (!startupTaskNeeded()) {
            broadcast(new Intent(FINISHED));
            return;
        }
        broadcast(new Intent(PROGRESS).putExtra("message", getString(R.string.startup_loading_events_message)));
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder().appendEncodedPath("v3/events").toString());
        JSONObject directory = result.getJSONObject();
        JSONArray events = directory == null ? null : directory.optJSONArray("events");
        JSONObject dataCenters = directory == null ? null : directory.optJSONObject("data_centers");
        // Each key of data_centers is stored as a name with its base URL; this happens even when
        // the events array is missing.
        for (java.util.Iterator<String> names = dataCenters == null ? null : dataCenters.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            PreferencesHelper.setHubBaseUrl(name, dataCenters.optString(name));
        }
        if (events == null) {
            CCLogger.warn(TAG, "runTask", "event directory not loaded: " + result.getError());
        } else {
            // The column names come from the table itself, so only JSON keys that name a real
            // column are copied. pk, is_downloaded and event_secret are removed so directory data
            // never writes the row id or the device's own download and secret.
            Set<String> columns = EventDatabaseMigrationUtility.columnsOf(StorageManager.getInstance().getAppDatabase(), "events");
            columns.remove("pk");
            columns.remove("is_downloaded");
            columns.remove("event_secret");
            for (int i = 0; i < events.length(); i++) {
                storeEvent(events.optJSONObject(i), columns);
                // Integer percent after each entry: with 3 entries this gives 33, 66, then 100, so
                // the last broadcast is always 100.
                broadcast(new Intent(PROGRESS).putExtra("progress", (i + 1) * 100 / events.length()));
            }
            // Recorded only after the loop, so a crash partway through leaves the task needed on
            // the next start.
            SettingsHelper.saveAppSettingValueForName(appVersion(), DONE_SETTING);
        }
        broadcast(new Intent(FINISHED));
    }

    /** Adds the directory entry, or updates the held one keeping what the device knows (download, secret). */
    private static void storeEvent(JSONObject json, Set<String> columns) {
        // Entries without an oid are skipped, since rows are matched by oid.
        if (json == null || json.optString("oid").isEmpty()) {
            return;
        }
        Event event = SyncObject.findFirstByOid(Event.class, json.optString("oid"));
        if (event == null) {
            event = new Event();
        }
        // Only keys present in the entry are written into the event's values before the save.
        ContentValues values = event.getContentValues();
        for (String column : columns) {
            if (json.has(column)) {
                Object value = json.opt(column);
                // Booleans become "1" or "0", JSON null becomes SQL null, and anything else its
                // string form: true gives "1" and 42 gives "42".
                values.put(column, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : json.isNull(column) ? null : String.valueOf(value));
            }
        }
        event.save();
        // The data center is remembered per oid only when the saved event has one.
        if (event.getDataCenter() != null) {
            PreferencesHelper.setEventDataCenter(event.getOid(), event.getDataCenter());
        }
    }
}
