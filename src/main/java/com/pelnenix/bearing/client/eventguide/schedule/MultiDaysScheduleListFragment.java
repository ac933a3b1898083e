/*
 * Shows an event's schedule one day at a time. A date view model fills the day spinner, and each
 * chosen day goes through loadList to a list view model, whose results fill the RecyclerView or,
 * when there are none, the empty view. Both view models are created in onCreate and tied to the
 * active event. Their observers are attached only between onStart and onStop, and any delivery
 * that arrives without a view or an event is dropped. Subclasses choose the dates' URI, the list's
 * view model class, the observed URIs, the empty text and the analytics title.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A schedule shown one day at a time: a day spinner (dates from {@link #getSpinnerContentUri}), the day's
 * list (loaded by {@link #getListViewModelClass()}), a filter banner and an empty view whose text follows
 * {@link #getListEmptyViewMode()}: 1 no sessions that day, 2 no search results, 3 empty My Schedule,
 * 4 no appointments.
 */
public abstract class MultiDaysScheduleListFragment extends Fragment {

    /**
     * Starts with no tracks. onCreate replaces it with the filter the list view model last loaded
     * with, so a recreated fragment keeps its filter.
     */
    protected ScheduleFilter scheduleFilter = new ScheduleFilter((String) null);
    protected BaseScheduleListViewModel listViewModel;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected Spinner daySpinner;
    protected ScheduleListAdapter adapter;

