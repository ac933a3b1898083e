/*
 * Shows one level of a multi-level list, or full-text search results, with an MLLAdapterFetcher
 * supplying the adapter, title, table name and search support. onCreate restores or builds the
 * fetcher and then installs its adapter. onStart sets the title, registers for toolbar search
 * callbacks and logs a page view, and onStop unregisters. The tapped row's position is kept so
 * that, when Bookmark.hasChanged reports a change for this list's key, the list is reloaded or
 * that row's bookmark button is refreshed from the database. Search text and expanded state live
 * in a SearchParcel that is saved across recreation and reapplied when the menu is built.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultilevelListFragment extends ListViewFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    public static final String TAG = MultilevelListFragment.class.getSimpleName();
    private MLLAdapterFetcher adapterFetcher;
    private String listTitle;
    /**
     * Position of the last tapped row, or -1 when none. It is saved in instance state and used by
     * updateBookmark to find the row to refresh.
     */
    private int clickedPosition;
    /**
     * Key passed to Bookmark.hasChanged: the list name followed by the level, or the class name
     * when no template is available.
     */
    private String hasChangedName;
    /**
     * Holds the typed query and whether search is expanded. It is created on first use by
     * getSearchParcel or restored in onCreate.
     */
    private SearchParcel searchParcel;


    /**
     * Builds the analytics view title. For example, title "Talks", list name "sessions" and level
     * 2 give "Talks { listName: sessions, level: 2 }"; with no template both values are empty.
     */
    private String getMetricsTitle(){
        StringBuilder metricsTitle = new StringBuilder();
        metricsTitle.append(this.listTitle).append(" { ").append("listName: ");
        ListTemplate listTemplate = this.adapterFetcher.getListTemplate();

        metricsTitle.append(listTemplate == null ? "" : listTemplate.getListName());
        return metricsTitle.append(", level: ").append(listTemplate == null ? "" : listTemplate.getListLevel()).append(" }").toString();
    }

    @Override
    public void setupDataSourceWithParameters() {
        // Intentionally a no-op
    }

    /**
     * Needs adapterFetcher to be set; onCreate skips this call when there is none.
     */
    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        setListAdapter(this.adapterFetcher.generateAdapter(getActivity()));
        listTitle = this.adapterFetcher.getTitle();
    }

    /**
     * A row is either a JSONObject from a list level or a Cursor from full-text search, and each
     * type yields its navigation URL in its own way. Any other type leaves navUrl null, and that
     * null is passed to navigateToUrl.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l == null) {
            return;
        }

        // Recorded before navigating so that this row's bookmark state can be refreshed when the
        // user returns.
        clickedPosition = position;

        String navUrl = null;
        Object item = l.getItemAtPosition(position);
        if(item instanceof JSONObject){
            navUrl = ListUrlBuilder.multiLevelListNextUrl(this.adapterFetcher, (JSONObject) item);
        }else if(item instanceof Cursor ){
            Cursor cursor = (Cursor) item;
            navUrl = FullTextSearchLoaderHandler.navigationUrlForCursor(cursor);
        }

        navigateToUrl(navUrl, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("adapter_fetcher", this.adapterFetcher);
        outState.putInt("clicked_position", clickedPosition);
        searchParcel = getSearchParcel();
        // The expanded state is read from the activity at save time. The activity must be an
        // AViewController here, or the cast throws.
        boolean searchExpanded = ((AViewController) getActivity()).isSearchViewExpanded();
        searchParcel.setSearchExpanded(searchExpanded);
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default meaning no tapped row; a saved value overrides it.
        clickedPosition = -1;

        if (savedInstanceState != null) {
            this.adapterFetcher = savedInstanceState.getParcelable("adapter_fetcher");
            clickedPosition = savedInstanceState.getInt("clicked_position");
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        // A fetcher restored from state only needs its callback rebound to the new activity;
        // otherwise a new one is built from the arguments. With neither, the fragment has no data
        // source, and setup stops after the menu flag and the change key are set.
        if (this.adapterFetcher == null && getArguments() != null) {
            this.adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        } else if (this.adapterFetcher != null) {
            this.adapterFetcher.initCallback(getActivity(), true);
        }

        setHasOptionsMenu(true);
        initHasChangedName();
        if (adapterFetcher == null) {
            return;
        }

        setupDataSource(savedInstanceState);
    }

    private SearchParcel getSearchParcel(){
        // Created on demand so callers never see null, even before onCreate restores state.
        if(this.searchParcel == null){
            searchParcel = new SearchParcel();
        }
        return this.searchParcel;
    }

    private void initHasChangedName(){
        ListTemplate listTemplate = null;
        if(adapterFetcher != null){
            listTemplate = adapterFetcher.getListTemplate();
        }

        // For example, list name "sessions" at level 2 gives the key "sessions2".
        if(listTemplate != null){
            StringBuilder builder = new StringBuilder();
            hasChangedName =  builder.append(listTemplate.getListName()).append(listTemplate.getListLevel()).toString();
        }else{
            hasChangedName = MultilevelListFragment.class.getName();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.adapterFetcher != null) {
            // savedInstanceState is null on first creation; the fetcher receives it either way.
            this.adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(listTitle);

        String tableName = null;
        if(this.adapterFetcher != null){
            tableName = this.adapterFetcher.getTableName();
        }

        if(getActivity() instanceof BaseToolbarActivity){
            BaseToolbarActivity base = (BaseToolbarActivity) getActivity();
            base.addExpandSearchDelegate(this);
        }

        // Checked every time the fragment starts, so coming back after a bookmark change reloads
        // the list for this key.
        if(Bookmark.hasChanged(this.hasChangedName)){resetListForBookmarkChanges();}

        String metricsTitle = getMetricsTitle();
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST, tableName, getArguments(), getMetricsStringValues());
    }

    /**
     * Rebinds the callback, restarts the loader and installs a fresh adapter, passing true to
     * generateAdapter. Does nothing when there is no fetcher or the fragment is detached.
     */
    private void resetListForBookmarkChanges(){
        if(this.adapterFetcher == null || getActivity() == null){
            return;
        }
        adapterFetcher.initCallback(getActivity(), true);
        adapterFetcher.restartLoader(getActivity());
        setListAdapter(adapterFetcher.generateAdapter(getActivity(), true));
    }

    @Override
    protected void restoreListPosition() {
        // With no bookmark change the base class restores the scroll position as usual. Otherwise
        // the restore is posted so it runs after the list view's pending work, and then the tapped
        // row's bookmark is refreshed.
        if(!Bookmark.hasChanged(hasChangedName)){
            super.restoreListPosition();
        }else{
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after the view is gone, so it stops early when
                    // there is no view.
                    if (getView() == null) {
                        // View has been destroyed already, bail now.
                        return;
                    }

                    ListView listView = getListView();
                    if (listView != null) {
                        listView.setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
                        updateBookmark();
                    }
                }
            });
        }
    }

    private void updateBookmark(){
        // With no tapped row the whole list is reloaded. Otherwise only a JSONObject row is
        // refreshed: its oid is looked up among bookmarks off the main thread, and the row's
        // button is selected when at least one bookmark matches.
        if(clickedPosition == -1){
            resetListForBookmarkChanges();
            return;
        }

        final Object item = this.getListView().getItemAtPosition(clickedPosition);
        if(item instanceof JSONObject){
            try{
                JSONObject jsonItem = (JSONObject) item;
                final String oid = jsonItem.getString("oid");
                (new AsyncTask<String, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(String... params) {
                        List<String> oids = new ArrayList<>();
                        oids.add(params[0]);

                        // Matches bookmarks whose entity_record_oid equals the single oid in the
                        // list.
                        List<Bookmark> found = Bookmark.findByCriteria(Bookmark.class, "entity_record_oid", oids);
                        return found.size() > 0;
                    }

                    @Override
                    protected void onPostExecute(Boolean foundBookmark) {
                        super.onPostExecute(foundBookmark);
                        // The fragment may be detached, or its view destroyed, by the time the
                        // query finishes.
                        if(!isAdded() || getView() == null){
                            return;
                        }
                        ListView listView = getListView();
                        if(listView == null){
                            CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + item + " - list view is not created");
                            return;
                        }
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        // Children are indexed from the first visible row. For example,
                        // clickedPosition 12 with firstVisiblePosition 9 gives child 3; a row that
                        // is off screen gives null.
                        View viewItem = listView.getChildAt(clickedPosition - firstVisiblePosition);
                        if(viewItem == null){
                            CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + item + " - child at clicked position = " + clickedPosition +
                                    ", visiblePosition = " + firstVisiblePosition +
                                    " does not exist");
                            return;
                        }

                        ImageButton button = viewItem.findViewById(R.id.cc_event_guide_list_bookmark);
                        if(button == null){
                            CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + item + " - bookmark button could not be found");
                            return;
                        }

                        button.setSelected(foundBookmark);
                    }
                }).execute(oid);
            }catch(JSONException e){
                // Thrown when the row has no "oid" value; the bookmark is left as it is and the
                // failure is only logged.
                CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + item + " - " + e.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(getActivity() instanceof BaseToolbarActivity){
            BaseToolbarActivity baseActivity = (BaseToolbarActivity) getActivity();
            // Pairs with the registration in onStart, so the activity holds no delegate for a
            // stopped fragment.
            baseActivity.removeExpandSearchDelegate(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (adapterFetcher == null) {
            return;
        }

        inflater.inflate(R.menu.multi_level_list_fragment, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Stays hidden until the background check reports that search is enabled, so lists without
        // search never show the item.
        searchItem.setVisible(false);
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // searchEnabled runs off the main thread. All view changes wait for onPostExecute.
                return adapterFetcher.searchEnabled();
            }

            @Override
            protected void onPostExecute(Boolean searchEnabled) {
                super.onPostExecute(searchEnabled);
                if (!searchEnabled) {
                    return;
                }

                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                String query = getSearchParcel().getOngoingSearch().toString();
                boolean isExpanded = getSearchParcel().isSearchExpanded();
                // Restores the query typed before recreation without submitting it, because the
                // second argument is false.
                searchView.setQuery(query, false);

                // If the saved state says collapsed but the activity still reports search as
                // expanded, the action view is collapsed to match.
                if (!isExpanded) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        AViewController aViewController = (AViewController) activity;
                        if (aViewController.isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }

                if (getSearchParcel().isSearchExpanded()) {
                    searchItem.expandActionView();
                    searchView.setIconified(false);
                }

                if (adapterFetcher != null) {
                    searchView.setQueryHint(adapterFetcher.getSearchHint());
                }

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Starts the search on the fetcher and installs a fresh adapter before the
                        // query is issued, so results arrive in the new adapter.
                        adapterFetcher.startSearch(getActivity());
                        ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());
                        setListAdapter(listAdapter);
                        adapterFetcher.onSearch(query, getActivity());
                        searchView.clearFocus();

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each change is only stored in the parcel, so the text survives
                        // recreation. No search runs until the query is submitted.
                        getSearchParcel().setOngoingSearch(newText);
                        return true;
                    }
                });

                // A BaseToolbarActivity reports expand and collapse through the delegate
                // registered in onStart. Other hosts get this direct expand listener instead.
                if (!(getActivity() instanceof BaseToolbarActivity)) {
                    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            onCollapseSearchView();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            onExpandSearchView(item);
                            return true;
                        }
                    });                }

                // Made visible only after the view, query and listeners are set up.
                searchItem.setVisible(true);
            }
        }).execute();
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Clears the saved query and expanded flag, clears the fetcher's search, then installs a
        // fresh adapter so the normal list shows again.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        adapterFetcher.clearSearch(getActivity());

        ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(listAdapter);
    }

    @Override
    public void setupFastScroll() {
        // Fast scroll stays off for this list whatever the base class sets.
        getListView().setFastScrollEnabled(false);
    }
}
