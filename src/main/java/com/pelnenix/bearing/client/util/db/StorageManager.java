package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;

import java.io.File;

/**
 * Hands out the app's database (settings, the events directory, the user) and the database of the
 * event that is open, one file per event.
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();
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

    /**
     * Puts a downloaded event database (a plain SQLite file holding tables) in place of the event's database
     * file and keys it with the app's key. An event database that was open is closed first and opened again
     * after. False, with nothing replaced, when the file is not a usable database.
     */
    public synchronized boolean installEventDatabase(String eventOid, File downloaded) {
        try {
            net.sqlcipher.database.SQLiteDatabase check = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(downloaded, "", null);
            try (Cursor tables = check.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
                if (!tables.moveToFirst() || tables.getInt(0) == 0) {
                    return false;
                }
            } finally {
                check.close();
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "installEventDatabase", "not a database: " + downloaded, e);
            return false;
        }
        boolean wasOpen = eventOid.equals(eventDatabaseOid);
        if (wasOpen) {
            closeEventDatabase();
        }
        String name = eventDatabaseName(eventOid);
        File target = context.getDatabasePath(name);
        for (String suffix : new String[]{"-journal", "-wal", "-shm", "-cipher"}) {
            new File(target.getPath() + suffix).delete();
        }
        target.getParentFile().mkdirs();
        boolean installed = (!target.exists() || target.delete()) && downloaded.renameTo(target);
        try {
            if (installed) {
                DbUtility.encryptDatabase(name);
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "installEventDatabase", "cannot key " + name, e);
            installed = false;
        }
        if (wasOpen) {
            openEventDatabase(eventOid);
        }
        return installed;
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
