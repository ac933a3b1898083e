/*
 * Exposes one SQLite table per subclass, chosen by getTableName, as a content provider whose URIs
 * begin with an event oid. Every query, insert, update and delete first resolves a database
 * through getWritableDatabase. That lookup returns one only when the URI's first path segment
 * matches the event database StorageManager currently holds; otherwise the call does nothing.
 * Writes notify the content resolver, except inside applyBatch, which clears the per-thread
 * notificationsAllowed flag, runs all operations in one transaction and sends a single
 * notification at the end.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public abstract class EventBasedContentProvider extends ContentProvider {
    private final static String TAG = EventBasedContentProvider.class.getSimpleName();

    //when true the content resolver is notified; per thread, so a batch mutes only its own calls
    private final ThreadLocal<Boolean> notificationsAllowed = ThreadLocal.withInitial(() -> true);

    protected static Uri.Builder getUri(String authority, String eventOid, String urlRelativePath) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(eventOid)
                .appendPath(urlRelativePath);
    }


    //the table name that corresponds to the provider (e.g., SPEAKER)
    public abstract String getTableName();

    //the primary key for a row in a table (e.g., "oid")
    public abstract String getOidColumn();


    @Override
    public boolean onCreate() {
        // Only the thread running onCreate is affected; other threads start from the true initial
        // value.
        notificationsAllowed.set(true);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor results = null;
        try {
            // Reads also go through the writable-database lookup, so a URI for another event
            // returns a null cursor rather than throwing.
            SQLiteDatabaseHolder db = getWritableDatabase(uri);
            if (db != null) {
                SQLiteQueryBuilderHolder qb = db.getSQLiteQueryBuilder();

                qb.setTables(getTableName());
                results = qb.query(projection, selection, selectionArgs, null, null, sortOrder);
                if (results != null && getContext() != null) {
                    // Registering the URI lets observers of this cursor refresh when notifyChange
                    // fires for the same URI.
                    results.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        } catch (SQLiteException ex) {
            CCLogger.error(TAG, "query", "Can not access target table.", ex);
        }
        return results;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        if (db != null) {
            // CONFLICT_REPLACE makes an insert with an existing key replace that row; -1 marks a
            // failed insert, which sends no notification.
            long row = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (row != -1) {
                notifyChange(uri);
            }
        }

        uri = Uri.withAppendedPath(uri, values.getAsString(getOidColumn()));

        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        int rowsDeleted = 0;

        if (db != null) {
            String where = whereClauseForUri(uri, selection);
            rowsDeleted = db.delete(getTableName(), where, selectionArgs);
            // The notification is sent even when no rows matched.
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabaseHolder db = getWritableDatabase(uri);

        int rowsUpdated = 0;
        if (db != null) {
            String where = whereClauseForUri(uri, selection);
            rowsUpdated = db.update(getTableName(), values, where, selectionArgs);
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    /**
     * Hook for subclasses to derive a where clause from the URI; this default returns the caller's
     * selection unchanged, and overrides may throw IllegalArgumentException for URIs they reject.
     */
    protected String whereClauseForUri(Uri uri, String selection) throws IllegalArgumentException {
        return selection;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        ContentProviderResult[] results = null;

        //disable content resolver notifications
        this.notificationsAllowed.set(false);

        SQLiteDatabaseHolder db = null;
        Uri notificationUri = null;

        if (operations.size() > 0) {
            // The database comes from the first operation's URI only, so every operation in a
            // batch must target the same event. An empty list or another event leaves db null, and
            // nothing is applied.
            db = getWritableDatabase(operations.get(0).getUri());
        }

        //do the update using a transaction
        if (db != null) {
            db.beginTransaction();
            try {
                // The base implementation calls this provider's insert, update and delete on the
                // current thread, so their notifyChange calls see the flag as false.
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } finally {
                // If an operation throws, setTransactionSuccessful is skipped and endTransaction
                // rolls every operation back. The flag is still restored, and the exception
                // reaches the caller with no notification.
                db.endTransaction();

                //re-enable content resolver notifications
                this.notificationsAllowed.set(true);
            }

            //notify after all updates are done
            notificationUri = operations.get(0).getUri();
            notifyChange(notificationUri);
        } else {
            //nothing was applied, re-enable content resolver notifications
            this.notificationsAllowed.set(true);
        }

        if (results == null) {
            // Callers get an empty array rather than null when nothing was applied.
            results = new ContentProviderResult[0];
        }

        return results;
    }

    protected void notifyChange(Uri uri) {
        // While applyBatch runs this flag is false on its thread, so its per-row notifications are dropped.
        if (getContext() != null && this.notificationsAllowed.get()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected SQLiteDatabaseHolder getWritableDatabase(Uri uri) {
        SQLiteDatabaseHolder writableDatabase = null;

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 0) {
            String eventOid = pathSegments.get(0);
            // A URI naming any event oid other than the current one gets null, which turns every
            // caller above into a no-op.
            if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                writableDatabase = StorageManager.getInstance().getWritableDatabase();
            } else {
                CCLogger.warn(TAG, "getWritableDatabase", "unable to get database for event: " + eventOid + "\n current event database is for event: " + StorageManager.getEventDatabaseOid());
            }
        } else {
            CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
        }

        return writableDatabase;
    }
}
