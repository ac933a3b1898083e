/*
 * Shows the full event schedule as a multi-day list with a search box and a filter button in the
 * action bar. Search state lives in a SearchParcel that survives recreation through saved state.
 * Typing updates the ongoing text, submitting stores the submitted text and reloads, and
 * collapsing clears both and reloads. The filter button opens ScheduleFilterActivity with the
 * current filter query string, and its result replaces scheduleFilter. Every reload passes the
 * filter and the submitted search to the base class, then refreshes a banner whose text is built
 * off the main thread and whose clear button empties the filter and reloads.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class ScheduleListFragment extends MultiDaysScheduleListFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Created lazily by getSearchParcel. Go through that method, since the field is null before
     * first use or after restoring a state that saved none.
     */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restores the search state that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null) {
            this.searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The banner can only be updated once the view exists, because updateFilterBanner returns
        // early while getView() is null.
        updateFilterBanner();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering as delegate lets the toolbar activity call onExpandSearchView and
        // onCollapseSearchView.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 is the one the filter button passes to startActivityForResult; the
        // returned query string becomes the new filter.
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            this.scheduleFilter = new ScheduleFilter(data.getStringExtra("filterQueryString"));
            logEventPageViewedMetrics();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_fragment, menu);

        //custom search behavior to restore search state
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        //if they left with a pending search query, restore it
        String currentSearchText = getSearchParcel().getOngoingSearch().toString();
        // Text still being typed takes precedence, and the submitted query is restored only when
        // nothing was typed. Example: ongoing "" and submitted "keynote" restores "keynote".
        if (TextUtils.isEmpty(currentSearchText)) {
            currentSearchText = getSearchParcel().getSubmittedSearch().toString();
        }
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            // For the NAX event, bottom navigation hides while the search field has focus and
            // returns when focus leaves.
            if (Event.isNAXEventSelected()) {
                searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                    if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
                        ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(!hasFocus);
                    }
                });
            }

            // The query is refilled without submitting (false) and focus is cleared; if search was
            // not expanded, the item is collapsed.
            if (getSearchParcel().isSearchExpanded()) {
                searchMenuItem.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(currentSearchText, false);
                searchView.clearFocus();
            } else {
                searchMenuItem.collapseActionView();
            }
            searchView.setQueryHint(getString(R.string.universal_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Stores the query, returns to the top and reloads with it. Returning true
                    // marks the submit as handled.
                    getSearchParcel().setSubmittedSearch(query);
                    getRecyclerView().scrollToPosition(0);
                    loadList();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Only records the text; the list is not reloaded until the query is
                    // submitted.
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            });
        }
        // get filter menu item
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        //styling actionbar button
        int normalTextColor = getResources().getColor(R.color.nav_bar_text);
        // The filter action is a styled text view; clicking it opens the filter activity with the
        // current filter query string.
        TextView filterActionView = ActionBarMenuItemStyler.getStyledTextActionView(
                getActivity(),
                normalTextColor,
                android.R.color.holo_blue_light,
                android.R.color.transparent,
                v -> {
                    Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
                    intent.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());
                    startActivityForResult(intent, 99); //fragment onActivityResult
                }
        );
        filterActionView.setText(R.string.schedule_schedule_filter_button);

        filterItem.setActionView(filterActionView);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event activeEvent) {
        // Returning null means no content-change URI is supplied for this spinner.
        return null;
    }

    @Override
    protected Uri getSpinnerContentUri(Event activeEvent) {
        return EventContentProvider.buildListUri(activeEvent, "schedule_dates").build();
    }

    /**
     * Customized empty view mode for the schedule list. When we have a query string we
     * should set the empty view mode to the search mode (so the user knows that the
     * result is empty because of what they have searched.)
     *
     * @return the mode for the schedule list's empty view.
     */
    @Override
    protected int getListEmptyViewMode() {
        // Mode 2 (search) applies when the submitted query is non-empty. Ongoing text alone does
        // not change the mode.
        String query = getSearchParcel().getSubmittedSearch().toString();
        if (!TextUtils.isEmpty(query)) {
            return 2;
        }
        return super.getListEmptyViewMode();
    }

    protected void updateFilterBanner() {
        if (getView() == null) {
            return;
        }
        View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
        // The banner is hidden first and shown again only if the background task yields non-empty
        // text, so an empty filter leaves it hidden.
        filterBannerContainer.setVisibility(View.GONE);
        if (listViewModel != null && listViewModel.getScheduleFilter() != null) {
            AsyncTask<ScheduleFilter, Void, String> task = new AsyncTask<ScheduleFilter, Void, String>() {
                @Override
                protected String doInBackground(ScheduleFilter... params) {
                    return params[0].getFilterNames().getFilterBannerText(getContext());
                }

                @Override
                protected void onPostExecute(String filterBannerText) {
                    super.onPostExecute(filterBannerText);
                    if (!TextUtils.isEmpty(filterBannerText)) {
                        setFilterBannerText(filterBannerText);
                    }
                }
            };
            // The thread-pool executor runs this alongside other AsyncTasks instead of waiting in
            // the serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listViewModel.getScheduleFilter());
        }
    }

    private void setFilterBannerText(final String filterBannerText) {
        // The view may be gone by the time the background task finishes.
        if (getView() == null) {
            return;
        }
        View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
        filterBannerContainer.setVisibility(View.VISIBLE);
        TextView filterBannerTextView = filterBannerContainer.findViewById(R.id.filter_banner_text);
        filterBannerTextView.setText(getString(R.string.schedule_filter_banner, filterBannerText));
        View clearFilterTextView = filterBannerContainer.findViewById(R.id.filter_banner_clear_button);
        // Clearing hides the banner at once, then resets every filter on scheduleFilter and
        // reloads, which calls updateFilterBanner again.
        clearFilterTextView.setOnClickListener(view -> {
            if (getView() == null) {
                return;
            }
            View localContainer = getView().findViewById(R.id.filter_banner_container);
            localContainer.setVisibility(View.GONE);

            if (scheduleFilter != null) {
                scheduleFilter.clearAllFilter();
                loadList();
            }
        });
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        // Only sets the flag; the search text stays unchanged.
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Both texts are dropped before reloading, so the list returns to unsearched results.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        getSearchParcel().setSearchExpanded(false);
        loadList();
    }

    private void loadList() {
        // Reloads the day currently selected in the view model, passing true for
        // reloadShouldRunForDateRange.
        String selectedDate = listViewModel.getSelectedDate();
        loadList(selectedDate, true);
    }

    @Override
    protected boolean loadList(String selectedDate, boolean reloadShouldRunForDateRange) {
        // Uses the submitted search, not the text still being typed.
        return loadList(selectedDate, scheduleFilter, getSearchParcel().getSubmittedSearch().toString(), reloadShouldRunForDateRange);
    }

    @Override
    protected boolean loadList(String selectedDate, ScheduleFilter scheduleFilter, String schedSearch, boolean reloadShouldRunForDateRange) {
        // The banner is refreshed after every load, and the base class's result is returned
        // unchanged.
        boolean didFilterApply = super.loadList(selectedDate, scheduleFilter, schedSearch, reloadShouldRunForDateRange);
        updateFilterBanner();
        return didFilterApply;
    }
}
