/*
 * Runs a text search over the search_index table for one entity table and delivers the matching
 * rows through a loader. The handler keeps the table, its loader id and the current query.
 * onCreateLoader captures the query into a loader whose background work calls search.
 * restoreLoader reuses an existing loader only when it was made for the same query. The handler is
 * Parcelable and writes the table, id and query in the order its Parcel constructor reads them.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Searches the records of one table through the event database's search index (search_index: the
 * title, subtitle and body of each entity record). Results are cursor rows: _id, entity_table_name,
 * entity_record_oid, title, subtitle.
 */
public class FullTextSearchLoaderHandler extends BaseLoaderHandler {

    /**
     * Each LIKE names backslash as its escape character, so search can make the user's own % and _
     * literal. The table name is the first argument.
     */
    private static final String MATCHES = "entity_table_name = ? AND (title LIKE ? ESCAPE '\\' OR subtitle LIKE ? ESCAPE '\\' OR body LIKE ? ESCAPE '\\')";

    private final String tableName;
    private final int loaderId;
    private String query;

    public FullTextSearchLoaderHandler(Context context, FTSCallback callback, String tableName, int loaderId) {
        super(context, callback);
        this.tableName = tableName;
        this.loaderId = loaderId;
    }

    protected FullTextSearchLoaderHandler(Parcel in) {
        // Fields are read in the order writeToParcel writes them; changing one order without the
        // other mixes them up.
        super(in);
        tableName = in.readString();
        loaderId = in.readInt();
        query = in.readString();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** Whether the index holds records of the table (a database query: off the main thread). */
    public boolean isSearchAvailable() {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // Without a database or a table, search is reported unavailable.
        if (db == null || tableName == null) {
            return false;
        }
        try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM search_index WHERE entity_table_name = ?", new String[]{tableName})) {
            return count.moveToFirst() && count.getLong(0) > 0;
        }
    }

    /** The table's records whose title, subtitle or body contain the text, by title. */
    static Cursor search(String tableName, String text) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // Returns null, not an empty cursor, when there is no database, no table or no text.
        if (db == null || tableName == null || TextUtils.isEmpty(text)) {
            return null;
        }
        // the typed text matches as it is: its own % and _ are not wildcards
        String like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        Cursor cursor = db.rawQuery("SELECT pk AS _id, entity_table_name, entity_record_oid, title, subtitle FROM search_index WHERE "
                + MATCHES + " ORDER BY title", new String[]{tableName, like, like, like});
        // Reading the count makes SQLite run the query here, on the loader's thread, rather than
        // when the list first reads the cursor.
        cursor.getCount();
        return cursor;
    }

    /** The detail screen of a result row; null without a record. */
    public static String navigationUrlForCursor(Cursor cursor) {
        // Reads the cursor's current row, so the caller must position it first.
        String oid = cursor.getString(cursor.getColumnIndexOrThrow("entity_record_oid"));
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        return NavigatorUrl.detailUrl(cursor.getString(cursor.getColumnIndexOrThrow("entity_table_name")), oid,
                cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }

    /** An empty adapter for the results, rows like the list's. */
    public ListAdapter getAdapter(FragmentActivity activity) {
        // Starts without a cursor, and binds title and subtitle to the row's two text views.
        return new SimpleCursorAdapter(activity, R.layout.list_item_guide_left_image, null, new String[]{"title", "subtitle"},
                new int[]{R.id.list_item_title, R.id.list_item_subtitle}, 0);
    }

    @Override
    public boolean restoreLoader(BaseModelLoader loader) {
        // An existing loader is kept only if it was made for the current query; a missing loader
        // or another query means a new one.
        return loader != null && loader.isUsingModel(query);
    }

    @Override
    public int getLoaderID() {
        return loaderId;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The query is copied now, so a later setQuery does not change what this loader searches
        // for.
        final String text = query;
        return new BaseModelLoader<Cursor>(getContext(), text) {
            @Override
            public Cursor loadInBackground() {
                return search(tableName, text);
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableName);
        dest.writeInt(loaderId);
        dest.writeString(query);
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
}