    private ScheduleDateSpinnerViewModel dateViewModel;
    private RecyclerView recyclerView;
    private View emptyView;
    private Cursor shownDates;
    /**
     * Every loadList call sets this and the next list delivery clears it, so only the first result
     * after an asked-for load scrolls.
     */
    private boolean scrollPending;
    /**
     * Each method reference is held in a field, so there is one observer instance per view model
     * and removeObserver in onStop removes exactly what onStart added.
     */
    private final ObservedViewModel.Observer<Cursor> datesObserver = this::onDatesLoaded;
    private final ObservedViewModel.Observer<List<ScheduleItem>> listObserver = this::onListLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), ScheduleDateSpinnerViewModel.class);
        listViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), getListViewModelClass());
        if (listViewModel.getScheduleFilter() != null) scheduleFilter = listViewModel.getScheduleFilter();
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Without an active event, neither view model learns its event or its URIs.
        if (event != null) {
            dateViewModel.setEventAndContentAndObservedUri(event, getSpinnerContentUri(event), getSpinnerObservedContentChangeUri(event));
            listViewModel.setEventAndObservedUri(event, getObservedUri());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_days_schedule_list, container, false);
        daySpinner = view.findViewById(R.id.schedule_day_spinner);
        recyclerView = view.findViewById(R.id.schedule_list);
        emptyView = view.findViewById(android.R.id.empty);
        adapter = new ScheduleListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        dateSpinnerAdapter = new DateSpinnerAdapter(getContext());
        daySpinner.setAdapter(dateSpinnerAdapter);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String day = dateSpinnerAdapter.getDateKey(position);
                // Selecting the day that is already loaded does nothing. This keeps the selection
                // made in onDatesLoaded, which loads that day itself, from starting a second load.
                if (day != null && !day.equals(listViewModel.getSelectedDate())) {
                    loadList(day, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A new view starts with no dates shown, so the next delivery fills the new spinner even
        // if it carries the same cursor, rather than taking the reload-only branch.
        shownDates = null;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        dateViewModel.addObserver(datesObserver);
        listViewModel.addObserver(listObserver);
        // The page view is logged on every start, including a return from another screen.
        logEventPageViewedMetrics();
    }

    /** Brings the days and the list up to date (a filter or item chosen meanwhile applies now). */
    @Override
    public void onResume() {
        super.onResume();
        dateViewModel.loadDateRangeData(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        dateViewModel.removeObserver(datesObserver);
        listViewModel.removeObserver(listObserver);
    }

    private void onDatesLoaded(Cursor dates) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Results can arrive after the view is destroyed or after the event is gone, and are
        // ignored then.
        if (getView() == null || event == null) {
            return;
        }
        // A new cursor resets the spinner and forces a list load, so the list is fetched even when
        // the key is unchanged. The same cursor again, as after onResume, asks only for a plain
        // load. The view model answers that from its cached list unless the day, filter or search
        // changed.
        if (dates != shownDates) {
            shownDates = dates;
            dateSpinnerAdapter.swapCursor(dates);
            // set again, so the spinner does not carry its old selection over to the new days
            daySpinner.setAdapter(dateSpinnerAdapter);
            setupSelectedSpinnerPosition(event);
            loadList(dateSpinnerAdapter.getDateKey(daySpinner.getSelectedItemPosition()), true);
        } else {
            loadList(dateSpinnerAdapter.getDateKey(daySpinner.getSelectedItemPosition()), false);
        }
    }

    private void onListLoaded(List<ScheduleItem> items) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (getView() == null || event == null) {
            return;
        }
        adapter.setItems(items, event.timeZone());
        // The count is read after setItems, which turns a null list into an empty one, so null and
        // empty both show the empty view.
        boolean empty = adapter.getItemCount() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            // Any mode other than 2, 3 or 4, including the default 1, shows the empty-day text.
            int mode = getListEmptyViewMode();
            new EmptyListViewHolder(emptyView).setTitleText(getString(mode == 2 ? R.string.schedule_empty_search
                    : mode == 3 ? R.string.my_schedule_empty_sessions : mode == 4 ? R.string.my_schedule_empty_appointments
                    : R.string.schedule_empty_day));
        }
        postOnLoadFinished();
        // only a load asked for scrolls; a refresh after a change of the content keeps the place
        if (scrollPending) {
            scrollPending = false;
            // The list scrolls to the current row only when the shown day key equals today's key
            // in the event's zone. For other days and for the before and after entries it goes to
            // the top.
            handleAutoScrolledPosition(today(event).equals(listViewModel.getSelectedDate()));
        }
    }

    private static String today(Event event) {
        // Formats the current time with the event's own date formatter, which gives a key in the
        // same form the spinner and the view model use for days.
        return event.getDateFormatter().format(new Date());
    }

    protected int getListEmptyViewMode() {
        return 1;
    }

    protected Uri getSpinnerObservedContentChangeUri(Event activeEvent) {
        return null;
    }

    protected abstract Uri getSpinnerContentUri(Event activeEvent);

    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return BaseScheduleListViewModel.class;
    }

    /** The content whose change reloads the list; none by default. */
    protected Uri getObservedUri() {
        return null;
    }

    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_schedule_page_view_title);
    }

    /** Selects today when the event has it, else the first day. */
    protected void setupSelectedSpinnerPosition(Event activeEvent) {
        int position = dateSpinnerAdapter.getPositionOfKey(today(activeEvent));
        // When today is not found, a leading BEFORE entry is skipped if another entry follows it.
        // For example, keys BEFORE, first day, second day pick 1, and a list holding only BEFORE
        // picks 0.
        if (position == -1) {
            position = DateSpinnerAdapter.BEFORE.equals(dateSpinnerAdapter.getDateKey(0)) && dateSpinnerAdapter.getCount() > 1 ? 1 : 0;
        }
        daySpinner.setSelection(position);
    }

    /** Today: to the first row not yet over; other days: to the top. */
    protected void handleAutoScrolledPosition(boolean isTodayInEventDays) {
        int position = 0;
        if (isTodayInEventDays) {
            Date now = new Date();
            // The walk stops at the last row and at any row without an end, so the position stays
            // in range and open-ended rows count as current. For example, rows ending 9:00, 10:00
            // and 12:00, at 10:30, scroll to row 2.
            while (position < adapter.getItemCount() - 1 && adapter.getItem(position).getEndDatetime() != null
                    && adapter.getItem(position).getEndDatetime().before(now)) {
                position++;
            }
        }
        recyclerView.scrollToPosition(position);
    }

    /** Called after each list load. */
    protected void postOnLoadFinished() {
    }

    protected boolean loadList(String selectedDate, boolean reloadShouldRunForDateRange) {
        // Uses the current filter and no search; subclasses with a search call the four-argument
        // form.
        return loadList(selectedDate, scheduleFilter, null, reloadShouldRunForDateRange);
    }

    /** Loads the day's list (again when asked to, or when the day, filter or search changed); true when a filter applies. */
    protected boolean loadList(String selectedDate, ScheduleFilter filter, String search, boolean reloadShouldRunForDateRange) {
        scrollPending = true;
        return listViewModel.load(selectedDate, filter, search, reloadShouldRunForDateRange);
    }

    protected void logEventPageViewedMetrics() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        TrackedParameterMap parameters = new TrackedParameterMap();
        // Without an active event the page view is still logged, with a null event oid.
        parameters.put(TrackedParameterType.EVENT_OID, event == null ? null : event.getOid());
        parameters.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());
        AnalyticsEngine.logAction(TrackedActionType.EVENT_PAGE_VIEWED, parameters);
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
