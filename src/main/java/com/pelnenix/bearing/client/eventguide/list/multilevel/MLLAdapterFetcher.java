/*
 * Keeps a multi-level list screen's data across recreation. It finds the level's template, creates
 * the list loader handler and a full-text search handler, and receives what both load through
 * onLoadFinished. Loaded rows go into the PagedListAdapter that generateAdapter returns; search
 * cursors go into the search adapter. After unparcelling, only the name, level, handlers and
 * searching flag come back. initCallback must then run before loads can reach this fetcher, and it
 * looks the template up again.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.model.ListTemplate;

import org.json.JSONObject;

import java.util.List;

/**
 * The data of a multi-level list screen: the level named by the arguments "listName" and "listLevel"
 * (its template; every String argument is a bind variable), loaded in the screen's LoaderManager, and
 * its search. Parcelled with its loader handlers, then {@link #initCallback} attaches it to the new screen.
 */
public class MLLAdapterFetcher implements Parcelable, FTSCallback {

    private final String listName;
    private final int listLevel;
    private final MLLLoaderHandler listHandler;
    private final FullTextSearchLoaderHandler searchHandler;
    private ListTemplate listTemplate;
    private boolean searching;
    private List<JSONObject> rows;
    private ListAdapter listAdapter;
    private CursorAdapter searchAdapter;

    public MLLAdapterFetcher(Bundle arguments, FragmentActivity activity) {
        listName = arguments.getString("listName");
        // A missing or unparseable level falls back to 1 (see parseLevel).
        listLevel = parseLevel(arguments.get("listLevel"));
        Bundle variables = new Bundle();
        // Every String or String[] argument is copied, listName and listLevel included when they
        // are Strings; other types are ignored.
        for (String key : arguments.keySet()) {
            Object value = arguments.get(key);
            if (value instanceof String) {
                variables.putString(key, (String) value);
            } else if (value instanceof String[]) {
                variables.putStringArray(key, (String[]) value);
            }
        }
        listTemplate = ListTemplate.find(listName, listLevel);
        listHandler = new MLLLoaderHandler(activity, this, variables, listTemplate);
        // The search loader's id is the list's id negated (7 gives -7), so both share the screen's
        // LoaderManager with distinct ids whenever the list id is nonzero.
        searchHandler = new FullTextSearchLoaderHandler(activity, this, listHandler.getTableName(), -listHandler.getLoaderID());
        // Starts the list loader at once, or keeps a running one; its results arrive through
        // onLoadFinished.
        listHandler.initLoader(LoaderManager.getInstance(activity));
    }

    protected MLLAdapterFetcher(Parcel in) {
        listName = in.readString();
        listLevel = in.readInt();
        // Read in the order writeToParcel wrote them. The handlers come back without context or
        // callback until initCallback attaches them.
        listHandler = in.readParcelable(MLLLoaderHandler.class.getClassLoader());
        searchHandler = in.readParcelable(FullTextSearchLoaderHandler.class.getClassLoader());
        searching = in.readInt() != 0;
    }

    private static int parseLevel(Object level) {
        try {
            // "2" gives 2, while null or "two" gives 1.
            return level == null ? 1 : Integer.parseInt(String.valueOf(level));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }

    public String getTitle() {
        return listHandler.getListTitle();
    }

    public String getTableName() {
        return listHandler.getTableName();
    }

    /** Attaches the loaders to the screen again; regenerate builds the list's model anew. */
    public void initCallback(FragmentActivity activity, boolean regenerate) {
        listHandler.attach(activity, this);
        searchHandler.attach(activity, this);
        // An unparcelled fetcher has no template yet.
        if (listTemplate == null) {
            listTemplate = ListTemplate.find(listName, listLevel);
        }
        if (listTemplate != null) {
            listHandler.generateModel(listTemplate, regenerate);
        }
        // Keeps a running loader that the handler's restoreLoader accepts; otherwise the loader
        // restarts.
        listHandler.initLoader(LoaderManager.getInstance(activity));
    }

    /** Brings back the results of a search that was running. */
    public void onRestore(FragmentActivity activity, Bundle savedInstanceState) {
        // Only a screen restored mid-search with a query restarts the search loader.
        if (savedInstanceState != null && searching && searchHandler.getQuery() != null) {
            searchHandler.initLoader(LoaderManager.getInstance(activity));
        }
    }

    public void restartLoader(FragmentActivity activity) {
        listHandler.restartLoader(LoaderManager.getInstance(activity));
    }

    public ListAdapter generateAdapter(FragmentActivity activity) {
        return generateAdapter(activity, false);
    }

    /** The search results while searching, else the list. */
    public ListAdapter generateAdapter(FragmentActivity activity, boolean forceRegenerate) {
        if (searching) {
            // The search adapter is kept across calls unless forced, and startSearch and
            // clearSearch drop it.
            if (searchAdapter == null || forceRegenerate) {
                searchAdapter = (CursorAdapter) searchHandler.getAdapter(activity);
            }
            return searchAdapter;
        }
        listAdapter = listHandler.getAdapter(activity, forceRegenerate);
        // A newly made list adapter gets the rows already loaded instead of waiting for the next
        // load.
        if (listAdapter instanceof PagedListAdapter && rows != null) {
            ((PagedListAdapter) listAdapter).setRows(rows);
        }
        return listAdapter;
    }

    /** A database query: off the main thread. */
    public boolean searchEnabled() {
        return searchHandler.isSearchAvailable();
    }

    public CharSequence getSearchHint() {
        String title = getTitle();
        return ApplicationDelegate.getContext().getString(R.string.multi_level_list_search_hint, title == null ? "" : title);
    }

    public void startSearch(FragmentActivity activity) {
        searching = true;
        // Dropping the adapter makes the next generateAdapter build one for the search; no loader
        // starts until onSearch.
        searchAdapter = null;
    }

    public void onSearch(String query, FragmentActivity activity) {
        searchHandler.setQuery(query);
        searchHandler.restartLoader(LoaderManager.getInstance(activity));
    }

    public void clearSearch(FragmentActivity activity) {
        searching = false;
        searchHandler.setQuery(null);
        // The loader is destroyed rather than kept, so the next search starts a new one.
        LoaderManager.getInstance(activity).destroyLoader(searchHandler.getLoaderID());
        searchAdapter = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(BaseLoaderHandler handler, Object data) {
        if (handler == listHandler) {
            // Rows are stored even when null (after a reset), but only non-null rows reach the
            // adapter, which then keeps its last rows.
            rows = (List<JSONObject>) data;
            if (listAdapter instanceof PagedListAdapter && rows != null) {
                ((PagedListAdapter) listAdapter).setRows(rows);
            }
        } else if (searchAdapter != null) {
            searchAdapter.swapCursor((Cursor) data);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor's reads.
        dest.writeString(listName);
        dest.writeInt(listLevel);
        dest.writeParcelable(listHandler, flags);
        dest.writeParcelable(searchHandler, flags);
        dest.writeInt(searching ? 1 : 0);
    }

    public static final Creator<MLLAdapterFetcher> CREATOR = new Creator<MLLAdapterFetcher>() {
        @Override
        public MLLAdapterFetcher createFromParcel(Parcel in) {
            return new MLLAdapterFetcher(in);
        }

        @Override
        public MLLAdapterFetcher[] newArray(int size) {
            return new MLLAdapterFetcher[size];
        }
    };
}
