package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Hands out the app's database (settings, the events directory, the user) and the database of the
 * event that is open, one file per event.
 */
public class StorageManager {

    private static final String APP_DATABASE = "app.db";
    private static StorageManager instance;

    private final Context context;
    private String eventDatabaseOid;

    private SchemaOpenHelper appHelper;
    private SQLiteDatabaseHolder appDatabase;
    private SchemaOpenHelper eventHelper;
    private SQLiteDatabaseHolder eventDatabase;

    private StorageManager(Context context) {
        this.context = context;
    }

    /** The manager of this application's databases. */
    public static synchronized StorageManager getInstance() {
        Context context = ApplicationDelegate.getContext();
        if (instance == null || instance.context != context) {
            instance = new StorageManager(context);
        }
        return instance;
    }

    /** The oid of the event whose database is open, or null. */
    public static String getEventDatabaseOid() {
        StorageManager manager = getInstance();
        synchronized (manager) {
            return manager.eventDatabaseOid;
        }
    }

    public static String eventDatabaseName(String eventOid) {
        return "event_" + eventOid + ".db";
    }

    /** Opens (creating if need be) the event's database and closes the one open before. */
    public synchronized SQLiteDatabaseHolder openEventDatabase(String eventOid) {
        if (eventOid.equals(eventDatabaseOid) && eventDatabase != null) {
            return eventDatabase;
        }
        closeEventDatabase();
        SchemaOpenHelper helper = new SchemaOpenHelper(context, eventDatabaseName(eventOid), R.raw.event_schema);
        eventDatabase = new SQLCipherDatabase(helper.open());
        eventHelper = helper;
        eventDatabaseOid = eventOid;
        return eventDatabase;
    }

    public synchronized void closeEventDatabase() {
        if (eventHelper != null) {
            eventHelper.close();
        }
        eventHelper = null;
        eventDatabase = null;
        eventDatabaseOid = null;
    }

    /** The open event's database, or null when no event is open. */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        return eventDatabase;
    }

    public synchronized SQLiteDatabaseHolder getAppDatabase() {
        if (appDatabase == null) {
            appHelper = new SchemaOpenHelper(context, APP_DATABASE, R.raw.app_schema);
            appDatabase = new SQLCipherDatabase(appHelper.open());
        }
        return appDatabase;
    }

    public SQLiteDatabaseHolder getDatabase(DBContext.DBContextType context) {
        return context == DBContext.DBContextType.APP ? getAppDatabase() : getWritableDatabase();
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return new DatabaseQueryHelper(this);
    }
}
